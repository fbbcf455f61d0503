/*
 * Hosts two web views that drive an ad list and its item details. The main page sits in the
 * activity layout, and the item page lives in a separate full-screen dialog next to an overlay
 * dialog holding a spinning loading image. Page scripts reach native code through alert and
 * callBack, which decode a JSON message by its type and mostly forward work to ShowJdHandler as
 * numeric message codes. Ad data comes from AdRequestTask, whose results arrive in onResult.
 * Scores are kept per page type, the ad JSON is cached in Prefs with the day's date, and
 * pushAdData feeds data back to the page through javascript: URLs. Static maps and the static
 * context are shared across instances, so onCreate and onResume clear them.
 */
package com.jd.integral;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.callback.ScoreCallback;
import com.jd.callback.DownloadCallback;
import com.jd.crypto.Crypto;
import com.jd.config.ApiConfig;
import com.jd.model.AdItem;
import com.jd.event.AdAction;
import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the download, page-script, web-view and score-result callbacks itself, so every
 * helper it creates reports straight back to this instance.
 */
public class ShowJdActivity extends Activity implements DownloadCallback, JsCall,
		JdWebCallback, ScoreResultListener {

	/**
	 * Stays at 1.0 until showMainView reads the real metrics. Sizes in dp are multiplied by it:
	 * 40dp at density 2.0 becomes 80 pixels.
	 */
	private float density = 1.0f;

	private ImageView loadingImage;
	/**
	 * Built in showMainView; cleared by dismissMainDialog, and by showMainDialog when the spinner
	 * is hidden.
	 */
	private RotateAnimation rotateAnimation;
	/**
	 * Set to the newest instance in onCreate. Because it is static, the web-view builders and the
	 * launch path in callBack use whichever activity was created last.
	 */
	static Context activityContext;
	/**
	 * Request path appended to ApiConfig.baseUrl for AdRequestTask in loadAds, decrypted once when
	 * the class loads.
	 */
	private static final String pathKey = Crypto
			.decrypt("/ktA0Pghg6R1u2jStzLTVyuHrRbQ81rABBGWmufsgFA=", "fdfenuigjelkewst");
	/**
	 * Last score onResult reported for the first, second, third and any other page type; loadAds
	 * picks one to send with the next request. All four are reset to zero in onCreate.
	 */
	int defaultScore, firstScore, secondScore, thirdScore;
	/**
	 * Guards caching of ad JSON. loadAds raises it from 0 to 1 when it starts the cache thread,
	 * and onResult adds 2 the one time it stores JSON, so the store happens at most once per
	 * instance.
	 */
	int cacheCounter;
	boolean needsReload = true;
	static Dialog loadingDialog;
	/**
	 * Static flag, cleared just before this activity launches another app and set again when a
	 * download succeeds.
	 */
	static boolean skipRefresh = true;
	/**
	 * Receives every numeric message code sent in this class. The JavaScript bridge methods post
	 * here instead of touching views, because the handler runs on the thread that created it, the
	 * main thread.
	 */
	Handler handler = new ShowJdHandler(this);
	/**
	 * Maps a package name to the AdItem awaiting an activation report. Filled after a download, or
	 * after launching a not-yet-activated app. activateAd removes one entry at a time, and each
	 * resume empties it.
	 */
	static HashMap pendingAds = new HashMap();
	/**
	 * Package name of the most recent successful download.
	 */
	String pendingKey;
	static HashMap shownItems = new HashMap();
	static int retryCount;
	/**
	 * Reset to "0" after an installed app is launched from a download click.
	 */
	String clickFlag = "0";
	/**
	 * Overlay dialog holding the spinning loading image, built once in showMainView.
	 */
	AdDialog mainDialog = null;
	JdWebView mainWebView;
	RelativeLayout rootLayout;

	private RelativeLayout mainContainer = null;
	private RelativeLayout mainWrapper = null;
	private ViewGroup.LayoutParams matchParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/********* used for alert js ********************************/
	String alertMessage = "";
	/**
	 * Data of the last "page" message. It is static, and it is sent back to the page through
	 * forwardNoFun.
	 */
	static String lastData;
	String pageItemData;
	/**
	 * Checked before a show is reported for a "showids" message; cleared in onCreate.
	 */
	HashMap shownIds = new HashMap();
	int pageCount = 1;

	/********** Below are fields used for handling data items *****/
	AdItem currentAd; // currently clicked item
	/**
	 * pageType and pageExtra hold data3 and data4 of the last "page" message. pageType decides
	 * which score field onResult writes and loadAds reads.
	 */
	String pageType;
	String pageExtra;
	/**
	 * When false, showMainDialog stops and hides the spinner; set by "loadingstart" messages.
	 */
	boolean loadingVisible;
	/**
	 * Text the handler shows on code 50005, taken from a "toast" message or from the
	 * download-in-progress notice.
	 */
	String toastMessage;
	/**
	 * Set only for a second page that has no cached data; onResult calls it once, when it first
	 * caches ad JSON.
	 */
	ScoreCallback scoreCallback;
	boolean cachedFlag = false; // 标记是否已经有了缓存
	/**
	 * URL of the last page that finished loading, from onPageFinish.
	 */
	String scoreSource = "";
	/**
	 * Raw JSON of the last result that passed the "light" check in onResult.
	 */
	String adJson;

	/** used for displaying item details */
	AdDialog itemDialog = null;
	/**
	 * Item-detail web view, shown inside itemDialog rather than in the activity layout.
	 */
	JdWebView itemWebView;
	private RelativeLayout itemContainer = null;
	private RelativeLayout itemWrapper = null;
	/**
	 * Ad JSON read back from Prefs in loadAds.
	 */
	String cachedAdJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window features are requested before any setContentView, which only runs later in
		// onResume through showNetworkError or showMainView. Requesting a feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		loadingVisible = true;
		activityContext = this;
		// The location refresh runs only when a network is available, and any failure is ignored
		// so the activity still opens.
		boolean network = Prefs.isNetworkAvailable(this);
		if (network) {
			try {
				LocationFetcher.refresh(this);
			} catch (Exception ex) {

			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Prefs.getDeviceInfo(this, "delete");
		// The static maps outlive this instance, so they are emptied here along with the
		// per-instance state.
		adHashMap.clear();
		pendingAds.clear();
		shownItems.clear();
		shownIds.clear();
		defaultScore = 0;
		firstScore = 0;
		secondScore = 0;
		thirdScore = 0;
		cacheCounter = 0;
	}

	/**
	 * Replaces the content with a centered prompt asking the user to check the network connection.
	 * A button at the bottom right is wired to WirelessSettingsClickListener, and a back button at
	 * the bottom left is wired to CloseClickListener.
	 */
	void showNetworkError() {
		RelativeLayout layout = new RelativeLayout(this);
		TextView textView = new TextView(this);
		textView.setText("请检查您的网络是否连接正常！");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout.addView(textView, params);
		Button link = new Button(this);
		link.setOnClickListener(new WirelessSettingsClickListener(this));
		link.setText("设置网络");
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layout.addView(link, params1);
		Button close = new Button(this);
		close.setOnClickListener(new CloseClickListener(this));
		close.setText("返回");
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layout.addView(close, params2);
		setContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

	}

	private void showMainView() {


        // The body runs once per instance. onResume calls this on every resume, but after the
        // first build rootLayout is non-null and the method returns at once.
        if(rootLayout != null ) return;

		density = getResources().getDisplayMetrics().density;

        rootLayout = new RelativeLayout(this);

		// One full turn every 1.5 seconds about the image's center, at constant speed, repeating
		// until cleared.
		rotateAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateAnimation.setDuration(1500L);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// addView converts the web view's LinearLayout params into RelativeLayout params; the cast
		// that sets bottomMargin below relies on that.
		rootLayout.addView(createMainWebView());

        // The item page starts loading now, but its view lives in itemDialog rather than
        // rootLayout, so showItemUrl can bring it up later.
        createItemWebView();

		RelativeLayout.LayoutParams loadingImageLayoutParams = new RelativeLayout.LayoutParams(
				(int) (40.0f * density), (int) (40.0f * density));

		loadingImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		loadingImage = createLoadingImage();

		// The spinner goes inside the overlay dialog; the dialog is not shown here.
		mainDialog = createMainDialog(loadingImage);

		// Same code the page's "loadingstart" message sends, posted now that loadingImage and
		// mainDialog both exist.
		handler.sendEmptyMessage(50009);

		// 初始化
		((RelativeLayout.LayoutParams) this.mainWebView.getLayoutParams()).bottomMargin = ((int) (0.0F * density));

		setContentView(this.rootLayout);

	}

    @Override
	protected void onResume() {
		super.onResume();
		// Every resume drops pending activations. With no network it shows the error layout
		// instead of the web views.
		needsReload = true;
		pendingAds.clear();
		boolean network = Prefs.isNetworkAvailable(this);

		if (!network) {
			showNetworkError();

		} else {
            // rootLayout is null only on the first resume. Later resumes post 40000, the same code
            // onResult posts after a successful result, and showMainView then returns early.
            if(this.rootLayout != null){
                handler.sendEmptyMessage(40000);
            }
            showMainView();
        }

		// currentAd is set by a "download" message, so this runs when returning after an ad click.
		// It clears the caches, resets the retry count and drops a pending delayed 20009 before
		// posting 50000.
		if (currentAd != null) {
			shownItems.clear();
			adHashMap.clear();
			retryCount = 0;

			handler.removeMessages(20009);
			handler.sendEmptyMessage(50000);

		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Download finished. The ad is queued under its package name before the DOWNLOAD report is
	 * requested, and 20009 is posted two seconds later.
	 */
	public void onSuccess(String packageName, AdItem item) {

		this.pendingKey = packageName;
        handler.sendEmptyMessage(50006);
		pendingAds.put(packageName, item);
		ScoreManager.requestScore(this, packageName, AdAction.DOWNLOAD.getValue(),
				item, handler, "", null);
		skipRefresh = true;
		handler.sendEmptyMessageDelayed(20009, 2000);
	}

	/**
	 * appId must be a key in pendingAds. The entry is taken out before the ACTIVATE report, so the
	 * same item is reported once, with a TextSetterCallback attached.
	 */
	final void activateAd(Context context, String appId, Handler _handler) {
		AdItem ad = (AdItem) pendingAds.get(appId);
		pendingAds.remove(appId);
		ScoreManager.requestScore(context, ad.getPackageName(),
				AdAction.ACTIVATE.getValue(), ad, _handler, null,
				new TextSetterCallback(this));
	}

	/**
	 * Returns true only when the package has a launch intent and starting it does not throw.
	 * skipRefresh is cleared before the start.
	 */
	final boolean launchApp(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			try {
				skipRefresh = false;
				context.startActivity(intent);
				return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * If the asset is missing or unreadable, the IOException is dropped and the image has no
	 * background.
	 */
	private ImageView createLoadingImage() {

		loadingImage = new ImageView(this);
		try {
			loadingImage.setBackgroundDrawable(loadAssetDrawable("jd1_loading.png"));
		} catch (IOException ioex) {
		}
		return loadingImage;
	}

    /**
     * Asset names resolve under jd/Integral/. The stream is closed in finally, even when decoding
     * throws.
     */
    private BitmapDrawable loadAssetDrawable(String paramString) throws IOException {
        String str = "jd/Integral/" + paramString;
        InputStream in = getAssets().open(str);
        try {
            return new BitmapDrawable(BitmapFactory.decodeStream(in));
        } finally {
            in.close();
        }
    }

	/**
	 * Reads the app id through activityContext, which onCreate sets before onResume builds this
	 * view.
	 */
	private JdWebView createMainWebView() {
		mainWebView = new JdWebView(this, this, this, "mainpage");
		mainWebView.setVisibility(View.VISIBLE);
		mainWebView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
		mainWebView.loadUrl(ApiConfig.baseUrl + "jdIntegral/indexjd.html?pkey="
				+ Prefs.getAppId(activityContext), null);
		return mainWebView;
	}

	/**
	 * Puts the given view at 40dp square, centered in a transparent full-size wrapper. The dialog
	 * has no title, ignores outside touches, passes keys to BackKeyHandler and has a transparent
	 * window background.
	 */
	private AdDialog createMainDialog(View paramView) {
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
				(int) (40.0F * this.density), (int) (40.0F * this.density));
		localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.mainWrapper = new RelativeLayout(this);
		this.mainWrapper.setLayoutParams(this.matchParams);
		this.mainWrapper.addView(paramView, localLayoutParams);
		this.mainWrapper.setBackgroundColor(Color.TRANSPARENT);
		this.mainContainer = new RelativeLayout(this);
		this.mainContainer.addView(this.mainWrapper);
		this.mainDialog = new AdDialog(this, android.R.style.Theme_NoTitleBar);
		this.mainDialog.setContainer(this.mainWrapper);
		this.mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mainDialog.setCanceledOnTouchOutside(false);
		this.mainDialog.setOnKeyListener(new BackKeyHandler(this));
		this.mainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.mainDialog.setContentView(this.mainContainer);
		return this.mainDialog;
	}

    /**
     * Same dialog structure as createMainDialog, but the web view fills the wrapper and keys go to
     * BackKeyDismissListener. Callers later reach the dialog through itemDialog.
     */
    private JdWebView createItemWebView() {
        this.itemWebView = new JdWebView(this, this, this, "");
        this.itemWebView.setBackgroundColor(Color.TRANSPARENT);
        this.itemWebView
                .loadUrl(ApiConfig.baseUrl + "jdIntegral/" + "itemjd.html"
                        + "?pkey=" + Prefs.getAppId(activityContext));
        this.itemWebView.setLayoutParams(matchParams);
        this.itemWrapper = new RelativeLayout(this);
        this.itemWrapper.setLayoutParams(matchParams);
        this.itemWrapper.addView(this.itemWebView);
        itemWrapper.setBackgroundColor(Color.TRANSPARENT);
        itemContainer = new RelativeLayout(this);
        itemContainer.addView(itemWrapper);
        itemDialog = new AdDialog(this, android.R.style.Theme_NoTitleBar);
        itemDialog.setContainer(itemWrapper);
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemDialog.setCanceledOnTouchOutside(false);
        itemDialog.setOnKeyListener(new BackKeyDismissListener(this));
        itemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemDialog.setContentView(itemContainer);
        return itemWebView;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Posts the same code as a "closed" page message; any exception from posting is
			// ignored.
			handler.sendEmptyMessage(50010);
		} catch (Exception ex) {
		}

	}

	/******************* JsCall interface implementation ****************************/
	@JavascriptInterface
	public void alert(String text) {
		// Bridge calls arrive off the main thread, so the text is stored first and the handler
		// takes it from there through code 300000.
		alertMessage = text;
		handler.sendEmptyMessage(300000);
	}

	void setScoreCallback(ScoreCallback callback) {
		this.scoreCallback = callback;
	}

	/**
	 * Dispatches one JSON message by its "type" field. Most branches set fields before posting a
	 * handler code, so the handler reads values that are already stored.
	 */
	@JavascriptInterface
	public void callBack(String json) {

		String type = JsonUtil.optJsonString(json, "type");

		String data = JsonUtil.optJsonString(json, "data");
		if (type.equals("page")) {
			pageType = JsonUtil.optJsonString(json, "data3");
			pageExtra = JsonUtil.optJsonString(json, "data4");
			lastData = data;

			// For a second page with data "2", code 10 is posted at once only when ad JSON is
			// already cached. Otherwise nothing is posted here, and the work waits for
			// NetworkStatusCallback, which onResult fires when it first caches.
			if ("2".equals(lastData) && "second".equals(pageType)) {
				if (cachedFlag) {
					handler.sendEmptyMessage(10);
				} else {
					setScoreCallback(new NetworkStatusCallback(this));
				}
			} else {
				handler.sendEmptyMessage(10);
			}
		} else if (type.equals("pageItem")) {
			pageItemData = data;
			handler.sendEmptyMessage(50001);
		} else if (type.equals("download")) {

			// Ads with open type "2" skip the CLICK report here.
			currentAd = JsonUtil.parseAppInfo(data, this);
			if (!"2".equals(currentAd.getOpenType())) {
				ScoreManager.requestScore(this, data,
						AdAction.CLICK.getValue(), currentAd, handler, "", null);
			}

			// Click type 8 launches the installed app if possible and falls back to downloading
			// the APK. Types 1 and 7 post codes 50004 and 7.
			if (currentAd.getClickType() == 8) {
				boolean success = false;
				PackageManager packageManager = getPackageManager();
				Intent intent = packageManager
						.getLaunchIntentForPackage(currentAd.getPackageName());
				if (intent != null) {
					try {
						skipRefresh = false;
						activityContext.startActivity(intent);
						clickFlag = "0";
						success = true;

						String activatedApps = Prefs.activatedPackages(
								activityContext, null);
						String installedApps = Prefs.installedPackages(activityContext,
								null);

						// && binds tighter than ||, so the test is (not activated and installed)
						// or open type "2". For example, an installed, never-activated app
						// qualifies, and its ad is queued for an activation check two seconds
						// later.
						if ((!Prefs.listed(activatedApps, currentAd.getPackageName())
								&& Prefs.listed(installedApps, currentAd.getPackageName()) || "2"
									.equals(currentAd.getOpenType()))) {

							shownItems.clear();
							adHashMap.clear();

							pendingAds.put(currentAd.getPackageName(), currentAd);
							handler.sendEmptyMessageDelayed(20009, 2000);
						}

					} catch (Exception ex) {
						// Any exception after the launch attempt, including from the Prefs reads,
						// sends the click down the download path.
						success = false;
					}
				}

				if (!success) {
					// One download task per ad id. A repeat click while the task runs only shows a
					// notice that the named app is still downloading.
					if (!ApkDownloadTask.isRunning(currentAd.getId())) {
						ApkDownloadTask downloadTask = new ApkDownloadTask(
								this, currentAd);
						downloadTask.setCallback(this);
						downloadTask.execute(currentAd.getDownloadUrl());
					} else {

						toastMessage = String
								.format("%s下载中，请您稍后...", currentAd.getName());

						handler.sendEmptyMessage(50005);
					}
				}
			} else if (currentAd.getClickType() == 1) {
				handler.sendEmptyMessage(50004);
			} else if (currentAd.getClickType() == 7) {
				handler.sendEmptyMessage(7);
			}

		} else if (type.equals("closed")) {
			handler.sendEmptyMessage(50010);

		} else if (type.equals("loadingstart")) {
			// data 0 : hide loading view
			if ("0".equals(data)) {
				loadingVisible = false;
			} else {
				loadingVisible = true;
			}
			handler.sendEmptyMessage(50009);
		} else if (type.equals("loadingfinsh")) {
			handler.sendEmptyMessage(50002);
		} else if (type.equals("closedItem")) {
			handler.sendEmptyMessage(50003);
		} else if (type.equals("showids")) {

			// A show is reported only if data2 is not in shownIds; the reported item carries only
			// the id from data.
			if (!shownIds.containsKey(JsonUtil.optJsonString(json, "data2"))) {
				Log.d("jd:  ", "show ");
				AdItem item = new AdItem();
				item.setId(data);
				ScoreManager.requestScore(this, "", AdAction.SHOW.getValue(), item,
						handler, "", null);
			}
		} else if (type.equals("getpn")) {
			handler.sendEmptyMessage(50008);
		} else if (type.equals("toast")) {
			toastMessage = data;
			handler.sendEmptyMessage(50005);
		}
	}
	
    public void onFailure() {
    }

	final String getPkey() {
		return Prefs.getAppId(this);
	}

	final void dismissMainDialog() {

		// Stops the spinner before dismissing; both objects must already have been built by
		// showMainView.
		loadingImage.clearAnimation();

		mainDialog.dismiss();

	}

	final void showMainDialog() {
		// Shows the overlay only if it is hidden. With loadingVisible false, the spinner is
		// stopped and set GONE, and nothing in this method makes it visible again.
		if (!mainDialog.isShowing()) {
			mainDialog.show();
			if (!loadingVisible) {
				loadingImage.clearAnimation();
				loadingImage.setVisibility(View.GONE);
			}
		}
	}

	public void onDownload(String url) {
	}

	/**
	 * Opens the URL with any app that handles ACTION_VIEW; when no app can open it, the exception
	 * is ignored.
	 */
	public void onUrlOverride(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	public void onPageStart(String url) {

	}

	public void onPageFinish(boolean isFinish, String url) {
		scoreSource = url;
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static; cleared together with shownItems on create, on a resume after a click and before an
	 * activation check.
	 */
	static HashMap adHashMap = new HashMap();

	public void onResult(String json, boolean status, int score,
			String message, String desc, boolean success) {

		// Any message other than "light" is treated as an error. It goes to the handler as code
		// 50007 under the bundle key "error", and no other state is updated.
		if (!"light".equals(message)) {
			final Bundle b = new Bundle();
			b.putString("error", message);
			Message scoreNotifyMsg = new Message();
			scoreNotifyMsg.setData(b);
			scoreNotifyMsg.what = 50007;
			handler.sendMessage(scoreNotifyMsg);
		} else {
			// The score lands in the field for the current page type. For example, pageType
			// "third" sets thirdScore, which loadAds sends with the next third-page request.
			if ("first".equals(pageType)) {
				firstScore = score;
			} else if ("second".equals(pageType)) {
				secondScore = score;
			} else if ("third".equals(pageType)) {
				thirdScore = score;
			} else {
				defaultScore = score;
			}

			// On success, a score of -1 calls the page's forwardNoFun with lastData and the
			// description. desc is URL-encoded because it sits inside a quoted JavaScript string.
			if (score == -1 && success) {
				try {
					mainWebView.loadUrl("javascript:forwardNoFun('" + lastData
							+ "','" + URLEncoder.encode(desc, "UTF-8") + "')");
				} catch (UnsupportedEncodingException e) {
				}
			}

			adJson = json;

			Log.d("jd:  ", "starShow: " + success);

			if (StringUtil.isNotEmpty(json)) {
			    // Only successful results stamp today's date as the cache time, which loadAds
			    // compares with Prefs.today().
			    if (success) {

					Prefs.putString(activityContext,
							"jdofferscache",
							"cacheTime", Prefs.today()
									);

					handler.sendEmptyMessage(40000);
				}

				// Stores the JSON at most once per instance. From 0 the counter becomes 2; from 1
				// (after loadAds started the cache thread) it becomes 3; either value stops later
				// stores.
				if (cacheCounter <= 1 &&  "second".equals(pageType)) {
					Log.d("jd:  ", "cache: " + cacheCounter);
					cacheCounter += 2;
					Prefs.putString(activityContext,
                            "jdofferscache",
                            "adjson", json);

					if (scoreCallback != null) {
						scoreCallback.onScore(score);
					}
					this.cachedFlag = true;
				}

			}

		}
	}

	/**
	 * Does nothing for empty JSON. Both arguments are URL-encoded to keep quotes out of the
	 * JavaScript string. The second call sends the total-score fields that getAllscore cached in
	 * Prefs.
	 */
	void pushAdData(String json) {
		try {
			if (StringUtil.isNotEmpty(json)) {

				String ad = URLEncoder.encode(json, "UTF-8");
				mainWebView.setVisibility(View.VISIBLE);

				String deviceInfo = URLEncoder.encode(
						Prefs.getDeviceInfo(this, null), "UTF-8");

				mainWebView.loadUrl("javascript:getad('" + ad + "','"
						+ deviceInfo + "')");

				String c = Prefs.getStored(this, "allScore");
				String visibale = Prefs.getStored(this, "visibale");
				String unit = Prefs.getStored(this,"unit");

				// Keys c, ret and unit mirror the fields getAllscore read from the server
				// response.
				Map<String, String> jifen = new HashMap();
				jifen.put("c", c);
				jifen.put("ret", visibale);
				jifen.put("unit", unit);

				JSONObject scoreJson = new JSONObject(jifen);
				mainWebView
						.loadUrl("javascript:rigthjf('"
								+ URLEncoder.encode(scoreJson.toString(), "UTF-8")
								+ "')");
			}
		} catch (UnsupportedEncodingException ex) {
		}
	}

	/**
	 * The item page is already loaded, so only its showUrl function is called before the dialog
	 * appears.
	 */
	void showItemUrl(String url) {
		itemWebView.loadUrl("javascript:showUrl('" + url + "')");
		itemDialog.show();
	}

	/**
	 * Score selection mirrors onResult: pageType "second" sends secondScore, and an unknown or
	 * null type sends defaultScore.
	 */
	void loadAds() {
		int score = 0;
		if ("first".equals(pageType)) {
			score = firstScore;
		} else if ("second".equals(pageType)) {
			score = secondScore;
		} else if ("third".equals(pageType)) {
			score = thirdScore;
		} else {
			score = defaultScore;
		}

		cachedAdJson = Prefs.getString(this, "jdofferscache",
                "adjson");
		boolean useCache = true;

		// Holds the isCacheFirst flag from the jdwebCache preferences.
		boolean networkAvailable = Prefs.getBoolean(this, "jdwebCache",
				"isCacheFirst");

        String cacheTime = Prefs.getString(activityContext, "jdofferscache", "cacheTime");
        boolean ct = cacheTime.equals(Prefs.today());
        System.out.println("ct : " +ct );

		// The cache path needs all five conditions: a cache stamped today, cached JSON present,
		// the flag set, the counter still 0 and a second page. It then starts CacheLoadThread and
		// builds the request with useCache false; otherwise useCache stays true.
		if (ct && StringUtil.isNotEmpty(cachedAdJson) && networkAvailable
				&& cacheCounter == 0  && "second".equals(pageType)) {
			cacheCounter++;
			useCache = false;
            startCacheThread();
		}
		// The request always runs, and its result comes back through onResult because this
		// activity is the listener.
		AdRequestTask task =  new AdRequestTask(this,null,(ApiConfig.baseUrl + pathKey),
                    score,pageType,pageExtra,useCache);

		if (task != null) {
			task.setListener(this);
			task.execute();
		}
	}
	private void startCacheThread(){

        CacheLoadThread cache = new CacheLoadThread(this);
        cache.start();
    }

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * check app if is install
	 */
	protected static boolean isAppInstalled(Context context, String pkgName) {
		// A NameNotFoundException means the package is not installed, and the method returns
		// false.
		PackageInfo packageInfo = null;
		try {
			Log.d("jd:  ", "install is : " + pkgName);
			packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("jd:  ", " catch");
			packageInfo = null;
		}

		return packageInfo != null;
	}

	protected static ComponentName getTopActivity(Context context) {
		// Returns the top activity of the first task reported by getRunningTasks(1).
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		return tasks.get(0).topActivity;
	}

	protected static boolean isAppInForeground(Context context, String pkgName) {

		if (context == null) {
			return false;
		}
		Log.d("jd:  CR ", pkgName);
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// From API 21 on, the scan looks for a running process at foreground importance whose
		// processState field, read by reflection, equals 2. Any reflection failure returns false.
		if (Build.VERSION.SDK_INT > 20) {
			Field processStateField = null;
			try {
				processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			} catch (Exception ex) {
				return false;
			}
			List appList = manager.getRunningAppProcesses();
			if (appList == null || appList.isEmpty()) {
				return false;
			}
			System.out.println("appsize: " + appList.size());
			ActivityManager.RunningAppProcessInfo currentInfo = null;
			for (Object aInfo : appList) {

				ActivityManager.RunningAppProcessInfo app = (ActivityManager.RunningAppProcessInfo) aInfo;
				if (app == null) {
					continue;
				}
				if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					int processState;
					try {
						processState = processStateField.getInt(app);
					} catch (Exception ex) {
						return false;
					}

					if (processState == 2) {
						currentInfo = app;
						break;
					}
				}
			}
			System.out.println("currentInfo: " + currentInfo);
			if (currentInfo != null) {
				String processName = currentInfo.processName;
				System.out.println("pkgName: " + processName);
				// Matching is by substring, so pkgName "com.a" also matches process "com.ab".
				return processName.indexOf(pkgName) != -1;
			}
			return false;

		} else {
			// Before API 21, the check uses the top activity of the most recent task. It tests
			// whether the ComponentName string contains the package, so the same substring rule
			// applies.
			List runningTaskInfoList = manager.getRunningTasks(1);
			if (runningTaskInfoList == null || runningTaskInfoList.isEmpty()) {

				return false;
			}

			ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) runningTaskInfoList
					.get(0);
			ComponentName tp = info.topActivity;
			if (tp != null) {
				String name = tp.toString();
				Log.d("jd: CR ", name);
				return name.indexOf(pkgName) != -1;
			}
		}
		return false;
	}

}
