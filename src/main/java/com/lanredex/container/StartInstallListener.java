package com.lanredex.container;

import android.view.View;


/**
 * A tap on the install row starts the install.
 */
public final class StartInstallListener implements View.OnClickListener {
    private final MainActivity activity;

    public StartInstallListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.startInstall();
    }
}
