/*
 * Helpers over org.json that read one attribute, parse objects, filter app lists and build an
 * AdItem. The two filter methods take a JSON array of app entries, either directly or under a key
 * of an object. They keep each entry according to the activated, skipped and hidden package
 * strings read from Prefs, plus an allow string. The kept entries come back serialised as a JSON
 * array, or null when parsing fails. Parse errors are printed or swallowed rather than thrown.
 */
package com.jd.integral2;

import android.content.Context;

import com.jd.model.AdItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * 从 json 串里取出属性名的值
     */
    public static String optJsonString(final String jsonStr, final String attrName) {
        // The empty string covers null or empty input, invalid JSON and a missing attribute,
        // because optString yields "" when the attribute is absent.
        String value = "";
        if ((jsonStr != null) && (jsonStr.length() != 0)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                value = json.optString(attrName);
            } catch (JSONException e) {
            }
        }
        return value;
    }

    /**
     * 将 String 转成 JSONObject
     */
    public static JSONObject parseJson(final String jsonStr) {
        // Null stands for null, empty or unparsable input, so callers must check for it.
        JSONObject json = null;
        if ((jsonStr != null) && (jsonStr.length() != 0)) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    // 过滤不需要显示 app
    public static String filterApps(Context context, String apps, String allowPkg) {
        // Stays null when apps is not a JSON array, because the exception skips the assignment
        // below.
        String pks = null;
        String activated = Prefs.activatedPackages(context, null);
        String skipped = Prefs.getSkippedPackages(context, null);
        String hidden = Prefs.getHiddenPackages(context, null);

        try {

            StringBuilder arr = new StringBuilder();
            arr.append("[");
            JSONArray jlist = new JSONArray(apps);
            if (jlist.length() > 0) {
                System.out.println(jlist.length());
                for (int i = 0; i < jlist.length(); i++) {

                    final String pkg = JsonUtil.optJsonString(jlist.getString(i), "packagename");
                    // Keeps an entry that is not listed as activated, or is listed as skipped,
                    // provided it is not hidden; a substring match in allowPkg keeps it
                    // regardless. An entry with no packagename gives an empty pkg, and indexOf("")
                    // is 0, so such an entry is always kept.
                    if ((!Prefs.listed(activated, pkg) || Prefs.listed(skipped, pkg))
                            && !Prefs.listed(hidden, pkg)
                            || allowPkg.indexOf(pkg) != -1) {
                        arr.append(jlist.getString(i)).append(",");
                    }
                }
                // A length above 1 means at least one entry was added after "[". This drops the
                // trailing comma, so "[a,b," becomes "[a,b".
                if (arr.length() > 1) {
                    arr.setLength(arr.length() - 1);
                }
            }
            arr.append("]");

            // Re-parsing checks the assembled text and normalises its formatting before it is
            // returned.
            pks = new JSONArray(arr.toString()).toString();


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return pks;
    }

    /**
     * Applies the same filter as filterApps to the array under key. Returns null when apps is not
     * a JSON object or key holds no array.
     */
    public static String filterAppsByKey(Context context, String apps, String key, String allowPkg) {
        String pks = null;
        JSONObject jobj = parseJson(apps);

        String activated = Prefs.activatedPackages(context, null);
        String skipped = Prefs.getSkippedPackages(context, null);
        String hidden = Prefs.getHiddenPackages(context, null);

        if (jobj == null) {
            return pks;
        }
        try {
            JSONArray applist2 = jobj.getJSONArray(key);

            StringBuilder arr2 = new StringBuilder();
            arr2.append("[");
            System.out.println("   " + applist2.length());
            if (applist2.length() > 0) {
                for (int i = 0; i < applist2.length(); i++) {
                    final String pkg = JsonUtil.optJsonString(applist2.getString(i), "packagename");
                    System.out.println("" + pkg);
                    if ((!Prefs.listed(activated, pkg) || Prefs.listed(skipped, pkg))
                            && !Prefs.listed(hidden, pkg)
                            || allowPkg.indexOf(pkg) != -1) {
                        arr2.append(applist2.getString(i)).append(",");
                    }
                }
                if (arr2.length() > 1) {
                    arr2.setLength(arr2.length() - 1);
                }
            }
            arr2.append("]");
            pks = new JSONArray(arr2.toString()).toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pks;
    }

    /**
     * The input is URL-decoded first; if the encoding is unsupported, the raw text is parsed
     * instead. Unparsable JSON gives an AdItem with only its default field values.
     */
    public static AdItem parseAppInfo(String userApps, Context context) {
        try {
            userApps = URLDecoder.decode(userApps, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        AdItem item = new AdItem();
        JSONObject json = JsonUtil.parseJson(userApps);
        if (json == null) {
            return item;
        }
        item.setDownloadUrl(json.optString("downloadurl"));
        item.setName(json.optString("name"));
        item.setId(json.optString("id"));
        // optInt gives 0 when clicktype is missing or not numeric.
        item.setClickType(json.optInt("clicktype"));
        item.setPackageName(json.optString("packagename"));
        item.setUrlListener(json.optString("urlListener"));
        item.setOpenType(json.optString("opentype"));
        String reportTime = json.optString("reportOpenTime");
        // Only a non-empty value is parsed, so a missing reportOpenTime leaves the field at 0.
        if (StringUtil.isNotEmpty(reportTime)) {
            item.setReportOpenTime(Integer.parseInt(reportTime));
        }
        item.setActivity(json.optString("activity"));

        return item;
    }

}
