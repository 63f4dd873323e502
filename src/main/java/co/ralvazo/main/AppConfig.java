package co.ralvazo.main;

import android.content.Context;

import java.util.WeakHashMap;

public class AppConfig {
    public static boolean enableLogging = false;
    public static String serverHost = "im.ralvazo.co";
    /**
     * Where a file goes when its transfer fails, and where the link sent in its place fetches it.
     */
    public static String uploadUrl = "https://chat.example/upload/";
    public static String fetchUrl = "http://fileshare.example/fetch";
    public static final WeakHashMap weakCache = new WeakHashMap();
    public static boolean retryEnabled = false;
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    public static int timeoutMillis = 5 * 60 * 1000;
    public static boolean syncInProgress = false;
    public static String thumbsDir;
    public static String lastError;

    /**
     * thumbsDir stays null until this runs. A dataDir of "/data/data/x" yields
     * "/data/data/x/thumbs".
     */
    public static void initThumbsDir(Context context) {
        String path = context.getApplicationInfo().dataDir;
        thumbsDir = path + "/thumbs";
    }
}
