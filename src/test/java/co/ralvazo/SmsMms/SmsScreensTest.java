package co.ralvazo.SmsMms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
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
import co.ralvazo.chat.ChatMessageViewHolder;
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
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/** The SMS jobs through the main screen: a chat of type SMS, sending, receiving. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {
    private static final String BOB = "+34600111222";
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.registerProviders();
        LocalServer.use();
        java.lang.reflect.Field prefs = UserPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        UserPrefs.getInstance(app);
        UserPrefs.setVerified("YES");
        UserPrefs.setDefSmsNotificationTime(Long.MAX_VALUE); // the chat list's daily prompt was shown
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowTelephony.ShadowSms.reset();
    }

    @Test
    public void smsChatShowsTheThreadAndTheDefaultAppSendsIntoIt() {
        long thread = store(BOB, "Dinner?");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        RecyclerView messages = openChat(thread);
        assertEquals("[Dinner?]", shown(messages).toString());

        ((EditText) main.findViewById(R.id.textinput)).setText("Yes, at 8");
        main.findViewById(R.id.textSendButton).performClick();
        idle();

        assertEquals(BOB, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("[Dinner?, Yes, at 8]", shown(messages).toString());
    }

    @Test
    public void notTheDefaultAppSendsNothingAndPromptsToBecomeIt() {
        openChat(store(BOB, "Dinner?"));
        ((EditText) main.findViewById(R.id.textinput)).setText("Yes");
        main.findViewById(R.id.textSendButton).performClick();
        idle();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ViewGroup container = (ViewGroup) main.findViewById(R.id.snackbar_container);
        View snackbar = container.getChildAt(container.getChildCount() - 1);
        assertEquals(app.getString(R.string.not_default_send),
                ((TextView) snackbar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        snackbar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    private RecyclerView openChat(long thread) {
        main.openChat(BOB, "Bob", thread, 2);
        idle();
        return (RecyclerView) main.findViewById(R.id.messages_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the message rows on screen, top to bottom. */
    private static List<String> shown(RecyclerView messages) {
        messages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            ChatMessageViewHolder row = (ChatMessageViewHolder) messages.getChildViewHolder(messages.getChildAt(i));
            TextView text = (row.itemBubble.getVisibility() == View.VISIBLE) ? row.itemText : row.groupText;
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private long store(String address, String body) {
        long thread = Telephony.Threads.getOrCreateThreadId(app, address);
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, thread);
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, 1000L);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        return thread;
    }
}
