/*
 * Static entry points for the host app. Identifiers and location are written to Prefs,
 * showAdOffers opens ShowJdActivity, and scores are queried or spent. getAllscore posts the
 * encrypted device parameters to the score endpoint and caches the count, ret and unit fields that
 * the ad page later displays. getAsyncAllScore and spendScore run their work on new threads, and
 * the spend listener is kept in a static field.
 */
package com.jd.integral;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jd.callback.JdAddScoreListener;
import com.jd.callback.JdSpendScoreListener;
import com.jd.callback.JdTotalScoreListenter;
import com.jd.crypto.Crypto;
import com.jd.config.ApiConfig;
import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class JdAdManager {
	/**
	 * Each spendScore call replaces the previous listener before its thread starts.
	 */
	static JdSpendScoreListener sListener;

	/**
	 * In-memory user id, returned by getUserID only when Prefs holds none.
	 */
	private static String user_ID = "";

	/**
	 * Endpoint path appended to ApiConfig.baseUrl, decrypted once at class load.
	 */
	private static final String CHECKALLSCORE = Crypto.decrypt(
			"/ktA0Pghg6QuX/dp/QtenqopGnPytYoDgSg1krs+0S8=", "fdfenuigjelkewst");

	static final String REDUCESCORE = Crypto
			.decrypt("/ktA0Pghg6RM8H39uP/QlZTI/FXoaBJoN9/x/OYcy51wkem/idqXrw==",
					"fdfenuigjelkewst");

	public static final String LOG = "jd";
	static final String SBLOG = "submitInfo";

	/**
	 * Sends the score as "start" and the page type and extra as "data3" and "data4" (score 30
	 * becomes "30"). The map goes through AdRequestParams.buildParams and the result is encrypted
	 * with Prefs.requestKey.
	 */
	static String buildRequestAdParamString(Context context, int score,
			String ref, String ptype, String pextra) {
		Map<String, String> params = new HashMap();
		params.put("start", score + "");
		params.put("data3", ptype);
		params.put("data4", pextra);

		return Crypto.encrypt(AdRequestParams.buildParams(context, params), Prefs.requestKey);
	}

	/**
	 * Same encryption, but it starts from an empty map, so only what buildParams produces is sent.
	 */
	static String buildRequestWindowAdParamString(Context context, int score,
			String ref, String ptype, String pextra) {
		Map<String, String> params = new HashMap();

		return Crypto.encrypt(AdRequestParams.buildParams(context, params), Prefs.requestKey);
	}

	public static void setPosition(Context context, String location) {
		Prefs.putString(context, "location", "locationdataNew", location);
	}

	public static void setAddScoreListener(Context context,
			JdAddScoreListener listener) {
		ScoreManager.setListener(context, listener);
	}

	public static void showAdOffers(Context context) {

		Intent intent = new Intent(context, ShowJdActivity.class);

		// NEW_TASK lets a non-activity context start the screen; SINGLE_TOP reuses the screen if
		// it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	public static void setAPPID(Context context, String APPID) {
		Prefs.setAppId(context, APPID);
	}

	public static void getAsyncAllScore(Context context,
			JdTotalScoreListenter listener) {
		TotalScoreThread thread = new TotalScoreThread(
				listener, context);
		thread.start();
	}

	/**
	 * Runs the HTTP post on the calling thread. Returns 0 on an empty response or any exception. A
	 * non-numeric "c" throws before the Prefs writes, which leaves the earlier cached values in
	 * place.
	 */
	static int getAllscore(Context context) {
		String json = AdRequestParams.buildParams(context, null);
		int _result = 0;
		try {
			String result = HttpUtil.post(context, ApiConfig.baseUrl + CHECKALLSCORE,
					Crypto.encryptToBytes(json, Prefs.requestKey));
			if (StringUtil.isNotEmpty(result)) {
				_result = Integer.parseInt(JsonUtil.optJsonString(result, "c"));
				String ret = JsonUtil.optJsonString(result, "ret");
				String unit = JsonUtil.optJsonString(result,"unit");
				Prefs.set(context, "allScore", _result + "");
				Prefs.set(context, "visibale", ret);
				Prefs.set(context, "unit", unit);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return _result;

	}

	/**
	 * Same blocking call, made on the caller's thread.
	 */
	public static int getSyncAllScore(Context context) {
		return getAllscore(context);
	}

	public static void spendScore(Context context, int score,
			final JdSpendScoreListener listener) {
		sListener = listener;
		spend(context, score);

	}

	private static void spend(Context context, int score) {
		ConsumeScoreThread thread = new ConsumeScoreThread(
				score, context);
		thread.start();
	}

	public static void setUserID(Context context, String userId) {
		// Stored persistently, and also kept in memory for getUserID's fallback.
		Prefs.putString(context, "JDUserId", "user_id", userId);
		user_ID = userId;
	}

	/**
	 * The stored id wins; the static field is the fallback, and it is empty until setUserID runs.
	 */
	public static String getUserID(Context context) {
		String UserID = Prefs.getString(context, "JDUserId", "user_id");
		Log.d("jd:  ", UserID);
		if (StringUtil.isNotEmpty(UserID)) {
			return UserID;
		}
		return user_ID;
	}
}
