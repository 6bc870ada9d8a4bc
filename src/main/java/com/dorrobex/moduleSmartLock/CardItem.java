/*
 * Holds one card-swipe record, with fields matching the columns of CardHistoryDAO's table; the DAO
 * fills it through the setters in getRecord and reads it back through the getters when inserting.
 * Being Serializable, it can be passed around as a whole object.
 */
package com.dorrobex.moduleSmartLock;

import java.io.Serializable;

public class CardItem implements Serializable {
    private long   id;        // 編號
    private String strLockID; // 鎖編號
    private String strUserID; // 使用者編號
    private String strCardID; // 卡片編號
    private String strDate;   // 日期
    private String strTime;   // 時間

    /**
     * Starts every text field as an empty string so the getters return non-null until a setter is
     * called; id starts at 0.
     */
    public CardItem() {
        strLockID = "";
        strUserID = "";
        strCardID = "";
        strDate   = "";
        strTime   = "";
    }

    /**
     * Stores its arguments exactly as given, nulls included.
     */
    public CardItem(long id,
                    String lock_id, String user_id, String card_id,
                    String log_date, String log_time) {
        this.id = id;

        this.strLockID = lock_id;
        this.strUserID = user_id;
        this.strCardID = card_id;
        this.strDate   = log_date;
        this.strTime   = log_time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLockId() {
        return strLockID;
    }

    public void setLockId(String lock_id) {
        this.strLockID = lock_id;
    }

    public String getUserId() {
        return strUserID;
    }

    public void setUserId(String user_id) {
       this.strUserID = user_id;
    }

    public String getCardId() {
        return strCardID;
    }

    public void setCardId(String card_id) {
        this.strCardID = card_id;
    }

    public String getDate() {
        return strDate;
    }

    public void setDate(String log_date) {
        this.strDate = log_date;
    }

    public String getTime() {
        return strTime;
    }

    public void setTime(String log_time) {
        this.strTime = log_time;
    }

}
