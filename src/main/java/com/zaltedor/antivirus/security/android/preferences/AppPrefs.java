/*
 * Stores app settings, counters and timestamps in one private SharedPreferences file, with typed
 * get and put helpers plus named accessors for status, scan time, ad and notification throttling,
 * virus database version, fixed vulnerabilities, locked apps, rating and per-activity first-run
 * flags. Instance methods use the context held by the object, set by getInstance or the public
 * constructor, while static methods take a context on each call. Both kinds open the same file, so
 * a value written one way is read back the other. Every write commits at once, and the throttle
 * checks both read and update their timestamps, so a true result already counts as a show.
 */
package com.zaltedor.antivirus.security.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppPrefs {

    /**
     * Shared instance, created lazily on the first getInstance call and kept for the life of the
     * process, bound to the context passed that first time.
     */
    private static AppPrefs instance = null;
    private Context context;

    /**
     * Name of the single private preferences file that every method here reads and writes, which
     * is why static and instance accessors see the same keys.
     */
    private static final String AV_PREFERENCES = "antivirus.preferences";
    private static final String SHARED_PREFS_STATUS = "SHARED_PREFS_STATUS";
    private static final String SHARED_PREFS_TIME = "SHARED_PREFS_TIME";
    private static final String SHARED_PREFS_COUNTER = "SHARED_PREFS_COUNTER";
    private static final String SHARED_PREFS_NOTIFICATON_TIME = "SHARED_PREFS_NOTIFICATION_TIME";
    private static final String SHARED_PREFS_SCAN_TIME = "SHARED_PREFS_SCAN_TIME";
    /**
     * Public so callers can store a sort choice through putIntValue, using SORT_BY_APP_NAME or
     * SORT_BY_TOTAL_SIZE; an unset value reads as 0 from getIntValue, which is the app-name order.
     */
    public static final String SHARED_PREFS_SORT_BY = "SHARED_PREFS_SORT_BY";
    private static final String SHARED_PREFS_FIRST_ACTIVITY_RUN = "SHARED_PREFS_FIRST_ACTIVITY_RUN";
    /** Shared preference key for virus database version */
    private static final String SHARED_PREFS_VIRUSDB_VERSION = "SHARED_PREFS_VIRUSDB_VERSION";

    private static final String SHARED_PREFS_FIRST_TIME_RUN = "SHARED_PREFS_FIRST_TIME_RUN";

    private static final String SHARED_PREFS_VULNERABILITIES = "SHARED_PREFS_VULNERABILITIES";

    private static final String SHARED_PREFS_RATED_APP = "SHARED_PREFS_RATED_APP";

    private static final String SHARED_PREFS_LOCKED_APPS = "SHARED_PREFS_LOCKED_APPS";

    public static final int SORT_BY_APP_NAME = 0;
    public static final int SORT_BY_TOTAL_SIZE = 1;

    /**
     * Values meant for setStatus; getStatus returns whatever string was last stored without
     * checking it against these.
     */
    public static final String STATUS_WARNING = "STATUS_WARNING";
    public static final String STATUS_ERROR = "STATUS_ERROR";
    public static final String STATUS_OK = "STATUS_OK";

    public static final int NO_THREATS_FOUND = 0;

    /**
     * Fallback returned by getVirusDBVersion until saveVirusDBVersion has stored a version.
     */
    private static final String VIRUS_DB_DEFAULT_VERSION = "923sk22qb346";

    /** Maximum TTL since the last scan, in seconds */
    private static final float TIME_MAX_SINCE_SCAN_S = 3600*24*4; // 4 days

    /**
     * Private constructor used by getInstance
     */
    private AppPrefs() {
    }

    /**
     * A method to get the shared instance of the class
     *
     * @param context The context
     * @return the shared AppPrefs instance
     */
    public static AppPrefs getInstance(Context context) {
        // Later calls return the first instance and ignore their context argument.
        if (null == instance) {
            instance = new AppPrefs();
            instance.context = context;
        }

        return instance;
    }

    /**
     * Builds a separate, unshared instance bound to the given context; it still reads and writes
     * the same file as the shared instance.
     */
    public AppPrefs(Context context) {
        this.context = context;
    }

    public void putLongValue(String key, long value) {

        // The file is opened on every call; commit writes synchronously on the calling thread, and
        // its success result is not used.
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLongValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        // A key that was never written reads as 0, as in the int and float getters below.
        return preferences.getLong(key, 0);
    }

    public void putIntValue(String key, int value) {

        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    public void putStringValue(String key, String value) {

        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getStringValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Lets callers pick their own fallback, so an absent key can be told apart from a stored
     * value.
     */
    public String getStringValue(String key,String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    /**
     * The value is unboxed by putBoolean, so it must not be null.
     */
    public void putBooleanValue(String key, Boolean value) {

        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBooleanValue(String key) {

        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public void putFloatValue(String key, float value) {

        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public float getFloatValue(String key) {

        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getFloat(key, 0f);
    }

    public void setStatus(String status) {
        putStringValue(SHARED_PREFS_STATUS, status);
    }

    public String getStatus() {
        return getStringValue(SHARED_PREFS_STATUS);
    }

    public void setFirstRun(boolean status) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHARED_PREFS_FIRST_TIME_RUN, status);
        editor.commit();
    }

    /**
     * Defaults to true, so the app counts as on its first run until setFirstRun(false) is stored.
     */
    public boolean getFirstRun() {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHARED_PREFS_FIRST_TIME_RUN, true);
    }

    public void setScanTime(long time) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SHARED_PREFS_SCAN_TIME, time);
        editor.commit();
    }

    /**
     * Returns 0 when no scan time was saved, whereas getLongTimeSinceScan treats the same case as
     * a scan made just now.
     */
    public long getScanTime() {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getLong(SHARED_PREFS_SCAN_TIME, 0);
    }

    /**
     * Reports whether more than TIME_MAX_SINCE_SCAN_S, 345600 s or four days, has passed since the
     * stored scan time in epoch milliseconds. Example: a scan stored 5 days ago gives 432000 s,
     * above the limit, so the result is true; exactly 4 days is not strictly greater and gives
     * false.
     */
    public boolean getLongTimeSinceScan() {

        SharedPreferences sp = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        // Defaulting to the current time makes the difference about zero, so a device that never
        // stored a scan time reports false.
        long lastTime = sp.getLong(SHARED_PREFS_SCAN_TIME, System.currentTimeMillis());
        long currentTime = System.currentTimeMillis();
        float timeDifference = currentTime - lastTime;
        timeDifference /= 1000;

        if (timeDifference > TIME_MAX_SINCE_SCAN_S) {
            return true;
        }
        return false;


    }

    /**
     * The only place the interstitial counter returns to 0; until it runs,
     * isTimeToShowInterstitial keeps returning false once capTimes shows have been counted.
     */
    public static void resetInterstitialShowCounter(Context ctx) {
        SharedPreferences.Editor spe = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE).edit();
        spe.putInt(SHARED_PREFS_COUNTER, 0);
        spe.commit();
    }

    private static void incrementInterstitialShowCounter(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        int count = sp.getInt(SHARED_PREFS_COUNTER, 0);
        SharedPreferences.Editor spe = sp.edit();
        count++;
        spe.putInt(SHARED_PREFS_COUNTER, count);
        spe.commit();
    }

    private static void saveInterstitialShowTime(Context ctx) {
        SharedPreferences.Editor spe = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE).edit();
        spe.putLong(SHARED_PREFS_TIME, System.currentTimeMillis());
        spe.commit();
    }

    /**
     * Decides whether an interstitial may be shown, and on true records that show by saving the
     * time and incrementing the counter. capInSeconds is the least gap since the last recorded
     * show and capTimes the most shows before a reset. Example: cap 60, last show 90 s ago, count
     * 2 and capTimes 3 give true and a count of 3, so the next call gives false.
     */
    public static boolean isTimeToShowInterstitial(float capInSeconds, boolean showFirstTime,
                                                   int capTimes, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        long lastTime = sp.getLong(SHARED_PREFS_TIME, 0);
        int count = sp.getInt(SHARED_PREFS_COUNTER, 0);

        // With no show recorded and showFirstTime false, it stamps the current time and declines,
        // so the first show comes only after capInSeconds have passed.
        if (!showFirstTime && lastTime == 0) {
            saveInterstitialShowTime(ctx);
            return false;
        }

        // When showFirstTime is true and nothing is recorded, lastTime is 0 and the gap equals the
        // whole epoch time in seconds. That is far above caps of hours or days, so only the
        // counter can block the first show.
        float timeDifference = (System.currentTimeMillis() - lastTime);
        timeDifference /= 1000;

        if (timeDifference > capInSeconds && count < capTimes) {
            saveInterstitialShowTime(ctx);
            incrementInterstitialShowCounter(ctx);
            return true;
        }

        return false;
    }

    private static void saveNotificationShowTime(Context ctx) {
        SharedPreferences.Editor spe = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE).edit();
        spe.putLong(SHARED_PREFS_NOTIFICATON_TIME, System.currentTimeMillis());
        spe.commit();
    }

    /**
     * Same throttle as the interstitial check but without a counter: the first call only stamps
     * the time and returns false. Later calls return true and restamp once more than capInSeconds
     * have passed. Example: cap 3600 with the last stamp 2 hours ago gives 7200 s, so true.
     */
    public static boolean isTimeToShowNotification(float capInSeconds, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        long lastTime = sp.getLong(SHARED_PREFS_NOTIFICATON_TIME, 0);


        if (lastTime == 0) {
            saveNotificationShowTime(ctx);
            return false;
        }

        float timeDifference = (System.currentTimeMillis() - lastTime);
        timeDifference /= 1000;

        if (timeDifference > capInSeconds) {
            saveNotificationShowTime(ctx);
            return true;
        }

        return false;
    }

    public static void saveVirusDBVersion(Context ctx, String version) {
        SharedPreferences.Editor spe = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE).edit();
        spe.putString(SHARED_PREFS_VIRUSDB_VERSION, version);
        spe.commit();
    }

    public static String getVirusDBVersion(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(SHARED_PREFS_VIRUSDB_VERSION, VIRUS_DB_DEFAULT_VERSION);
    }

    /**
     * Adds vulnTitle to the saved set; a title already present leaves the set unchanged, though it
     * is still written back.
     */
    public static void saveFixedVulnerability(Context ctx, String vulnTitle) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // The set returned by getStringSet must not be modified in place, so a new set is built
        // and handed to putStringSet.
        Set<String> savedVulns = new HashSet<>(
                sp.getStringSet(SHARED_PREFS_VULNERABILITIES, new HashSet<String>()));

        savedVulns.add(vulnTitle);

        spe.putStringSet(SHARED_PREFS_VULNERABILITIES, savedVulns);
        Log.d("PREFS", "Saved vulnerability: " + savedVulns);

        spe.commit();
    }

    /**
     * Return fixed vulnerabilities
     *
     * @param ctx application context
     * @return set of fixed vulnerability titles, or null if none were saved
     */
    private static Set<String> getFixedVulnerabilities(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getStringSet(SHARED_PREFS_VULNERABILITIES, null);
    }

    /**
     * Check if the vulnerability is already fixed.
     *
     * @param ctx application context
     * @param vulnTitle vulnerability title
     * @return true if vulnerability is already fixed, false otherwise
     */
    public static boolean isVulnerabilityFixed(Context ctx, String vulnTitle) {
        Set<String> fixedVulns = getFixedVulnerabilities(ctx);

        if (fixedVulns == null) {
            return false;
        }

        if (fixedVulns.contains(vulnTitle)) {
            Log.d("PREFS", "Vulnerability fixed: " + vulnTitle);
            return true;
        }

        return false;
    }

    /**
     * Save whether the app lock locks the given app.
     *
     * @param ctx application context
     * @param packageName package of the app
     * @param locked true to lock the app, false to unlock it
     */
    public static void saveLockedApp(Context ctx, String packageName, boolean locked) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // Copied before changing, as in saveFixedVulnerability.
        Set<String> lockedApps = new HashSet<>(
                sp.getStringSet(SHARED_PREFS_LOCKED_APPS, new HashSet<String>()));

        // Removing a package that is not in the set leaves it unchanged, but the set is still
        // committed.
        if (locked) {
            lockedApps.add(packageName);
        } else {
            lockedApps.remove(packageName);
        }

        spe.putStringSet(SHARED_PREFS_LOCKED_APPS, lockedApps);
        spe.commit();
    }

    /**
     * Check if the app lock locks the given app.
     *
     * @param ctx application context
     * @param packageName package of the app
     * @return true if the app is locked, false otherwise
     */
    public static boolean isAppLocked(Context ctx, String packageName) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        // The empty default makes every app count as unlocked when no locked set was ever saved;
        // the returned set is only read here.
        return sp.getStringSet(SHARED_PREFS_LOCKED_APPS, new HashSet<String>()).contains(packageName);
    }

    public static void saveRatedApp(Context ctx, Boolean status) {
        SharedPreferences.Editor spe = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE).edit();
        spe.putBoolean(SHARED_PREFS_RATED_APP, status);
        spe.commit();
    }

    /**
     * The result is boxed from a primitive getBoolean, so it is never null, and it stays false
     * until saveRatedApp stores a value.
     */
    public static Boolean getRatedApp(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(SHARED_PREFS_RATED_APP, false);
    }

    /**
     * Returns true on the first call for an activityName and false on every later call, because it
     * writes false under that name before returning the value it read. The activity name itself is
     * the key, in the same file as the other keys.
     */
    public Boolean getFirstActivityRun(String activityName) {
        SharedPreferences preferences = context.getSharedPreferences(AV_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstRunActivity = preferences.getBoolean(activityName, true);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(activityName, false);
        editor.commit();
        return firstRunActivity;
    }

}
