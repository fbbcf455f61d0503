/*
 * Dismisses the dialog it is attached to when the back key is pressed, then returns false so the
 * key event still goes on to default handling.
 */
package com.jd.integral;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyDismissListener implements DialogInterface.OnKeyListener {

    final ShowJdActivity activity;

    BackKeyDismissListener(ShowJdActivity activity) {
        this.activity = activity;
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
        }

        return false;
    }
}
