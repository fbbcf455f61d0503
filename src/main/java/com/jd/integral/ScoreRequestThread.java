/*
 * Sends one ad action report to the score endpoint on its own thread and applies the reply.
 * Parameters are built by AdRequestParams, encrypted with Prefs.requestKey, and posted through
 * HttpUtil.post, which returns the decrypted reply. An install report marks the package as
 * reported. An activate report passes the result code to the callback and records activation,
 * reward and sign-in state when a reward succeeds. It then notifies the listener and may post a
 * toast message to the handler.
 */
package com.jd.integral;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jd.callback.StringCallback;
import com.jd.config.ApiConfig;
import com.jd.event.AdAction;
import com.jd.crypto.Crypto;
import com.jd.model.AdItem;
import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;

import java.util.HashMap;

final class ScoreRequestThread extends Thread
{
	final AdItem adInfo;
	final String actionType;
	final Context context;
	final String pkgName;
	final StringCallback callback;
	final Handler handler;

	ScoreRequestThread(AdItem adInfo, String actionType, Context context, String pkgName, StringCallback callback, Handler handler)
	{
		this.adInfo = adInfo;
		this.actionType = actionType;
		this.context = context;
		this.pkgName = pkgName;
		this.callback = callback;
		this.handler = handler;
	}

	public void run()
	{
		try
		{
			byte[] paramStr;
			String respStr;
			HashMap params = new HashMap();
			params.put("adid", adInfo.getId());
			params.put("actionType", actionType);
			params.put("opentype", adInfo.getOpenType());
			paramStr = Crypto.encryptToBytes(AdRequestParams.buildParams(context, params), Prefs.requestKey);
			respStr = HttpUtil.post(context, ApiConfig.baseUrl + ScoreManager.apiPath, paramStr);
			// A null reply means a status other than 200, and nothing is recorded.
			if (respStr != null)
			{
				String actionCode = JsonUtil.optJsonString(respStr, "a");
				String actionOk = JsonUtil.optJsonString(respStr, "f");
				String message = JsonUtil.optJsonString(respStr, "c");
				if (actionType.equals(AdAction.INSTALL.getValue()))
				{
					// An install report marks the package whatever the reply contains.
					Prefs.reportedPackages(context, pkgName);
				}
				Log.d("jd:  ", actionType + ": " + actionCode);
				if (actionType.equals(AdAction.ACTIVATE.getValue()))
				{
					if (callback != null)
					{
						callback.onResult(actionCode);
					}
					// Only code "100000" with b equal to "success" counts as a reward. d and e
					// must then parse as integers; otherwise parseInt throws, and the catch skips
					// both the listener and the toast.
					if (actionCode.equals("100000"))
					{
						String result = JsonUtil.optJsonString(respStr, "b");
						if ("success".equals(result))
						{
							Prefs.activatedPackages(context, pkgName);
							Prefs.rewardedPackages(context, pkgName);
							if ("2".equals(adInfo.getOpenType()))
							{
								// Sign-in ads also increment a stored counter and record today's
								// date as the sign date.
								int signCount = Prefs.getInt(context, "sign", "signCount");
								signCount++;
								Prefs.putInt(context, "sign", "signCount", signCount);
								Prefs.putString(context, "sign", "signDate", Prefs.today());
								Prefs.signedPackages(context, pkgName);
							}
							int score = Integer.parseInt(JsonUtil.optJsonString(respStr, "d"));
							int scoreTotal = Integer.parseInt(JsonUtil.optJsonString(respStr, "e"));
							String totalStr = JsonUtil.optJsonString(respStr, "g");
							String userId = JsonUtil.optJsonString(respStr, "h");
							if (ScoreManager.scoreListener != null)
							{
								ScoreManager.scoreListener.jdAddScoreSucceed(score, scoreTotal, totalStr, adInfo.getId(), userId);
								// The total is saved only when a listener is registered.
								Prefs.set(context, "allScore", scoreTotal + "");
							}
						}
						else
						{
							if (ScoreManager.scoreListener != null)
							{
								String userId = JsonUtil.optJsonString(respStr, "h");
								ScoreManager.scoreListener.jdAddScoreFaild(result, adInfo.getId(), userId);
							}
						}
					}
					// An f of "1" shows c as the toast. An f of "2" joins the code with the value
					// under the key named by b; for example, a "100001", b "m" and m "text" give
					// "100001text".
					if ("1".equals(actionOk) || "2".equals(actionOk))
					{
						if ("2".equals(actionOk))
						{
							String dm = JsonUtil.optJsonString(respStr, "b");
							message = actionCode + JsonUtil.optJsonString(respStr, dm);
						}
						Bundle bundle = new Bundle();
						bundle.putString("toast", message);
						Message hm = new Message();
						hm.setData(bundle);
						hm.what = 1;
						// The handler gets what = 1, with the text under "toast", to handle on its
						// own thread.
						handler.sendMessage(hm);
					}
				}
			}
		}
		catch (Exception e2)
		{
			// Any failure, including network errors rethrown by HttpUtil.post, ends the thread
			// after the stack trace is printed.
			e2.printStackTrace();
		}
	}
}
