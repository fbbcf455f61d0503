/*
 * Passes a back-key press on a dialog to the activity's handler as message 50010 and leaves the
 * dialog open, so the handler decides what happens next.
 */
package com.jd.integral;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyHandler implements DialogInterface.OnKeyListener {

    final ShowJdActivity activity;

    BackKeyHandler(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.handler.sendEmptyMessage(50010);
        }

        return false;
    }
}
