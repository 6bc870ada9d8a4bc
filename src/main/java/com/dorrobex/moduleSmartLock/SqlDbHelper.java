/*
 * Creates and upgrades the module's SQLite file, whose single table's SQL comes from
 * CardHistoryDAO, and hands every caller one shared connection through getDatabase.
 */
package com.dorrobex.moduleSmartLock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 模組的資料庫, 保存刷卡紀錄
public class SqlDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "smartlock.db";
    public static final int VERSION = 1;

    private static SQLiteDatabase database;

    public SqlDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    // 取得資料庫物件, 關閉後再次取得時重新開啟
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        // A connection that a caller has closed is replaced by a newly opened one, so tests that
        // close it after each case still get a working handle.
        if (database == null || !database.isOpen()) {
            database = new SqlDbHelper(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CardHistoryDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and with it all stored swipe records, before
        // recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + CardHistoryDAO.TABLE_NAME);
        onCreate(db);
    }
}
