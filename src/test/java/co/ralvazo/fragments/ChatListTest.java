/*
 * Tests the chat list of the main screen. setUp stores two chats, from Bob (saved as a contact)
 * and from carl (not a contact), plus an SMS thread with Dora, a phone contact. They are timed
 * one, two and three hours ago so the expected order is Dora, Bob, carl. The tests read rows
 * through the adapter. They check that a new message moves its chat to the top and that a tap
 * opens the SMS thread. They also cover the first-run tutorial, the default-SMS prompt and its
 * timing, the add-button menu, and the divider count after a group-message broadcast.
 */
package co.ralvazo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.activities.group.CreateGroup;
import co.ralvazo.chat.ChatListViewHolder;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.model.Message2;
import co.ralvazo.play.R;
import co.ralvazo.utils.messaging.MessageStorer;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.time.Duration;
import java.util.function.Predicate;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the chat list of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /**
     * Fixed once per test instance, so the stored times and the preference checks all use the same
     * moment.
     */
    private final long now = System.currentTimeMillis();
    private long smsThread;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        LocalServer.use();
        // Called before the user is registered and before any message is saved.
        AppConfig.initThumbsDir(RuntimeEnvironment.getApplication()); // as InTouchService does at start
        Device.registeredUser(RuntimeEnvironment.getApplication());
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        ContentValues bob = new ContentValues();
        bob.put("JID", "bob@localhost");
        bob.put("CONTACTS_NAME", "Bob");
        db.insertOrUpdate("CONTACT", bob);
        chat("bob@localhost", "hi from bob", now - 7200000);
        chat("carl@localhost", "hi from carl", now - 10800000);

        ContentValues dora = new ContentValues();
        // Inserted through the phone-data URI, so Dora exists only as a phone contact; the chat
        // list still shows her name for the SMS thread.
        dora.put("contact_id", 1);
        dora.put("display_name", "Dora");
        dora.put("data1", "+34600999888");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, dora);
        // The thread id is kept in a field, so the test can check that tapping Dora's row opens
        // this exact thread.
        smsThread = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "+34600999888");
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.THREAD_ID, smsThread);
        sms.put(Telephony.Sms.ADDRESS, "+34600999888");
        sms.put(Telephony.Sms.BODY, "sms from dora");
        // One hour ago, which is newer than Bob (two hours) and carl (three hours), so the SMS
        // thread comes first.
        sms.put(Telephony.Sms.DATE, now - 3600000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /**
     * The body is also used as the message id, so every body passed here must differ.
     */
    private static void chat(String from, String body, long time) {
        Message2 m = new Message2();
        m.messageId = body;
        m.extra = from;
        m.fromId = from;
        m.body = body;
        m.timestamp = time;
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveMessage(m);
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next second as well, including short delays
        // that a plain idle() would leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Builds a fresh holder from the adapter and binds it to the position, so rows can be read
     * without laying out the list.
     */
    private ChatListViewHolder row(int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.chats_list);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return (ChatListViewHolder) holder;
    }

    private boolean shows(Predicate<View> match) {
        return find(main.getWindow().getDecorView(), match);
    }

    /**
     * Depth-first search over the view tree that stops at the first match; views that are not
     * groups are only tested themselves.
     */
    private static boolean find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), match)) {
                return true;
            }
        }
        return false;
    }

    private boolean showsText(int text) {
        return shows(v -> v instanceof TextView && main.getString(text).equals(((TextView) v).getText().toString()));
    }

    @Test
    public void chatsAndSmsThreadsNewestFirstMoveOnNewMessageAndOpen() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.chats_list)).getAdapter().getItemCount());
        ChatListViewHolder first = row(0);
        assertEquals("Dora", first.name.getText().toString());
        assertEquals("sms from dora", first.message.getText().toString());
        assertEquals(View.VISIBLE, first.time.getVisibility());
        assertTrue(first.avatar.getDrawable() instanceof TextDrawable);
        assertEquals("Bob", row(1).name.getText().toString());
        assertEquals("hi from bob", row(1).message.getText().toString());
        // carl has no contact entry, and his row shows carl, the part of the jid before the at
        // sign.
        assertEquals("carl", row(2).name.getText().toString());

        Message incoming = new Message(JidCreate.from("me@localhost"), "carl again");
        // The sender has a resource, but the row is still updated as carl's chat, and that chat
        // moves above Dora.
        incoming.setFrom(JidCreate.from("carl@localhost/phone"));
        new MessageStorer(main).storeIncoming(incoming);
        idle();
        assertEquals("carl again", row(0).message.getText().toString());
        assertEquals("Dora", row(1).name.getText().toString());

        row(1).itemView.performClick();
        idle();
        ChatFragment chat = (ChatFragment) main.getFragmentManager().findFragmentById(R.id.fragment_home);
        // Dora's row is now at position 1. Its tap opens a ChatFragment with msgType 2 and the SMS
        // thread id, not an XMPP jid.
        assertEquals(2, chat.getArguments().getInt("msgType"));
        assertEquals(smsThread, chat.getArguments().getLong("thread_id"));
        assertEquals("Dora", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void firstRunShowsTutorialAndDefaultSmsPromptAndFabMenuOpensNewChatAndGroup() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(UserPrefs.isTutorialMainSeen());
        assertTrue(shows(v -> v instanceof ShowcaseView));
        assertTrue(showsText(R.string.not_default_first));
        // The stored time is in seconds. Being more than 86000 seconds past now means the next
        // prompt is set about a day later.
        assertTrue(UserPrefs.getDefSmsNotificationTime() > now / 1000 + 86000);

        // fab and popupMenu are static fields of ChatsFragment, read here without holding the
        // fragment.
        ChatsFragment.fab.performClick();
        idle();
        ChatsFragment.popupMenu.getContentView().findViewById(R.id.btn_new_chat).performClick();
        idle();
        ContactsFragment contacts = (ContactsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_home);
        assertFalse(contacts.showOtherContacts);

        // Going back returns to the chat list, so the add button and its menu can be used a second
        // time.
        main.onBackPressed();
        idle();
        ChatsFragment.fab.performClick();
        idle();
        ChatsFragment.popupMenu.getContentView().findViewById(R.id.btn_new_group_chat).performClick();
        assertEquals(CreateGroup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewGroupMessageKeepsOneDividerUnderEachRow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.sendBroadcast(new Intent("ACTION_GROUP_MESSAGE"));
        idle();
        // The broadcast makes the list refresh, and the count must stay at one decoration, not
        // grow with each refresh.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.chats_list)).getItemDecorationCount());
    }

    @Test
    public void laterRunShowsNeitherTutorialNorPromptWithinTheDay() {
        UserPrefs.setTutorialMainSeen(true);
        // Seconds again: the next prompt is due an hour from now, so it must not appear on this
        // run.
        UserPrefs.setDefSmsNotificationTime(now / 1000 + 3600);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(shows(v -> v instanceof ShowcaseView));
        assertFalse(showsText(R.string.not_default_first));
    }
}
