/*
 * Robolectric tests of the main screen of a registered user, who has a nickname, a number and an
 * 8×8 profile photo on disk. The first test checks the drawer header, switching the home fragment
 * between chats, contacts and settings, and the back key order. That order is: close the drawer,
 * then return to chats, then move the task back. The second checks the settings fragment's header
 * and animation switch. It also checks that a chosen theme is stored and applied by the restarted
 * activity. The helpers advance the main looper's clock because photo loading, drawer slides and
 * fragment changes all run through it.
 */
package co.ralvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.fragments.ChatsFragment;
import co.ralvazo.fragments.ContactsFragment;
import co.ralvazo.fragments.FragmentSettings;
import co.ralvazo.play.R;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 8: the registered main screen, its drawer and back key, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Device.restart();
        LocalServer.use();
        Device.registeredUser(RuntimeEnvironment.getApplication());
        UserPrefs.setNickName("Ana");
        UserPrefs.setCountryCode("34");
        UserPrefs.setMobileNumber("600111222");
        // A real PNG file is written so that the profile image path points to something Glide can
        // decode.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserPrefs.setProfileImage(file.getPath());
    }

    private static void idle() {
        // Moves the main looper's clock one second on and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void settle(DrawerLayout drawer) {
        // 20 steps of 50 ms give one second. computeScroll is called after each so the drawer's
        // closing slide finishes.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    /** Glide cross-fades from its thumbnail to the photo when the thumbnail came first. */
    private static void assertPhotoShown(ImageView view) throws InterruptedException {
        // Up to 50 rounds, each a real 100 ms sleep plus one looper second, since the decode
        // happens off the main thread. When a TransitionDrawable is shown, its layer 1 is the
        // photo being faded to.
        Drawable shown = null;
        for (int i = 0; i < 50 && !(shown instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(100);
            idle();
            shown = view.getDrawable();
            if (shown instanceof TransitionDrawable) {
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
        }
        assertTrue(shown instanceof GlideBitmapDrawable);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static void pick(MainActivity main, int row) {
        ListView drawer = (ListView) main.findViewById(R.id.main_lv_drawer);
        // Builds the row's view from the adapter and clicks its button directly rather than
        // clicking a list item. Row 1 leads to contacts and row 2 to settings.
        drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.btnrow).performClick();
        idle();
    }

    @Test
    public void drawerShowsUserAndScreensAndBackKeyWalksHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Ana", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals("34600111222", ((TextView) main.findViewById(R.id.phone_number)).getText().toString());
        assertPhotoShown((ImageView) main.findViewById(R.id.profile_pic));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_home) instanceof ChatsFragment);
        assertEquals(main.getString(R.string.chats), title(main));

        pick(main, 1);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_home) instanceof ContactsFragment);
        assertEquals(main.getString(R.string.contacts), title(main));
        pick(main, 2);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_home) instanceof FragmentSettings);
        assertEquals(main.getString(R.string.settings), title(main));

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        // The drawer opens without animation, so it is fully open when back is pressed.
        drawer.openDrawer(Gravity.LEFT, false);
        // The first back only closes the open drawer: settings stays the home fragment.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_home) instanceof FragmentSettings);

        // The second back returns to chats, and the third moves the task back instead of finishing
        // the activity.
        main.onBackPressed();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_home) instanceof ChatsFragment);
        assertEquals(main.getString(R.string.chats), title(main));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsShowTheUserStoreTheSwitchAndTheChosenThemeHoldsAfterRestart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        pick(main, 2);
        FragmentSettings settings = (FragmentSettings) main.getFragmentManager().findFragmentById(R.id.fragment_home);
        assertEquals("Ana", ((TextView) settings.getView().findViewById(R.id.user_name)).getText().toString());
        assertEquals("34600111222", ((TextView) settings.getView().findViewById(R.id.phone_number)).getText().toString());
        assertPhotoShown((ImageView) settings.getView().findViewById(R.id.profile_pic));

        SwitchCompat animation = (SwitchCompat) settings.getView().findViewById(R.id.switch_animation);
        // The animation switch starts on, and one click must store false.
        assertTrue(animation.isChecked());
        animation.performClick();
        assertFalse(UserPrefs.isAnimationEnabled());

        settings.getView().findViewById(R.id.changetheme).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picks the second theme option and confirms. The theme must be stored and the activity
        // must finish to be restarted.
        dialog.findViewById(R.id.switches_rb2).performClick();
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        assertEquals(R.style.theme2, UserPrefs.getTheme());
        assertTrue(main.isFinishing());

        Intent restart = shadowOf(main).getNextStartedActivity();
        // The activity is rebuilt from the restart intent it sent, so colorPrimary resolves from
        // the newly stored theme. The expected value is compared as raw data.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(0xFF009688, primary.data);
    }
}
