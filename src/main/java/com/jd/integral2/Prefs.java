/*
 * Keeps the SDK's settings in private SharedPreferences files: one for the app id, one for the
 * score line, one for comma-ended package lists, and any file a caller names through the generic
 * getters and setters. Reads fall back to "", 0 or false when a key is absent, and every write is
 * committed at once. Device facts come from Android services; null values, and for three of them a
 * thrown exception, become an empty string, and their JSON form is cached in a static field until
 * a "delete" call drops it. Package lists are plain strings such as "a.b,c.d,", checked with
 * listed and grown by packages without duplicates.
 */
package com.jd.integral2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * The SDK's stored settings, lists and device facts
 */
public class Prefs {

    /** DES key of the requests sent to the ad server */
    public static final String requestKey = "jdsdkreq";
    /** DES key of the ad server's answers */
    public static final String responseKey = "jdsdkrsp";

    private static final String APP_FILE = "jdAppInfo";
    private static final String SCORE_FILE = "jdScore";
    private static final String PACKAGE_FILE = "jdPackages";
    /**
     * One generator shared by all randomInt calls.
     */
    private static final Random random = new Random();
    /**
     * Null until getDeviceInfo first builds it, and again after a "delete" call.
     */
    private static String deviceInfo = null;

    /**
     * Every accessor opens its file by name; Android hands back the same instance for a name
     * within the process.
     */
    private static SharedPreferences file(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key) {
        return file(context, file).getString(key, "");
    }

    public static void putString(Context context, String file, String key, String value) {
        // commit writes before returning, so a read right after sees the new value.
        file(context, file).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String file, String key) {
        return file(context, file).getInt(key, 0);
    }

    public static void putInt(Context context, String file, String key, int value) {
        file(context, file).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String file, String key) {
        return file(context, file).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        file(context, file).edit().putBoolean(key, value).commit();
    }

    /** the score line's values: the total score, its visibility and unit */
    public static void set(Context context, String key, String value) {
        // Score-line values share their own file, apart from the app id and package lists.
        putString(context, SCORE_FILE, key, value);
    }

    public static String getStored(Context context, String key) {
        return getString(context, SCORE_FILE, key);
    }

    public static String today() {
        // Year-month-day, zero padded, in the default time zone; sign dates are stored in this
        // form and compared with it.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static void setAppId(Context context, String appId) {
        putString(context, APP_FILE, "appid", appId);
    }

    /** null while no app id is set */
    public static String getAppId(Context context) {
        String appId = getString(context, APP_FILE, "appid");
        // An empty stored id counts as unset, so callers can test for null alone.
        return StringUtil.isEmpty(appId) ? null : appId;
    }

    public static String getImei(Context context) {
        try {
            // A missing permission or a null manager throws, and the catch turns that into an
            // empty string.
            return text(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return text(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMac(Context context) {
        try {
            // A null manager or null connection info throws here and lands in the catch.
            return text(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels of the current display metrics, width first, e.g. "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getAndroidId(Context context) {
        // Not wrapped in a try; only a null id is turned into "".
        return text(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** the screen's diagonal in inches */
    public static String getPhysicalSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        // Example: 1080 px at 400 dpi is 2.7 in, 1920 px is 4.8 in, sqrt(7.29 + 23.04) = 5.507,
        // formatted "5.5"; the default locale picks the decimal separator.
        return String.format("%.1f", Math.sqrt(width * width + height * height));
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service there is no network info, which callers read as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getNetType(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network == null ? "" : text(network.getTypeName());
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = activeNetwork(context);
        // A network that is known but not connected still counts as unavailable.
        return network != null && network.isConnected();
    }

    public static boolean isLocationDisabled(Context context) {
        return false;
    }

    /** the device facts handed to the wall's page, as JSON; "delete" drops the cached ones */
    public static String getDeviceInfo(Context context, String action) {
        // Clearing lets the next call rebuild the facts, for example after the network type
        // changed.
        if ("delete".equals(action)) {
            deviceInfo = null;
            return "";
        }
        // Built once per cache lifetime from the first caller's context; later calls return the
        // same string whatever context they pass.
        if (deviceInfo == null) {
            HashMap info = new HashMap();
            info.put("imei", getImei(context));
            info.put("imsi", getImsi(context));
            info.put("mac", getMac(context));
            info.put("androidId", getAndroidId(context));
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model_version", Build.VERSION.RELEASE);
            info.put("screen", getScreen(context));
            info.put("physical_size", getPhysicalSize(context));
            info.put("net_type", getNetType(context));
            // HashMap gives no fixed key order, so the JSON's field order may vary.
            deviceInfo = new JSONObject(info).toString();
        }
        return deviceInfo;
    }

    public static int randomInt(int min, int max) {
        // The result is in [min, max): randomInt(3, 7) gives 3 to 6. max must exceed min, or
        // nextInt throws IllegalArgumentException.
        return min + random.nextInt(max - min);
    }

    public static boolean isStorageLow(int megabytes) {
        // Long arithmetic keeps large sizes from overflowing int: 50 gives 52,428,800 bytes.
        return Environment.getExternalStorageDirectory().getUsableSpace() < megabytes * 1024L * 1024L;
    }

    public static boolean isValidApk(Context context, String path) {
        // getPackageArchiveInfo returns null when the file cannot be read as a package, such as a
        // download that is not an APK.
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    /** whether the package stands whole in a list of "pkg," entries */
    public static boolean listed(String list, String pkg) {
        // The leading comma lets the first entry match too: list "a.b,c.d," becomes ",a.b,c.d,",
        // which holds ",c.d," but not ",d,". An empty list matches no non-empty package.
        return ("," + list).indexOf("," + pkg + ",") != -1;
    }

    /** adds the package to the stored list when one is given; returns the list */
    private static String packages(Context context, String list, String pkg) {
        // A missing list reads as "", so the first package written makes it "pkg,".
        String stored = getString(context, PACKAGE_FILE, list);
        // A null package only reads the list; an already listed one is not appended again.
        if (pkg != null && !listed(stored, pkg)) {
            stored = stored + pkg + ",";
            putString(context, PACKAGE_FILE, list, stored);
        }
        return stored;
    }

    /**
     * Each wrapper binds packages to one list key; pass null to read that list without changing
     * it.
     */
    public static String reportedPackages(Context context, String pkg) {
        return packages(context, "reported", pkg);
    }

    /** installed through the wall */
    public static String installedPackages(Context context, String pkg) {
        return packages(context, "installed", pkg);
    }

    public static String activatedPackages(Context context, String pkg) {
        return packages(context, "activated", pkg);
    }

    public static String rewardedPackages(Context context, String pkg) {
        return packages(context, "rewarded", pkg);
    }

    /** signed in */
    public static String signedPackages(Context context, String pkg) {
        return packages(context, "signed", pkg);
    }

    public static String getSkippedPackages(Context context, String pkg) {
        return packages(context, "skipped", pkg);
    }

    public static String getHiddenPackages(Context context, String pkg) {
        return packages(context, "hidden", pkg);
    }

    private static String text(String value) {
        // Maps null to "" so device facts never carry a JSON null.
        return value == null ? "" : value;
    }
}
