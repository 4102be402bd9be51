/*
 * greenDAO master for schema version 1 with a single DAO. It registers DtoComicHistoryDao's config
 * and opens sessions over the same database and config map. Its OpenHelper creates the history
 * table when the database is first created.
 */
package com.seldaro.manhua.mvvm.model.bean.dto

import android.content.Context
import org.greenrobot.greendao.AbstractDaoMaster
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper
import org.greenrobot.greendao.identityscope.IdentityScopeType

class DaoMaster(db: Database) : AbstractDaoMaster(db, SCHEMA_VERSION) {
    init {
        registerDaoClass(DtoComicHistoryDao::class.java)
    }

    override fun newSession(): DaoSession = DaoSession(db, IdentityScopeType.Session, daoConfigMap)

    override fun newSession(type: IdentityScopeType): DaoSession = DaoSession(db, type, daoConfigMap)

    class OpenHelper(context: Context, name: String) : DatabaseOpenHelper(context, name, SCHEMA_VERSION) {
        override fun onCreate(db: Database) = DtoComicHistoryDao.createTable(db)
    }

    companion object {
        /**
         * Shared by the master and OpenHelper so that both report the same schema version.
         */
        const val SCHEMA_VERSION = 1
    }
}
