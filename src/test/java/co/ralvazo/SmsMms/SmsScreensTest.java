/*
 * Drives the SMS paths through MainActivity in Robolectric, building and fully starting the
 * activity for each test on a freshly restarted app with a local server and a registered user.
 * Tests seed the SMS provider with store, open a chat with openChat, and type and click as a user
 * would. They then read what the screen shows through shown and rows, which lay the lists out so
 * their rows exist as views. tearDown ends the activity and drops any default SMS package a test
 * set.
 */
package co.ralvazo.SmsMms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.SmsMms.service.NotificationService;
import co.ralvazo.SmsMms.ui.WidgetProvider;
import co.ralvazo.chat.ChatAdapter;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/** The SMS jobs through the main screen: a chat of type SMS, sending, receiving. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {
    private static final String BOB = "+34600111222";
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.restart();
        LocalServer.use();
        Device.registeredUser(app);
        UserPrefs.setDefSmsNotificationTime(Long.MAX_VALUE); // the chat list's daily prompt was shown
        // Without this, the last send from an earlier test would still be recorded, and the
        // assertNull in the not-default test would fail.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // one SmsManager for all tests
        // AsyncTasks run inline on the calling thread, so a load is finished by the time the click
        // or idle returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService()); // the chat's cursor loads
        // setup runs create, start, postCreate, resume and visible in turn.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle, so it is gone before the next test restarts the app.
        screen.pause().stop().destroy();
        ShadowTelephony.ShadowSms.reset();
    }

    @Test
    public void smsChatShowsTheThreadAndTheDefaultAppSendsIntoIt() {
        long thread = store(BOB, "Dinner?");
        // Only as the default SMS app does the send button send; see the not-default test.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        RecyclerView messages = openChat(thread);
        assertEquals("[Dinner?]", shown(messages).toString());

        ((EditText) main.findViewById(R.id.textinput)).setText("Yes, at 8");
        main.findViewById(R.id.textSendButton).performClick();
        idle();

        // The number comes from openChat, which opens every chat with BOB.
        assertEquals(BOB, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("[Dinner?, Yes, at 8]", shown(messages).toString());
    }

    @Test
    public void aNewConversationShowsItsFirstSmsUntilTheCursorIsReset() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // -1 opens the chat before any thread for it exists in the provider.
        RecyclerView messages = openChat(-1);
        ((EditText) main.findViewById(R.id.textinput)).setText("Hello");
        main.findViewById(R.id.textSendButton).performClick();
        idle();
        assertEquals("[Hello]", shown(messages).toString());

        ((ChatAdapter) messages.getAdapter()).changeCursor(null);
        assertEquals("[]", shown(messages).toString());
    }

    @Test
    public void chatMessagesResentMeanwhileLeaveTheSmsChatAsItIs() {
        RecyclerView messages = openChat(store(BOB, "Dinner?"));
        // A group-message broadcast with refreshview as its userId; the open SMS chat must keep
        // showing its one row afterwards.
        app.sendBroadcast(new Intent("ACTION_GROUP_MESSAGE").putExtra("userId", "refreshview"));
        idle();
        assertEquals("[Dinner?]", shown(messages).toString());
    }

    @Test
    public void notTheDefaultAppSendsNothingAndPromptsToBecomeIt() {
        // No default package is set here, and tearDown's reset stops earlier tests from leaving
        // one.
        openChat(store(BOB, "Dinner?"));
        ((EditText) main.findViewById(R.id.textinput)).setText("Yes");
        main.findViewById(R.id.textSendButton).performClick();
        idle();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ViewGroup container = (ViewGroup) main.findViewById(R.id.snackbar_container);
        // The newest Snackbar is the container's last child.
        View snackbar = container.getChildAt(container.getChildCount() - 1);
        assertEquals(app.getString(R.string.not_default_send),
                ((TextView) snackbar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        snackbar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The Snackbar's action starts the system prompt to change the default SMS app.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void incomingSmsUpdatesTheChatListTheOpenChatTheNotificationAndTheWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        // Delivered while the chat list is on screen, which must then show the new message.
        Device.deliverSms(app, BOB, "Dinner?");
        assertEquals("[Dinner?]", rows(main.findViewById(R.id.chats_list), R.id.contact_message).toString());

        RecyclerView messages = openChat(Telephony.Threads.getOrCreateThreadId(app, BOB));
        // Emptied so that the next started service read below is the one the second delivery
        // starts.
        shadowOf(app).clearStartedServices();
        Device.deliverSms(app, BOB, "At 8");

        assertEquals("[Dinner?, At 8]", shown(messages).toString());
        // The test runs NotificationService's start command as the system would, with flags 0 and
        // start id 1.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // MainActivity is in front, so unlike in IncomingSmsTest no quick-reply popup starts.
        assertNull(shadowOf(app).getNextStartedActivity()); // no popup over the app itself
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("At 8", notifications.getActiveNotifications()[0].getNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The widget's view is a single TextView, which shows 2 after the test's two deliveries.
        assertEquals("2", ((TextView) shadowOf(widgets).getViewFor(widget)).getText().toString());
    }

    private RecyclerView openChat(long thread) {
        main.openChat(BOB, "Bob", thread, 2);
        // Idling lets the chat's loads and views settle before the chat is read.
        idle();
        return (RecyclerView) main.findViewById(R.id.messages_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message rows on screen, top to bottom: the text of the bubble each shows. */
    private static List<String> shown(RecyclerView messages) {
        return rows(messages, R.id.chat_screen_list_item_chat, R.id.chat_screen_list_item2_chat);
    }

    /** For each row of the list on screen, the text of the first of these views that shows. */
    private static List<String> rows(View list, int... ids) {
        // Measuring and laying out at 480 by 800 px makes the list create its row views; in a
        // RecyclerView only rows that fit in that height become children, so long lists are cut
        // off.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            for (int id : ids) {
                View text = ((ViewGroup) list).getChildAt(i).findViewById(id);
                // Incoming and outgoing bubbles are different views in a row; the first one shown
                // is taken, and a row with neither shown adds nothing.
                if (text.isShown()) {
                    texts.add(((TextView) text).getText().toString());
                    break;
                }
            }
        }
        return texts;
    }

    private long store(String address, String body) {
        long thread = Telephony.Threads.getOrCreateThreadId(app, address);
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, thread);
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        // An early fixed date, so rows sent during a test come after this one wherever messages
        // are ordered by date.
        values.put(Telephony.Sms.DATE, 1000L);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        return thread;
    }
}
