package com.jd.integral;

import android.view.View;

/**
 * Forwards close clicks to the activity handler as message 50010.
 */
class CloseClickListener implements View.OnClickListener {
    final ShowJdActivity activity;

    CloseClickListener(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // asks the handler to close the dialogs and finish the activity
        activity.handler.sendEmptyMessage(50010);
    }
}
