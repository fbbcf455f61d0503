/*
 * Stops the web view's page load when the loading dialog is dismissed, so loading does not
 * continue behind a closed dialog.
 */
package com.jd.integral;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener
{
	final LoadingDialog owner;

	DismissListener(LoadingDialog owner)
	{
		this.owner = owner;
	}

	public void onDismiss(DialogInterface dialog)
	{
		this.owner.webView.stopLoading();
	}
}
