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
        @JvmField val Id = Property(0, String::class.java, "id", true, "ID")
        @JvmField val Name = Property(1, String::class.java, "name", false, "NAME")
        @JvmField val Cover = Property(2, String::class.java, "cover", false, "COVER")
        @JvmField val Uid = Property(3, String::class.java, "uid", false, "UID")
        @JvmField val ChapterId = Property(4, String::class.java, "chapterId", false, "CHAPTER_ID")
        @JvmField val ChapterName = Property(5, String::class.java, "chapterName", false, "CHAPTER_NAME")
        @JvmField val ChapterPosition = Property(6, Int::class.java, "chapterPosition", false, "CHAPTER_POSITION")
        @JvmField val ChapterCount = Property(7, Int::class.java, "chapterCount", false, "CHAPTER_COUNT")
        @JvmField val UpdateTime = Property(8, Long::class.java, "updateTime", false, "UPDATE_TIME")
    }

    override fun bindValues(stmt: DatabaseStatement, entity: DtoComicHistory) {
        stmt.clearBindings()
        entity.run { listOf(id, name, cover, uid, chapterId, chapterName, chapterPosition, chapterCount, updateTime) }
            .forEachIndexed { i, v ->
            when (v) {
                is String -> stmt.bindString(i + 1, v)
                is Number -> stmt.bindLong(i + 1, v.toLong())
            }
        }
    }

    override fun bindValues(stmt: SQLiteStatement, entity: DtoComicHistory) =
        bindValues(StandardDatabaseStatement(stmt), entity)

    override fun readKey(cursor: Cursor, offset: Int): String? = cursor.getString(offset)

    override fun readEntity(cursor: Cursor, offset: Int): DtoComicHistory =
        DtoComicHistory().also { readEntity(cursor, it, offset) }

    override fun readEntity(cursor: Cursor, entity: DtoComicHistory, offset: Int) {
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

    override fun updateKeyAfterInsert(entity: DtoComicHistory, rowId: Long): String? = entity.id

    override fun getKey(entity: DtoComicHistory?): String? = entity?.id

    override fun hasKey(entity: DtoComicHistory): Boolean = entity.id != null

    override fun isEntityUpdateable(): Boolean = true

    companion object {
        const val TABLENAME = "DTO_COMIC_HISTORY"

        fun createTable(db: Database) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS \"$TABLENAME\" (\"ID\" TEXT PRIMARY KEY NOT NULL, \"NAME\" TEXT, \"COVER\" TEXT, " +
                    "\"UID\" TEXT, \"CHAPTER_ID\" TEXT, \"CHAPTER_NAME\" TEXT, \"CHAPTER_POSITION\" INTEGER NOT NULL, " +
                    "\"CHAPTER_COUNT\" INTEGER NOT NULL, \"UPDATE_TIME\" INTEGER NOT NULL)"
            )
        }
    }
}
