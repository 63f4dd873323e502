/*
 * Robolectric tests of how MainActivity routes a launch by the stored prefs. With nothing stored
 * it sends the user to phone entry, and with a code and a future expiry to code entry. A verified
 * user stays on the main screen with its drawer and home fragment. setUp resets the device and
 * initialises UserPrefs, so the static setters used by the tests have prefs to write to.
 */
package co.ralvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.activities.CodeEntryActivity;
import co.ralvazo.activities.PhoneActivity;
import co.ralvazo.play.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Device.restart();
        LocalServer.use();
        UserPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void newUserIsSentToPhoneEntry() {
        // Only create() is run because the routing is expected to happen there: the activity is
        // already finishing and has started the next screen.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();

        assertTrue(launch.get().isFinishing());
        assertEquals(PhoneActivity.class.getName(),
                shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userWithAPendingCodeIsSentToCodeEntry() {
        // A code with an expiry one minute ahead counts as pending.
        UserPrefs.setRandomNumber("1234");
        UserPrefs.setCodeExpiryTime(System.currentTimeMillis() + 60000);
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();

        assertTrue(launch.get().isFinishing());
        assertEquals(CodeEntryActivity.class.getName(),
                shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredUserSeesTheMainScreenWithItsDrawer() {
        UserPrefs.setVerified("YES");
        // A verified user gets the full setup(), so the layout and the home fragment exist to be
        // checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        assertNotNull(drawer);
        assertNotNull(main.findViewById(R.id.main_lv_drawer));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_home) != null);
    }
}
