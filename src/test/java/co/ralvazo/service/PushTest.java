/*
 * Checks push registration and delivery. Starting MainActivity obtains a registration id kept in
 * RegistrationStore, and a GCM receive broadcast leads GcmIntentService to store the message, post
 * one notification and start InTouchService. setUp restarts the device and signs a fresh account
 * in before each test; the second test forces re-registration by rewriting the stored appVersion.
 */
package co.ralvazo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.ralvazo.Device;
import co.ralvazo.LocalServer;
import co.ralvazo.database.DatabaseManager;
import co.ralvazo.gcm.GcmRegistrar;
import co.ralvazo.gcm.RegistrationStore;
import co.ralvazo.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final String id = Long.toString(System.nanoTime());
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.restart();
        app = RuntimeEnvironment.getApplication();
        LocalServer.signIn(app, "me" + id);
    }

    @Test
    public void appStartRegistersForPushAndAPushedMessageIsStoredAndNotified() throws Exception {
        // Takes the main screen through its lifecycle up to stop; registration is then awaited, as
        // it finishes off the main thread.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        LocalServer.await(() -> !RegistrationStore.getRegistrationId(app).isEmpty());

        String from = "friend" + id + "@localhost";
        // The category must be the app's package name for the receiver to match; fromid, msgbody
        // and messageid carry the pushed message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("fromid", from).putExtra("msgbody", "pushed").putExtra("messageid", "push" + id));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only records the service start, so the intent service is built from that
        // intent and handleIntent runs it in this thread.
        Robolectric.buildIntentService(GcmIntentService.class, Device.startedService(GcmIntentService.class)).create().handleIntent();

        assertEquals("pushed", DatabaseManager.getInstance(app).findMessage("push" + id).body);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertNotNull(Device.startedService(InTouchService.class));
    }

    @Test
    public void registrationIsMadeOncePerAppVersion() {
        GcmRegistrar.checkRegistration(app);
        String first = RegistrationStore.getRegistrationId(app);
        // A second check with the same app version keeps the stored id.
        GcmRegistrar.checkRegistration(app);
        assertEquals(first, RegistrationStore.getRegistrationId(app));

        // A stored appVersion of -1 no longer matches the app, so the next check registers again
        // and gets a new, non-empty id.
        app.getSharedPreferences("InTouch", Context.MODE_PRIVATE).edit().putInt("appVersion", -1).commit();
        GcmRegistrar.checkRegistration(app);
        assertNotEquals("", RegistrationStore.getRegistrationId(app));
        assertNotEquals(first, RegistrationStore.getRegistrationId(app));
    }
}
