/*
 * Stores card-swipe records in one SQLite table, each row holding lock, user and card ids plus a
 * date and time as text, keyed by an autoincrement id. The constructor takes its database handle
 * from SqlDbHelper.getDatabase and every method then works through that handle, so close() belongs
 * after the last call. Writes take the column values as separate strings, while reads go through
 * getRecord, which turns the cursor's current row into a CardItem by column name. getAll, get and
 * getCount each close their cursor before returning.
 */
package com.dorrobex.moduleSmartLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

// 刷卡紀錄的資料存取類別
public class CardHistoryDAO {
    // 表格名稱
    public static final String TABLE_NAME = "tb_card_history";

    // 編號表格欄位名稱，固定不變
    public static final String KEY_ID = "id";

    // 其它表格欄位名稱
    public static final String COLUMN_LOCK_ID = "lock_id"; // TEXT
    public static final String COLUMN_USER_ID = "user_id"; // TEXT
    public static final String COLUMN_CARD_ID = "card_id"; // TEXT
    public static final String COLUMN_DATE    = "log_date";   // TEXT
    public static final String COLUMN_TIME    = "log_time";   // TEXT

    // 使用上面宣告的變數建立表格的SQL指令
    public static final String CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME + " ( " +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_LOCK_ID + " TEXT NOT NULL, " +
            COLUMN_USER_ID + " TEXT NOT NULL, " +
            COLUMN_CARD_ID + " TEXT NOT NULL, " +
            COLUMN_DATE + " TEXT, " +
            COLUMN_TIME + " TEXT);";

    // 資料庫物件
    private SQLiteDatabase db;

    // 建構子
    public CardHistoryDAO(Context context) {
        // The handle is kept for this object's whole lifetime and is shared by every method below.
        db = SqlDbHelper.getDatabase(context);
    }

    // 關閉資料庫
    public void close() {
        // Closes the handle obtained in the constructor, so call it only once this object is no
        // longer used.
        db.close();
    }

    // 新增參數指定的資料
    public void insert(String strLockID, String strUserID, String strCardID, String strDate, String strTime) {
        // Lock, user and card ids must be non-null because the table declares them NOT NULL; date
        // and time may be null.
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_LOCK_ID, strLockID);
        cv.put(COLUMN_USER_ID, strUserID);
        cv.put(COLUMN_CARD_ID, strCardID);
        cv.put(COLUMN_DATE, strDate);
        cv.put(COLUMN_TIME, strTime);

        // The row id returned by db.insert is discarded, so callers cannot learn the new id from
        // this method.
        db.insert(TABLE_NAME, null, cv);
    }

    // 修改參數指定編號的資料
    public boolean update(long id, String strLockID, String strUserID, String strCardID, String strDate, String strTime) {
        // Every column is overwritten, so passing null for date or time clears that field rather
        // than keeping the old value.
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_LOCK_ID, strLockID);
        cv.put(COLUMN_USER_ID, strUserID);
        cv.put(COLUMN_CARD_ID, strCardID);
        cv.put(COLUMN_DATE, strDate);
        cv.put(COLUMN_TIME, strTime);

        // 設定修改資料的條件為編號
        // 格式為「欄位名稱＝資料」
        String where = KEY_ID + "=" + id;
        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    // 刪除參數指定編號的資料
    public boolean delete(long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    // 刪除全部資料
    public boolean delete_all() {
        // 刪除全部資料並回傳是否有資料被刪除
        return db.delete(TABLE_NAME, null, null) > 0;
    }

    // 讀取所有刷卡紀錄
    public List<CardItem> getAll() {
        // No ordering is requested, so rows come back in whatever order SQLite returns; an empty
        // table yields an empty list, not null.
        List<CardItem> result = new ArrayList<>();
        Cursor cursor = db.query(
                TABLE_NAME, null, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // 讀取指定編號資料
    public CardItem get(long id) {
        // Stays null when no row has the given id, e.g. get(99) on a table without id 99 returns
        // null.
        CardItem item = null;
        // 設定查詢條件
        String where = KEY_ID + "=" + id;
        Cursor result = db.query(
                TABLE_NAME, null, where, null, null, null, null, null);

        if (result.moveToFirst()) {
            item = getRecord(result);
        }

        result.close();
        return item;
    }

    // 把Cursor目前的資料建構為CardItem物件
    public CardItem getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        CardItem result = new CardItem();

        // The cursor must already be on a row and must include all six columns, which holds here
        // because the queries above select every column.
        result.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
        result.setLockId(cursor.getString(cursor.getColumnIndex(COLUMN_LOCK_ID)));
        result.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
        result.setCardId(cursor.getString(cursor.getColumnIndex(COLUMN_CARD_ID)));
        result.setDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATE)));
        result.setTime(cursor.getString(cursor.getColumnIndex(COLUMN_TIME)));

        return result;
    }

    // 取得資料數量
    public int getCount() {
        int result = 0;
        // COUNT(*) always yields exactly one row, so the zero default is only kept if that row
        // cannot be read.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    // 建立範例資料
    public void sample() {
        // The ids given to these objects are not passed to insert, so the database assigns the
        // real ids.
        CardItem card1 = new CardItem(1, "", "", "12345679", "2018-01-01", "10:00:00");
        CardItem card2 = new CardItem(2, "", "", "12345678", "2018-01-01", "10:10:00");

        insert(card1.getLockId(), card1.getUserId(), card1.getCardId(), card1.getDate(), card1.getTime());
        insert(card2.getLockId(), card1.getUserId(), card2.getCardId(), card2.getDate(), card2.getTime());
    }
}
