/*
 * Sends a group-chat invitation to every member listed in a JSON array and records each member in
 * the group members table. The constructor only stores the group id, name, member array, context
 * and room. sendInvites then walks the array once, inviting each member through the room. It
 * writes one row per member whose JID could be read, and the row's status shows whether the invite
 * went out.
 */
package co.ralvazo.utils.group;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import co.ralvazo.database.DatabaseManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInviter {
    private String groupId;
    private String groupName;
    private JSONArray members;
    private Context context;
    private static String logTag = null;
    private MultiUserChat room;


    public GroupInviter(String groupName,String groupId,JSONArray members,Context context,MultiUserChat room){
        this.logTag = getClass().getName();
        this.groupId =groupId;
        this.groupName =groupName;
        this.members=members;
        this.context =context;
        this.room =room;
    }

    public  String sendInvites(){
        Log.i(logTag, "inviting  all chosen members");
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);


        // Each member gets fresh values starting at status 0. The status becomes 1 only after
        // room.invite returns, so a member {"JID":"a@x"} whose invite throws is still stored, with
        // status 0.
        for(int i = 0;i<members.length();i++){
            ContentValues contentValues = new ContentValues();
            contentValues.put("group_id", groupId);
            contentValues.put("group_status", 0);
            try {
                JSONObject member = members.getJSONObject(i);
                String jid = member.getString("JID");
                if(jid != null){
                    contentValues.put("group_member", member.getString("JID"));
                    Log.i(logTag, "inviting JID get string " + member.getString("JID"));
                    Message msg = new Message();
                    msg.setType(Message.Type.normal);
                    msg.setThread(groupId);
                    msg.setTo(jid);
                    msg.setBody("Group Invitation!");
                    room.invite(msg, org.jxmpp.jid.impl.JidCreate.entityBareFrom(jid), groupName);
                    contentValues.put("group_status", 1);
                }

            } catch (JSONException exception) {
                Log.w(logTag, Log.getStackTraceString(exception));
            } catch (Exception exception) {
                Log.w(logTag, Log.getStackTraceString(exception));
            } finally {
                // A member without a readable JID key never sets group_member, so no row is
                // written for it.
                if (contentValues.containsKey("group_member"))
                    databaseManager.replaceRow("GROUP_MEMBERS_TABLE", contentValues);
            }
        }

        Log.i(logTag, "Invited xgroups groupId = " + groupId + " groupName = " + groupName + " members" + members);
        // Always returns null.
        return null;
    }
}
