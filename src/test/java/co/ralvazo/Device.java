package co.ralvazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.ralvazo.stubs.providers.ContactsProvider;
import co.ralvazo.stubs.providers.MediaProvider;
import co.ralvazo.stubs.providers.TelephonyProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's own providers, as the stand-ins of stubs/ give them (Robolectric has none), and the services the app starts. */
public final class Device {

    public static void registerProviders() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** The app's next request to start a service of this type (the test, as the system, runs it), or null. */
    public static Intent startedService(Class<?> type) {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
