/*
 * Builds a translucent full-screen dialog that shows a JsWebView with a spinning loading icon
 * centred over it, and slides the content up from below when shown. The constructor prepares the
 * icon and both animations. createDialog assembles the layout and must be called before loadUrl,
 * because it creates the web view. Page events go to LoadingCallback, which drives the spinner and
 * score reporting through the package-private fields. DismissListener stops loading when the
 * dialog closes.
 */
package com.jd.integral;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jd.integral.web.JsBridgeListener;
import com.jd.integral.web.JsWebView;
import com.jd.model.AdItem;

import java.io.IOException;
import java.io.InputStream;

public class LoadingDialog
{
	private String url;
	private Dialog dialog;
	Context context;
	Handler handler = null;
	AdItem info;
	/**
	 * Screen density used to size the icon at 40 dp; at a density of 2.0 the icon is 80 by 80
	 * pixels.
	 */
	private float density = 1.0f;
	JsWebView webView;
	private RelativeLayout layout;
	ImageView loadingIcon;
	/**
	 * Created during field initialization, before the constructor body runs, with this dialog as
	 * its owner.
	 */
	private JsBridgeListener callback = new LoadingCallback(this);
	private TranslateAnimation slideAnim;
	RotateAnimation rotateAnim;

	public LoadingDialog(Activity context, Handler handler, AdItem info)
	{
		this.info = info;
		this.context = context;
		this.handler = handler;
		this.url = info.getDownloadUrl();
		this.density = context.getResources().getDisplayMetrics().density;
		try
		{
			// createLoadingIcon assigns the field itself before it reads the asset, so on an
			// IOException the icon still exists, just without its image.
			this.loadingIcon = this.createLoadingIcon();
		}
		catch (IOException e2)
		{
			e2.printStackTrace();
		}
		// Moves the view from one full height below its place up to its place, with the y fraction
		// going from 1.0 to 0.0 over 800 ms, decelerating.
		this.slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		this.slideAnim.setDuration(800);
		this.slideAnim.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.decelerate_interpolator));
		// Spins about the view's centre once every 1500 ms, repeating until clearAnimation is
		// called.
		this.rotateAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.rotateAnim.setDuration(1500);
		this.rotateAnim.setInterpolator(new LinearInterpolator());
		this.rotateAnim.setRepeatCount(Animation.INFINITE);
	}

	public Dialog createDialog()
	{
		this.layout = new RelativeLayout(this.context);
		this.layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.layout.addView(this.createWebView());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (40.0f * this.density), (int) (40.0f * this.density));
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.layout.addView(this.loadingIcon, layoutParams);
		this.loadingIcon.setVisibility(View.VISIBLE);
		this.loadingIcon.startAnimation(this.rotateAnim);
		this.layout.startAnimation(this.slideAnim);
		// A null background and FLAG_DIM_BEHIND with a dimAmount of 0.5 dim the activity behind to
		// half. Assigning flags replaces any flags already set in the attributes object.
		this.dialog = new Dialog(this.context, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams params = this.dialog.getWindow().getAttributes();
		this.dialog.getWindow().setBackgroundDrawable(null);
		this.dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_InputMethod;
		params.dimAmount = 0.5f;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		this.dialog.setContentView(this.layout);
		this.dialog.setOnDismissListener(new DismissListener(this));
		return this.dialog;
	}

	/**
	 * Called by LoadingCallback after each page finishes; the body is empty, so nothing else
	 * happens here.
	 */
	final void onLoaded()
	{

	}

	/**
	 * Needs createDialog to have run first, because webView is only created there.
	 */
	public void loadUrl(String paramsUrl)
	{
		this.webView.loadUrl(paramsUrl);
	}

	private ImageView createLoadingIcon() throws IOException
	{
		this.loadingIcon = new ImageView(this.context);
		this.loadingIcon.setBackgroundDrawable(this.loadAssetDrawable("jd_loading.png"));
		this.loadingIcon.setVisibility(View.GONE);
		return this.loadingIcon;
	}

	private JsWebView createWebView()
	{
		this.webView = new JsWebView(this.context, this.callback);
		this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		return this.webView;
	}

	/**
	 * Reads from the assets folder under jd/integral/. The stream is closed even if decoding
	 * throws.
	 */
	private BitmapDrawable loadAssetDrawable(String filename) throws IOException
	{
		filename = "jd/integral/" + filename;
		InputStream in = this.context.getAssets().open(filename);
		try
		{
			return new BitmapDrawable(BitmapFactory.decodeStream(in));
		}
		finally
		{
			in.close();
		}
	}
}
