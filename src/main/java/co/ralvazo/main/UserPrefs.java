/*
 * Wraps the private SharedPreferences file intouchPreference behind static getters and setters for
 * tutorial flags, account details, profile data and per-chat map times. getInstance must run once
 * before any static accessor, because only the constructor assigns the prefs field that the
 * accessors read. Each setter commits before returning. Each getter returns a fixed default when
 * its key is absent: an empty string for most strings, "X" for the random number and verified
 * values, -1 for the theme and the longs, false for the tutorial flags and true for animation.
 */
package co.ralvazo.main;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {
    /**
     * Null until getInstance first runs, so reading or writing before then throws
     * NullPointerException.
     */
    static SharedPreferences prefs;
    static UserPrefs instance;

    /**
     * The first call's context decides which file is opened; later calls return that instance and
     * ignore their argument.
     */
    public static UserPrefs getInstance(Context c) {

        if (instance == null) {
            instance = new UserPrefs(c);
        }
        return instance;
    }

    private UserPrefs(Context c) {
        prefs = c.getSharedPreferences("intouchPreference", Context.MODE_PRIVATE);
    }

    public static void setTutorialMainSeen(boolean shown) {
        // commit() writes synchronously, so the value is stored by the time the method returns.
        prefs.edit().putBoolean("tutmain", shown).commit();
    }

    public static boolean isTutorialMainSeen() {
        return prefs.getBoolean("tutmain", false);
    }

    public static void setTutorialLocSeen(boolean shown) {
        prefs.edit().putBoolean("tutlocsee", shown).commit();
    }

    public static boolean isTutorialLocSeen() {
        return prefs.getBoolean("tutlocsee", false);
    }

    public static void setTutorialLocShared(boolean shown) {
        prefs.edit().putBoolean("tutlocshare", shown).commit();
    }

    public static boolean isTutorialLocShared() {
        return prefs.getBoolean("tutlocshare", false);
    }

    public static final String getPassword() {
        return prefs.getString("paswd", "");
    }

    public static final void setPassword(String password) {
        prefs.edit().putString("paswd", password).commit();
    }

    public static final String getPersonName() {
        return prefs.getString("personName", "");
    }

    public static final void setPersonName(String person) {
        prefs.edit().putString("personName", person).commit();
    }

    public static final String getJid() {
        return prefs.getString("jid", "");
    }

    public static final void setJid(String jid) {
        prefs.edit().putString("jid", jid).commit();
    }

    public static final String getUsername() {
        return prefs.getString("uname", "");
    }

    public static final void setUsername(String uname) {
        prefs.edit().putString("uname", uname).commit();
    }

    public static String randomNumberKey = "random_number";

    public static void setRandomNumber(String randomNumber) {
        prefs.edit().putString(randomNumberKey, randomNumber).commit();
    }

    public static String getRandomNumber() {
        // Reads through the public field randomNumberKey, so changing that field moves where both
        // the setter and the getter look.
        return prefs.getString(randomNumberKey, "X");
    }

    public static void setVerified(String verified) {
        prefs.edit().putString("verified", verified).commit();
    }

    public static String getVerified() {
        return prefs.getString("verified", "X");
    }



    public static void setTheme(int theme) {
        prefs.edit().putInt("my_theme", theme).commit();
    }

    public static int getTheme() {
        return prefs.getInt("my_theme", -1);
    }

    public static void setMobileNumber(String number) {
        // mobileNumberKey is declared further down, but static fields are set when the class
        // loads, so it already holds its value here; because it is public and not final,
        // reassigning it changes which key both methods use.
        prefs.edit().putString(mobileNumberKey, number).commit();
    }

    public static String getMobileNumber() {
        return prefs.getString(mobileNumberKey, "");
    }

    public static String mobileNumberKey = "mobile_number";

    public static void setCountryCode(String code) {
        prefs.edit().putString("country_code", code).commit();
    }

    public static String getCountryCode() {
        return prefs.getString("country_code", "");
    }

    public static void setNickName(String nickName) {
        prefs.edit().putString(nickNameKey, nickName).commit();
    }

    public static String getNickName() {
        return prefs.getString(nickNameKey, "");
    }

    public static String nickNameKey = "nick_name";


    public static void setProfileImage(String url) {
        prefs.edit().putString("profile_image", url).commit();
    }

    public static String getProfileImage() {
        return prefs.getString("profile_image", "");
    }

    public static void setAnimationEnabled(boolean enabled) {
        prefs.edit().putBoolean("animation", enabled).commit();
    }

    public static boolean isAnimationEnabled() {
        return prefs.getBoolean("animation", true);
    }

    public static void setOpenMapTimeForChat(String jid, long time) {
        // The key is the prefix with the jid appended and no separator, so jid 42 gives
        // open_map_per_chat42, and each chat gets its own entry.
        prefs.edit().putLong("open_map_per_chat" + jid, time).commit();
    }

    public static long getOpenMapTimeForChat(String jid) {
        return prefs.getLong("open_map_per_chat" + jid, -1);
    }

    public static void setDefSmsNotificationTime(long time) {
        prefs.edit().putLong("def_sms_notification", time).commit();
    }

    public static long getDefSmsNotificationTime() {
        return prefs.getLong("def_sms_notification", -1);
    }

    public static void setSecMapChat(String jid, long sec) {
        // Uses a different prefix from setSecMapOrigChat, so the two values for the same chat are
        // stored apart.
        prefs.edit().putLong("sec_map_chat" + jid, sec).commit();
    }

    public static long getSecMapChat(String jid) {
        return prefs.getLong("sec_map_chat" + jid, -1);
    }

    public static void setTimeMaxShare(long sec) {
        prefs.edit().putLong("time_max_share", sec).commit();
    }

    public static long getTimeMaxShare() {
        return prefs.getLong("time_max_share", -1);
    }

    public static void setSecMapOrigChat(String jid, long sec) {
        prefs.edit().putLong("sec_map_orig_chat" + jid, sec).commit();
    }

    public static long getSecMapOrigChat(String jid) {
        return prefs.getLong("sec_map_orig_chat" + jid, -1);
    }


    public static void setCodeExpiryTime(long time) {
        prefs.edit().putLong("codeexpirytime", time).commit();
    }

    public static long getCodeExpiryTime() {
        return prefs.getLong("codeexpirytime", -1);
    }


}
