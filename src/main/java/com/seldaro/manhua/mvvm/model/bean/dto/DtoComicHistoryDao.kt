/*
 * greenDAO DAO that maps DtoComicHistory to the DTO_COMIC_HISTORY table, keyed by the string id.
 * Properties defines nine columns with ordinals 0 to 8. bindValues, readEntity and createTable all
 * rely on that same order, so a field added or moved must change in all of them together. Keys
 * come from the entity, not from the SQLite rowid.
 */
package com.seldaro.manhua.mvvm.model.bean.dto

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.database.StandardDatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

class DtoComicHistoryDao(config: DaoConfig, session: DaoSession) : AbstractDao<DtoComicHistory, String>(config, session) {
    object Properties {
        /**
         * Ordinal 0 is the primary key. The column name is the property name in upper case, so
         * chapterId becomes CHAPTERID, matching createTable.
         */
        private fun p(i: Int, type: Class<*>, name: String) = Property(i, type, name, i == 0, name.uppercase())

        @JvmField val Id = p(0, String::class.java, "id")
        @JvmField val Name = p(1, String::class.java, "name")
        @JvmField val Cover = p(2, String::class.java, "cover")
        @JvmField val Uid = p(3, String::class.java, "uid")
        @JvmField val ChapterId = p(4, String::class.java, "chapterId")
        @JvmField val ChapterName = p(5, String::class.java, "chapterName")
        @JvmField val ChapterPosition = p(6, Int::class.java, "chapterPosition")
        @JvmField val ChapterCount = p(7, Int::class.java, "chapterCount")
        @JvmField val UpdateTime = p(8, Long::class.java, "updateTime")
    }

    override fun bindValues(stmt: DatabaseStatement, entity: DtoComicHistory) {
        // Statement parameters are 1-based, so field i goes to index i + 1. A null String matches
        // neither branch and stays unbound, and clearBindings has left it as NULL. The two Ints
        // and the Long all go through bindLong.
        stmt.clearBindings()
        entity.run { listOf(id, name, cover, uid, chapterId, chapterName, chapterPosition, chapterCount, updateTime) }
            .forEachIndexed { i, v ->
            when (v) {
                is String -> stmt.bindString(i + 1, v)
                is Number -> stmt.bindLong(i + 1, v.toLong())
            }
        }
    }

    /**
     * Wraps the raw SQLiteStatement so both overloads share one binding routine.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: DtoComicHistory) =
        bindValues(StandardDatabaseStatement(stmt), entity)

    /**
     * The key is the first column, the same ordinal-0 ID column.
     */
    override fun readKey(cursor: Cursor, offset: Int): String? = cursor.getString(offset)

    override fun readEntity(cursor: Cursor, offset: Int): DtoComicHistory =
        DtoComicHistory().also { readEntity(cursor, it, offset) }

    override fun readEntity(cursor: Cursor, entity: DtoComicHistory, offset: Int) {
        // Text columns map NULL to null. The three numeric columns use getInt or getLong, which
        // return 0 for NULL on Android's SQLite cursor.
        fun text(i: Int) = if (cursor.isNull(offset + i)) null else cursor.getString(offset + i)
        entity.id = text(0)
        entity.name = text(1)
        entity.cover = text(2)
        entity.uid = text(3)
        entity.chapterId = text(4)
        entity.chapterName = text(5)
        entity.chapterPosition = cursor.getInt(offset + 6)
        entity.chapterCount = cursor.getInt(offset + 7)
        entity.updateTime = cursor.getLong(offset + 8)
    }

    /**
     * The id is the key, so the rowid returned by insert is ignored.
     */
    override fun updateKeyAfterInsert(entity: DtoComicHistory, rowId: Long): String? = entity.id

    override fun getKey(entity: DtoComicHistory?): String? = entity?.id

    /**
     * An entity with a null id has no key; the ID column is NOT NULL in the table.
     */
    override fun hasKey(entity: DtoComicHistory): Boolean = entity.id != null

    override fun isEntityUpdateable(): Boolean = true

    companion object {
        const val TABLENAME = "DTO_COMIC_HISTORY"

        fun createTable(db: Database) {
            // IF NOT EXISTS makes a repeated call harmless.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLENAME (ID TEXT PRIMARY KEY NOT NULL, NAME TEXT, COVER TEXT, UID TEXT, " +
                    "CHAPTERID TEXT, CHAPTERNAME TEXT, CHAPTERPOSITION INTEGER, CHAPTERCOUNT INTEGER, UPDATETIME INTEGER)"
            )
        }
    }
}
