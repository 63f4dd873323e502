/*
 * Runs chats between a signed-in user and a second account, Bob, on the local server. setUp gives
 * both accounts a per-run suffix and sets up a collector on Bob's side for every message with a
 * body. Tests send from the chat screen, TextSender or the quick reply screen and read what Bob
 * receives. They watch the stored status change through await, and they send from Bob to check
 * storage, duplicate handling, the chat list, notifications and their actions. The last test
 * drives the emoji panel by changing the display height to act like the keyboard. Bob is
 * disconnected after every test.
 */
package co.ralvazo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import co.ralvazo.Device;
import co.ralvazo.SmsMms.service.MarkReadService;
import co.ralvazo.LocalServer;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.model.Message2;
import co.ralvazo.notifications.MessageNotifier;
import co.ralvazo.play.R;
import co.ralvazo.service.InTouchService;
import co.ralvazo.ui.popup.IMReplyActivity;
import co.ralvazo.utils.messaging.TextSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.rockerhieu.emojicon.emoji.People;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 to 11: a registered user chats with another account (bob) on the local server. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagingTest {

    private Application app;
    private XMPPTCPConnection bob;
    private String bobJid;
    /**
     * Created before any test sends, so every message that reaches Bob stays queued here for
     * nextResult.
     */
    private StanzaCollector bobGets;
    private String id;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart();
        LocalServer.use();
        AppConfig.enableLogging = false;
        // Appended to the account names and message ids, so each run works with its own accounts
        // and ids.
        id = Long.toString(System.nanoTime());
        LocalServer.signIn(app, "me" + id);
        UserPrefs.setNickName("Me");
        bob = LocalServer.newAccount("bob" + id);
        bobJid = bob.getUser().asBareJid().toString();
        bobGets = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
    }

    @After
    public void tearDown() {
        bob.disconnect();
    }

    @Test
    public void sentMessageGoesOutWithReceiptRequestAndIsDeliveredOnReceipt() throws Exception {
        MainActivity main = openChatWithBob();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued here instead of run, so the row can be seen in its sending
        // state before the send happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        final Message2 row = send(main, "Hello Bob");
        assertEquals(1, row.direction);
        assertEquals(2, row.status); // sending
        // Running the first queued task performs the send.
        background.get(0).run();

        Message got = bobGets.nextResult(10000);
        assertEquals("Hello Bob", got.getBody());
        assertNotNull(DeliveryReceiptRequest.from(got));
        // Either 0 or 3 is accepted as the sent state.
        await(() -> status(row) == 0 || status(row) == 3); // sent
        bob.sendStanza(DeliveryReceiptManager.receiptMessageFor(got));
        await(() -> status(row) == 8); // delivered
    }

    @Test
    public void messageHandedToAPlainExecuteIsSent() throws Exception {
        Message2 row = new Message2();
        row.body = "Plain";
        row.messageId = "plain" + id;
        row.fromId = UserPrefs.getJid();
        row.toId = row.extra = bobJid;
        // execute with no executor override in place must still deliver the message.
        new TextSender(row, app).execute();
        assertEquals("Plain", ((Message) bobGets.nextResult(10000)).getBody());
    }

    @Test
    public void messageWrittenWhileServerIsDownIsResentWhenConnectionReturns() throws Exception {
        // The failed send leaves the row at 1 and schedules a resend.
        LocalServer.down = true;
        MainActivity main = openChatWithBob();
        final Message2 row = send(main, "Are you there?");
        await(() -> status(row) == 1); // not sent
        // Waits long enough for that scheduled resend to run and also fail, so the status is still
        // 1.
        Thread.sleep(4000); // the resend that the failed send scheduled fails too
        assertEquals(1, status(row));

        LocalServer.down = false;
        // The connectivity broadcast must start the resend. Only one stored row afterwards shows
        // the resend reuses the existing row.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Message got = bobGets.nextResult(15000);
        assertEquals("Are you there?", got.getBody());
        assertEquals(1, DatabaseManager.getInstance(app).getMessages(bobJid).size());
    }

    @Test
    public void incomingMessageIsStoredOnceAndUpdatesChatListAndOpenChat() throws Exception {
        // The listener is added before the activity and service start, so it counts every presence
        // they send. This test waits for two presences; receiveInBackground, which starts no
        // activity, waits for one.
        AtomicInteger presences = presencesSent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(InTouchService.class).create();
        await(() -> presences.get() == 2);

        fromBob("Hi!", "m1");
        RecyclerView chats = (RecyclerView) main.findViewById(R.id.chats_list);
        await(() -> chats.getAdapter().getItemCount() == 1);
        main.openChat(bobJid, "Bob", -1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        fromBob("Still there?", "m2");
        RecyclerView chat = (RecyclerView) main.findViewById(R.id.messages_view);
        await(() -> chat.getAdapter().getItemCount() == 2);
        // Same body and same stanza id, because fromBob builds the id from its arguments. After a
        // one second wait both the open chat and the database must still hold two messages.
        fromBob("Still there?", "m2"); // delivered again
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, chat.getAdapter().getItemCount());
        assertEquals(2, DatabaseManager.getInstance(app).getMessages(bobJid).size());
        // No notification may appear while the sender's chat is open.
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void inBackgroundANotificationOffersReadWhichMarksTheMessagesRead() throws Exception {
        Notification notification = receiveInBackground();
        assertEquals(2, notification.actions.length);
        // The incoming message in the background also starts IMReplyActivity.
        assertEquals(IMReplyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Action 1 is the read action. Its pending intent starts MarkReadService, and Robolectric
        // only records that start, so the service is built and run by hand on the recorded intent.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(MarkReadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // 13 is the status the test expects after the messages are marked read; the notification
        // must be gone too.
        assertEquals(13, DatabaseManager.getInstance(app).getMessages(bobJid).get(0).status);
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void eachSendersNotificationOpensThatSendersChat() {
        MessageNotifier notifier = new MessageNotifier(app);
        // Two notifications with ids 1 and 2; each content intent must carry its own sender's jid
        // under userId.
        notifier.showMessageNotification(1, 0, "Bob", "Hi", bobJid, 0);
        notifier.showMessageNotification(2, 0, "Ann", "Hi", "ann@localhost", 0);
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            assertEquals(shown.getId() == 1 ? bobJid : "ann@localhost",
                    shadowOf(shown.getNotification().contentIntent).getSavedIntent().getStringExtra("userId"));
        }
    }

    @Test
    public void replyShowsTheUnreadMessagesAndSendsTheAnswer() throws Exception {
        Notification notification = receiveInBackground();
        // Action 0's saved intent builds the quick reply screen, which must list the one unread
        // message.
        IMReplyActivity reply = Robolectric.buildActivity(IMReplyActivity.class,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup().get();
        assertEquals(1, ((RecyclerView) reply.findViewById(R.id.contentView)).getAdapter().getItemCount());

        ((EditText) reply.findViewById(R.id.textinput)).setText("Yes");
        reply.findViewById(R.id.textSendButton).performClick();
        assertEquals("Yes", ((Message) bobGets.nextResult(10000)).getBody());
        // Sending the answer both delivers it to Bob and finishes the reply screen.
        assertTrue(reply.isFinishing());
    }

    @Test
    public void emojiPanelOpensOverTheKeyboardInChatAndQuickReply() {
        MainActivity main = openChatWithBob();
        pickAndDeleteAnEmoji(main);
        pickAndDeleteAnEmoji(Robolectric.buildActivity(IMReplyActivity.class, new Intent()
                .putExtra("is_xmpp", true).putExtra("userId", bobJid)).setup().get());
    }

    /**
     * Shrinking the display to a third of the root view's height makes the layout look as if a
     * keyboard had opened. For example, a 900 pixel root gives a 300 pixel display and a 600 pixel
     * panel. The panel must insert the first emoji after the text, its backspace must remove the
     * whole emoji, and restoring the height must close the panel.
     */
    private void pickAndDeleteAnEmoji(Activity screen) {
        EditText input = (EditText) screen.findViewById(R.id.textinput);
        input.setText("Hi");
        screen.findViewById(R.id.emojiButton).performClick();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = input.getRootView().getHeight();
        display.setHeight(height / 3); // the keyboard takes the lower part of the screen
        // A new global layout pass is sent by hand, so the height change is seen right away.
        input.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        assertEquals(height - height / 3, panel.getHeight());

        ViewPager pages = (ViewPager) panel.getContentView().findViewById(com.rockerhieu.emojicon.R.id.emojis_pager);
        ((GridView) pages.getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals("Hi" + People.DATA[0].getEmoji(), input.getText().toString());
        panel.getContentView().findViewById(com.rockerhieu.emojicon.R.id.emojis_backspace).performClick();
        assertEquals("Hi", input.getText().toString());
        display.setHeight(height); // the keyboard closes, and the panel with it
        input.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(panel.isShowing());
    }

    /**
     * Starts only the service, with no activity open, waits for one presence, then has Bob write
     * so that a single notification appears.
     */
    private Notification receiveInBackground() throws Exception {
        AtomicInteger presences = presencesSent();
        Robolectric.buildService(InTouchService.class).create();
        await(() -> presences.get() == 1);
        fromBob("Lunch?", "m1");
        await(() -> notifications().getActiveNotifications().length == 1);
        return notifications().getActiveNotifications()[0].getNotification();
    }

    private MainActivity openChatWithBob() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // -1 and 0 are the values passed whenever a chat is opened in these tests.
        main.openChat(bobJid, "Bob", -1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Message2 send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.textinput)).setText(text);
        main.findViewById(R.id.textSendButton).performClick();
        // get(0) is the message just sent, because it is the only stored row for Bob's thread at
        // this point.
        return DatabaseManager.getInstance(app).getMessages(bobJid).get(0);
    }

    private AtomicInteger presencesSent() {
        AtomicInteger sent = new AtomicInteger();
        XmppConnectionManager.getInstance(app).getConnection()
                .addPacketSendingListener(p -> sent.incrementAndGet(), StanzaTypeFilter.PRESENCE);
        return sent;
    }

    private void fromBob(String body, String id) throws Exception {
        Message message = new Message(JidCreate.from(UserPrefs.getJid()), Message.Type.chat);
        message.setBody(body);
        // The per-run suffix makes the ids differ between runs, while two calls with the same id
        // here give the same stanza id.
        message.setStanzaId(id + this.id);
        bob.sendStanza(message);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int status(Message2 row) {
        return DatabaseManager.getInstance(app).getStatus(row.messageId);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks up to 100 times at 100 ms steps, about ten seconds, and idles the main looper
        // each time so work posted from other threads can run; the last check fails the test if
        // the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
