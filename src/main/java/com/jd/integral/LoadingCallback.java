/*
 * Handles page events from the dialog's JsWebView. Overridden URLs load in the same view, and the
 * spinner runs while a page loads. A finished page whose URL matches the ad's URL-listener pattern
 * triggers an activate score request through the dialog's handler. Downloads requested by the page
 * are ignored.
 */
package com.jd.integral;

import android.view.View;

import com.jd.event.AdAction;
import com.jd.integral.web.JsBridgeListener;
import com.jd.integral2.RegexUtil;

class LoadingCallback implements JsBridgeListener
{
	final LoadingDialog owner;

	LoadingCallback(LoadingDialog owner)
	{
		this.owner = owner;
	}

	public void onUrlOverride(String url)
	{
		this.owner.webView.loadUrl(url);
	}

	public void onPageStarted(String url)
	{
		this.owner.loadingIcon.setVisibility(View.VISIBLE);
		this.owner.loadingIcon.startAnimation(this.owner.rotateAnim);
	}

	public void onPageFinished(boolean success, String url)
	{
		String urlPattern = this.owner.info.getUrlListener();
		System.out.println("partenUrl:" + urlPattern);
		// The match is checked on every finished page, so a pattern that matches several pages
		// requests the score each time.
		if (RegexUtil.matches(urlPattern, url))
		{
			ScoreManager.requestScore(this.owner.context, this.owner.info.getPackageName(), AdAction.ACTIVATE.getValue(), this.owner.info, this.owner.handler, "", null);
		}
		this.owner.loadingIcon.clearAnimation();
		this.owner.loadingIcon.setVisibility(View.GONE);
		this.owner.onLoaded();
	}

	public void onDownload(String url)
	{

	}
}
