/*
 * Lets the user tick contacts for a new group, with a text search, and hands the ticked ones to
 * the confirmation screen along with the group name and id it was given. The contact list is
 * loaded once into allContacts. A search refills contacts with references to those same objects,
 * and a tap sets a "checked" flag on the shared object, so ticks survive later searches. The
 * adapter reads contacts on every draw, so each change to that array or its flags is followed by
 * notifyDataSetChanged. The screen finishes itself when the group-created broadcast arrives.
 */
package co.ralvazo.activities.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.image.PhotoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupParticipants extends Activity {

    private ListView contactList;

    private UserPrefs sessionManager;
    /**
     * The array the list currently shows. It starts as the very same array as allContacts and is
     * replaced by each search, and adapter and click positions index into it.
     */
    private JSONArray contacts;
    /**
     * All contacts, loaded once. The contacts shown are its own objects, so their "checked" flags
     * outlive each search.
     */
    private JSONArray allContacts;
    private BaseAdapter adapter;
    private AvatarLoader avatarLoader;

    /**
     * Static, but set from the instance in onCreate before any logging that uses it.
     */
    private static String logTag;

    /**
     * The group id generated by CreateGroup, forwarded unchanged to the next screen.
     */
    private String senderId;
    private String groupName;
    private TextView selectedCountText;
    private RelativeLayout footerLayout;

    /**
     * Kept in step by taps alone, one up or down per toggle; it is never recomputed from the
     * "checked" flags.
     */
    int selectedCount = 0;


    @Override
    protected void onDestroy() {
        finish();


        super.onDestroy();
        Log.i(logTag, "Unregistering receivier for add");
        // Pairs with the registration done in onCreate; the receiver is registered once per
        // instance.
        unregisterReceiver(closeReceiver);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intouch_contact_list);

        contactList = (ListView) findViewById(R.id.intouch_contact_list_container);

        Intent i = getIntent();
        senderId = i.getStringExtra("SENDER_ID");
        groupName = i.getStringExtra("GROUP_NAME");

        footerLayout = (RelativeLayout) findViewById(R.id.add_contact_action_footer_layout);
        footerLayout.setVisibility(View.GONE);

        selectedCountText =(TextView) findViewById(R.id.groupchat_selected);

        sessionManager = UserPrefs.getInstance(this);
        avatarLoader = new AvatarLoader(this);
        logTag = this.getClass().getName();
        // loadContacts must run before setupSearch, because the search handler uses allContacts
        // and adapter, which loadContacts creates.
        loadContacts();
        setupSearch();
        registerCloseReceiver();
    }


    private void registerCloseReceiver() {
        // The same action that AddedGroupParticipants.onCreateClick broadcasts once the group is
        // saved.
        IntentFilter sendIntentFilter = new IntentFilter("KRONOS_ACTION_GROUP_CREATED");
        registerReceiver(closeReceiver, sendIntentFilter);
        Log.i(logTag, "Registered receiver for closing ..");
    }


    private void setupSearch() {
        EditText search = (EditText) findViewById(R.id.searchfield);


        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                DatabaseManager dm = DatabaseManager.getInstance(getBaseContext());

                // Replaces the shown array with the matching objects of allContacts, which keep
                // their "checked" flags.
                JSONArray found = dm.getContactsJsonByFilter(s.toString());
                contacts = new JSONArray();
                try {
                    // Results keep the order of the search, not of allContacts. For example, 3
                    // matches against 200 contacts cost 600 JID comparisons, and a JID found twice
                    // in allContacts is added twice.
                    for (int i = 0; i < found.length(); i++) {
                        for (int j = 0; j < allContacts.length(); j++) {
                            if (allContacts.getJSONObject(j).getString("JID").equals(found.getJSONObject(i).getString("JID"))) {
                                contacts.put(allContacts.getJSONObject(j));
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.w(logTag,Log.getStackTraceString(e));
                }
                // Without this the list would keep drawing from a stale length and positions.
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void loadContacts() {
        DatabaseManager dm = DatabaseManager.getInstance(this);

        // Both fields point to one array until the first search, so flags set before any search
        // land directly in allContacts.
        contacts = allContacts = dm.getInTouchContactsJson();

        adapter = new ContactAdapter();

        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {


                   Log.v(logTag,"onListItemClick");
                    // position indexes the filtered array, which matches the rows the adapter drew
                    // from contacts.
                    JSONObject contact = contacts.getJSONObject(position);

                    RelativeLayout rl = (RelativeLayout)view;

                    CheckBox checkBox = (CheckBox)rl.findViewById(R.id.yaye_contact_checked);


                    // The box is hidden but still holds state, because getView sets it from the
                    // contact's flag on every bind. Reading it here therefore tells the current
                    // tick even on a recycled row.
                    if(checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        contact.put("checked",false);
                        --AddGroupParticipants.this.selectedCount;

                        selectedCountText.setText(AddGroupParticipants.this.selectedCount+" Selected");
                    }
                    else {
                        checkBox.setChecked(true);

                        contact.put("checked",true);

                        // The footer appears on the first tick; this handler never hides it again.
                        footerLayout.setVisibility(View.VISIBLE);
                        ++AddGroupParticipants.this.selectedCount;

                        selectedCountText.setText(AddGroupParticipants.this.selectedCount+" Selected");
                    }

                    // Redraws so the check icon, the visible mark, follows the new flag.
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Log.w(logTag,Log.getStackTraceString(e));
                }
            }
        });

    }


    /**
     * Collects the ticked contacts, shown or not, and passes them to the confirmation screen as a
     * JSON string.
     * With nothing ticked the next screen still opens; it refuses to create the group there. Every
     * contact must carry a "checked" boolean, because getBoolean throws when it is missing and the
     * whole step is then only logged.
     */
    public void onCreateClick(View view) {
        try {
            JSONArray newMembers = new JSONArray();
            // Walks allContacts rather than contacts, so ticks on contacts hidden by the current
            // search are still included.
            for(int i = 0; i < allContacts.length(); i++) {
                JSONObject contact = allContacts.getJSONObject(i);
                if(contact.getBoolean("checked")) {
                    newMembers.put(contact);
                }
            }

            Log.i(logTag, "Added group participants " + newMembers.toString());

            // The resource suffix is appended here; the next screen turns it back into a bare JID
            // with JidCreate.bareFrom.
            String uid = UserPrefs.getJid();
            uid += "/Smack";

            Intent newGroup = new Intent(this, AddedGroupParticipants.class);
            newGroup.putExtra("ADDED_PARTICIPANTS",newMembers.toString());
            newGroup.putExtra("MY_JID",uid);
            newGroup.putExtra("SENDER_ID",senderId);
            newGroup.putExtra("GROUP_NAME",groupName);

            startActivity(newGroup);
        } catch(Exception e) {
            Log.w(logTag, Log.getStackTraceString(e));
        }
    }

    public void onBackClick(View view) {
        finish();
    }


    static class ContactViewHolder {
        public ImageView contactImage;
        public ImageView logo;
        public TextView nameText;
        public ImageView checkIcon;
        public CheckBox checkBox;
    }


    public class ContactAdapter extends BaseAdapter {

        /**
         * Reads the field at call time, so swapping contacts in the search handler changes the
         * count with no new adapter.
         */
        public int getCount() {

            return contacts.length();

        }

        public Object getItem(int position) {
            Object contact = null;
            try {
                contact = contacts.get(position);
            } catch (JSONException e) {
                Log.w(logTag,Log.getStackTraceString(e));
            }
            return contact;
        }

        public long getItemId(int position) {

            return 0;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ContactViewHolder holder = null;
            View row = convertView;
            // Rows are recycled: a new row is inflated and its views cached in a holder only when
            // none is handed in.
            if(row == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.yaye_contact_item, null, true);

                holder = new ContactViewHolder();

                holder.nameText = (TextView) row.findViewById(R.id.yaye_contact_name);
                holder.contactImage = (ImageView) row.findViewById(R.id.yaye_contact_image);
                holder.checkIcon =  (ImageView) row.findViewById(R.id.yaye_contact__check);
                holder.checkBox =  (CheckBox) row.findViewById(R.id.yaye_contact_checked);
                holder.logo = (ImageView) row.findViewById(R.id.yaye_logo);

                row.setTag(holder);
            }
            else {

                holder = (ContactViewHolder) row.getTag();

            }

            try {
                JSONObject contact = contacts.getJSONObject(position);

                String name = contact.getString("CONTACTS_NAME");

                String number = contact.getString("CONTACTS_NUMBER");

                holder.logo.setVisibility(View.GONE);

                String contactId = contact.getString("JID");

                // Cleared first because a recycled row may still carry the previous contact's
                // state.
                holder.checkBox.setChecked(false);


                // getString throws on a missing key instead of giving null, so a contact without
                // "JID" has already jumped to the catch and keeps the old row's name and image.
                if(contactId != null) {

                    holder.logo.setVisibility(View.VISIBLE);
                    // With no stored thumbnail, a letter avatar is built from the JID and name
                    // instead.
                    String fullPath = PhotoUtils.getThumbPath(contactId);
                    if(!TextUtils.isEmpty(fullPath)) {
                        avatarLoader.loadFileImage(holder.contactImage, fullPath);
                    }
                    else {
                        holder.contactImage.setImageDrawable(avatarLoader.buildLetterAvatar(contactId, name));
                    }

                }

                holder.checkIcon.setVisibility(View.GONE);
                // Throws when the flag is missing, which leaves the name text from the recycled
                // row.
                boolean checked = contact.getBoolean("checked");
                if(checked) {
                    holder.checkBox.setChecked(true);
                    holder.checkIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.checkIcon.setVisibility(View.GONE);
                }

               holder.nameText.setText(name + " (" + number +") ");
                // The checkbox stays hidden; the check icon is what the user sees.
                holder.checkBox.setVisibility(View.GONE);



            } catch (JSONException e) {

                Log.w(logTag,Log.getStackTraceString(e));

            }

            return row;

        }
    }

    /**
     * Closes this screen once the group has been created further along the flow.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(logTag, "Destroying add group participant");
            finish();
        }
    };
}
