/*
 * A greenDAO session exposing one DtoComicHistoryDao, built from the config DaoMaster registered
 * and registered for DtoComicHistory.
 */
package com.seldaro.manhua.mvvm.model.bean.dto

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.AbstractDaoSession
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.greenrobot.greendao.internal.DaoConfig

class DaoSession(
    db: Database, type: IdentityScopeType, configs: Map<Class<out AbstractDao<*, *>>, DaoConfig>
) : AbstractDaoSession(db) {
    /**
     * getValue throws if DaoMaster has not registered the DAO class. Cloning gives each session
     * its own identity scope of the requested type.
     */
    val dtoComicHistoryDao = DtoComicHistoryDao(
        configs.getValue(DtoComicHistoryDao::class.java).clone().apply { initIdentityScope(type) }, this
    )

    init {
        registerDao(DtoComicHistory::class.java, dtoComicHistoryDao)
    }
}
