/*
 * Main screen of the app: it checks registration, then hosts a navigation drawer and swaps
 * fragments into the fragment_home container. onCreate sends unregistered users to code entry or
 * phone entry and finishes itself; otherwise it applies the theme and sets the layout. onStart
 * builds the drawer and toolbar, starts InTouchService and clears notifications. onResume
 * announces XMPP presence and opens the chats list or a chat from the launching intent, and
 * onRestart reconnects and schedules message resends. showFragment is the single route for
 * changing screens and keeps currentFragment and the static notChatsHome current for back handling
 * and state saving.
 */
package co.ralvazo.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.data.ConversationLoader;
import co.ralvazo.SmsMms.data.RecipientList;
import co.ralvazo.activities.CodeEntryActivity;
import co.ralvazo.activities.PhoneActivity;
import co.ralvazo.fragments.ChatFragment;
import co.ralvazo.fragments.ChatsFragment;
import co.ralvazo.fragments.ContactsFragment;
import co.ralvazo.fragments.FragmentSettings;
import co.ralvazo.fragments.ShakeToMakeFragment;
import co.ralvazo.imageviewer.grid.ImageGridFragment;
import co.ralvazo.network.MessageScheduler;
import co.ralvazo.notifications.MessageNotifier;
import co.ralvazo.play.R;
import co.ralvazo.service.InTouchService;
import co.ralvazo.service.NetworkServiceManager;
import co.ralvazo.utils.account.RegistrationStatus;
import co.ralvazo.utils.account.VerificationHandler;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.messaging.MessageResender;

import com.rey.material.app.ToolbarManager;
import com.rey.material.widget.Button;

import org.jivesoftware.smack.packet.Presence;

public class MainActivity extends AppCompatActivity implements ToolbarManager.OnToolbarGroupChangedListener {

    static final String TAG = MainActivity.class.getName();

    /**
     * Process-wide caches, filled on first use from whatever context is passed first and never
     * cleared.
     */
    private static Resources resources;
    private static SharedPreferences prefs;

    private Fragment currentFragment;

    /**
     * SMS thread id of the chat last opened through openChat; it is -1 when the chat was opened by
     * XMPP user id.
     */
    public static long lastThreadId;
    /**
     * True from onResume until onPause. It is static so it can be read without an instance.
     */
    public static boolean resumed = false;
    /**
     * Written only by showFragment when it creates a new fragment: false for "FragChats", true for
     * any other name.
     */
    public static boolean notChatsHome = true;




    public static Resources getCachedResources(Context context) {
        if (resources == null) {
            resources = context.getResources();
        }

        return resources;
    }


    /**
     * Opens the private preferences file "IntouchMessanger" once and returns the same instance on
     * every later call.
     */
    public static SharedPreferences getAppPreferences(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("IntouchMessanger", MODE_PRIVATE);
        }

