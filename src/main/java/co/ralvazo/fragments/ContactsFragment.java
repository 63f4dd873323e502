/*
 * Shows the contact list as a swipe-to-refresh ListView backed by a JSONArray from
 * DatabaseManager, holding either all contacts or only in-touch ones depending on the
 * "othercontacts" argument. ContactsAdapter draws each JSON row and puts an invite button on rows
 * whose ISINTOUCH is "N" when SMS is supported. InviteClickListener sends the invite text through
 * SmsSender and records the row in AppConfig.weakCache. Two broadcast receivers are registered on
 * the application context in onCreateView and removed in onDestroyView; they reload or redraw the
 * list. A swipe schedules a contact sync, a tap opens a ChatFragment, and a long-press
 * multi-select builds one group SMS invite.
 */
package co.ralvazo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import co.ralvazo.SmsMms.SmsSupport;
import co.ralvazo.SmsMms.data.ConversationLoader;
import co.ralvazo.SmsMms.sending.MessageDraft;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.contacts.ContactSyncTask;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.MainActivity;
import co.ralvazo.network.ConnectionScheduler;
import co.ralvazo.play.R;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.image.PhotoUtils;

import com.rey.material.widget.Button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment {

    ShareActionProvider shareActionProvider;
    AvatarLoader avatarLoader;
    /**
     * Rows shown by the adapter, indexed by list position; it starts empty, so getCount is 0 until
     * onCreateView loads it, and it is replaced as a whole on each sync broadcast.
     */
    JSONArray contacts = new JSONArray();

    private MainActivity mainActivity;
    SwipeRefreshLayout refreshLayout;

    /**
     * Set from the "othercontacts" argument, default true; true loads getContactsJson and false
     * loads only getInTouchContactsJson, both when the view is created and on each sync broadcast.
     */
    boolean showOtherContacts = true;

    public ContactsFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("Contacts", "Onattach called");
        // Kept for configureToolbar and showFragment; the cast throws ClassCastException if the
        // fragment is attached to any other activity.
        mainActivity = (MainActivity) activity;
        // Built on the application context rather than the activity; getView uses it only for rows
        // that have a usable thumbnail path.
        avatarLoader = new AvatarLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("Contacts", "On start for contacts called");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Contacts", "On  create contacts called");
        Bundle bundle = getArguments();
        if (bundle != null) {
            showOtherContacts = bundle.getBoolean("othercontacts", true);
        }
        // Whether or not it was already set, AppConfig.syncInProgress is true after this block;
        // nothing in this file clears it.
        if (!AppConfig.syncInProgress) {
            AppConfig.syncInProgress = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        final ListView listView = (ListView) v.findViewById(R.id.lv_fragment_contacts);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiper);
        // The same ContactsListListener instance handles both pull-to-refresh and row taps.
        refreshLayout.setOnRefreshListener(listener);

        // The adapter reads the contacts field live, so reassigning contacts and calling
        // notifyDataSetChanged is enough to show new data.
        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);

        // for multi select things
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(listener);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                    int position, long id, boolean checked) {
                // The title counts the checked rows, e.g. three checked rows give "3 " followed by
                // the contacts_selected_title string.
                mode.setTitle(listView.getCheckedItemCount() + " "
                        + getActivity().getString(R.string.contacts_selected_title));
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int currentItem;
                switch (item.getItemId()) {
                    case R.id.menu_item_share:

                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        // The sparse array can keep entries for rows that were unchecked again,
                        // with the value false, so only entries whose value is true are used.
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        String number = "";
                        for (currentItem = 0; currentItem < checked.size(); currentItem++) {
                            if (checked.valueAt(currentItem)) {
                                try {
                                    int pos = checked.keyAt(currentItem);
                                    JSONObject json = contacts.getJSONObject(pos);
                                    // Only non-InTouch rows are added, joined by ';' with no
                                    // leading separator; e.g. checked numbers 111 and 222 give
                                    // "111;222". A row missing a key is skipped silently.
                                    if ("N".equals(json.getString("ISINTOUCH"))) {
                                        String currentNo =
                                                json.getString("CONTACTS_NUMBER");
                                        if (! number.equals("")) {
                                            number = number + ";";
                                        }
                                        number = number + currentNo;

                                    }
                                } catch (JSONException e) {
                                }

                            }
                        }
                        // If no checked row qualifies, the address is the empty string and the
                        // messaging app still opens.
                        smsIntent.putExtra("address", number);
                        smsIntent.putExtra("sms_body", getResources().getString(
                                R.string.inviteMessage));
                        // The MIME type vnd.android-dir/mms-sms, together with ACTION_VIEW,
                        // targets the SMS app, which reads the address and sms_body extras.
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(smsIntent);

                        if (shareActionProvider == null) {
                            Log.d("onShareAction()",  "shareActionProvider=null");
                        }
                        return true;
                    default:
                        // Returning false leaves any other menu item to the default handling.
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.share_menu, menu);
                MenuItem item = menu.findItem(R.id.menu_item_share);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu inflated in onCreateActionMode never changes, so nothing is updated
                // here.
                return false; // Return false if nothing is done
            }
        });

        // Both receivers live on the application context, so onDestroyView must unregister them;
        // each onCreateView registers once, matching the single unregister per view teardown.
        IntentFilter syncFilter = new IntentFilter("KRONOS_ACTION_CONTACTSYNC");
        getActivity().getApplicationContext().registerReceiver(syncReceiver, syncFilter);

        IntentFilter updateFilter = new IntentFilter("KRONOS_ACTION_CONTACTUPDATE");
        getActivity().getApplicationContext().registerReceiver(updateReceiver, updateFilter);
        // This first load runs synchronously on the main thread before the view is returned.
        if (showOtherContacts) {
            contacts = DatabaseManager.getInstance(getActivity().getApplicationContext())
                    .getContactsJson();
        } else {
            contacts = DatabaseManager.getInstance(getActivity().getApplicationContext())
                    .getInTouchContactsJson();
        }
        mainActivity.configureToolbar(getClass());
        return v;
    }

    /**
     * The spinner started by the swipe is only turned off in refreshUi, which runs when one of the
     * receivers fires.
     */
    void syncContacts() {
        ConnectionScheduler.scheduleConnectionTask(getActivity().getApplicationContext(),
                ContactSyncTask.TaskType.ALL_TASKS, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onCreateView having registered both.
        getActivity().getApplicationContext().unregisterReceiver(syncReceiver);
        getActivity().getApplicationContext().unregisterReceiver(updateReceiver);

    }

    /**
     * Posts notifyDataSetChanged to the UI thread so the ListView re-reads contacts, then stops
     * the refresh spinner on the calling thread; getActivity() must be non-null when this runs.
     */
    private void refreshUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Assigned in onCreateView; refreshUi checks it for null because a broadcast can in principle
     * arrive before the view exists.
     */
    ContactsAdapter adapter;

    /**
     * Binds rows from the contacts field; the SectionIndexer methods report no sections, so fast
     * scroll has no section labels.
     */
    public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

        InviteClickListener inviteListener = new InviteClickListener();

        class ViewHolder {

            public TextView nameView;
            public ImageView photoView;
            public TextView statusView;
            public TextView header1View;
            public TextView header2View;
            public Button inviteButton;
            /**
             * Position last bound by getView; the invite handler uses it as the key in
             * AppConfig.weakCache.
             */
            public int position;
            public LinearLayout backgroundLayout;

            public ViewHolder(View itemView) {
                nameView = (TextView) itemView.findViewById(R.id.name);
                photoView = (ImageView) itemView.findViewById(R.id.user_pic);
                statusView = (TextView) itemView.findViewById(R.id.contact_status);
                header1View = (TextView) itemView.findViewById(R.id.header1);
                header2View = (TextView) itemView.findViewById(R.id.header2);
                inviteButton = (Button) itemView.findViewById(R.id.invite_button);
                backgroundLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_bg);
                itemView.setTag(this);
            }

        }

        @Override
        public Object[] getSections() {
            return new Object[0];
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return contacts != null ? contacts.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as an Integer, not the JSON row; callers read contacts directly
            // by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse their ViewHolder from the tag, so every visibility and text set
            // below must be reset for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.adapter_contact_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject obj = contacts.getJSONObject(position);
                String name = obj.getString("CONTACTS_NAME");
                String number = obj.getString("CONTACTS_NUMBER");
                String jid = obj.getString("JID");
                holder.nameView.setText(name);
                if (number != null) {
                    holder.statusView.setText(number);
                } else {
                    holder.statusView.setText("");
                }
                // header1 shows only on the first row; header2 and the invite button are hidden
                // first so that a recycled row does not keep them.
                holder.header1View.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.header2View.setVisibility(View.GONE);
                holder.inviteButton.setVisibility(View.GONE);
                holder.position = position;
                if ("N".equals(obj.getString("ISINTOUCH"))) {
                    if (SmsSupport.isSupported(getActivity())) {
                        holder.inviteButton.setVisibility(View.VISIBLE);
                        holder.inviteButton.setOnClickListener(inviteListener);
                        holder.inviteButton.setTag(holder);
                        // A row counts as invited when weakCache holds its list position, which
                        // InviteClickListener stores after sending; the key is the position, not
                        // the number.
                        if (AppConfig.weakCache.containsKey(position)) {
                            holder.inviteButton.setText(getActivity().getApplicationContext()
                                    .getString(R.string.invited));
                            holder.inviteButton.setClickable(false);
                        } else {
                            holder.inviteButton.setText(getActivity().getApplicationContext()
                                    .getString(R.string.invite));
                        }

                    }
                    // header2 marks the first non-InTouch row after InTouch ones: for rows Y, Y,
                    // N, N it appears only at position 2, and for a list starting with N it
                    // appears at position 0.
                    if (position == 0
                            || "Y".equals(contacts.getJSONObject(position - 1)
                                    .getString("ISINTOUCH"))) {
                        holder.header2View.setVisibility(View.VISIBLE);
                    }
                }

                String path = PhotoUtils.getThumbPath(jid);
                // A path of three characters or fewer is treated as missing and gets the default
                // profile drawable.
                if (path != null && path.length() > 3) {
                    avatarLoader.loadImageOrLetter(holder.photoView, path, jid, name);
                } else {
                    holder.photoView.setImageResource(R.drawable.profile);
                }
            } catch (JSONException e) {
                // A missing key stops binding at that field, so the row is returned with only the
                // fields set before it.
                Log.w("Contacts", Log.getStackTraceString(e));
            }
            return convertView;
        }
    }

    /**
     * One instance is shared by all invite buttons; it finds the row through the ViewHolder stored
     * as the button's tag.
     */
    class InviteClickListener implements View.OnClickListener {

        public InviteClickListener() {

        }

        @Override
        public void onClick(View v) {
            try {
                Log.d("Contacts", "Invite button is clicked, pos=" + v);
                final ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder) v.getTag();
                // The number is read back from the status text, which getView fills with
                // CONTACTS_NUMBER.
                final String number = holder.statusView.getText().toString();
                holder.inviteButton.setText(getActivity().getApplicationContext().getString(
                        R.string.inviting));

                // The Handler binds to the looper of the thread that handles the click; on
                // RESULT_OK it marks the button as invited, disables it and records the position
                // in weakCache.
                Handler handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            int type = msg.what;
                            if (Activity.RESULT_OK == type) {
                                holder.inviteButton.setText(getActivity()
                                        .getApplicationContext().getString(R.string.invited));
                                holder.inviteButton.setClickable(false);
                                AppConfig.weakCache.put(holder.position, true);
                            }
                        } catch (Exception e) {

                        }

                    }
                };
                Log.d("Contacts", "SmsMmsManager sent to :" + number);
                // The draft pairs the inviteMessage string with the number taken from the row.
                final MessageDraft draft = new MessageDraft(MainActivity.getCachedResources(
                        getActivity()).getString(R.string.inviteMessage), number);

                new SmsSender(getActivity()).send(draft, 0L);
                handler.sendEmptyMessage(Activity.RESULT_OK); // handed to the network; a failure is notified
            } catch (Exception e) {
                // The exception itself is not logged; if it happens after the text change, the
                // button keeps showing "inviting".
                Log.d("Contacts", "Exception sending invite=");
            }

        }
    }

    /**
     * Reloads contacts from the database with the same showOtherContacts choice as onCreateView,
     * then redraws.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (showOtherContacts) {
                contacts = DatabaseManager.getInstance(getActivity().getApplicationContext())
                        .getContactsJson();
            } else {
                contacts = DatabaseManager.getInstance(getActivity().getApplicationContext())
                        .getInTouchContactsJson();
            }
            refreshUi();
        }
    };

    /**
     * Redraws from the current contacts array without reloading it from the database.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    };

    View.OnClickListener contactClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            try {
                JSONObject obj = contacts.getJSONObject(position);
                String number = obj.getString("CONTACTS_NUMBER");
            } catch (JSONException e) {
            }
        }
    };

    ContactsListListener listener = new ContactsListListener();

    public class ContactsListListener implements SwipeRefreshLayout.OnRefreshListener,
            AdapterView.OnItemClickListener {

        @Override
        public void onRefresh() {
            // Only schedules the sync; the list changes when the sync broadcast reaches
            // syncReceiver.
            syncContacts();
        }

        /**
         * Non-InTouch contacts open as SMS/MMS conversations, with the thread id looked up from
         * CONTACTS_FULL_NUMBER. InTouch contacts keep a threadId of -1. Any failure is logged and no
         * fragment is shown.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                JSONObject obj = contacts.getJSONObject(position);
                int conversationType;
                long threadId = -1;
                // 2 for SMS/MMS contacts, 0 for InTouch contacts
                if ("N".equals(obj.getString("ISINTOUCH"))) {
                    conversationType = 2;
                } else {
                    conversationType = 0;
                }
                String jid = null, name = null;
                if (conversationType == 0
                        || conversationType == 1) {
                    jid = obj.getString("JID");
                    name = obj.getString("CONTACTS_NAME");
                } else {
                    jid = obj.getString("JID");
                    name = obj.getString("CONTACTS_NAME");
                    threadId = ConversationLoader.getThreadId(getActivity(),
                            obj.getString("CONTACTS_FULL_NUMBER"));
                }
                ChatFragment chatFragment = ChatFragment.newInstance(jid, name, threadId,
                        conversationType);
                mainActivity.showFragment(jid, chatFragment, name);
            } catch (Exception e) {

                Log.w("Contacts", Log.getStackTraceString(e));

            }
        }
    }

}
