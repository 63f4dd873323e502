/*
 * Builds SQL statements as strings for the CONTACT, GROUP_INFO and KRONOS_MESSAGES_TABLE tables;
 * nothing here runs them. Every String argument goes through escape before it is placed inside
 * single quotes. Numeric arguments are formatted or joined in directly.
 */
package co.ralvazo.database;

public final class SqlQueries {

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escape(String value){
        // Example: O'Brien becomes O''Brien. A null comes back as null, and string joining then
        // writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Pages through contacts not in touch, ordered by number. Example: startIndex 40 and count 20
     * return rows 41 to 60.
     */
    public static String contactPageQuery(int startIndex, int count){
        return String.format("SELECT %s FROM %s WHERE %s='N' ORDER BY %s LIMIT %d OFFSET %d",
                "JID", "CONTACT",
                "ISINTOUCH", "CONTACTS_NUMBER",
                count, startIndex);
    }

    public static String allContactsQuery(){
        // Aliasing rowid as _id supplies the _id column Android cursor adapters expect. ISINTOUCH
        // DESC lists 'Y' before 'N', each group sorted by name.
        return String.format("SELECT rowid _id, * FROM %s ORDER BY %s DESC, %s",
                "CONTACT", "ISINTOUCH",
                "CONTACTS_NAME");
    }

    public static String contactByJidQuery(String jid){
        return String.format("SELECT * FROM %s WHERE %s='%s'",
                "CONTACT",
                "JID", escape(jid));
    }

    public static String searchContactsQuery(String name){
        // Wrapping the name in % matches it anywhere in CONTACTS_NAME. Only quotes are escaped, so
        // a % or _ in the name also acts as a wildcard.
        return "SELECT rowid _id,CONTACTS_NUMBER,TAG,CONTACTS_NAME,JID,CONTACTS_NUMBER FROM "
                + "CONTACT WHERE ISINTOUCH='Y' AND CONTACTS_NAME LIKE '%" + escape(name) + "%' order by CONTACTS_NAME";
    }

    public static String inTouchContactsQuery(){
        return "SELECT * FROM CONTACT WHERE ISINTOUCH='Y' order by CONTACTS_NAME";
    }

    public static String groupInfoQuery(String groupId){
        return "SELECT group_name,group_status FROM GROUP_INFO WHERE group_id= '" + escape(groupId) + "'";
    }

    public static String contactNameByJidQuery(String jid){
        return "SELECT CONTACTS_NAME FROM CONTACT WHERE JID='" + escape(jid) + "'";
    }

    public static String contactByNumberQuery(String number){
        return "SELECT CONTACTS_NUMBER,CONTACTS_NAME,TAG FROM CONTACT WHERE CONTACTS_NUMBER='" + escape(number) + "'";
    }

    public static String messagesByThreadQuery(String threadId){
        return "SELECT * FROM KRONOS_MESSAGES_TABLE" + " WHERE THREADID='" + escape(threadId)
                + "' order by TIMESTAMP";
    }

    public static String messagesByStatusQuery(int status){
        return "SELECT * FROM KRONOS_MESSAGES_TABLE WHERE STATUS=" + status + " AND MESSAGE_DIRECTION=1";
    }

    public static String outgoingMessagesQuery(int status, String toId){
        return "SELECT * FROM KRONOS_MESSAGES_TABLE WHERE STATUS=" + status + " AND TOID='" + escape(toId) + "' AND MESSAGE_DIRECTION=1";
    }

    public static String pendingMessagesByFromQuery(String fromId){
        return "SELECT * FROM KRONOS_MESSAGES_TABLE WHERE STATUS!=13 AND FROMID = '" + escape(fromId) + "'";
    }

    public static String updateMessageStatusQuery(int status, String messageId){
        return "UPDATE KRONOS_MESSAGES_TABLE SET STATUS=" + status
                + " WHERE MESSAGEID='" + escape(messageId) + "'";
    }

    public static String messageByIdQuery(String messageId){
        return "SELECT * FROM " + "KRONOS_MESSAGES_TABLE WHERE MESSAGEID='" + escape(messageId) + "'";
    }

    public static String conversationsQuery(){
        // COLLATE NOCASE folds thread ids that differ only in letter case into one conversation
        // row; with MAX(TIMESTAMP), SQLite takes that row's other columns from its newest message.
        return "SELECT rowid _id, *, MAX(TIMESTAMP) FROM KRONOS_MESSAGES_TABLE GROUP BY THREADID COLLATE NOCASE ORDER BY TIMESTAMP DESC";
    }

    public static String markInTouchQuery(String jid){
        return "UPDATE CONTACT SET ISINTOUCH='Y' WHERE JID= '" + escape(jid) + "'";
    }

    public static String updateContactImageQuery(String jid, String uri){
        return String.format("UPDATE %s SET %s='%s' WHERE %s='%s'",
                "CONTACT", "IMAGE_URI",
                escape(uri), "JID", escape(jid));
    }

    public static String updateContactNickQuery(String jid, String nick){
        return "UPDATE CONTACT SET NICK_NAME='" + escape(nick) + "' WHERE JID= '" + escape(jid) + "'";
    }

    public static String updateGroupLastMessageQuery(String messageId, String groupId){
        return "UPDATE GROUP_INFO SET last_message_id ='" + escape(messageId) + "'" + " WHERE group_id ='" + escape(groupId) + "'";
    }

    public static String messagesByThreadAndIdQuery(String threadId, String messageId){
        // A null or empty thread id returns every message. The message id narrows the result only
        // when it is non-empty.
        if(threadId == null || threadId.isEmpty()){
            return "SELECT * FROM KRONOS_MESSAGES_TABLE";
        }else if(messageId != null && !messageId.isEmpty()){
            return "SELECT * FROM KRONOS_MESSAGES_TABLE" + " WHERE THREADID = '"
                    + escape(threadId) + "' AND MESSAGEID = '" + escape(messageId) + "'";
        }else{
            return "SELECT * FROM KRONOS_MESSAGES_TABLE" + " WHERE THREADID = '"
                    + escape(threadId) + "'";
        }
    }
}
