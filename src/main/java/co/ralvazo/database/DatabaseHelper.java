/*
 * Creates and versions the local SQLite database "intouch" at schema version 6. A fresh database
 * gets four tables: contacts keyed by JID, group info, group members keyed by group and member,
 * and messages keyed by message ID. An upgrade from an older version only adds the message indexes
 * and leaves table definitions unchanged.
 */
package co.ralvazo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "intouch", null, 6);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // JID is the primary key, so each JID has one contact row; CONTACTS_NAME compares
        // case-insensitively, and ISINTOUCH and BLOCKED default to 'N'.
        db.execSQL("CREATE TABLE CONTACT (CONTACTS_NUMBER VARCHAR ,CONTACTS_FULL_NUMBER VARCHAR ,CONTACTS_NAME VARCHAR COLLATE NOCASE,ISINTOUCH VARCHAR DEFAULT 'N' ,TYPE VARCHAR,VERSION VARCHAR,ZTIMESTAMP VARCHAR,ID VARCHAR,TAG VARCHAR,IMAGE_URI VARCHAR,CONTACTID VARCHAR,AVAILABILITY VARCHAR,STATUS VARCHAR,NICK_NAME VARCHAR,BLOCKED VARCHAR DEFAULT 'N',JID VARCHAR PRIMARY KEY,LAST_MODIFIED VARCHAR)");
        db.execSQL("CREATE TABLE GROUP_INFO (group_id VARCHAR PRIMARY KEY,group_name VARCHAR ,group_status INTEGER default 0 ,group_type INTEGER default 1 ,last_message_id VARCHAR default '0'  )");
        db.execSQL("CREATE TABLE GROUP_MEMBERS_TABLE (group_id VARCHAR ,group_status INTEGER  default 0,group_member_name VARCHAR,group_member VARCHAR , PRIMARY KEY( group_id,group_member ))");
        db.execSQL("CREATE TABLE IF NOT EXISTS KRONOS_MESSAGES_TABLE  (MESSAGEID VARCHAR PRIMARY KEY ,TIMESTAMP INTEGER DEFAULT 0 ,MESSAGE_TYPE INTEGER DEFAULT 0 ,MESSAGE_DIRECTION INTEGER DEFAULT 0 ,CONTENT_TYPE INTEGER DEFAULT 0 ,STATUS INTEGER DEFAULT 0 ,FROMID VARCHAR ,TOID VARCHAR ,FROMNAME VARCHAR ,TONAME VARCHAR ,SUBJECT VARCHAR ,THREADID VARCHAR ,BODY VARCHAR  )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.createIndexes(db);
    }

    /**
     * IF NOT EXISTS lets these statements run again on every later upgrade without error.
     */
    private void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS messageThread ON KRONOS_MESSAGES_TABLE(THREADID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS messageTime ON KRONOS_MESSAGES_TABLE(TIMESTAMP)");
    }
}
