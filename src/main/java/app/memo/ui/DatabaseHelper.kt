package app.memo.ui

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's database, timeWeaver.db (BackupManager copies this file to and from external storage).
 * timeMemoDB: one time memo; stopTime is null while it runs, mTagNum 0 means no main tag.
 * mTagDB: main tags with their "R,G,B" colour. groupDB: named groups of mTagDB ids, comma-separated.
 */
class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table if not exists timeMemoDB (_id integer primary key autoincrement, " +
                "startTime integer, stopTime integer, mTagNum integer default 0, Tag text default '', memo text)")
        db.execSQL("create table if not exists mTagDB (_id integer primary key autoincrement, mTag text, color text)")
        db.execSQL("create table if not exists groupDB (_id integer primary key autoincrement, name text, groups text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    companion object {
        const val DATABASE_NAME = "timeWeaver.db"
        private const val DATABASE_VERSION = 1
    }
}
