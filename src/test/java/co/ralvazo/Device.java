package co.ralvazo;

import co.ralvazo.stubs.providers.ContactsProvider;
import co.ralvazo.stubs.providers.MediaProvider;
import co.ralvazo.stubs.providers.TelephonyProvider;

import org.robolectric.Robolectric;

/** The phone's own providers, as the stand-ins of stubs/ give them (Robolectric has none). */
public final class Device {

    public static void registerProviders() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
