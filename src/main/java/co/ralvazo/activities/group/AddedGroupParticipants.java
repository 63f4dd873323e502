/*
 * Shows the contacts chosen for a new group and, on confirmation, records the group locally and
 * creates it as a multi-user chat room on the XMPP server. The chosen members arrive as a JSON
 * string extra and are held in addedParticipants, which the list adapter reads directly.
 * Confirming writes the group, a setup message and member rows to the database, then broadcasts
 * that the group exists so the earlier screens close. A worker thread then creates and configures
 * the room and, only if that succeeds, sends invites through GroupInviter using the room kept in
 * multiUserChat.
 */
package co.ralvazo.activities.group;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.database.GroupTypes;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.play.R;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.ToastUtils;
import co.ralvazo.utils.group.GroupInviter;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.image.PhotoUtils;

import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class AddedGroupParticipants extends Activity {


    /**
     * Parsed from the extra in onCreate; if parsing fails the exception is only logged and the
     * field stays null.
     */
    private JSONArray addedParticipants;
    private BaseAdapter adapter;

    /**
     * The user's JID with the "/Smack" resource attached by AddGroupParticipants.
     */
    private String myJid;
    private String groupName;
    private String senderId;

    private AvatarLoader avatarLoader;
    /**
     * Assigned by createMucRoom on the worker thread and read on that same thread when invites are
     * sent.
     */
    private MultiUserChat multiUserChat;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.added_group_participants);

            Button createRoom = (Button) findViewById(R.id.create_group);
            ListView memberList = (ListView) findViewById(R.id.added_list);

            String jsonAdded = getIntent().getStringExtra("ADDED_PARTICIPANTS");
            myJid = getIntent().getStringExtra("MY_JID");
            groupName = getIntent().getStringExtra("GROUP_NAME");
            senderId = getIntent().getStringExtra("SENDER_ID");

            addedParticipants = new JSONArray(jsonAdded);

            avatarLoader = new AvatarLoader(this);

            adapter = new MemberAdapter();

            memberList.setAdapter(adapter);

            createConnectionFilter();


            createRoom.setClickable(true);

        } catch (Exception e) {
            Log.w("AddedGroupParticipants",Log.getStackTraceString(e));
        }




    }

    // The filter is built but never registered.
    private static void createConnectionFilter() {
        IntentFilter connectionFilter = new IntentFilter("KRONOS_ACTION_CONNECTION");

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void onAddMoreParticipants(View v) {
         onBackClick(v);
    }



    public void onCreateClick(View view) {

        // With no members nothing is saved or sent, and only a toast is shown.
        if(addedParticipants.length() > 0) {

            // The database writes run on the UI thread and finish before either broadcast is sent.
            saveGroupToDatabase();

            Intent broadcast = new Intent();
            broadcast.putExtra("SENDER_ID",senderId);
            broadcast.putExtra("GROUP_NAME",groupName);
            broadcast.putExtra("mod",true);
            // CreateGroup and AddGroupParticipants both register for this action and finish on it,
            // clearing the earlier steps of the flow.
            broadcast.setAction("KRONOS_ACTION_GROUP_CREATED");
            sendBroadcast(broadcast);

            Intent userupdated = new Intent();
            userupdated.setAction("ACTION_GROUP_MESSAGE");
            userupdated.putExtra("userId", senderId);
            sendBroadcast(userupdated);

            // The network work runs off the UI thread, and senderId is passed in as the room id.
            GroupCreateThread gct = new GroupCreateThread(groupName, senderId, myJid);
            gct.start();


            // The activity closes without waiting; the inner thread keeps its own reference to the
            // activity and its members.
            finish();

        }
        else {

            ToastUtils.showToast(getApplicationContext(), getString(R.string.add_group_participants));

        }


    }



    /**
     * Runs room creation and then invites, one after the other, on a thread of its own.
     */
    class GroupCreateThread extends Thread {

        private String groupName;
        private String groupId;
        private String myJid;

        public GroupCreateThread(String groupName,String groupId, String uid) {
            this.groupName = groupName;
            this.groupId = groupId;
            this.myJid = uid;
        }

        @Override
        public void run() {
            super.run();
            // Also fills multiUserChat, which the invite step needs.
            boolean success = createMucRoom(groupName,groupId,myJid);
            if(success) {

                new GroupInviter(groupName,groupId, addedParticipants,AddedGroupParticipants.this,multiUserChat).sendInvites();
            }

        }
    }

    private void saveGroupToDatabase() {


        DatabaseManager db = DatabaseManager.getInstance(this);

        ContentValues cv = new ContentValues();
        cv.put("group_id", senderId);
        cv.put("group_name", groupName);
        cv.put("group_status", 0);
        // The ordinal is stored, so reordering GroupType's constants would change what existing
        // rows mean.
        cv.put("group_type", GroupTypes.GroupType.ADMIN.ordinal());
        cv.put("last_message_id","");

        db.replaceRow("GROUP_INFO",cv);

        cv = new ContentValues();
        // A local message whose thread and destination are the group id, holding the setup text.
        cv.put("BODY", getString(R.string.groupSetup));
        cv.put("MESSAGEID",IdUtils.generateMessageId());
        cv.put("TIMESTAMP", System.currentTimeMillis());
        cv.put("MESSAGE_TYPE",1);
        cv.put("CONTENT_TYPE", 0);
        cv.put("MESSAGE_DIRECTION",0);
        cv.put("FROMID", myJid);
        cv.put("TOID", senderId);
        cv.put("FROMNAME", groupName);
        cv.put("TONAME", groupName);
        cv.put("SUBJECT", "");
        cv.put("STATUS", 5);
        cv.put("THREADID", senderId);

        db.replaceRow("KRONOS_MESSAGES_TABLE", cv);

        // One ContentValues is reused: group_id stays and group_member is overwritten for each
        // member. A failure on one member is logged and the loop goes on to the next.
        cv = new ContentValues();
        cv.put("group_id", senderId);

        for (int i = 0; i < addedParticipants.length(); i++) {
            try {
                JSONObject member = addedParticipants.getJSONObject(i);
                cv.put("group_member", member.getString("JID"));

                db.replaceRow("GROUP_MEMBERS_TABLE", cv);

                Log.i("AddedGroupParticipants", " Inserting member into group " + member + " // " + cv);
            } catch (Exception e) {
                Log.w("AddedGroupParticipants",Log.getStackTraceString(e));
            }
        }

    }


    /**
     * Two phases: create or join the room, then submit its configuration. Each phase catches and
     * logs its own failures, and a failure gives false.
     */
    private boolean createMucRoom(String groupName, String groupId, String uid) {
        try {

            XMPPConnection connection = XmppConnectionManager.getInstance(getApplicationContext()).getReadyConnection();

            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(connection);

            EntityBareJid groupJid = (EntityBareJid) JidCreate.bareFrom(groupId);

            multiUserChat =  mucManager.getMultiUserChat(groupJid);


            // The resource is dropped here: "user@host/Smack" becomes "user@host", and that whole
            // bare string is used as the nickname.
            BareJid user = JidCreate.bareFrom(uid);


            Resourcepart cnickname = org.jxmpp.jid.parts.Resourcepart.from(user.toString());


            // Creates the room, or joins it if it already exists on the server.
            multiUserChat.createOrJoin(cnickname);

        } catch (Exception ex) {
            Log.w("AddedGroupParticipants",Log.getStackTraceString(ex));
            return false;
        }


        try {

            Form submitForm = null;
            Form configForm = multiUserChat.getConfigurationForm();


            // The answer form starts from the server's form, and defaults are filled before the
            // specific answers override some of them.
            submitForm = configForm.createAnswerForm();
            Iterator<FormField> fields = configForm.getFields().iterator();

            while(fields.hasNext()) {
                FormField field = fields.next();

                Log.i("AddedGroupParticipants", "For Group creation form field is " + field.toXML());

                // Hidden fields and fields without a variable name get no default answer.
                if(!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }

            // Smack's setAnswer throws when the server's form has no field of that name. The
            // generic catch then logs it, no configuration is sent and false is given.
            submitForm.setAnswer("muc#roomconfig_roomname", groupName);
            submitForm.setAnswer("muc#roomconfig_roomdesc", groupName);
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_publicroom", false);
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
            submitForm.setAnswer("muc#maxhistoryfetch", 350);

            multiUserChat.sendConfigurationForm(submitForm);


        } catch (XMPPException ex) {
            Log.w("AddedGroupParticipants",Log.getStackTraceString(ex));
            return false;
        } catch (Exception ex) {
            Log.w("AddedGroupParticipants",Log.getStackTraceString(ex));
            return false;
        }
        // Reached only when joining and configuration both succeed.
        return true;
    }

    public void onBackClick(View view) {

        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // On a successful result, each member's tag is looked up by phone number and stored under
        // "TAG" so the adapter shows it.
        if (requestCode == 0) {
            if(resultCode == Activity.RESULT_OK){



                for(int i = 0; i < addedParticipants.length(); i ++) {
                    try {

                        DatabaseManager dm = DatabaseManager.getInstance(this);

                        String contactId = addedParticipants.getJSONObject(i).getString("CONTACTS_NUMBER");
                        JSONObject contact = dm.getContactInfo(contactId);

                        // getContactInfo's result must carry "tag"; a JSONException skips only
                        // that member. The redraw is requested once per member.
                        addedParticipants.getJSONObject(i).put("TAG", contact.getString("tag"));
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                       Log.w("AddedGroupParticipants",Log.getStackTraceString(e));
                    }

                }

            }
        }
    }


    static class GroupMemberViewHolder {
        public ImageView contactImage;

        public TextView nameText;
        public ImageView tagIcon;
        public TextView tagText;
    }

    public class MemberAdapter extends BaseAdapter {


        public MemberAdapter() {

            super();


        }

        public int getCount() {

            // Counts addedParticipants at call time, so tags added later show up after
            // notifyDataSetChanged.
            return addedParticipants.length();
        }

        public Object getItem(int position) {

            Object obj = null;
            try {
                obj = addedParticipants.get(position);
            } catch (JSONException e) {
                Log.w("AddedGroupParticipants",Log.getStackTraceString(e));
            }
            return obj;
        }

        public long getItemId(int position) {

            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            GroupMemberViewHolder holder = null;

            View row = convertView;
            if(row == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.group_info_item, null, true);

                holder = new GroupMemberViewHolder();

                holder.nameText = (TextView) row.findViewById(R.id.yaye_contact_name);
                holder.contactImage = (ImageView) row.findViewById(R.id.yaye_contact_image);
                holder.tagIcon = (ImageView) row.findViewById(R.id.group_info_tag);
                holder.tagText = (TextView)row.findViewById(R.id.tagText);

                row.setTag(holder);
            }
            else {

                holder = (GroupMemberViewHolder) row.getTag();

            }

            try {

                JSONObject member = addedParticipants.getJSONObject(position);

                String name = member.getString("CONTACTS_NAME");
                String number = member.getString("CONTACTS_NUMBER");
                // Optional; only present after onActivityResult has filled it in.
                String tag = null;
                if(member.has("TAG")) {
                    tag = member.getString("TAG");
                }

                // Unlike the selection screen, a member without "JID" is still drawn, just without
                // an avatar update.
                if(member.has("JID")) {

                    String contactId = member.getString("JID");
                    if(contactId != null) {

                        String fullPath = PhotoUtils.getThumbPath(contactId);
                        if(!TextUtils.isEmpty(fullPath)) {
                            avatarLoader.loadFileImage(holder.contactImage, fullPath);
                        }
                        else {
                            holder.contactImage.setImageDrawable(avatarLoader.buildLetterAvatar(contactId, name));
                        }

                    }
                }

                holder.nameText.setText(name);
                // Reset first because recycled rows may still show a previous member's tag.
                holder.tagText.setText("");

                // An empty or missing tag leaves the text blank and the visibilities as they were.
                if(tag != null && !tag.isEmpty()) {
                    holder.tagText.setText(tag);
                    holder.tagIcon.setVisibility(View.GONE);
                    holder.tagText.setVisibility(View.VISIBLE);
                }

                // A new listener is attached on each bind, replacing the row's previous one.
                holder.tagIcon.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View v) {
                        try {
                            JSONObject item = addedParticipants.getJSONObject(position);
                            String number = item.getString("CONTACTS_NUMBER");

                        } catch (Exception e) {
                            Log.w("AddedGroupParticipants",Log.getStackTraceString(e));
                        }

                    }
                });


            } catch (JSONException e) {
                Log.w("AddedGroupParticipants",Log.getStackTraceString(e));
            }

            return row;

        }
    }
}
