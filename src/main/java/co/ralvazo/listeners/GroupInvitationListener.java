/*
 * Handles multi-user chat invitations in three steps. First it stores the room as a group row and
 * a setup message in the database, then it broadcasts ACTION_GROUP_MESSAGE with the room id, and
 * last it joins the room with the local user's bare JID as nickname. Because storing comes before
 * joining, the group is recorded even if the join throws. Any exception is only logged.
 */
package co.ralvazo.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.database.GroupTypes;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;
import co.ralvazo.utils.IdUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class GroupInvitationListener implements InvitationListener {

    /**
     * Written as both FROMID and FROMNAME of the setup message.
     */
    private String userId = "me";

    private Context context;

    public GroupInvitationListener(Context context)
    {
        this.context = context;
        Log.i("GROUP_INVITES", "started ggroup invites");
    }


    @Override
    public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message, MUCUser.Invite invitation)
    {
        try
        {
            Log.i("GROUP_INVITES", "Invitation description: room = " + room + ",inviter = " + inviter + ",reason = " + reason + " password=" + password + " message=" + message);
            UserPrefs.getInstance(context);
            String user = UserPrefs.getJid();
            // The invitation's reason text is stored as the group name.
            storeGroupInvite(room.getRoom().toString(), reason);

            // The nickname is the bare JID string of the local user, so it is the same on every
            // device that shares the account.
            room.join(Resourcepart.from(JidCreate.bareFrom(user).toString()));

        } catch (Exception e)
        {
            Log.w("GROUP_INVITES", Log.getStackTraceString(e));

        }
    }

    private void storeGroupInvite(String roomId, String roomName)
    {
        DatabaseManager db = DatabaseManager.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("group_id", roomId);
        values.put("group_name", roomName);
        values.put("group_status", 0);
        // Every invited group is stored with the ordinal of ADMIN, so reordering GroupType changes
        // the stored value.
        values.put("group_type", GroupTypes.GroupType.ADMIN.ordinal());
        values.put("last_message_id", "");

        db.replaceRow("GROUP_INFO", values);
        ContentValues cv = new ContentValues();
        // The setup message text comes from a resource, and it gets a fresh id and the current
        // time.
        cv.put("BODY", context.getString(R.string.groupSetup));
        cv.put("MESSAGEID", IdUtils.generateId());
        cv.put("TIMESTAMP", System.currentTimeMillis());
        cv.put("MESSAGE_TYPE", 1);
        cv.put("CONTENT_TYPE", 0);
        cv.put("MESSAGE_DIRECTION", 0);
        cv.put("FROMID", userId);
        cv.put("TOID", roomId);
        cv.put("FROMNAME", userId);
        cv.put("TONAME", roomName);
        cv.put("SUBJECT", "");
        cv.put("STATUS", 5);
        // THREADID is the room id, which files this message under the group's thread.
        cv.put("THREADID", roomId);
        db.replaceRow("KRONOS_MESSAGES_TABLE", cv);

        Intent intent = new Intent();
        intent.setAction("ACTION_GROUP_MESSAGE");
        // The extra is named "userId" but holds the room id.
        intent.putExtra("userId", roomId);
        context.sendBroadcast(intent);
    }
}
