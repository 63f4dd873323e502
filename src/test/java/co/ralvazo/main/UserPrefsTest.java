/*
 * Checks that the static UserPrefs setters, used after getInstance has been given the application,
 * store values in the private SharedPreferences file intouchPreference and read them back.
 */
package co.ralvazo.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import co.ralvazo.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

    @Before
    public void setUp() throws Exception {
        Device.restart();
        // getInstance runs before any static setter, since the test relies on it binding UserPrefs
        // to the application.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void profileIsStoredInThePreferencesFile() {
        UserPrefs.setNickName("Ana");
        UserPrefs.setMobileNumber("600111222");
        UserPrefs.setSecMapChat("bob@localhost", 90L);

        assertEquals("Ana", UserPrefs.getNickName());
        // Read straight from the preferences file under UserPrefs.mobileNumberKey rather than
        // through a UserPrefs getter.
        assertEquals("600111222", RuntimeEnvironment.getApplication()
                .getSharedPreferences("intouchPreference", Context.MODE_PRIVATE)
                .getString(UserPrefs.mobileNumberKey, null));
        assertEquals(90L, UserPrefs.getSecMapChat("bob@localhost"));
    }
}
