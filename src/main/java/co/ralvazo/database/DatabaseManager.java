/*
 * Keeps one shared SQLiteDatabase from DatabaseHelper and offers read and write helpers over the
 * contact, message and group tables. Each method gets the handle through getDatabase, runs SQL
 * built by SqlQueries or written inline, and maps the rows onto Contact, Message2, JSON or plain
 * values. It closes its own cursor, except in the two methods that hand a Cursor back to the
 * caller. Failures are logged and become false, null or a default value instead of being thrown;
 * getContact and findMessage are exceptions to this. The finally blocks call release, which closes
 * nothing, so the handle stays open between calls.
 */
package co.ralvazo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import co.ralvazo.model.Contact;
import co.ralvazo.model.Message2;
import co.ralvazo.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager {

    /**
     * Replaced on every getInstance call, so it holds the most recent context passed in.
     */
    private static Context context;
    /**
     * Built from the context of the first getInstance call and reused after that.
     */
    private static DatabaseHelper helper;
    private static DatabaseManager instance;
    /**
     * Cached handle shared by all methods; getDatabase reopens it when needed.
     */
    private SQLiteDatabase database;

    /**
     * Creates the helper and the instance together on the first call. Later calls reuse both and
     * only swap the stored context.
     */
    public static synchronized DatabaseManager getInstance(Context context_) {
        if (instance == null || helper==null) {
            helper = new DatabaseHelper(context_);
            instance = new DatabaseManager();

        }
        context=context_;
        return instance;
    }

    /**
     * Reopens through the helper when the handle is null or has been closed. It is synchronized so
     * that concurrent callers do not open it twice.
     */
    final synchronized SQLiteDatabase getDatabase() {
        if(database==null || !database.isOpen()){
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Returns in both branches, so the finally blocks that call it leave the database open.
     */
    private synchronized void release() {
        if (database != null)
            return;
    }

    /**
     * CONFLICT_REPLACE makes SQLite delete any row that clashes on a unique key and then insert
     * this one. A true result means no exception escaped the insert; the returned row id is not
     * checked.
     */
    public boolean replaceRow(String tableName, ContentValues row) {
        try {
            getDatabase().insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception e){
            Log.w("DatabaseManager.class","error inserting into DB");
            return false;
        }finally{
            release();
        }
        return true;
    }

    public boolean saveMessage(Message2 message) {

        // Maps each Message2 field to its column. message.extra is stored as THREADID, and the
        // readers below map THREADID back into extra.
        ContentValues messagesRow = new ContentValues();
        messagesRow.put("BODY", message.body);
        messagesRow.put("MESSAGEID", message.messageId);
        messagesRow.put("TIMESTAMP", message.timestamp);
        messagesRow.put("MESSAGE_TYPE", message.msgType);
        messagesRow.put("CONTENT_TYPE", message.contentType);
        messagesRow.put("MESSAGE_DIRECTION", message.direction);
        messagesRow.put("FROMID", message.fromId);
        messagesRow.put("TOID", message.toId);
        messagesRow.put("TONAME", message.toName);
        messagesRow.put("SUBJECT", message.subject);
        messagesRow.put("STATUS", message.status);
        messagesRow.put("THREADID", message.extra);
        messagesRow.put("FROMNAME", message.fromName);
        return replaceRow("KRONOS_MESSAGES_TABLE", messagesRow);
    }

/**
 * Tries a plain insert first. With CONFLICT_IGNORE a clashing insert returns -1 instead of
 * throwing, and the row is then updated in place by its JID. The values must carry a JID entry for
 * that update to reach the existing row.
 */
public boolean insertOrUpdate(String table_,ContentValues object){
    try {
        SQLiteDatabase database = getDatabase();
        Log.i("DatabaseManager.class", "inserting "+object);
        long rowId = database.insertWithOnConflict(table_, null, object, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) { //row exists, do update
            Log.i("DatabaseManager.class", "updating "+object);
            database.update(table_, object, "JID=?", new String[]{object.getAsString("JID")});
        }

    }catch(Exception e){
        Log.w("DatabaseManager.class","error inserting into DB");
        return false;
    }finally{
        release();
    }
    return true;
}

    /**
     * Counts the contacts whose ISINTOUCH flag is 'N'.
     */
    public int countNonContacts() {
        int recordCount = 0;
        try {
            // String.format gives SELECT COUNT(*) FROM CONTACT WHERE ISINTOUCH='N'. COUNT returns
            // one row, so the loop reads a single value; 0 is returned if the query fails.
            Cursor cursor = getDatabase().rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s='N'", "CONTACT", "ISINTOUCH"), null);
            while (cursor.moveToNext()) {
                recordCount = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("DatabaseManager.class", Log.getStackTraceString(e));
        } finally {
            release();
        }
        return recordCount;
    }

    /**
     * Joins the JIDs of one page of contacts into a comma-separated string, leaving out myJid. For
     * rows a, me and b with myJid set to me, the result is a,b; an empty page gives an empty
     * string.
     */
    public String getOtherJids(String myJid,int startIndex,int rowCount){

            String jids = "";
        try{
            Cursor cursor = getDatabase().rawQuery(SqlQueries.contactPageQuery(startIndex,rowCount), null);
            while (cursor.moveToNext()) {
                String jid = cursor.getString(cursor.getColumnIndex("JID"));
                // A null JID throws here, and the catch then returns whatever was joined before
                // it.
                if(!jid.equals(myJid)) {
                    // The empty check keeps a comma from coming before the first JID.
                    if (TextUtils.isEmpty(jids)) {
                        jids += jid;
                    } else {
                        jids += ","+jid;
                    }
                }
            }
            cursor.close();
        }catch(Exception e){
                Log.w("DatabaseManager.class", Log.getStackTraceString(e));
            }finally{
                release();
            }
        return jids;
    }

    /**
     * Runs one statement that takes no arguments. It returns false only when execSQL throws, and
     * the callers below ignore the result.
     */
    public boolean execSql(String q) {
        try {
            getDatabase().execSQL(q);
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return false;
        } finally {
            release();
        }
        return true;
    }

    public JSONArray getContactsJson() {
        // Any failure throws away the rows read so far and returns null.
        JSONArray all = null;
        try {
            all = new JSONArray();
            Cursor cursor = getDatabase().rawQuery(SqlQueries.allContactsQuery(), null);
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                json.put("CONTACTS_NAME", cursor.getString(cursor.getColumnIndex("CONTACTS_NAME")));
                json.put("NICK_NAME", cursor.getString(cursor.getColumnIndex("NICK_NAME")));
                json.put("JID", cursor.getString(cursor.getColumnIndex("JID")));
                json.put("TAG", cursor.getString(cursor.getColumnIndex("TAG")));
                json.put("CONTACTS_NUMBER", cursor.getString(cursor.getColumnIndex("CONTACTS_NUMBER")));
                json.put("CONTACTS_FULL_NUMBER", cursor.getString(cursor.getColumnIndex("CONTACTS_FULL_NUMBER")));
                json.put("IMAGE_URI", cursor.getString(cursor.getColumnIndex("IMAGE_URI")));
                json.put("ISINTOUCH", cursor.getString(cursor.getColumnIndex("ISINTOUCH")));
                // Every entry starts unchecked; this value is not read from the table.
                json.put("checked", false);
                all.put(json);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return null;
        } finally {
            release();
        }
        return all;
    }

    /**
     * This method gets a cursor to a row in the contact table. If it does not exist in the contact table
     * a simple Contact object is created based on the jid provided
     */
    public Contact getContact(String jid){

        Contact contact = null;

        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.contactByJidQuery(jid), null);
            if (cursor.moveToFirst()){
                contact = new Contact(cursor);
            } else {
                contact=null;
            }
            cursor.close();
        } catch(SQLiteException ex){
            ex.printStackTrace();
        } finally {
            release();
        }
        // When no row matched or the query failed, a Contact is built that passes the nick derived
        // from the JID for all four string arguments.
        if(contact==null){
            String nick = ContactUtils.getNickFromJid(jid);
            contact = new Contact(false,nick,nick,nick,nick,null);
        }
        return contact;
    }

    public JSONArray getInTouchContactsJson() {
        // Created before the try, so an error returns the rows gathered so far instead of null,
        // unlike getContactsJson.
        JSONArray all = new JSONArray();
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.inTouchContactsQuery(), null);
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("CONTACTS_NAME", cursor.getString(cursor.getColumnIndex("CONTACTS_NAME")));
                json.put("JID", cursor.getString(cursor.getColumnIndex("JID")));
                json.put("TAG", cursor.getString(cursor.getColumnIndex("TAG")));
                json.put("CONTACTS_NUMBER", cursor.getString(cursor.getColumnIndex("CONTACTS_NUMBER")));
                json.put("CONTACTS_FULL_NUMBER", cursor.getString(cursor.getColumnIndex("CONTACTS_FULL_NUMBER")));
                json.put("NICK_NAME", cursor.getString(cursor.getColumnIndex("NICK_NAME")));
                json.put("IMAGE_URI", cursor.getString(cursor.getColumnIndex("IMAGE_URI")));
                json.put("ISINTOUCH", cursor.getString(cursor.getColumnIndex("ISINTOUCH")));
                json.put("checked", false);
                all.put(json);
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
        } finally {
            release();
        }
        return all;

    }

    /**
     * Same shape as getContactsJson but with only four columns plus checked, and null on any
     * error.
     */
    public JSONArray getContactsJsonByFilter(String filter) {
        JSONArray all = null;
        try {
            all = new JSONArray();
            Cursor cursor = getDatabase().rawQuery(SqlQueries.searchContactsQuery(filter), null);
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                json.put("CONTACTS_NAME", cursor.getString(cursor.getColumnIndex("CONTACTS_NAME")));
                json.put("JID", cursor.getString(cursor.getColumnIndex("JID")));
                json.put("TAG", cursor.getString(cursor.getColumnIndex("TAG")));
                json.put("CONTACTS_NUMBER", cursor.getString(cursor.getColumnIndex("CONTACTS_NUMBER")));
                json.put("checked", false);
                all.put(json);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return null;
        } finally {
            release();
        }
        return all;
    }

    public JSONObject getGroupInfoJson(String groupId) {
        JSONObject groupInfo = new JSONObject();
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.groupInfoQuery(groupId), null);
            // Only the first row is used. Every column is stored under its own name as a string,
            // so the keys follow whatever groupInfoQuery selects. No row, or an error, leaves the
            // object empty.
            if (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    groupInfo.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("DatabaseManager.class", Log.getStackTraceString(e));
        } finally {
            release();
        }
        return groupInfo;
    }

    public String getContactName(String jid) {
        String name = null;
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.contactNameByJidQuery(jid), null);
            // If several rows match, the name from the last one wins.
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("DatabaseManager.class", Log.getStackTraceString(e));
        } finally {
            release();
        }

        // Falls back to a name derived from the JID when no row matched, the stored name was null,
        // or the query failed.
        if(name == null){
            name = ContactUtils.getNameFromJid(jid);
        }

        return name;
    }

    public JSONObject getContactInfo(String number) {
        JSONObject object = new JSONObject();
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.contactByNumberQuery(number), null);
            // A match yields name, tag and number keys, and a null tag is stored as an empty
            // string.
            if (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
                String tag = cursor.getString(cursor.getColumnIndex("TAG"));
                String numbers = cursor.getString(cursor.getColumnIndex("CONTACTS_NUMBER"));
                object.put("name", name);
                if (tag != null)
                    object.put("tag", tag);
                else
                    object.put("tag", "");
                object.put("number", numbers);
                cursor.close();
            } else {
                cursor.close();
                // With no match the number itself becomes the name and the number key is left out;
                // for 555 the result is name 555 with an empty tag.
                object.put("name", number);
                object.put("tag", "");
            }
        } catch (Exception e) {
            Log.w("DatabaseManager.class", Log.getStackTraceString(e));
        } finally {
            release();
        }
        return object;
    }

    /**
     * Returns an empty list when the thread has no messages, and null only when the query or the
     * mapping fails.
     */
    public List<Message2> getMessages(String receiverJid) {
        List<Message2> messages = null;
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.messagesByThreadQuery(receiverJid), null);
            messages = new ArrayList<>();
            while (cursor.moveToNext()){
                messages.add(Message2.fromCursor(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return null;
        } finally {
            release();
        }
        return messages;
    }

    /**
     * The open cursor belongs to the caller, which must close it; ContactCursorLoader does this
     * when it delivers a newer cursor or resets. A SQLiteException gives null.
     */
    public Cursor queryCursor(String filter,String filterArg){
        Cursor cursor=null;
        try {
            cursor = getDatabase().rawQuery(SqlQueries.messagesByThreadAndIdQuery(filter, filterArg),null);
        }catch(SQLiteException e){
            Log.e("error",e.getMessage());
        }finally{
            release();
        }
        return cursor;
    }
    /**
     * Every exception is swallowed and null is returned. Release is not called here, and the
     * caller must close the cursor.
     */
    public Cursor getCursorAll(){
        Cursor cursor=null;
        try {
            cursor = getDatabase().rawQuery(SqlQueries.conversationsQuery(),null);
        }catch(Exception e){

        }
        return cursor;
    }

    /**
     * Null when no message has that id (getMessage gives an empty message then).
     */
    public Message2 findMessage(String messageId) {
        // There is no try block here, so exceptions reach the caller and release is skipped.
        Cursor cursor = getDatabase().rawQuery(SqlQueries.messageByIdQuery(messageId), null);
        Message2 message = cursor.moveToFirst() ? Message2.fromCursor(cursor) : null;
        cursor.close();
        return message;
    }

    public Message2 getMessage(String messageId){

            Message2 message=null;
            try {
                Cursor cursor = getDatabase().rawQuery(SqlQueries.messageByIdQuery(messageId), null);
                // Created before the row check, so an unknown id yields an empty Message2; null
                // comes only from an exception.
                message=new Message2();
                if (cursor.moveToNext()) {
                    message.body = cursor.getString(cursor.getColumnIndex("BODY"));
                    message.direction = cursor.getInt(cursor.getColumnIndex("MESSAGE_DIRECTION"));
                    message.fromId = cursor.getString(cursor.getColumnIndex("FROMID"));
                    message.fromName = cursor.getString(cursor.getColumnIndex("FROMNAME"));

                    message.extra = cursor.getString(cursor.getColumnIndex("THREADID"));
                    message.subject = cursor.getString(cursor.getColumnIndex("SUBJECT"));
                    message.toId = cursor.getString(cursor.getColumnIndex("TOID"));
                    message.toName = cursor.getString(cursor.getColumnIndex("TONAME"));
                    message.messageId = cursor.getString(cursor.getColumnIndex("MESSAGEID"));
                    message.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
                    message.timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                    message.contentType=cursor.getInt(cursor.getColumnIndex("CONTENT_TYPE"));
                    message.msgType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("erreor", e.getMessage());
                return null;
           }finally {
                release();
            }
            return message;
    }


    public List<Message2> getMessagesByFilter(String filter) {
        List<Message2> messages = null;
        try {
            // THREADID and TONAME are not read here, so extra and toName keep their Message2
            // defaults.
            Cursor cursor = getDatabase().rawQuery(SqlQueries.outgoingMessagesQuery(34,filter), null);
            messages = new ArrayList<>();
            while (cursor.moveToNext()) {
                Message2 message = new Message2();
                message.body = cursor.getString(cursor.getColumnIndex("BODY"));
                message.direction = cursor.getInt(cursor.getColumnIndex("MESSAGE_DIRECTION"));
                message.fromId = cursor.getString(cursor.getColumnIndex("FROMID"));
                message.subject = cursor.getString(cursor.getColumnIndex("SUBJECT"));
                message.fromName = cursor.getString(cursor.getColumnIndex("FROMNAME"));
                message.toId = cursor.getString(cursor.getColumnIndex("TOID"));
                message.messageId = cursor.getString(cursor.getColumnIndex("MESSAGEID"));
                message.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
                message.timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                message.contentType = cursor.getInt(cursor.getColumnIndex("CONTENT_TYPE"));
                message.msgType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                messages.add(message);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return null;
        }finally {
            release();
        }
            return messages;
    }


    public List<Message2> getMessagesByStatus(int status) {
        List<Message2> messages = null;
        try {
            // As in getMessagesByFilter, THREADID and TONAME are skipped. The result is null on
            // error and an empty list when no message has that status.
            Cursor cursor = getDatabase().rawQuery(SqlQueries.messagesByStatusQuery(status), null);
            messages = new ArrayList<>();
            while (cursor.moveToNext()) {
                Message2 message = new Message2();
                message.body = cursor.getString(cursor.getColumnIndex("BODY"));
                message.direction = cursor.getInt(cursor.getColumnIndex("MESSAGE_DIRECTION"));
                message.fromId = cursor.getString(cursor.getColumnIndex("FROMID"));
                message.fromName = cursor.getString(cursor.getColumnIndex("FROMNAME"));

                message.subject = cursor.getString(cursor.getColumnIndex("SUBJECT"));
                message.toId = cursor.getString(cursor.getColumnIndex("TOID"));
                message.messageId = cursor.getString(cursor.getColumnIndex("MESSAGEID"));
                message.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
                message.timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                message.contentType = cursor.getInt(cursor.getColumnIndex("CONTENT_TYPE"));
                message.msgType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
                messages.add(message);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return null;
        } finally {
            release();
        }
        return messages;
    }

    public List<Message2> getMessagesForJid(String jID) {
        List<Message2> messages = null;
        try {
            // Maps every row through Message2.fromCursor, as getMessages does, but for the sender
            // query.
            Cursor cursor = getDatabase().rawQuery(SqlQueries.pendingMessagesByFromQuery(jID), null);
            messages = new ArrayList<>();
            while (cursor.moveToNext()) {
                messages.add(Message2.fromCursor(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
            return null;
        } finally {
            release();
        }
        return messages;
    }

    public void updateStatus(int status, String messageId) {
        // The execSql result is dropped, so a failed update shows only in the log.
        execSql(SqlQueries.updateMessageStatusQuery(status, messageId));
    }

    /**
     * Sets STATUS to 13 on every message from the given sender. String.valueOf turns a null id
     * into the text null, and an id of a'b becomes the literal 'a''b'.
     */
    public void markStatusByFrom(String fromId){
        // quotes in the id are doubled so it stays a single SQL literal
        String query = "UPDATE KRONOS_MESSAGES_TABLE SET "+
                "STATUS"+" = 13 WHERE "
                +"FROMID"+" = '"+String.valueOf(fromId).replace("'", "''")+"'";
        execSql(query);
    }

    public String getMessageId(String messageIdMasked) {
        String messageId = null;
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.messageByIdQuery(messageIdMasked), null);
            // Returns the MESSAGEID stored in the matched row, or null when no row matches or the
            // query fails.
            messageId = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("MESSAGEID")) : null;
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
        } finally {
            release();
        }
        return messageId;
    }

    public int getStatus(String messageId) {
        // 999 is returned both when no row matches and when the query fails.
        int status = 999;
        try {
            Cursor cursor = getDatabase().rawQuery(SqlQueries.messageByIdQuery(messageId), null);
            status = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("STATUS")) : 999;
            cursor.close();
        } catch (Exception e) {
            Log.e("erreor", e.getMessage());
        } finally {
            release();
        }
        return status;
    }

    /**
     * These one-statement updates all go through execSql and ignore its result.
     */
    public void markInTouch(String jid) {
        execSql(SqlQueries.markInTouchQuery(jid));
    }



    public void updateContactNick(String jid, String nick) {
        execSql(SqlQueries.updateContactNickQuery(jid, nick));
    }

    public void updateContactImage(String jid, String uri) {
        execSql(SqlQueries.updateContactImageQuery(jid,uri));
    }

    public void updateGroupLastMessage(String messageId, String groupId) {
        execSql(SqlQueries.updateGroupLastMessageQuery(messageId,groupId));
    }
}
