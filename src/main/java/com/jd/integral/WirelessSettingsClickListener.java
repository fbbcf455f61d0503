/*
 * On click, starts the system wireless and network settings screen from the owning activity; no
 * result is awaited and nothing is reloaded afterwards.
 */
package com.jd.integral;

import android.content.Intent;
import android.view.View;

class WirelessSettingsClickListener implements View.OnClickListener {
    final ShowJdActivity activity;

    WirelessSettingsClickListener(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }
}
