/*
 * Keeps one shared DAO session on reader.db. open closes the previous session's database first, so
 * calling it again reopens the database instead of stacking connections.
 */
package reader.db

import android.content.Context
import com.seldaro.manhua.mvvm.model.bean.dto.DaoMaster
import com.seldaro.manhua.mvvm.model.bean.dto.DaoSession

object DbManager {
    var daoSession: DaoSession? = null

    fun open(context: Context) {
        daoSession?.database?.close()
        daoSession = DaoMaster(DaoMaster.OpenHelper(context, "reader.db").writableDb).newSession()
    }
}
