/*
 * Checks ContactUtils' pure string rules: building a jid from a number at AppConfig.serverHost,
 * stripping resources, and turning a local or international number into country code plus digits.
 */
package co.ralvazo.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import co.ralvazo.main.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactUtilsTest {

    @Test
    public void jidIsTheNumberAtTheServerHost() {
        // serverHost is static and set here before the jid is built, as getJidFromNumber appends
        // it after the @.
        AppConfig.serverHost = "localhost";
        assertEquals("31612345678@localhost", ContactUtils.getJidFromNumber("31612345678"));
        assertEquals("31612345678", ContactUtils.getNickFromJid("31612345678@localhost"));
    }

    @Test
    public void bareJidDropsTheResource() {
        assertEquals("bob@localhost", ContactUtils.toContactKey("bob@localhost/Smack"));
        assertEquals("bob@localhost", ContactUtils.toContactKey("bob@localhost"));
        assertEquals("bob@localhost", ContactUtils.extractNickname("room@muc.localhost/bob@localhost"));
    }

    @Test
    public void numbersBecomeCountryCodeAndDigits() {
        // The leading 0 and the separators go and 31 is put in front: 06-1234 5678 becomes
        // 31612345678.
        assertEquals("31612345678", ContactUtils.buildFullNumber("31", "06-1234 5678"));
        // A number starting with + or 00 keeps its own country code, so the given 31 is ignored.
        assertEquals("44201234", ContactUtils.buildFullNumber("31", "+44 20 1234"));
        assertEquals("44201234", ContactUtils.buildFullNumber("31", "0044 20 1234"));
    }
}
