/*
 * Dialog for the full-screen overlays ShowJdActivity builds. Its onKeyDown returns false, so the
 * dialog does not act on keys itself; key handling comes from the OnKeyListener set on it. It also
 * keeps the wrapper layout it shows.
 */
package com.jd.integral;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

class AdDialog extends Dialog {


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;

    }

    private RelativeLayout container;

    public AdDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setContainer(RelativeLayout container) {
        this.container = container;
    }
}