        return prefs;
    }

    /**
     * Both are assigned in setupDrawer, which onStart calls; onToolbarGroupChanged and
     * onBackPressed use them, so they depend on onStart having run.
     */
    ToolbarManager toolbarManager;
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        Log.i(TAG, "On create called ");

        // check if registered
        VerificationHandler verificationHandler = VerificationHandler.getInstance(getApplicationContext());
        // When registration has not passed, a pending code leads to code entry and otherwise to
        // phone entry. finish() removes this activity so back does not return to an empty main
        // screen.
        if (verificationHandler.getStatus() != RegistrationStatus.PASSED) {
            if (verificationHandler.hasPendingCode()) {
                Intent codeVerificationIntent = new Intent(this, CodeEntryActivity.class);
                startActivity(codeVerificationIntent);
                finish();
            } else {
                Intent phoneIntent = new Intent(this, PhoneActivity.class);
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(phoneIntent);
                finish();
            }

        }
        else {
            ((KronosApplication) getApplication()).applyTheme(this);
            // The theme was applied just before this, so views inflated from the layout pick it
            // up.
            setContentView(R.layout.activity_main);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "OnStart has been called ....");
        super.onStart();
        // The drawer adapter, header views and toolbar manager are rebuilt on every start, not
        // only on the first.
        setupDrawer();


        // startService runs on every start; if the service is already running, it only receives
        // the intent again.
        Intent serviceStart = new Intent(getApplicationContext(), InTouchService.class);
        startService(serviceStart);

        // Logging stays enabled while the activity is visible, from onStart until onStop turns it
        // off.
        AppConfig.enableLogging = true;

        MessageNotifier messageNotifier = new MessageNotifier(getApplicationContext());
        messageNotifier.cancelAllNotifications();

        new PlayServicesCheckThread(this).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            super.onSaveInstanceState(outState);
            // The fragment is saved only while one is attached to fragment_home, and failures are
            // logged so saving state cannot crash the activity.
            FragmentManager fm = getFragmentManager();
            // Save the current fragment, if it is valid
            if (currentFragment != null && fm.findFragmentById(R.id.fragment_home) != null)
                fm.putFragment(outState, "content_fragment", currentFragment);
        }catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            FragmentManager fm = getFragmentManager();
            // Reads the fragment stored under the same key used when saving. A non-null result
            // makes onResume skip its default chats screen.
            currentFragment = fm.getFragment(savedInstanceState, "content_fragment");

        }catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        resumed = true;
        // send presence

        Thread presenceSender = new Thread() {

            // Presence is sent on a worker thread because Android forbids network I/O on the main
            // thread; failures are only logged.
            @Override
            public void run() {
                super.run();
                try {
                    XmppConnectionManager.getInstance(getApplicationContext()).getAuthenticatedConnection()
                            .sendStanza(new Presence(Presence.Type.available));
                } catch (Exception e) {
                           Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        };
        presenceSender.start();

        Log.i(TAG, "Resuming content .." + currentFragment);

        // On the first resume with nothing shown, the chats list is opened and then a chat from
        // the intent may replace it. For example, extras userId "x", userName "Ann" and msgType 1
        // give openChat("x", "Ann", -1, 1); if msgType is missing it reads as -1 and no chat
        // opens.
        if (currentFragment == null) {
            showFragment("FragChats" , null , getString(R.string.chats));
            Intent intent = getIntent();
            if (intent.getStringExtra("userId") != null)
            {
                String xmppUserId =intent.getStringExtra("userId");
                String contactName = intent.getStringExtra("userName");
                int msgType = intent.getIntExtra("msgType", -1);
                Log.i(TAG, "start conversation chat for  " + xmppUserId + " /" + contactName);
                if (msgType != -1 && contactName != null && xmppUserId != null) {
                    openChat(xmppUserId, contactName, -1, msgType);
                }
            }
            else {
                // Without userId, an extra_thread_id such as 42 loads that SMS conversation and
                // opens a chat with its first recipient's address and name, using type 2.
                lastThreadId = getIntent().getLongExtra("extra_thread_id", -1);
                if (lastThreadId != -1) {
                    RecipientList recList = ConversationLoader.load(MainActivity.this, lastThreadId, true).getRecipients();
                    if (recList.size() > 0) {
                        AvatarFactory avatar = recList.get(0);
                        this.openChat(avatar.getAddress(), avatar.getDisplayName(), lastThreadId, 2);
                    }
                }
            }
        }
        else if (currentFragment instanceof ContactsFragment) {
            getString(R.string.contacts);
        } else if (currentFragment instanceof FragmentSettings) {
            getString(R.string.settings);
        } else if (currentFragment instanceof ChatsFragment) {
            getString(R.string.chats);
        }else {
            getString(R.string.chats);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
            // setIntent makes later getIntent calls, here and in onResume, return the new intent.
            // Dispatch works as in onResume, but the chats list is not shown first, and any
            // exception is swallowed.
            try{
            setIntent(intent);
            if ( intent.getStringExtra("userId") != null)
            {
                String xmppUserId =intent.getStringExtra("userId");
                String contactName = intent.getStringExtra("userName");
                int msgType = intent.getIntExtra("msgType", -1);
                Log.i(TAG, "start conversation chat for  "+ xmppUserId + " /" + contactName);
                if ( msgType != -1 && contactName != null && xmppUserId != null) {
                    openChat(xmppUserId, contactName, -1, msgType);
                }
            }
            else {
                lastThreadId = getIntent().getLongExtra("extra_thread_id", -1);
                if (lastThreadId != -1) {
                    RecipientList recList = ConversationLoader.load(MainActivity.this, lastThreadId, true).getRecipients();
                    if (recList.size() > 0) {
                        AvatarFactory avatar = recList.get(0);
                        this.openChat(avatar.getAddress(), avatar.getDisplayName(), lastThreadId, 2);
                    }
                }
            }}catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so code reading the static flag knows no MainActivity is in the foreground.
        resumed = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        AppConfig.enableLogging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs when the activity comes back from being stopped. On a worker thread it checks
        // connectivity, pings the server and reconnects if the ping fails, then announces
        // presence.
        Thread presenceSender = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (NetworkServiceManager.isConnected(getApplicationContext())) {
                        if (!XmppConnectionManager.getInstance(getApplicationContext()).pingServer())
                        {
                            // reconnect again
                            XmppConnectionManager.getInstance(getApplicationContext()).reconnect();
                        }
                        XmppConnectionManager.getInstance(getApplicationContext()).getAuthenticatedConnection()
                                .sendStanza(new Presence(Presence.Type.available));
                        // schedule checks on pending messages
                        MessageScheduler.scheduleMessageTask(getApplicationContext(), MessageResender.ResendState.NOT_SENT, 2000);
                        // Together with the NOT_SENT call above, these queue resend checks for
                        // three message states, with the delays 2000, 5000 and 9000 passed to
                        // MessageScheduler so the checks are staggered.
                        MessageScheduler.scheduleMessageTask(getApplicationContext(), MessageResender.ResendState.UNACKED, 5000);
                        MessageScheduler.scheduleMessageTask(getApplicationContext(), MessageResender.ResendState.SENDING, 9000);
                    }
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        };

        presenceSender.start();

    }

    /**
     * lastThreadId is overwritten even when smsThreadId is -1. The chat is shown under tag
     * "ChatScreen" with title "Chat".
     */
    public void openChat(String threadId, String withName, long smsThreadId, int type) {
        Fragment fragment = ChatFragment.newInstance(threadId, withName, smsThreadId, type);
        lastThreadId = smsThreadId;
        showFragment( "ChatScreen", fragment , "Chat");
    }

    /**
     * Does nothing when no view has focus, because the focused view supplies the window token the
     * input manager needs.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onToolbarGroupChanged(int currentGroup, int adapterId) {
        // Refreshes the navigation icon so it matches the new toolbar group, for example a back
        // arrow outside group 0.
        toolbarManager.notifyNavigationStateChanged();
    }


    // Drawer Items
    public enum DrawerItem {
        /**
         * The labels appear only through toString; the drawer rows show localized strings from
         * resources instead.
         */
        CHATS("Chats"), CONTACTS("Contacts"), SETTINGS("Settings");
        private final String label;

        DrawerItem(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Wires the toolbar, sizes the drawer, fills the drawer list and header with the user's name,
     * number and picture, and sets up the toolbar navigation behaviour.
     */
    private void  setupDrawer() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (toolbar != null) {
            try {
                // Any exception from installing the toolbar as the action bar is ignored so the
                // rest of the drawer setup still runs.
                setSupportActionBar(toolbar);
            } catch (Exception e) {}
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.main_lv_drawer);
        FrameLayout drawerFrame = (FrameLayout) findViewById(R.id.main_fl_drawer);

        // set drawer with dynamic width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int displayWidth = displaymetrics.widthPixels;
        // The drawer is 70% of the screen width, truncated to whole pixels: a 1080 px wide display
        // gives 756 px.
        int drawerWidth = (int) (displayWidth * 0.7);

        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(drawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        // Left gravity matches the Gravity.LEFT used by every open, close and isDrawerOpen call in
        // this class.
        lp.gravity = Gravity.LEFT;
        drawerFrame.setLayoutParams(lp);
        drawerFrame.requestLayout();

        drawerList.setAdapter(new DrawerAdapter());
        TextView name = (TextView) findViewById(R.id.user_name);
        TextView number = (TextView) findViewById(R.id.phone_number);

        name.setText(UserPrefs.getNickName());
        // The displayed number is the stored country code and mobile number joined with no
        // separator.
        number.setText(UserPrefs.getCountryCode() + UserPrefs.getMobileNumber());

        ImageView profileImageView = (ImageView) findViewById(R.id.profile_pic);
        // The profile picture is loaded only when a non-empty image path is stored; otherwise the
        // layout's default image stays.
        if (UserPrefs.getProfileImage().length() > 0) {
            AvatarLoader avatarLoader = new AvatarLoader(this);
            avatarLoader.loadFileImage(profileImageView, UserPrefs.getProfileImage());
        }

        this.toolbarManager = new ToolbarManager(getDelegate(), toolbar, 0, R.style.ToolbarRippleStyle, com.rey.material.R.anim.abc_fade_in, com.rey.material.R.anim.abc_fade_out);
        this.toolbarManager.setNavigationManager(new ToolbarManager.ThemableNavigationManager(R.array.navigation_drawer, this.getSupportFragmentManager(), toolbar, drawerLayout) {
            // Outside group 0 the navigation button first returns the toolbar to group 0; only in
            // group 0 does it toggle the drawer.
            @Override
            public void onNavigationClick() {
                if (toolbarManager.getCurrentGroup() != 0) {
                    toolbarManager.setCurrentGroup(0);
                } else if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                    drawerLayout.closeDrawer(Gravity.LEFT);
                else
                    drawerLayout.openDrawer(Gravity.LEFT);
            }

            @Override
            public boolean isBackState() {
                // A non-default toolbar group also counts as a back state, so the navigation icon
                // shows as back there.
                return super.isBackState() || toolbarManager.getCurrentGroup() != 0;
            }

            @Override
            protected boolean shouldSyncDrawerSlidingProgress() {
                // Drawer sliding progress drives the icon animation only in group 0, so it does
                // not fight the back icon of other groups.
                return super.shouldSyncDrawerSlidingProgress() && toolbarManager.getCurrentGroup() == 0;
            }
        });
    }

    // This Adapter is used to create view for all drawer items
    class DrawerAdapter extends BaseAdapter implements View.OnClickListener {

        // Create an array of menu items
        private DrawerItem items[] = new DrawerItem[]{DrawerItem.CHATS, DrawerItem.CONTACTS, DrawerItem.SETTINGS};

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public Object getItem(int i) {
            return this.items[i];
        }

        /**
         * Every row has id 0; click handling relies on the position stored in the view tag
         * instead.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Recycled views are reused, so the listener, tag, icon and text are all set again on
            // each call, since a recycled row may still carry another position.
            if (view == null) {
                // create drawer item view if not passed from caller
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_drawer, null);
            }


            Button item = (Button)view.findViewById(R.id.btnrow);
            item.setOnClickListener(this);
            item.setTag(i);

            // "Chats" is the fallback for positions outside 0 to 2.
            String itemName = "Chats";
            switch (i) {
                case 0:
                    itemName = getString(R.string.chats);

                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forum_black_36dp, 0, 0, 0);
                    break;
                case 1:
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contacts_black_36dp, 0, 0, 0);
                    itemName = getString(R.string.contacts);
                    break;
                case 2:
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings_black_36dp, 0, 0, 0);
                    itemName = getString(R.string.settings);
                    break;
                default:
                    break;
            }

            item.setText(itemName);
            return view;
        }

        @Override
        public void onClick(View view) {
            // on click on some drawer item
            int position = (int) view.getTag();
            // getView stored the position as a boxed Integer tag, and the cast above unboxes it.
            switch (position) {
                case 0:
                    showFragment("FragChats", null, getString(R.string.chats));
                    break;
                case 1:
                    showFragment("Contacts", null, getString(R.string.contacts));
                    break;
                case 2:
                    showFragment("Settings", null, getString(R.string.settings));
                    break;
                case 9:
                    showFragment("ShakeToMake", null, getString(R.string.chats));
                    break;
                default:
                    break;
            }
            // Whatever was clicked, the keyboard is hidden and the drawer closes.
            hideKeyboard();
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Chooses a fragment in three steps: the one passed in is used as is; otherwise one already
     * registered under the tag is reused; otherwise a new one is built from the name, and unknown
     * names such as "FragChats" build a ChatsFragment. The fragment is stored as currentFragment,
     * the title is set, the container is replaced under the name as tag, and the toolbar is
     * configured for its class.
     */
    public void showFragment(String fragmentClsName, Fragment fragment, String title) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction;
        transaction = fm.beginTransaction();
        if (fragment == null) {
            fragment = fm.findFragmentByTag(fragmentClsName);
        }
        if (fragment == null) {
            Log.i(TAG, "Fragment CREAATED. Fragment passed in is NULL");
            // create the fragment
            switch (fragmentClsName) {
                case "Contacts":
                    fragment = new ContactsFragment();
                    break;
                case "ShakeToMake":
                    fragment = new ShakeToMakeFragment();
                    break;
                case "Settings":
                    fragment = new FragmentSettings();
                    break;
                case "image_gallery_fragment":
                    fragment = new ImageGridFragment();
                    break;
                default:
                    fragment = new ChatsFragment();
                    break;
            }
            // Only reached when a new fragment is created, so a reused fragment leaves
            // notChatsHome unchanged.
            if ("FragChats".equals(fragmentClsName)) {
                notChatsHome = false;
            } else {
                notChatsHome = true;
            }
        }
        currentFragment = fragment;
        setToolbarTitle(title);

        // A retained ChatsFragment keeps its instance across configuration changes such as
        // rotation.
        if (fragment instanceof ChatsFragment)
            fragment.setRetainInstance(true);
        // Only chats get a back stack entry, so back from a chat pops to the previous screen,
        // while other screens replace without one.
        if (fragment instanceof ChatFragment) {
            transaction.replace(R.id.fragment_home, fragment, fragmentClsName);
            transaction.addToBackStack(null);
        } else
            transaction.replace(R.id.fragment_home, fragment, fragmentClsName);

        // commit is asynchronous; the toolbar is configured from the fragment's class rather than
        // from what the container shows at this moment.
        transaction.commit();
        configureToolbar(fragment.getClass());
    }


    @Override
    public void onBackPressed() {
        // Back is handled in order: an open drawer closes; with the chats list showing, the task
        // moves to the background instead of finishing; a back stack entry is popped; contacts,
        // settings or a chat return to the chats list; anything else gets the default behaviour.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            FragmentManager fm = getFragmentManager();
            int backStackCount = fm.getBackStackEntryCount();

            Fragment fr = fm.findFragmentById(R.id.fragment_home);
            if (fr instanceof ChatsFragment)
            {
                moveTaskToBack(true);
            }
            else if (backStackCount > 0)
            {
                // Pops the back stack synchronously, restoring the screen that was shown before
                // the chat.
                fm.popBackStackImmediate();
            }
            else if (fr instanceof ContactsFragment || fr instanceof FragmentSettings || fr instanceof ChatFragment) {
                // goto chats
                showFragment("FragChats", null, getString(R.string.chats));
                configureToolbar(ChatsFragment.class);
            } else {

                super.onBackPressed();
            }
        }
    }

    /**
     * Configures the toolbar with attachments allowed.
     */
    public void configureToolbar(Class clazz) {
        configureToolbar(clazz, false);
    }

    /**
     * Does nothing when the current layout has no toolbar_title view.
     */
    public void setToolbarTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        if (tv != null)
            tv.setText(title);
    }

    public void setToolbarTitle(int titleId) {
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        if (tv != null)
            tv.setText(titleId);
    }

    /**
     * Both buttons are hidden first, so every class other than ChatFragment ends with them hidden.
     * For ChatFragment the drawer toggle is shown, and the attach button is shown unless
     * noAllowAttachments is true.
     */
    public void configureToolbar(Class clazz, boolean noAllowAttachments) {

        View toggleButton = findViewById(R.id.toggle_drawer_layout);
        if (toggleButton != null)
            toggleButton.setVisibility(View.GONE);
        View attachButton = findViewById(R.id.attach_button);
        if (attachButton != null)
            attachButton.setVisibility(View.GONE);
        if (ChatFragment.class.equals(clazz)) {
            if (toggleButton != null)
                toggleButton.setVisibility(View.VISIBLE);
            if (attachButton != null && !noAllowAttachments)
                attachButton.setVisibility(View.VISIBLE);
        } else if (clazz.equals(ChatsFragment.class)) {
            if (toggleButton != null)
                toggleButton.setVisibility(View.GONE);
        } else if (clazz.equals(ContactsFragment.class)) {


        }
    }

    /**
     * Returning false leaves every menu item to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return false;
    }
}
