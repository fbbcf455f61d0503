/*
 * Builds the JSON request body for ad and score calls. buildParams gathers the publisher id,
 * device identifiers, build and screen data, coarse location and app version into one map. It adds
 * a dump of the public Build fields, lets caller entries override any key, and serializes the map.
 * getMachineInfo fills the static cachedMachineInfo on its first call, and later calls reuse that
 * string.
 */
package com.jd.integral;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

public class AdRequestParams {

    /**
     * Empty until getMachineInfo first runs; after that the same JSON string is shared by every
     * buildParams call in the process.
     */
    static String cachedMachineInfo = "";

    /**
     * Throws IllegalStateException when no publisher id is stored, and returns null when the app's
     * own package info can't be read; entries in _params are applied last, so a caller key such as
     * "score" is added and a key such as "appid" replaces the built value.
     */
    public static String buildParams(Context context, Map _params) {
        HashMap params = new HashMap();
        float scale = context.getResources().getDisplayMetrics().density;
        String siteId = Prefs.getAppId(context);
        if (siteId == null) {
            throw new IllegalStateException("Publisher ID is not set!  To serve ads you must "
                    + "set your publisher ID assigned from www.adplatform.example.  " + "Either add it to AndroidManifest.xml " + "under the <application> "
                    + "tag or call JdAdManager.setPublisherId().");
        }
        // The location string is split as "lat,lon#province,city"; e.g.
        // "39.9,116.4#Beijing,Haidian" gives latitude "39.9", longitude "116.4", province "Be" and
        // city "Ha".
        String loc = LocationHelper.getLocation(context);
        String[] arr = null;
        String longitude = "";
        String latitude = "";
        String location_province = "";
        String location_city = "";
        if (StringUtil.isNotEmpty(loc)) {
            // Any malformed part (missing comma, a one-letter name for substring) throws and is
            // swallowed, keeping whatever fields were assigned before the failure and leaving the
            // rest empty.
            try {
                arr = loc.split("#");
                if (arr.length > 1) {
                    String[] position = arr[0].split(",");
                    latitude = position[0];
                    longitude = position[1];

                    String[] region = arr[1].split(",");

                    location_province = region[0].substring(0, 2);
                    location_city = region[1].substring(0, 2);
                }
            } catch (Exception ex) {
            }
        }

        params.put("appid", siteId);
        params.put("imei", Prefs.getImei(context));
        params.put("imsi", Prefs.getImsi(context));
        params.put("mac", Prefs.getMac(context));
        params.put("model", Build.MODEL);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model_version", Build.VERSION.RELEASE);
        params.put("screen", Prefs.getScreen(context));
        params.put("androidId", Prefs.getAndroidId(context)); // androidId
        params.put("physical_size", Prefs.getPhysicalSize(context)); // physical_size
        // Display density as text, e.g. a density of 2.0 is sent as "2.0".
        params.put("resolution", scale + "");
        params.put("app_packname", context.getPackageName());
        params.put("net_type", Prefs.getNetType(context));
        params.put("ext_version", "1.4.0");
        params.put("version", "7.15.09.29");
        params.put("userid", JdAdManager.getUserID(context));
        params.put("longitude", longitude); // 经度
        params.put("latitude", latitude); // 纬度
        params.put("position_province", location_province); // 当前位置--省 前两位
        params.put("position_city", location_city); // 当前位置--市 前两位
        params.put("machine", getMachineInfo(context)); // 机型信息
        // Version fields come from the app's own package; failing to read it abandons the whole
        // request with null rather than sending partial data.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (packageInfo != null) {
            params.put("app_version", packageInfo.versionCode + "");
            params.put("appversionname", packageInfo.versionName + "");
        }

        // putAll runs after every built key so caller values win on a clash.
        if (_params != null && _params.size() > 0) {
            params.putAll(_params);
        }
        JSONObject object = new JSONObject(params);
        return object.toString();
    }

    private static String getMachineInfo(Context context) {
        if (StringUtil.isNotEmpty(cachedMachineInfo)) {
            System.out.println("mac is no empty");
            return cachedMachineInfo;
        }
        // getFields returns the public fields of Build, and get(null) reads them as statics.
        Field[] fields = Build.class.getFields();
        HashMap json = new HashMap();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                String value = field.get(null).toString();
                json.put(field.getName(), value);
            } catch (RuntimeException e) { // also a field that is null or not static
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Serialized once here and then kept in the static cache, so later changes to Build values
        // are not seen.
        JSONObject object = new JSONObject(json);
        cachedMachineInfo = object.toString();
        return cachedMachineInfo;
    }
}
