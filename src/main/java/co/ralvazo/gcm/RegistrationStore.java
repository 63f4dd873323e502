/*
 * Keeps the GCM registration ID in the private "InTouch" preferences together with the app
 * versionCode it was saved under. getRegistrationId hands the ID back only while that versionCode
 * still matches the installed one and returns an empty string otherwise, so an app update forces a
 * fresh registration. saveRegistrationId writes the ID and the version in one commit.
 */
package co.ralvazo.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class RegistrationStore {
	
	public static final String getRegistrationId(Context context){
		final SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		
		// An empty result is the caller's signal to register, so a missing ID and a version
		// mismatch both return "".
		if (registrationId.isEmpty())
		{
			Log.i("GCM", "Registration not found.");
			return "";
		}
		// A registration stored by another app version is not returned
		final int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		final int currentVersion = getAppVersion(context);

		if (registeredVersion != currentVersion)
		{
			Log.i("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("InTouch", Context.MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context) {
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			// The lookup is for the app's own package; a failure becomes an unchecked exception
			// that escapes both public methods.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public static void saveRegistrationId(Context context, String registrationId) {
		final SharedPreferences prefs = getPreferences(context);
		final int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", registrationId);
		editor.putInt("appVersion", appVersion);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();
	}

}
