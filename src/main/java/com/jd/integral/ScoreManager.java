/*
 * Entry point for reporting an ad action to the score server. requestScore drops actions that
 * should not be sent and starts a ScoreRequestThread when the network is available. The listener
 * set here is a single static shared by all requests, and ScoreRequestThread notifies it.
 */
package com.jd.integral;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jd.callback.StringCallback;
import com.jd.callback.JdAddScoreListener;
import com.jd.event.AdAction;
import com.jd.crypto.Crypto;
import com.jd.model.AdItem;
import com.jd.integral2.Prefs;

class ScoreManager
{
	protected static boolean enabled          = true;
	/**
	 * Encrypted path, appended to ApiConfig.baseUrl for score requests and decrypted once when the
	 * class loads.
	 */
	static final String apiPath = Crypto.decrypt("/ktA0Pghg6TqCjaQb9LIXGjkp+pNOOUujkd10q703Os=", "YOUR_STRING_KEY_");
	static JdAddScoreListener scoreListener = null;

	static void setListener(Context context, JdAddScoreListener listener)
	{
		scoreListener = listener;
	}

	public static void requestScore(Context context, String pkgName, String actionType, AdItem info, Handler handler, String subType, StringCallback callback)
	{
		Log.d("jd: type ", actionType);
		// Sign-in ads ("2") only report the activate action
		if ("2".equals(info.getOpenType()) && !AdAction.ACTIVATE.getValue().equals(actionType))
		{
			Log.d("jd: type ", "sign");
		}
		else if (Prefs.isNetworkAvailable(context))
		{
			new ScoreRequestThread(info, actionType, context, pkgName, callback, handler).start();
		}
	}
}
