/*
 * Sets up process-wide state when the app starts. onCreate stores the application context in a
 * static field, initializes the avatar factory, sets the server host in AppConfig, starts crash
 * reporting, applies the user's theme and initializes the notification helper. getCountryCode
 * lazily derives and caches an upper-case country code from the default locale.
 */
package co.ralvazo.main;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.SmsMms.util.NotificationHelper;
import co.ralvazo.location.Country;
import co.ralvazo.play.R;

import com.crashlytics.android.Crashlytics;
import com.rey.material.app.ThemeManager;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class KronosApplication extends Application {

    private static Context appContext;

    private static String countryCode;


    private Locale locale = null;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * UserPrefs.getInstance must run before UserPrefs.getTheme so the preferences are loaded from
     * the application context.
     */
    public void applyTheme(Context context)
    {
        UserPrefs.getInstance(getApplicationContext());
        int theme = UserPrefs.getTheme();
        // A stored value below 1 is not a style resource, so theme1 is used instead.
        if (theme < 1)
            theme = R.style.theme1;
        context.setTheme(theme);
        ThemeManager.init(this, 2, 0, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KronosApplication.appContext = getApplicationContext();
        AvatarFactory.init(getApplicationContext());
       AppConfig.serverHost = "im.chat.example";
        // init crash reporting
        Fabric.with(this, new Crashlytics());
        applyTheme(this);
        NotificationHelper.init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("APP", " System is on LOW MEMORY!");
    }


    public static Context getAppContext() {
        return KronosApplication.appContext;
    }

    /**
     * get the country code of the default locale
     */
    public static String getCountryCode() {
        // The value is computed once and cached for the process, so later locale changes are not
        // picked up. Source 3 is the highest value Country accepts, and Country upper-cases with
        // Locale.US, so "us" becomes "US".
        if (countryCode == null) {
            Country countryDetected = new Country(Locale.getDefault().getCountry(), 3);
            countryCode = countryDetected.getIsoCode();
        }
        return countryCode;
    }

}
