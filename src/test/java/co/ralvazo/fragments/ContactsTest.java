/*
 * Drives the contacts screen of MainActivity under Robolectric against a local chat server, with
 * one signed-in user and a second account that has published a nickname and an avatar. setUp puts
 * three numbers in three formats into the phone's contact provider. Each test then opens the
 * Contacts fragment, idles the main looper so posted work runs, and checks the list rows, the
 * invite button, and the chat or SMS that a tap starts. The sync behind pull to refresh runs off
 * the main thread, so that test polls the database before it idles the looper.
 */
package co.ralvazo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.main.AppConfig;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Random;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSmsManager;

/** Job 7: pull to refresh on the contacts screen, the in-touch marks, taps and the invite. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Each number is "6" followed by 10000000 plus nextInt(89999999), which is 0 to 89999998, so
     * it is a nine-digit number from 610000000 to 699999998 and differs from run to run.
     */
    private final String me = "6" + (10000000 + new Random().nextInt(89999999));
    private final String bob = "6" + (10000000 + new Random().nextInt(89999999));
    private final String carl = "6" + (10000000 + new Random().nextInt(89999999));

    /**
     * Inserts one Phone data row through the shadowed content resolver; "data1" is the column the
     * Phone kind keeps the number in, and contact_id ties the row to a contact, which the refresh
     * test later sees as contactId "1" for Bob.
     */
    private static void phoneContact(long id, String name, String number) {
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("data1", number);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: the thumbs folder and the sign-in must exist before the country code
        // and mobile number are stored, and all of it must precede any activity.
        Device.restart();
        LocalServer.use();
        AppConfig.initThumbsDir(RuntimeEnvironment.getApplication()); // as InTouchService does at start
        LocalServer.signIn(RuntimeEnvironment.getApplication(), "34" + me);
        UserPrefs.setCountryCode("34");
        UserPrefs.setMobileNumber(me);

        // Bob's account, "34" plus his number, saves a vCard with nickname "Bobby" and a 4x4 PNG
        // avatar and then disconnects; the refresh test reads these back as NICK_NAME and
        // IMAGE_URI.
        XMPPTCPConnection other = LocalServer.newAccount("34" + bob);
        VCard card = new VCard();
        card.setNickName("Bobby");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        card.setAvatar(png.toByteArray(), "image/png");
        VCardManager.getInstanceFor(other).saveVCard(card);
        other.disconnect();

        // Bob's number is stored bare, Carl's with "+34" and the user's own as "0034"; the refresh
        // test expects both Bob and Carl to end up with a full number of "34" followed by the nine
        // digits.
        phoneContact(1, "Bob", bob);
        phoneContact(2, "Carl", "+34" + carl);
        phoneContact(3, "Ana", "0034" + me);
        // The shadowed device is marked as having telephony before any activity starts, since both
        // tests end in an SMS being sent or an SMS screen being opened.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /**
     * Advances the main looper's clock by one second and runs every task due in that window, so
     * delayed posts such as list reloads happen; tasks scheduled later stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anInviteMarksTheRowInvitedAndSharingSelectedContactsOpensAnSms() {
        // The CONTACT row is written directly, named Ana but carrying Carl's number and marked not
        // in touch, and no sync runs, so the test treats list position 0 as this row.
        ContentValues ana = new ContentValues();
        ana.put("CONTACTS_NAME", "Ana");
        ana.put("CONTACTS_NUMBER", carl);
        ana.put("JID", carl + "@localhost");
        ana.put("ISINTOUCH", "N");
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).replaceRow("CONTACT", ana);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment("Contacts", null, main.getString(R.string.contacts));
        idle();
        ListView list = (ListView) main.findViewById(R.id.lv_fragment_contacts);
        // getView inflates a fresh row rather than fetching the one on screen; the click and the
        // later text check both act on this same view.
        TextView invite = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.invite_button);
        invite.performClick();
        idle();
        assertEquals(main.getString(R.string.invited), invite.getText().toString());

        list.setItemChecked(0, true);
        // The ListView's private multi-choice callback is fetched by reflection and the share item
        // is fired with a null ActionMode, so this path of the callback must work without a mode.
        ReflectionHelpers.<ActionMode.Callback>getField(list, "mMultiChoiceModeCallback")
                .onActionItemClicked(null, new RoboMenuItem(R.id.menu_item_share));
        // Sharing opens the SMS composer type addressed to Carl's bare stored number, not to his
        // JID.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(carl, sms.getStringExtra("address"));
    }

    @Test
    public void pullToRefreshMarksAccountsAndTheListOpensChatsAndInvites() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.showFragment("Contacts", null, main.getString(R.string.contacts));
        idle();
        ContactsFragment contacts = (ContactsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_home);

        // Calls the fragment's refresh listener just as a swipe would; the sync it starts keeps
        // running while the test thread waits below.
        contacts.listener.onRefresh();
        DatabaseManager db = DatabaseManager.getInstance(main);
        // The main looper stays paused until the sync has stored the nick, so the list reloads
        // on the sync's broadcast only after the vCard step.
        for (int i = 0; i < 60 && !"Bobby".equals(db.getContact("34" + bob + "@localhost").nickName); i++) {
            // At most 60 waits of 500 ms, so 30 seconds; if the nick never arrives the loop simply
            // ends and the assertions below fail.
            Thread.sleep(500);
        }
        // Running the paused looper now delivers the sync's broadcast, so the fragment reloads
        // from the fully synced table.
        idle();
        assertEquals("1", db.getContact("34" + bob + "@localhost").contactId);

        // contacts is the JSONArray behind the list; four rows are expected, with Bob first
        // carrying his nick, full number and an avatar path, row 1 in touch, Ana not in touch at
        // 2, and Carl last.
        JSONArray rows = contacts.contacts;
        assertEquals(4, rows.length());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("Bob", first.getString("CONTACTS_NAME"));
        assertEquals("Bobby", first.getString("NICK_NAME"));
        assertEquals("34" + bob, first.getString("CONTACTS_FULL_NUMBER"));
        assertTrue(first.getString("IMAGE_URI").length() > 3);
        assertEquals("Y", rows.getJSONObject(1).getString("ISINTOUCH"));
        assertEquals("Ana", rows.getJSONObject(2).getString("CONTACTS_NAME"));
        assertEquals("N", rows.getJSONObject(2).getString("ISINTOUCH"));
        assertEquals("34" + carl, rows.getJSONObject(3).getString("CONTACTS_FULL_NUMBER"));

        ListView list = (ListView) contacts.getView().findViewById(R.id.lv_fragment_contacts);
        // Bob's row shows header1 and hides its invite button; header2 shows on Ana's row but not
        // on Carl's row after it, so the second header appears only once.
        View bobRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.header1).getVisibility());
        assertEquals(View.GONE, bobRow.findViewById(R.id.invite_button).getVisibility());
        View anaRow = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, anaRow.findViewById(R.id.header2).getVisibility());
        View carlRow = list.getAdapter().getView(3, null, list);
        assertEquals(View.GONE, carlRow.findViewById(R.id.header2).getVisibility());

        // This invite sends the text at once through SmsManager to "+34" plus Carl's number, and
        // the shadow records it as the last message sent.
        carlRow.findViewById(R.id.invite_button).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+34" + carl, sms.getDestinationAddress());
        assertEquals(main.getString(R.string.inviteMessage), sms.getText());

        // Only the position is used, so a detached row view works here; tapping Bob opens
        // ChatFragment with his JID, msgType 0 and thread_id -1.
        list.performItemClick(bobRow, 0, 0);
        idle();
        ChatFragment chat = (ChatFragment) main.getFragmentManager().findFragmentById(R.id.fragment_home);
        assertEquals("34" + bob + "@localhost", chat.getArguments().getString("mContactJID"));
        assertEquals(0, chat.getArguments().getInt("msgType"));
        assertEquals(-1, chat.getArguments().getLong("thread_id"));

        main.onBackPressed();
        idle();
        // After going back, tapping Carl, who is not in touch, opens a chat with msgType 2 and a
        // real thread id above 0.
        list.performItemClick(carlRow, 3, 3);
        idle();
        chat = (ChatFragment) main.getFragmentManager().findFragmentById(R.id.fragment_home);
        assertEquals(2, chat.getArguments().getInt("msgType"));
        assertTrue(chat.getArguments().getLong("thread_id") > 0);
    }
}
