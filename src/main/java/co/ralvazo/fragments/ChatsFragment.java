/*
 * Shows the list of conversations in a RecyclerView, with a floating action button that opens a
 * popup of new-chat actions. setupAdapter rebuilds the whole list each time it runs. It is called
 * from onResume and from a broadcast receiver that is registered in onResume and unregistered in
 * onPause. The root view is inflated once and then reused until AppConfig.retryEnabled is set, and
 * setupAdapter clears that flag again. The fab, its two icons, the icon index and the popup live
 * in static fields, so FabClickListener and showFabMenu can switch the icon between add and clear
 * without a fragment instance.
 */
package co.ralvazo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.util.SortedList;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import co.ralvazo.SmsMms.prompt.DefaultSmsPrompt;
import co.ralvazo.SmsMms.sending.SmsSender;
import co.ralvazo.activities.group.CreateGroup;
import co.ralvazo.chat.ChatListAdapter;
import co.ralvazo.chat.ChatListViewHolder;
import co.ralvazo.custom.ListDividerDecoration;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import co.ralvazo.custom.sorting.ChatSortedCallback;
import co.ralvazo.custom.floatingactionbutton.FabScrollListener;
import co.ralvazo.custom.floatingactionbutton.VisibilityCallback;
import co.ralvazo.database.ConversationLoader;
import co.ralvazo.database.MessageItem;
import co.ralvazo.listeners.OnViewHolderClickListener;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.KronosApplication;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import com.rey.material.widget.FloatingActionButton;

import java.util.Calendar;

public class ChatsFragment extends Fragment {
    /**
     * Backing store for the adapter; every setupAdapter call replaces it with a fresh SortedList
     * ordered through ChatSortedCallback.
     */
    SortedList<MessageItem> chats;
    private View rootView;
    RecyclerView chatsList;
    /**
     * Loader from the last setupAdapter call; it is closed before being replaced, and again in
     * onDestroy through releaseAdapter.
     */
    ConversationLoader conversationLoader;
    ImageView noChatsImage;
    /**
     * Static so the popup's dismiss listener and FabClickListener can change its icon; it points
     * at the button of the most recently inflated view.
     */
    public static FloatingActionButton fab;
    static PopupWindow popupMenu;
    static FabClickListener fabListener;
    boolean fabShown = true;
    final static Drawable[] fabIcons = new Drawable[2];
    /**
     * Toggled by (i + 1) % 2 when the popup opens and again when it is dismissed, so it is 1
     * (clear icon) while the popup is up and 0 (add icon) otherwise.
     */
    static int fabIconIndex = 0;

