/*
 * Runs one ad-list request off the UI thread: doInBackground calls requestConfig, which may sync
 * scores, builds the parameter string and POSTs it. Up to three attempts are made, with a 500 ms
 * pause after each empty attempt, and the decrypted body goes to parseResponse. parseResponse
 * writes the server's cache flags into the "jdwebCache" preferences, sets bonus, hint and theme on
 * the task and returns the item payload. onPostExecute passes that string and those fields to the
 * listener given through setListener.
 */
package com.jd.integral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import com.jd.crypto.Crypto;
import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

/**
 * 广告消息交互线程
 */
@SuppressLint("DefaultLocale")
class AdRequestTask extends AsyncTask {

    private Context context = null;
    private String url = null;
    private String params = null;
    private ScoreResultListener listener = null;
    private int bonus = -1;
    /**
     * Socket read timeout in milliseconds for every attempt: 3000000 ms is 50 minutes.
     */
    private static int socketTimeout = 3000000;
    private String theme;
    /**
     * parseResponse returns the cc payload only when the aa value contains this marker.
     */
    private static String scoreWallTag = "score_wall";
    /**
     * Position 0 makes requestConfig sync all scores before building the request.
     */
    private int position = -1;
    String adId;
    String adType;
    /**
     * When true, parseResponse leaves the stored isCacheFirstSelfPn value unchanged; the flag is
     * also passed on to the listener.
     */
    boolean silent;
    String hint = "";

    /**
     * adView is not stored; the listener must be set separately through setListener.
     */
    public AdRequestTask(Context context, View adView, String url, int position, String adId, String adType, boolean silent) {
        super();
        this.context = context;
        this.url = url;
        this.position = position;
        this.adId = adId;
        this.adType = adType;
        this.silent = silent;
    }

    /**
     * The varargs argument is ignored; the request string is rebuilt from JdAdManager on each
     * call.
     */
    protected Object requestConfig(String... params) {
        String text = null;

        if (position == 0) {
            JdAdManager.getSyncAllScore(context);
        }
        this.params = JdAdManager.buildRequestAdParamString(context, position, "0", adId, adType);
        // Each attempt uses a fresh client whose connection manager is shut down in finally; a
        // ClientProtocolException or IOException leaves text null so the loop tries again.
        for (int i = 0; i < 3; i++) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, socketTimeout);
                HttpPost httpPost = new HttpPost(url);
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(this.params.getBytes());
                httpPost.addHeader("Content-Type", "text/html");
                httpPost.setEntity(byteArrayEntity);
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(bytes)) != -1) {
                        os.write(bytes, 0, len);
                    }
                    bytes = os.toByteArray();
                    os.close();
                    inputStream.close();
                    // The body is encrypted; it is decrypted with Prefs.responseKey, and an empty
                    // result counts as a failed attempt.
                    text = Crypto.decryptBytes(bytes, Prefs.responseKey);
                } else {
                    // A non-OK status ends the task with null without retrying, though the finally
                    // block still shuts the client and sleeps 500 ms first.
                    return null;
                }

            } catch (ClientProtocolException clientProtocolException) {
                clientProtocolException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
                System.out.println("finally....");
                // The break in finally leaves the loop as soon as a non-empty body arrives;
                // otherwise three failed attempts cost 1.5 s of sleeping on top of the network
                // time.
                if (StringUtil.isNotEmpty(text)) {
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("finally*********");
                }
            }

        }
        if (StringUtil.isNotEmpty(text)) {
            text = parseResponse(text);
        }

        return text;

    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * A null result means no usable response and notifies nobody; an empty string from
     * parseResponse still reaches the listener with showAd true.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result != null) {
            listener.onResult(result.toString(), true, bonus, theme, hint, silent);
        }
    }

    /**
     * 解析返回的json格式数据
     */
    private String parseResponse(String response) {
        // The empty string is returned unless aa contains the score-wall marker; theme is reset to
        // "light" on every call and replaced by ee only when aa is "error".
        String adHtml = "";

        theme = "light";

        if (StringUtil.isNotEmpty(response)) {
            // jj is a cache version that is always stored; isclearCache becomes true when it rises
            // above the stored value or equals 0, else false, e.g. stored 3 and jj "5" gives true
            // and stores 5, and a later jj "5" gives false.
            String jj = JsonUtil.optJsonString(response, "jj");
            if (StringUtil.isNotEmpty(jj)) {
                int versionresult = Integer.parseInt(jj);
                int cacheversionresult = Prefs.getInt(context, "jdwebCache", "cacheVersion");
                Prefs.putInt(context, "jdwebCache", "cacheVersion", versionresult);
                if (versionresult > cacheversionresult) {
                    Prefs.putBoolean(context, "jdwebCache", "isclearCache", true);
                } else {
                    if (versionresult == 0) {
                        Prefs.putBoolean(context, "jdwebCache", "isclearCache", true);
                    } else {
                        Prefs.putBoolean(context, "jdwebCache", "isclearCache", false);
                    }

                }
            }
            // ww "1" stores guolv false; any other number stores true.
            String ww = JsonUtil.optJsonString(response, "ww");
            if (StringUtil.isNotEmpty(ww)) {
                int webViewCache = Integer.parseInt(ww);
                if (webViewCache == 1) {
                    Prefs.putBoolean(context, "jdwebCache", "guolv", false);
                } else {
                    Prefs.putBoolean(context, "jdwebCache", "guolv", true);
                }
            }
            // xx "0" stores isCacheFirst false; any other number stores true.
            String xx = JsonUtil.optJsonString(response, "xx");
            if (StringUtil.isNotEmpty(xx)) {
                int webCacheFirst = Integer.parseInt(xx);
                if (webCacheFirst == 0) {
                    Prefs.putBoolean(context, "jdwebCache", "isCacheFirst", false);
                } else {
                    Prefs.putBoolean(context, "jdwebCache", "isCacheFirst", true);
                }

            }

            String aa = JsonUtil.optJsonString(response, "aa");
            if (!"error".equals(aa)) {
                hint = JsonUtil.optJsonString(response, "hh");

                // bb "-1" or a value that won't parse leaves bonus at -1; otherwise it is parsed,
                // e.g. "20" gives 20.
                try {
                    if ("-1".equals(JsonUtil.optJsonString(response, "bb")))
                        bonus = -1;
                    else
                        bonus = Integer.parseInt(JsonUtil.optJsonString(response, "bb"));
                } catch (Exception e) {
                    bonus = -1;
                    e.printStackTrace();
                }
                // cc is filtered by JsonUtil.filterAppsByKey against gg before being returned.
                if (aa.indexOf(scoreWallTag) != -1) {
                    String gg = JsonUtil.optJsonString(response, "gg");
                    String cc = JsonUtil.filterAppsByKey(context, response, "cc", gg);
                    if (!silent) {
                        Prefs.putString(context, "jdwebCache", "isCacheFirstSelfPn", gg);
                    }
                    return cc;
                }
            } else {
                theme = JsonUtil.optJsonString(response, "ee");
                return adHtml;
            }

        }

        return adHtml;
    }

    public void setListener(ScoreResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[])values);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestConfig(); // execute() hands on an Object[], never a String[]
    }

}
