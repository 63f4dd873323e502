/*
 * Robolectric tests of account creation from the profile screen against a local XMPP server. The
 * first test walks the whole flow. It fills the prefs the phone screen would have left and checks
 * that saving without a name is refused. It sets a photo from the camera and then from the
 * gallery, each through the crop screen. Saving with a name must then register, log in, import a
 * contact, publish the vCard and log in again from stored credentials after a restart. The second
 * test checks the broadcast sent when the server refuses a registration.
 */
package co.ralvazo.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.activities.ProfileActivity;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.play.R;
import co.ralvazo.utils.account.AccountCreator;

import com.rey.material.widget.EditText;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the profile screen registers the account in-band, logs in and stores the vCard. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where the photos go
        LocalServer.use();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Taps the photo, answers the chooser dialog with the given button, runs pending tasks and
     * returns the intent of the activity that was launched, or null. In the test the negative
     * button leads to the camera and the positive one to the gallery.
     */
    private static Intent pickPhoto(ProfileActivity profile, int button) {
        profile.findViewById(R.id.imgview_circular).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(profile).getNextStartedActivity();
    }

    /**
     * Writes a fully transparent PNG of the given width and 20 pixels high, then closes the
     * stream.
     */
    private static void picture(OutputStream out, int width) throws Exception {
        Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Runs the crop screen the profile screen asked for and hands its result back. */
    private static void crop(ProfileActivity profile) {
        // Only create() is run on CropImage, and its result code and intent are then handed to the
        // profile screen as if the crop had returned.
        Intent ask = shadowOf(profile).getNextStartedActivity();
        CropImage crop = Robolectric.buildActivity(CropImage.class, ask).create().get();
        shadowOf(profile).receiveResult(ask, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void profileRegistersLogsInStoresTheVCardAndStoredCredentialsLogInAgain() throws Exception {
        // Adds nanoTime modulo 100000000 to 600000000, which gives a nine-digit number per run. A
        // remainder of 12345678, for example, gives 612345678.
        String mobile = String.valueOf(600000000L + System.nanoTime() % 100000000L);
        // getInstance is called first so that the static setters below have prefs to write to.
        UserPrefs.getInstance(app);
        UserPrefs.setCountryCode("34"); // as the phone screen left them
        UserPrefs.setMobileNumber(mobile);
        // A phone contact whose number, with the country code in front, is expected below to
        // become the roster entry 34611222333@localhost.
        ContentValues bea = new ContentValues();
        bea.put("contact_id", 1);
        bea.put("display_name", "Bea");
        bea.put("data1", "611 222 333");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, bea);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // Without a name the save shows a toast and starts nothing.
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.profile_activity_onclick_toast_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());

        Intent camera = pickPhoto(profile, DialogInterface.BUTTON_NEGATIVE);
        // Acts as the camera app: it opens the EXTRA_OUTPUT uri the profile screen passed for
        // writing and puts a 40-pixel-wide picture there. The result therefore carries no data.
        ParcelFileDescriptor output = app.getContentResolver().openFileDescriptor((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        picture(new FileOutputStream(output.getFileDescriptor()), 40); // the camera app takes it
        output.close();
        shadowOf(profile).receiveResult(camera, ProfileActivity.RESULT_OK, null);
        crop(profile);
        String photo = UserPrefs.getProfileImage();
        // The stored photo must be 20 pixels wide although the camera picture was 40 wide.
        assertEquals(20, BitmapFactory.decodeFile(photo).getWidth());

        Intent gallery = pickPhoto(profile, DialogInterface.BUTTON_POSITIVE);
        File picked = new File(app.getCacheDir(), "picked.png");
        picture(new FileOutputStream(picked), 60);
        shadowOf(profile).receiveResult(gallery, ProfileActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(profile);
        // The gallery photo goes through the same crop and is stored under the same path as the
        // camera photo.
        assertEquals(photo, UserPrefs.getProfileImage());
        assertTrue(((ImageView) profile.findViewById(R.id.imgview_circular)).getDrawable() != null);

        String name = "Ana " + mobile;
        ((EditText) profile.findViewById(R.id.edit_name)).setText(name);
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        RegistrationTest.await(() -> "YES".equals(UserPrefs.getVerified()));
        XMPPTCPConnection connection = XmppConnectionManager.getInstance(app).getConnection();
        assertTrue(connection.isAuthenticated() && connection.isSecureConnection());
        // The expected JID joins the country code, the mobile number and the local server's
        // domain.
        String jid = "34" + mobile + "@localhost";
        assertEquals(jid, connection.getUser().asBareJid().toString());
        RegistrationTest.await(() -> "Bea".equals(DatabaseManager.getInstance(app).getContactName("34611222333@localhost")));

        XMPPTCPConnection peer = LocalServer.newAccount("peer" + mobile);
        VCard vcard = null;
        // Up to 100 tries 100 ms apart, about ten seconds in all. It retries while the vCard is
        // missing or has no nickname, because it is published asynchronously after login. Error
        // replies are ignored as not yet published.
        for (int i = 0; i < 100 && (vcard == null || vcard.getNickName() == null); i++) {
            Thread.sleep(100);
            try {
                vcard = VCardManager.getInstanceFor(peer).loadVCard(JidCreate.entityBareFrom(jid));
            } catch (XMPPException.XMPPErrorException notYet) {
            }
        }
        assertEquals(name, vcard.getNickName());
        assertEquals("34" + mobile, vcard.getField("accountNumber"));
        // The avatar must hold exactly the bytes of the stored profile photo file.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), vcard.getAvatar());
        peer.disconnect();

        Device.restart(); // a new process: no connection, no credentials in memory
        // getAuthenticatedConnection must log in from credentials stored by the first run, since
        // the restart left none in memory.
        connection = XmppConnectionManager.getInstance(app).getAuthenticatedConnection();
        assertTrue(connection.isAuthenticated());
        assertEquals(jid, connection.getUser().asBareJid().toString());
    }

    @Test
    public void registrationTheServerRefusesIsAnnouncedAsFailed() throws Exception {
        String name = "taken" + System.nanoTime();
        // The name is registered and left first, so the AccountCreator call with the same name is
        // refused by the server.
        LocalServer.newAccount(name).disconnect();
        new AccountCreator(name, "other", "1", app).execute();
        // Passes once any sent broadcast has its connection flag extra false and the retrying
        // failure status text. The default of true keeps broadcasts without that extra from
        // matching.
        LocalServer.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> !sent.getBooleanExtra("KRONOS_ACTION_CONNECTION", true)
                && "Registration Failed. Retrying ...".equals(sent.getStringExtra("KRONOS_CONEXION_STATUS"))));
    }
}
