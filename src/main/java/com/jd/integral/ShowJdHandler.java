/*
 * Runs UI-thread work for ShowJdActivity by message code: dialogs, toasts, loading ads and pushing
 * results into the main web view through JavaScript calls with URL-encoded arguments. Code 20009
 * is a 2 s self-reposting poll of the current ad's package that tracks foreground time and target
 * activity in adHashMap. It calls activateAd once both are reached and gives up after 120 misses.
 * The poll's progress lives in static ShowJdActivity state (pendingAds, shownItems, adHashMap,
 * retryCount, skipRefresh), so clearing any of it resets the poll.
 */
package com.jd.integral;

import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jd.event.AdAction;
import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class ShowJdHandler extends Handler {
    final ShowJdActivity activity;

    ShowJdHandler(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                activity.loadAds();
                break;

            // Closes the loading dialog that code 50004 stored in the static loadingDialog, so
            // 50004 must have run first.
            case 5:
                ShowJdActivity.loadingDialog.dismiss();
                break;

            // The toast text is read from the message bundle under "toast".
            case 1:

                String title = msg.getData().getString("toast");
                Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
                break;

            // Each pass ends in one of three ways: activation, stopping, or posting itself again
            // 2000 ms later; removeMessages before stopping drops any duplicate poll still queued.
            case 20009:
                Log.d("jd:  ", "active's: " + activity.currentAd.getReportOpenTime());
                boolean begin_adtime = false;
                String packname = activity.currentAd.getPackageName(); // 获取启动AD-packname

                // The package must be both installed and pending; otherwise the pass counts as a
                // miss toward the retryCount limit.
                if (ShowJdActivity.isAppInstalled(ShowJdActivity.activityContext, packname) && ShowJdActivity.pendingAds.containsKey(packname)) {

                    boolean inForeground = ShowJdActivity.isAppInForeground(ShowJdActivity.activityContext, packname);
                    System.out.println("rning : " + inForeground);
                    if (inForeground) {
                        // 强制点击
                        if ("2".equals(activity.currentAd.getClickType())) {
                            // For click type "2", flag "2" is set when the package is not in the
                            // signed list, or when it is but the saved sign date differs from
                            // today, which makes it apply again once a day.
                            String clickstr = Prefs.signedPackages(ShowJdActivity.activityContext, null);
                            if (!Prefs.listed(clickstr, packname)) {

                                activity.clickFlag = "2";

                            }
                            // 已经强制点击，超过一天后，必须在打开一次
                            else if (Prefs.listed(clickstr, packname)) {
                                String checknowday = Prefs.today();

                                String saveDay = Prefs.getString(ShowJdActivity.activityContext, "sign", "signDate");

                                if (!checknowday.equals(saveDay)) {
                                    activity.clickFlag = "2";
                                }
                            }
                        } else {
                            // For other click types, flag "1" is set only until the package
                            // appears in the rewarded list; nothing here resets clickFlag, so a
                            // flag set earlier is kept.
                            String nclickstr = Prefs.rewardedPackages(ShowJdActivity.activityContext, null);
                            if (!Prefs.listed(nclickstr, packname)) {
                                activity.clickFlag = "1";
                            }
                        }
                        // 启动后这个标识在运行时才能有效

                        ComponentName topActivity = ShowJdActivity.getTopActivity(ShowJdActivity.activityContext);

                        // On API 20 and below with a target activity named, the "_Aim" key is set
                        // only when the top activity's class equals it; otherwise merely being in
                        // the foreground sets it.
                        if (Build.VERSION.SDK_INT <= 20 && StringUtil.isNotEmpty(activity.currentAd.getActivity())) {
                            boolean aimReached = ShowJdActivity.adHashMap.containsKey(activity.currentAd.getId() + "_Aim");
                            System.out.println("begin aim..." + aimReached);
                            if (topActivity.getClassName().equals(activity.currentAd.getActivity()) && !aimReached) {
                                System.out.println("begin aim...");
                                ShowJdActivity.adHashMap.put(activity.currentAd.getId() + "_Aim", true);

                            }
                        } else {
                            // 未指定
                            ShowJdActivity.adHashMap.put(activity.currentAd.getId() + "_Aim", true);

                        }

                        // The first time the package is seen in the foreground its time in seconds
                        // is recorded; e.g. first seen at 1000 with getReportOpenTime 30, "_time"
                        // is set on the first poll at or after 1030, about 15 polls later.
                        long nowtime = System.currentTimeMillis() / 1000;
                        if (!ShowJdActivity.shownItems.containsKey(packname))
                            ShowJdActivity.shownItems.put(packname, System.currentTimeMillis() / 1000 + "");
                        String install_time = (String) ShowJdActivity.shownItems.get(packname);
                        Log.d("jd:  ", "install " + install_time);
                        if (install_time != null) {

                            int inst_time = Integer.parseInt(install_time);
                            Log.d("jd:  ", "start " + (nowtime - inst_time));
                            begin_adtime = ShowJdActivity.adHashMap.containsKey(activity.currentAd.getId() + "_time");

                            System.out.println("needTime ..." + begin_adtime);
                            if (nowtime - inst_time >= activity.currentAd.getReportOpenTime() && !begin_adtime) {
                                System.out.println("begin time...");
                                ShowJdActivity.adHashMap.put(activity.currentAd.getId() + "_time", true);
                            }

                        }

                        // Only when both the "_time" and "_Aim" markers exist does the ad
                        // activate; the poll then stops and retryCount is reset, otherwise it
                        // polls again in 2 s.
                        if (ShowJdActivity.adHashMap.containsKey(activity.currentAd.getId() + "_time") && ShowJdActivity.adHashMap.containsKey(activity.currentAd.getId() + "_Aim")) {
                            // 激活
                            System.out.println("begin end...");

                            activity.activateAd(ShowJdActivity.activityContext, packname, activity.handler);
                            activity.handler.removeMessages(20009);
                            ShowJdActivity.retryCount = 0;
                        }

                        else {

                            activity.handler.sendEmptyMessageDelayed(20009, 2000);

                        }

                    } else {
                        // When not in the foreground, the package is recorded as installed once,
                        // and the install score is requested on each pass until the package shows
                        // up in the reported list.
                        if (!Prefs.listed(Prefs.installedPackages(ShowJdActivity.activityContext, null), activity.currentAd.getPackageName())) {
                            Prefs.installedPackages(ShowJdActivity.activityContext, packname);
                        }

                        if (!Prefs.listed(Prefs.reportedPackages(ShowJdActivity.activityContext, null), activity.currentAd.getPackageName())) {
                            System.out.println(AdAction.INSTALL.getValue() + " : " + packname);
                            ScoreManager.requestScore(ShowJdActivity.activityContext, packname, AdAction.INSTALL.getValue(), activity.currentAd, activity.handler, null, null);
                        } else {
                            System.out.println(">>>>>>> : " + packname);
                        }

                        // 如果退出后，重新状态
                        System.out.println("runing: " + ShowJdActivity.skipRefresh);
                        // With skipRefresh set, the poll continues and the app is launched to
                        // bring it forward. Otherwise a launcher on top counts as the user
                        // leaving: shownItems and adHashMap are cleared and polling stops. Any
                        // other top activity keeps the poll going, while a null top activity posts
                        // nothing and polling ends with its state kept.
                        if (ShowJdActivity.skipRefresh) {
                            activity.handler.sendEmptyMessageDelayed(20009, 2000);
                            activity.launchApp(ShowJdActivity.activityContext, packname);

                        } else {
                            ComponentName topActivity = ShowJdActivity.getTopActivity(ShowJdActivity.activityContext);
                            System.out.println(" " + topActivity + ShowJdActivity.skipRefresh);
                            if (topActivity != null) {
                                if (topActivity.toString().toUpperCase().indexOf("LAUNCHER") != -1) {
                                    ShowJdActivity.shownItems.clear();
                                    ShowJdActivity.adHashMap.clear();
                                    ShowJdActivity.retryCount = 0;
                                    activity.handler.removeMessages(20009);

                                } else
                                    activity.handler.sendEmptyMessageDelayed(20009, 2000);
                            }

                        }
                    }
                }

                else {

                    // 120 misses at 2 s each is about 4 minutes before the package is dropped from
                    // pendingAds.
                    ShowJdActivity.retryCount++;

                    if (ShowJdActivity.retryCount > 120) {
                        if (ShowJdActivity.pendingAds.containsKey(packname))
                            ShowJdActivity.pendingAds.remove(packname);

                        activity.handler.removeMessages(20009);

                    } else
                        activity.handler.sendEmptyMessageDelayed(20009, 2000);

                }

                break;
            // Closes and nulls the shared progress dialog so the next main page builds a new one,
            // then pushes adJson into the page.
            case 40000:
                if (JdWebView.progressDialog != null && JdWebView.progressDialog.isShowing()) {
                    JdWebView.progressDialog.dismiss();
                    JdWebView.progressDialog.cancel();
                    JdWebView.progressDialog = null;
                }
                activity.pushAdData(activity.adJson);
                break;
            // Arguments are URL-encoded so a quote in them can't end the single-quoted JavaScript
            // string; the page receives them percent-encoded.
            case 50006:
                try {
                    activity.mainWebView.loadUrl("javascript:notifyAlter('" + URLEncoder.encode(activity.pendingKey, "UTF-8") + "','" + URLEncoder.encode("downLoad", "UTF-8") + "')");
                } catch (UnsupportedEncodingException e) {
                }
                break;
            // Sends the package name and clickFlag joined by "#", e.g. "com.example.app#2" arrives
            // as "com.example.app%232".
            case 50000:
                if (activity.currentAd != null) {
                    try {
                        activity.mainWebView.loadUrl("javascript:notifyActive('" + URLEncoder.encode(activity.currentAd.getPackageName() + "#" + activity.clickFlag, "UTF-8") + "')");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                break;
            case 50005:
                Toast.makeText(activity, activity.toastMessage, Toast.LENGTH_LONG).show();
                break;
            case 300000:
                Toast.makeText(ShowJdActivity.activityContext, activity.alertMessage, Toast.LENGTH_LONG).show();
                break;
            // Posted by CloseClickListener: dismisses each dialog still showing, clears
            // needsReload and finishes the activity.
            case 50010:
                if (activity.itemDialog != null && activity.itemDialog.isShowing())
                    activity.itemDialog.dismiss();
                if (activity.mainDialog != null && activity.mainDialog.isShowing())
                    activity.mainDialog.dismiss();

                if (JdWebView.progressDialog != null && JdWebView.progressDialog.isShowing()) {
                    JdWebView.progressDialog.dismiss();

                    JdWebView.progressDialog.cancel();
                    JdWebView.progressDialog = null;
                }
                activity.needsReload = false;
                activity.finish();
                break;
            case 50001:
                activity.showItemUrl(activity.pageItemData);
                break;
            case 50008:
                try {
                    activity.mainWebView.loadUrl("javascript:notifyAllPN('" + URLEncoder.encode(activity.getPkey(), "UTF-8") + "')");
                } catch (UnsupportedEncodingException e) {
                }
                break;
            // Reads "error" from the bundle and sends nothing when it is empty; the message is
            // paired with the publisher id.
            case 50007:
                try {
                    String errMsg = msg.getData().getString("error");

                    if (StringUtil.isNotEmpty(errMsg))
                        activity.mainWebView.loadUrl("javascript:getAdError('" + URLEncoder.encode(Prefs.getAppId(activity), "UTF-8") + "','" + URLEncoder.encode(errMsg, "UTF-8") + "')");
                } catch (UnsupportedEncodingException e) {
                }

                break;
            case 50002:
                activity.dismissMainDialog();
                break;
            case 50003:
                if (activity.itemDialog != null)
                    activity.itemDialog.dismiss();
                break;
            case 50009:
                activity.showMainDialog();
                break;
            // Builds a LoadingDialog for the current ad, stores it in the static loadingDialog
            // that code 5 later dismisses, and loads the ad's download URL into it.
            case 50004:
                LoadingDialog rsHtmlDialog = new LoadingDialog(activity, activity.handler, activity.currentAd);
                ShowJdActivity.loadingDialog = rsHtmlDialog.createDialog();
                ShowJdActivity.loadingDialog.show();
                System.out.println("url : " + activity.currentAd.getDownloadUrl());
                rsHtmlDialog.loadUrl(activity.currentAd.getDownloadUrl());
                break;
            default:
                break;
        }
    }
}