    /**
     * Rebuilds the list on each "ACTION_GROUP_MESSAGE" or SMS_ACTION broadcast. isAdded skips it
     * while the fragment is detached.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded())
                setupAdapter();
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view inflated earlier is reused unless a retry was requested; it is removed from
        // container first so it does not still have that parent when it is returned and attached
        // again.
        if (rootView != null && !AppConfig.retryEnabled) {
            container.removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_chats, container, false);
            noChatsImage = (ImageView) rootView.findViewById(R.id.no_chats_displayed_image_view);
            noChatsImage.setVisibility(View.GONE);
            chatsList = (RecyclerView) rootView.findViewById(R.id.chats_list);
            LinearLayoutManager llManager = new LinearLayoutManager(getActivity().getApplicationContext());
            llManager.setOrientation(LinearLayoutManager.VERTICAL);
            chatsList.setLayoutManager(llManager);
            fabIcons[0] = rootView.getResources().getDrawable(R.drawable.ic_action_add);
            fabIcons[1] = rootView.getResources().getDrawable(R.drawable.ic_clear);
            fab = (FloatingActionButton) rootView.findViewById(R.id.fabbtn);
            // Reads the static index, so a view rebuilt while the popup is open starts with the
            // clear icon.
            fab.setIcon(fabIcons[fabIconIndex], false);
            fab.setTag("fab");
            fabListener = new FabClickListener(this.getActivity());
            fab.setOnClickListener(fabListener);
            FabScrollListener listener = new FabScrollListener();
            chatsList.setOnScrollListener(listener);
            listener.attachTo(chatsList);
            listener.setVisibilityCallback(new VisibilityCallback() {

                @Override
                public void show() {
                    setFabVisible(false, true, false);
                }

                @Override
                public void hide() {
                    setFabVisible(true, true, false);
                }
            });
            ((MainActivity) getActivity()).configureToolbar(this.getClass());
            ((MainActivity) getActivity()).setToolbarTitle(R.string.chats);
            // Initialises the preferences singleton so the static UserPrefs getters and setters
            // below can be used.
            UserPrefs.getInstance(getActivity().getApplicationContext());


            // first launch: point the user at the fab
            if (!UserPrefs.isTutorialMainSeen()) {
                // The flag is stored before the showcase is built, so a failure while building it
                // does not bring the tutorial back on the next launch.
                UserPrefs.setTutorialMainSeen(true);
                try {
                    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // 13 dp converted to pixels; at density 2.0 this gives 26, so the margins are
                    // 26 left, 78 top, 26 right and 26 bottom.
                    int margin = (int) (getResources().getDisplayMetrics().density * 13);
                    lps.setMargins(margin, margin * 3, margin, margin);
                    ViewTarget target = new ViewTarget(fab);
                    ShowcaseView scv = new ShowcaseView.Builder(getActivity()).setTarget(target)
                            .setContentTitle(R.string.firsttime_mainTitle)
                            .setContentText(R.string.firsttime_mainDetail)
                            .hideOnTouchOutside()
                            .setStyle(R.style.it_sv_theme)
                            .build();

                    scv.setButtonPosition(lps);
                    scv.show();
                } catch (Exception ex) {
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("FragChats", "Fragment chats is resuming ...");

        // Covers both group-message and SMS broadcasts; the receiver is registered on the
        // application context, matching the unregister in onPause.
        final IntentFilter messageFilter = new IntentFilter("ACTION_GROUP_MESSAGE");
        messageFilter.addAction(SmsSender.SMS_ACTION);
        getActivity().getApplicationContext().registerReceiver(newMessageReceiver, messageFilter);
        setupAdapter(); // what changed while paused
        ((MainActivity) getActivity()).configureToolbar(ChatsFragment.class);
        ((MainActivity) getActivity()).setToolbarTitle(R.string.chats);
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis() / 1000;
        // remind about the default SMS app at most once a day
        if (currentTime > UserPrefs.getDefSmsNotificationTime()) {
            new DefaultSmsPrompt(getActivity(), null, R.string.not_default_first).show(fab);
            // The next prompt becomes due 86400 seconds later; shown at second 1,000,000, it waits
            // until the clock passes 1,086,400.
            UserPrefs.setDefSmsNotificationTime(currentTime + 24 * 60 * 60);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_chat:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                break;
        }
        return true;
    }

    /**
     * Closes the previous loader, creates a new adapter with the item click listener, and gives
     * that adapter to the SortedList's callback. ConversationLoader then fills the list. Returns
     * early while the list view does not exist yet.
     */
    public void setupAdapter() {
        Log.i("FragChats", "setting adapter");
        if (chatsList == null)
            return;
        if (conversationLoader != null)
            conversationLoader.close();
        ChatListAdapter chatListAdapter = new ChatListAdapter(KronosApplication.getAppContext());
        chatListAdapter.setListener(new ItemClickListener());
        chatsList.setItemAnimator(new DefaultItemAnimator());
        if (chatsList.getItemDecorationCount() == 0) // the list keeps its divider across calls
            chatsList.addItemDecoration(new ListDividerDecoration(KronosApplication.getAppContext()));
        chats = new SortedList(MessageItem.class, new ChatSortedCallback(chatListAdapter));
        conversationLoader = new ConversationLoader(KronosApplication.getAppContext());
        conversationLoader.loadItems(chats, chatListAdapter);
        chatListAdapter.setItems(chats);
        chatsList.setAdapter(chatListAdapter);
        // Clearing the flag makes the next onCreateView reuse the current root view instead of
        // inflating a new one.
        AppConfig.retryEnabled = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("FragChats", "save instance for CHATS");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("FragChats", " callign view crated CHATS");
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            Log.i("FragChats", "unregistering new messages for CHATS");
            getActivity().getApplicationContext().unregisterReceiver(newMessageReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i("FragChats", "destroying CHATS");
            releaseAdapter();
            // After onPause has already unregistered the receiver, this second unregister throws
            // IllegalArgumentException, which the catch absorbs; releaseAdapter has run before it.
            getActivity().getApplicationContext().unregisterReceiver(newMessageReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a transparent, focusable, outside-touchable popup holding three action buttons, each
     * wired to a new FabClickListener, and shows it above the anchor; a touch elsewhere dismisses
     * it.
     */
    static void showFabMenu(Activity activity, View anchor) {
        popupMenu = new PopupWindow(activity.getApplicationContext());
        View contentView = activity.getLayoutInflater().inflate(R.layout.fab_popup_content, null);
        FabClickListener listener = new FabClickListener(activity);
        contentView.findViewById(R.id.btn_new_chat).setOnClickListener(listener);
        contentView.findViewById(R.id.btn_new_group_chat).setOnClickListener(listener);
        contentView.findViewById(R.id.btn_discovery).setOnClickListener(listener);
        popupMenu.setContentView(contentView);
        popupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setFocusable(true);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the toggle made when the popup opened: index 1 becomes 0 and the add icon
                // returns.
                fabIconIndex = (fabIconIndex + 1) % 2;
                fab.setIcon(fabIcons[fabIconIndex], true);
            }
        });
        // Uses the anchor's own coordinates: with y 1200 and height 56, the popup's top goes to
        // 1200 - (56 + 75) = 1069.
        popupMenu.showAtLocation(anchor, Gravity.NO_GRAVITY, (int) anchor.getX(),
                (int) anchor.getY() - (anchor.getHeight() + 75)
        );
    }

