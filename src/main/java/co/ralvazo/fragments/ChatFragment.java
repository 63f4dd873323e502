/*
 * Shows one conversation and lets the user send text, emoji and files, and share locations on a
 * map drawer. The conversation is a one-to-one chat, a group room or an SMS/MMS thread, chosen by
 * the message type in the arguments. newInstance packs the arguments and onCreate turns them into
 * contactJid, threadId and contact. onCreateView then wires the input, the emoji popup, the map
 * drawer and the adapter. onResume starts a ReconnectThread, registers the broadcast receivers and
 * inits loader 0. SMS rows reach ChatAdapter through that CursorLoader, while chat rows are read
 * from DatabaseManager into ChatMessageAdapter and refreshed by message broadcasts.
 */
package co.ralvazo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import co.ralvazo.SmsMms.prompt.DefaultSmsPrompt;
import co.ralvazo.SmsMms.provider.SmsContract;
import co.ralvazo.SmsMms.sending.MessageDraft;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.SmsMms.ui.SmoothScrollLinearLayoutManager;
import co.ralvazo.activities.FilePickerActivity;
import co.ralvazo.chat.ChatAdapter;
import co.ralvazo.chat.ChatMessageAdapter;
import co.ralvazo.custom.emojicon.EmojiGrid;
import co.ralvazo.custom.emojicon.EmojiPopup;
import co.ralvazo.custom.maps.MapsTimeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.extentions.hereiam.LocationCache;
import co.ralvazo.extentions.hereiam.LocationUtil;
import co.ralvazo.location.LocationSyncer;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.maps.MapsHelper;
import co.ralvazo.model.Contact;
import co.ralvazo.model.Location2;
import co.ralvazo.model.Message2;
import co.ralvazo.play.R;
import co.ralvazo.network.FileTransferSender;
import co.ralvazo.network.LocationScheduler;
import co.ralvazo.ui.message.ChatMessages;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.messaging.TextSender;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Implements the raw LoaderCallbacks, so onLoadFinished casts its data to Cursor. Only loader id 0
 * is used, and only SMS threads give it a real loader.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set only for SMS threads, from the number of the contact found in onCreate; it stays null
     * for chats.
     */
    String contactId = null;
    /**
     * For SMS it comes from the arguments, defaulting to 0. A value of -1 marks a conversation
     * with no thread yet: onCreateLoader makes no loader for it, and messageReceiver fills it from
     * the first SMS_ACTION broadcast. Chats leave it at 0.
     */
    long threadId = 0;
    /**
     * Looked up by the number argument in onCreate; SMS sending reads its fullNumber.
     */
    Contact contact;
    String contactName;
    /**
     * Built from the number argument for every type. Its string form keys the per-chat map times
     * in UserPrefs, the stored messages and the map routes.
     */
    BareJid contactJid;
    EmojiconEditText messageInput;
    CoordinatorLayout snackbarContainer;
    /**
     * Holds a ChatAdapter for SMS and a ChatMessageAdapter otherwise. MessageUpdateTask may swap
     * in a new ChatMessageAdapter on a full refresh.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView messagesView;
    /**
     * Stays null until joinRoom runs on a ReconnectThread; updateLocationTargets draws no group
     * routes while it is null.
     */
    private MultiUserChat multiUserChat;
    /**
     * Found in the activity, not in this fragment's view, and cleared in onDestroyView.
     */
    private ToggleButton shareToggle;
    /**
     * Created lazily the first time the drawer shows location sharing.
     */
    private MapsHelper mapsHelper;
    // 0 = one-to-one chat, 1 = group chat, 2 = SMS/MMS
    private int messageType = 0;
    // onPause removed the location receiver while tracking, so onResume registers it again
    private boolean locationReceiverPaused;

    /**
     * The type must be 0, 1 or 2, matching messageType; the thread id is read only when the type
     * is 2.
     */
    public static ChatFragment newInstance(String number, String name, long thread, int type) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();

        args.putString("mContactJID", number);
        args.putString("mContactName", name);
        args.putLong("thread_id", thread);
        args.putInt("msgType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

    }

    /**
     * unregisterReceivers throws for a receiver that isn't registered, so the call is wrapped and
     * any error is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceivers();
        } catch (Exception e) {
            Log.w("ChatScreen", "Uknown error " + e.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ChatScreen", "Fragment ChatScreen is resuming ...");
        new ReconnectThread().start();

        registerReceivers();
        ((MainActivity) getActivity()).setToolbarTitle(contactName);
        // Loader 0 was already inited in onCreateView, so this call reuses that loader rather than
        // making a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only the SMS adapter holds a cursor to close, and any error from closing is ignored.
        super.onDestroy();

        try {
            if ((adapter != null) && (messageType == 2)) ((ChatAdapter) adapter).closeCursor();
        } catch (Exception e) {
        }

    }

    /**
     * Reads the arguments before any view exists, because onCreateView needs contactJid and
     * messageType to choose the toggle state and the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            try {

                messageType = getArguments().getInt("msgType");
                String number = getArguments().getString("mContactJID");
                contactName = getArguments().getString("mContactName");

                // Looked up for every type, but only the SMS path reads fields from the result.
                contact = DatabaseManager.getInstance(getActivity()).getContact(number);

                if (messageType == 2) {
                    // Only SMS conversations take a thread id; chats keep threadId at 0.
                    threadId = getArguments().getLong("thread_id", 0);
                    contactJid = JidCreate.bareFrom(number);
                    contactId = contact.number;
                } else {
                    contactJid = JidCreate.bareFrom(number);
                }
                // Publishes the open thread in a static field on MainActivity; for chats this
                // writes 0.
                MainActivity.lastThreadId = threadId;
            } catch (XmppStringprepException e) {
                Log.w("ChatScreen", Log.getStackTraceString(e));
            }
        }

        // The flag is set before the showcase is built, so a failure inside the try still marks
        // the tutorial as seen and it never shows again.
        if (!UserPrefs.isTutorialLocSeen()) {
            UserPrefs.setTutorialLocSeen(true);
            try {
                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Converts 12 dp to pixels: at density 2.0 the margin is 24 px, and the bottom
                // margin is five times that, 120 px.
                int margin = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
                lps.setMargins(margin, margin, margin, margin * 5);


                // Points at the share toggle by its id in the activity, the same view that
                // shareToggle holds.
                ViewTarget target = new ViewTarget(R.id.toggle_drawer_layout,
                        getActivity()
                );
                ShowcaseView view = new ShowcaseView.Builder(getActivity()).setTarget(target).setContentTitle(R.string.firsttime_locTitle)
                        .setContentText(R.string.firsttime_locDetail)
                        .hideOnTouchOutside().build();
                view.setButtonPosition(lps);
                view.show();
            } catch (Exception e) {

            }


        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stores an open-map time one day ahead for this JID. onCreateView compares it with the
     * current time, so a later view of this chat opens with the toggle checked until that day has
     * passed. Tracking opened at 10:00 keeps the toggle on until 10:00 the next day.
     */
    private void startLocationTracking() {
        try {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DAY_OF_YEAR, 1);// one day from now
            long timeMs = now.getTimeInMillis();

            UserPrefs.setOpenMapTimeForChat(contactJid.toString(), timeMs);
            shareToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.loc_on));
            // Every step uses the application context, so tracking, the scheduled task and the
            // receiver outlive this fragment's activity.
            LocationUtil.startTracking(contactJid, getActivity().getApplicationContext());

            LocationScheduler.scheduleLocationTask(getActivity().getApplicationContext(), LocationSyncer.SyncTask.GET_CONTACTS_LOCATION, 1000);

            // The receiver is registered on the application context, so unregisterReceivers and
            // stopLocationTracking must remove it from that same context.
            getActivity().getApplicationContext().registerReceiver(locationReceiver, new IntentFilter("com.kronos.androidapp.xmpp.hereiam.locationreceiver"));
        } catch (Exception e) {
            Log.e("ChatScreen", "Error tracking contact " + e.getMessage());
        }

    }

    /**
     * The -1 map time can never exceed the current time, so the toggle starts unchecked next time.
     * Unregistering comes last, so when the receiver was never registered the earlier steps still
     * run before the exception is caught.
     */
    private void stopLocationTracking() {
        try {
            UserPrefs.setOpenMapTimeForChat(contactJid.toString(), -1);
            shareToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.loc_off));
            LocationUtil.stopTracking(contactJid, getActivity().getApplicationContext());
            getActivity().getApplicationContext().unregisterReceiver(locationReceiver);

        } catch (Exception e) {
            Log.e("ChatScreen", "Error SSTOP track contact " + e.getMessage());
        }
    }

    /**
     * Runs on a ReconnectThread. It returns early when the fragment is detached, because the
     * connection manager needs the activity's context.
     */
    private void joinRoom() throws IOException, XMPPException, SmackException, InterruptedException {

        if (!isAdded()) return;

        XmppConnectionManager cm = XmppConnectionManager.getInstance(
                getActivity().getApplicationContext());

        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(cm.getAuthenticatedConnection());
        String nickName = UserPrefs.getJid();
        // Gets the room for this conversation's JID as an entity bare JID.
        multiUserChat = manager.getMultiUserChat(contactJid.asEntityBareJidIfPossible());
        Log.i("ChatScreen", " gt instance of chat " + multiUserChat);
        // Joins only once; later reconnects reuse the room while it stays joined.
        if (!multiUserChat.isJoined()) {
            BareJid jid = JidCreate.bareFrom(nickName);
            // The nickname in the room is the user's own JID string.
            Resourcepart nickSmack = Resourcepart.from(jid.toString());
            multiUserChat.join(nickSmack);
            Log.i("ChatScreen", " #joined  room " + multiUserChat);
        }
    }

    private void reconnectContact() throws IOException, XMPPException, SmackException {


    }

    /**
     * The share toggle and attach button are taken from the activity, so the activity's views must
     * exist before this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.group_chat_screen, container, false);

        this.snackbarContainer = (CoordinatorLayout) v.findViewById(R.id.snackbar_container);
        messageInput = (EmojiconEditText) v.findViewById(R.id.textinput);
        final View rootView = v.findViewById(R.id.groupchat_screen_chatbox_layout_super);
        // Anchored to the chat box layout; trackKeyboardSize is called before any listener is set.
        final EmojiPopup emojiPopup = new EmojiPopup(rootView, getActivity());
        emojiPopup.trackKeyboardSize();

        final ImageButton emojiButton = (ImageButton) v.findViewById(R.id.emojiButton);
        emojiButton.setImageDrawable(null);
        emojiButton.setImageResource(R.drawable.ic_action_smiley);

        emojiPopup.setOnEmojiSelectedListener(new EmojiSelectHandler());

        // The button has three outcomes. With the keyboard closed it opens the keyboard and shows
        // the popup once the keyboard opens. With the keyboard open it shows the popup over it.
        // With the popup showing it dismisses it.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!emojiPopup.isShowing()) {
                    if (!emojiPopup.isKeyboardOpen()) {
                        // Focus is requested first so showSoftInput has an input to open the
                        // keyboard for.
                        messageInput.setFocusableInTouchMode(true);
                        messageInput.requestFocus();
                        emojiPopup.showWhenKeyboardOpens();
                        InputMethodManager mgr = (InputMethodManager) getActivity().getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                        emojiButton.setImageDrawable(null);
                        emojiButton.setImageResource(R.drawable.ic_action_keyboard);
                        // Each branch swaps the icon to the keyboard image; EmojiDismissListener
                        // puts the smiley back when the popup closes.
                        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    } else {
                        emojiPopup.showOverKeyboard();
                        emojiButton.setImageDrawable(null);
                        emojiButton.setImageResource(R.drawable.ic_action_keyboard);
                        // While the popup covers the keyboard, suggestions are also turned off for
                        // the input.
                        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                } else {
                    // EmojiDismissListener sets the smiley icon back after this dismiss.
                    emojiPopup.dismiss();
                }
            }
        });

        emojiPopup.setOnBackspaceListener(new EmojiBackspaceHandler());
        emojiPopup.setOnDismissListener(new EmojiDismissListener(emojiButton));
        emojiPopup.setOnKeyboardListener(new EmojiPopupHandler(emojiPopup));

        ImageButton button = (ImageButton) v.findViewById(R.id.textSendButton);

        button.setOnClickListener(new SendClickListener());

        messagesView = (RecyclerView) v.findViewById(R.id.messages_view);
        FrameLayout mDrawer = (FrameLayout) v.findViewById(R.id.right_drawer);

        //Defines the width of the Drawer
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The drawer takes 90% of the screen width: a 1080 px wide screen gives 972 px.
        int width = (int) (metrics.widthPixels * 0.9);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;

        mDrawer.setLayoutParams(params);
        mDrawer.requestLayout();
        final DrawerLayout drawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
        shareToggle = (ToggleButton) getActivity().findViewById(R.id.toggle_drawer_layout);
        ImageView attachButton = (ImageView) getActivity().findViewById(R.id.attach_button);

        attachButton.setOnClickListener(new AttachClickListener());

        long curTime = Calendar.getInstance().getTimeInMillis();
        // SMS sets mapTime equal to curTime, so the strict comparison leaves the toggle off. For
        // chats, a stored time of -1 or any past time also leaves it off.
        long mapTime = messageType == 2 ? curTime : UserPrefs.getOpenMapTimeForChat(contactJid.toString());
        shareToggle.setChecked(mapTime > curTime);

        // Sets the initial tracking state before the checked listener is attached, so this
        // setChecked call doesn't change the drawer lock.
        if (shareToggle.isChecked()) {
            startLocationTracking();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Tracking stops here even if it never started; stopLocationTracking catches the
            // unregister error.
            stopLocationTracking();
        }

        // The toggle only locks the drawer open or closed. The drawer listener's open and close
        // callbacks then start or stop tracking.
        shareToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle lives in the activity, so its listener can fire after this fragment
                // is detached.
                if (!isAdded()) return;
                if (isChecked) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });


        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Each opening starts tracking and refreshes the map, the time view and the
                // routes.
                startLocationTracking();
                showLocationSharing();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                stopLocationTracking();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        SmoothScrollLinearLayoutManager mLayoutManager = new SmoothScrollLinearLayoutManager(getActivity());
        // Stacks rows from the bottom so the newest message sits above the input, which matches
        // the oldest-first sort of the SMS loader.
        mLayoutManager.setStackFromEnd(true);
        messagesView.setLayoutManager(mLayoutManager);

        getLoaderManager().initLoader(0, null, this);

        ((MainActivity) getActivity()).configureToolbar(getClass(), (messageType == 1));
        ((MainActivity) getActivity()).setToolbarTitle(contactName);

        // Must run after the layout manager is set, because ScrollToLatestObserver casts it to
        // LinearLayoutManager.
        setupAdapter();

        return v;
    }


    /**
     * The SMS adapter starts without rows until the loader delivers a cursor. Chat messages are
     * read for this JID at once, on the calling thread. Either adapter gets a
     * ScrollToLatestObserver.
     */
    private void setupAdapter() {

        if (messageType == 2) {
            adapter = new ChatAdapter(getActivity(), contactJid.toString(), contactName);
            messagesView.setAdapter(adapter);
        } else {
            List<Message2> messages = DatabaseManager.getInstance(getActivity().getApplicationContext()).getMessages(contactJid.toString());
            this.adapter = new ChatMessageAdapter(getActivity(), messages);
            messagesView.setAdapter(adapter);
        }

        adapter.registerAdapterDataObserver(new ScrollToLatestObserver());
    }

    /**
     * Called on every drawer opening. The helper and the time view are set up once; my location,
     * the routes and the progress are refreshed each time; the share tutorial shows only once.
     */
    private void showLocationSharing() {
        if (mapsHelper == null) {
            mapsHelper = MapsHelper.create(getActivity());
        }

        if (!mapsHelper.isMapReady()) {
            // Until the map is ready, updateLocationTargets returns without drawing.
            mapsHelper.onIdle();
        }

        MapsTimeView mapsTimeView = (MapsTimeView) getActivity().findViewById(R.id.mapsTymeView);

        if (!mapsTimeView.initialized) {
            mapsTimeView.initialize(contactJid.toString());
        }

        sendMyLocation();
        updateLocationTargets();
        // Passes the current and the original share time for this JID.
        mapsTimeView.updateProgress(UserPrefs.getSecMapChat(contactJid.toString()),
                UserPrefs.getSecMapOrigChat(contactJid.toString()));

        if (!UserPrefs.isTutorialLocShared()) {
            UserPrefs.setTutorialLocShared(true);
            try {
                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // 13 dp in pixels: at density 3.0 the margin is 39 px, and the top margin is 117
                // px.
                int margin = Float.valueOf(getResources().getDisplayMetrics().density * 13).intValue();
                lps.setMargins(margin, margin * 3, margin, margin);

                ViewTarget tagetMap = new ViewTarget(mapsTimeView);
                ShowcaseView showcaseViewMap = new ShowcaseView.Builder(getActivity()).setTarget(tagetMap).setContentTitle(R.string.firsttime_locTitle)
                        .setContentText(R.string.firsttime_locShareDetail)
                        .hideOnTouchOutside().build();

                showcaseViewMap.setButtonPosition(lps);
                showcaseViewMap.show();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Records nothing when no current location is known. Otherwise it stores the point under the
     * user's own JID, and updateLocationTargets zooms to the last entry stored there.
     */
    void sendMyLocation() {
        Log.i("ChatScreen", "Updating my location..");
        Location loc = LocationUtil.getCurrentLocation(getActivity().getApplicationContext());
        if (loc != null) {
            Location2 myLocation = new Location2(loc.getLatitude(), loc.getLongitude());
            LocationUtil.addLocation(UserPrefs.getJid(), myLocation);
        }
    }

    void stopSharing() {
        // -1 is the value stored to mark that sharing with this JID is stopped.
        UserPrefs.setSecMapChat(contactJid.toString(), -1);
        LocationUtil.stopSharingWith(contactJid, getActivity().getApplicationContext());
    }

    void resumeSharing() {
        LocationUtil.startSharingWith(contactJid, getActivity().getApplicationContext());
        // Divides the millisecond gap by 60000 with integer division. A gap of 7,200,000 ms gives
        // 120 minutes, which the message reports as 2 hours; 90,000 ms gives 1 minute.
        long minutes = (UserPrefs.getSecMapChat(contactJid.toString()) - UserPrefs.getSecMapOrigChat(contactJid.toString())) / (1000 * 60);
        sendLocationShareMessage(minutes);
    }

    /**
     * messageReceiver gets two filters, one for group messages and one for SMS_ACTION, and tells
     * them apart by the intent action. One unregisterReceiver call removes both filters.
     */
    void registerReceivers() {
        IntentFilter filter = new IntentFilter("ACTION_GROUP_MESSAGE");
        getActivity().getApplicationContext().registerReceiver(messageReceiver, filter);
        getActivity().getApplicationContext().registerReceiver(messageReceiver, new IntentFilter(SmsSender.SMS_ACTION));

        IntentFilter conFilter = new IntentFilter("KRONOS_ACTION_CONNECTION");
        getActivity().getApplicationContext().registerReceiver(connectionReceiver, conFilter);
        // Re-registers only the location receiver that onPause removed. Doing it unconditionally
        // would add it while tracking is off, or twice while startLocationTracking already holds
        // it.
        if (locationReceiverPaused) {
            locationReceiverPaused = false;
            getActivity().getApplicationContext().registerReceiver(locationReceiver, new IntentFilter("com.kronos.androidapp.xmpp.hereiam.locationreceiver"));
        }

    }

    /**
     * The order matters. If an earlier unregister throws, the rest are skipped and the flag is not
     * set. The location receiver throws when tracking is off, so the flag becomes true only when
     * it was really removed.
     */
    void unregisterReceivers() {
        try {
            getActivity().getApplicationContext().unregisterReceiver(messageReceiver);
            getActivity().getApplicationContext().unregisterReceiver(connectionReceiver);
            getActivity().getApplicationContext().unregisterReceiver(locationReceiver);
            locationReceiverPaused = true; // reached only while it was registered
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.shareToggle = null;
        // onCreateView registers the receiver again through startLocationTracking when the toggle
        // is checked, so onResume must not do it a second time.
        locationReceiverPaused = false; // a new view registers it again while tracking
    }

    /**
     * Does nothing until the map is ready. It then clears every marker and draws one route for
     * each room occupant, or a single route for the contact. Finally it zooms to fit around the
     * user's last cached location, if there is one.
     */
    void updateLocationTargets() {

        DatabaseManager db = DatabaseManager.getInstance(getActivity().getApplicationContext());

        if (mapsHelper == null || !mapsHelper.isMapReady())
            return;

        mapsHelper.clearMarkers();
        if (messageType == 1) {
            if (multiUserChat == null) return;
            for (org.jxmpp.jid.EntityFullJid occupant : multiUserChat.getOccupants()) {
                // Reduces each occupant's full JID to a normalized number, which is then used for
                // the name lookup and the route key.
                String jidStr = ContactUtils.normalizeNumber(ContactUtils.stripJid(occupant.toString()));
                String name = db.getContactName(jidStr);
                // The label is the stored contact name followed by the formatted number in
                // parentheses.
                name += "  (" + ContactUtils.formatNumber(jidStr) + ")";
                Log.i("ChatScreen", "Chat occupant checking .. " + jidStr + "/" + name);
                mapsHelper.drawRoute(jidStr, name);
            }
        } else { //only user is Contact
            mapsHelper.drawRoute(contactJid.toString(), contactName);
        }

        LocationCache lc = LocationUtil.cachedLocations.get(UserPrefs.getJid());
        if (lc != null) {
            Location2 lastLocation = (Location2) lc.peekLast();
            mapsHelper.zoomToFit(lastLocation);
        }
    }

    /**
     * Only id 0 for an SMS conversation with a known thread gets a loader. It queries that
     * thread's conversation URI, sorted by normalized_date ascending so the oldest rows come
     * first. Every other case returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        switch (id) {
            case 0:
                if ((messageType == 2) && (threadId != -1)) {
                    Uri uri = Uri.withAppendedPath(SmsContract.MMS_CONVERSATIONS_URI, String.valueOf(threadId));
                    cursorLoader = new CursorLoader(getActivity(), uri, ChatMessages.PROJECTION, null, null, "normalized_date ASC");
                }
                break;
        }
        return cursorLoader;
    }

    /**
     * Hands the new cursor to ChatAdapter only for SMS, since the chat adapter is a different
     * type.
     */
    public void setCursor(Loader<Cursor> loader, Cursor data) {

        if ((adapter != null) && (messageType == 2)) {
            ChatAdapter chatAdapter = (ChatAdapter) adapter;
            chatAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        setCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if ((adapter != null) && (messageType == 2)) {
            if (adapter.getClass().equals(ChatAdapter.class)) {
                ChatAdapter chatAdapter = (ChatAdapter) adapter;
                chatAdapter.changeCursor(null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code that AttachClickListener uses to start the file picker.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 111)) {
            final String fileName = data.getStringExtra("file");

            if (fileName != null) {
                // The file is sent on a new thread to keep the transfer off the main thread. The
                // contact's JID, name and message type go with it.
                new Thread(new Runnable() {
                    public void run() {
                        FileTransferSender fts = new FileTransferSender(getActivity().getApplicationContext());
                        Log.i("ChatScreen", "file transer manager created and sending file...");
                        fts.sendFile(fileName, null, contactJid,contactName,messageType);
                    }
                }).start();
            }
        }
    }

    /**
     * More than 60 minutes is shown as rounded hours: 90 minutes is 1.5, which rounds to "2
     * hours", while exactly 60 stays "60 minutes". The text is sent through TextSender only for
     * chats and groups, never for SMS.
     */
    void sendLocationShareMessage(long mins) {

        String message = "Location Shared for ";
        if (mins > 60)
            message += String.valueOf(Math.round(mins / 60f)).concat(" hours");
        else
            message += String.valueOf(mins).concat(" minutes");

        String messageId = IdUtils.generateId();
        String jid = UserPrefs.getJid();
        String nickName = UserPrefs.getNickName();

        Message2 kronosMessage = new Message2();
        kronosMessage.body = message;
        kronosMessage.messageId = messageId;
        kronosMessage.fromId = jid;
        kronosMessage.fromName = nickName; //My Nick
        kronosMessage.toId = contactJid.toString(); //contact JID
        kronosMessage.extra = contactJid.toString();
        kronosMessage.toName = contactName;
        kronosMessage.msgType = messageType;
        kronosMessage.direction = 1;
        kronosMessage.timestamp = System.currentTimeMillis(); // local phone time
        // Status 2 means the message is still sending.
        kronosMessage.status = 2; // sending
        if (messageType != 2) {
            new TextSender(kronosMessage,
                    getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

    }

    /**
     * A new instance is started from every resume and every connection broadcast. Groups join
     * their room, one-to-one chats call reconnectContact, SMS does nothing, and any exception is
     * only logged.
     */
    class ReconnectThread extends Thread {
        @Override
        public synchronized void run() {
            super.run();
            try {
                if (messageType == 1) {
                    joinRoom();
                } else if (messageType == 0) {
                    reconnectContact();
                } else if (messageType == 2) {
                }
            } catch (Exception e) {
                Log.w("ChatScreen", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The action comes from the "result" extra, or "data" when it is absent. "stopshare" and
     * "startshare" change sharing. Anything else pushes my location and updates the time view once
     * that view is initialized. Every path ends by redrawing the routes.
     */
    final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;

            Bundle extras = intent.getExtras();

            String action = null;

            if ((extras != null) && (extras.getString("result") != null)) {
                action = extras.getString("result");
            } else {
                action = "data";
            }

            Log.i("ChatScreen", "received action " + action);

            switch (action) {
                case "stopshare":
                    stopSharing();
                    break;
                case "startshare":
                    resumeSharing();
                    break;
                default:
                    MapsTimeView mapsTimeView = (MapsTimeView) getActivity().findViewById(R.id.mapsTymeView);
                    // Skips the update until showLocationSharing has initialized the time view.
                    if (mapsTimeView.initialized) {
                        sendMyLocation();

                        mapsTimeView.updateProgress(UserPrefs.getSecMapChat(contactJid.toString()),
                                UserPrefs.getSecMapOrigChat(contactJid.toString()));
                    }
                    break;
            }
            //Update all locations on drawer
            updateLocationTargets();
        }//end onReceive
    };

    /**
     * Runs on the application context's registration, so it checks isAdded before touching the
     * fragment.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        String TAG = "BROADCAST_NEWMSG";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;

            if (SmsSender.SMS_ACTION.equals(intent.getAction())) {
                if (threadId == -1) { // a new conversation: its first SMS made the thread
                    // The thread id arrives as a string extra, so it is parsed here.
                    threadId = Long.parseLong(intent.getStringExtra("thread_id"));
                    MainActivity.lastThreadId = threadId;
                    getLoaderManager().destroyLoader(0); // none was made without a thread, which restarting can't take
                    getLoaderManager().restartLoader(0, null,
                            ChatFragment.this);
                }
            } else {
                // Every other broadcast is handled on the UI thread, because MessageUpdateTask
                // changes the RecyclerView.
                getActivity().runOnUiThread(new MessageUpdateTask(intent));
            }
        }

    };

    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isAdded()) return;
            // A missing extra counts as true, so a broadcast without it also starts a reconnect.
            if (intent.getBooleanExtra("KRONOS_ACTION_CONNECTION", true)) {
                new ReconnectThread().start(); // the network calls stay off the main thread
            }
        }
    };

    /**
     * Updates the chat list for one broadcast. It either inserts the single new message or
     * rebuilds the whole list from the database.
     */
    class MessageUpdateTask implements Runnable {

        private Intent intent;

        MessageUpdateTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            AppConfig.retryEnabled = true;
            if (adapter == null || messagesView == null || messageType == 2) return; // SMS rows come from the thread's loader
            String jidFrom = intent.getStringExtra("userId");
            String msgId = intent
                    .getStringExtra("messageId");

            // Acts only when the sender matches this chat's JID, ignoring case, or when the sender
            // is the "refreshview" marker.
            if ((jidFrom != null) && (jidFrom.equalsIgnoreCase(contactJid.toString()))
                    || ("refreshview".equalsIgnoreCase(jidFrom))) {

                DatabaseManager db = DatabaseManager.getInstance(getActivity().getApplicationContext());
                Message2 message = (Message2) intent.getSerializableExtra("messageModel");
                Log.i("ChatScreen", "Found KRONOSMESSAGE MODEL for ID" + msgId + " in intent" + message);

                // Prefers the model carried in the intent and falls back to the database lookup by
                // message id.
                if (message == null) message = db.getMessage(msgId);

                // Rebuilds the list when refresh is asked for, when no message is found, or when
                // the message is not complete. The new adapter replaces the one made in
                // setupAdapter.
                if ("refreshview".equalsIgnoreCase(jidFrom) || (message == null || !message.isComplete())) {
                    Log.i("ChatScreen", "REFRESHING whole screen");
                    List<Message2> messages2 = db.getMessages(contactJid.toString());
                    adapter = new ChatMessageAdapter(getActivity(), messages2);
                    messagesView.setAdapter(adapter);
                } else {
                    // Reached only when the message was found and complete, so the repeated checks
                    // below lead to the insert.
                    message = (Message2) intent.getSerializableExtra("messageModel");
                    Log.i("ChatScreen", "Found KRONOSMESSAGE MODEL in intent" + message);

                    if (message == null)
                        message = db.getMessage(msgId);

                    if (("refreshview".equalsIgnoreCase(jidFrom)) || (message == null || !message.isComplete())) {
                        List<Message2> messages2 = db.getMessages(contactJid.toString());
                        adapter = new ChatMessageAdapter(getActivity(), messages2);
                        messagesView.setAdapter(adapter);
                    } else {
                        Log.i("ChatScreen", " Inserting Message Model " + message);
                        ((ChatMessageAdapter) adapter).addMessage(message);
                    }
                    // Scrolls to the last row after the change; with an empty list the position is
                    // -1.
                    messagesView.scrollToPosition(adapter.getItemCount() - 1);
                    messagesView.invalidate();
                    messagesView.requestLayout();

                }

            }

        }
    }

    /**
     * Appends the emoji at the end of the text, whatever the caret position, then moves the caret
     * to the end.
     */
    private class EmojiSelectHandler implements EmojiGrid.EmojiSelectListener {

        @Override
        public void onEmojiSelected(Emojicon selectedEmoji) {
            if (selectedEmoji != null) {
                Editable editable = messageInput
                        .getText().append(selectedEmoji
                                .getEmoji());
                messageInput.setText(editable);
                messageInput.setSelection(editable
                        .length());
            }

        }

    }

    private class EmojiBackspaceHandler implements EmojiPopup.EmojiBackspaceListener {

        @Override
        public void onBackspace(View backspaceButton) {
            // Sends only a key-down DEL with soft-keyboard flags, which the input handles like a
            // backspace from the keyboard.
            KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            messageInput.dispatchKeyEvent(event);
        }
    }

    /**
     * Closes the emoji popup whenever the keyboard closes; an opening keyboard needs no action
     * here.
     */
    private static class EmojiPopupHandler implements EmojiPopup.EmojiPopupListener {

        private final EmojiPopup emojiPopup;

        public EmojiPopupHandler(EmojiPopup emojiPopup) {
            this.emojiPopup = emojiPopup;
        }

        @Override
        public void onKeyboardOpen(int keyboardSize) {

        }

        @Override
        public void onKeyboardClose() {
            if (emojiPopup.isShowing()) {
                emojiPopup.dismiss();
            }
        }
    }

    /**
     * Puts the smiley icon back whenever the popup closes, by the emoji button or by the keyboard
     * closing.
     */
    private static class EmojiDismissListener implements PopupWindow.OnDismissListener {
        private final ImageButton button;

        public EmojiDismissListener(ImageButton button) {
            this.button = button;
        }

        @Override
        public void onDismiss() {
            button.setImageDrawable(null);
            button.setImageResource(R.drawable.ic_action_smiley);
        }
    }

    /**
     * Reacts only to full-change notifications. With no items the last index is -1, which equals
     * NO_POSITION, so nothing scrolls.
     */
    private class ScrollToLatestObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {

            LinearLayoutManager layoutManager = (LinearLayoutManager) messagesView.getLayoutManager();

            int lastItemVisible = adapter.getItemCount() - 1;
            if (lastItemVisible != RecyclerView.NO_POSITION) {
                layoutManager.smoothScrollToPosition(messagesView, null, lastItemVisible);
            }
        }

    }

    /**
     * An SMS can be sent only when this app is the default SMS app; otherwise a prompt is shown in
     * the snackbar container and nothing is sent.
     */
    class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if ((messageType == 2) && (!DefaultSmsPrompt.isDefault(getActivity()))) {
                DefaultSmsPrompt prompt = new DefaultSmsPrompt(getActivity(), null, R.string.not_default_send);
                prompt.show(snackbarContainer);
            } else {
                String text = messageInput.getText().toString().trim();
                // Returns without clearing the input when the text is only whitespace.
                if (text.isEmpty()) {
                    return;
                }

                AppConfig.retryEnabled = true;

                String jid = UserPrefs.getJid();
                String nickName = UserPrefs.getNickName();
                // The input is cleared before sending, so the text now lives only in the message
                // being built.
                messageInput.setText("");
                //Construct the message

                Message2 kronosMessage = new Message2();
                kronosMessage.body = text;
                kronosMessage.messageId = IdUtils.generateId();
                kronosMessage.fromId = jid;
                kronosMessage.fromName = nickName; //My Nick
                kronosMessage.toId = contactJid.toString(); //contact JID
                kronosMessage.extra = contactJid.toString();
                kronosMessage.toName = contactName;
                kronosMessage.msgType = messageType;
                kronosMessage.direction = 1;
                kronosMessage.timestamp = System.currentTimeMillis(); // local phone time
                kronosMessage.status = 2; // sending

                if (messageType == 2) {
                    // A -1 threadId is filled later by the SMS_ACTION broadcast that
                    // messageReceiver handles.
                    MessageDraft messageDraft = new MessageDraft(text, contact.fullNumber);
                    SmsSender messageSender = new SmsSender(getActivity());
                    messageSender.send(messageDraft, threadId);
                } else {

                    Log.i("ChatScreen", "Sending message");
                    // Chat and group messages go through TextSender on the shared thread pool, off
                    // the main thread.
                    new TextSender(kronosMessage,
                            getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }

            }
        }
    }

    /**
     * Started from the fragment, so the result comes back to this fragment's onActivityResult with
     * request code 111.
     */
    class AttachClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            //Show File picker
            startActivityForResult(new Intent(getActivity().getApplicationContext(), FilePickerActivity.class), 111);
        }
    }

}