    /**
     * Handles the fab, recognised by its "fab" tag, and the popup buttons, recognised by id.
     */
    static class FabClickListener implements View.OnClickListener {
        Activity activity;

        FabClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Group chat: the popup is dismissed first, then CreateGroup is started as a new
            // activity.
            if (v.getId() == R.id.btn_new_group_chat) {
                if (popupMenu != null)
                    popupMenu.dismiss();
                Intent in = new Intent(activity.getApplicationContext(), CreateGroup.class);
                activity.startActivity(in);
            } else if (v.getId() == R.id.btn_new_chat) {
                // Opens the contacts list through MainActivity with othercontacts set to false,
                // then closes the popup.
                ContactsFragment newFragment = new ContactsFragment();
                Bundle args = new Bundle();
                args.putBoolean("othercontacts", false);
                newFragment.setArguments(args);
                ((MainActivity) activity).showFragment("Contacts", newFragment, activity.getApplicationContext().getString(R.string.contacts));
                if (popupMenu != null)
                    popupMenu.dismiss();
            } else if (v.getTag() != null && "fab".equalsIgnoreCase(v.getTag().toString())) {
                showFabMenu(activity, v);
                fabIconIndex = (fabIconIndex + 1) % 2;
                fab.setIcon(fabIcons[fabIconIndex], true);
            } else if (v.getId() == R.id.btn_discovery) {
                if (popupMenu != null)
                    popupMenu.dismiss();
            }
        }
    }

    /**
     * Slides the fab to translationY 0 when visible, or down by its height plus its bottom margin
     * when hidden. A request for the state already recorded is ignored unless retry is true, and
     * only the pre-draw listener below passes true.
     */
    private void setFabVisible(final boolean visible, final boolean animate, final boolean retry) {
        if (fabShown == visible && !retry) {
            return;
        }

        // Recorded before the layout check, so a repeated request for the same state returns early
        // while the first one waits for layout.
        fabShown = visible;
        int height = fab.getHeight();

        // not laid out yet: wait for the first draw and retry
        if (height == 0 && !retry) {
            ViewTreeObserver vto = fab.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver currentVto = fab.getViewTreeObserver();
                        if (currentVto.isAlive()) {
                            currentVto.removeOnPreDrawListener(this);
                        }
                        // Runs once: the listener removes itself, and retry true skips both the
                        // same-state check and a second deferral.
                        setFabVisible(visible, animate, true);
                        return true;
                    }
                });
                return;
            }
        }

        // A 56 px button with a 16 px bottom margin moves down 72 px when hidden; if the tree
        // observer was not alive and height is still 0, only the margin is used.
        int translationY = visible ? 0 : height + getFabBottomMargin();

        if (animate) {
            AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            fab.animate().setInterpolator(interpolator).setDuration(200).translationY(translationY);
        } else {
            fab.setTranslationY(translationY);
        }
    }

    private void releaseAdapter() {
        if (conversationLoader != null) {
            conversationLoader.close();
        }
    }

    /**
     * Falls back to 0 when the layout params carry no margins.
     */
    private int getFabBottomMargin() {
        ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        } else {
            return 0;
        }
    }

    /**
     * Opens the chat for the tapped row. Any fragment already tagged "ChatScreen" is removed
     * before the new ChatFragment is shown under that same tag. Failures, such as a holder of
     * another type, are logged and the tap is dropped.
     */
    class ItemClickListener implements OnViewHolderClickListener {

        @Override
        public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
            try {
                ChatListViewHolder holder = (ChatListViewHolder) viewHolder;
                Fragment oldFrag = getActivity().getFragmentManager().findFragmentByTag("ChatScreen");
                if (oldFrag != null) {
                    Log.i("FragChats", "fragment has been added and will be removed");
                    getActivity().getFragmentManager().beginTransaction().remove(oldFrag).commit();
                }
                ChatFragment cf = ChatFragment.newInstance(holder.contactJid, holder.contactName, holder.numericId, holder.chatType);
                ((MainActivity) getActivity()).showFragment("ChatScreen", cf, holder.contactName);
            } catch (Exception ex) {
                Log.w("FragChats", Log.getStackTraceString(ex));
            }
        }
    }
}
