package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.androeed.installer_com.my.evolution.android.R;

/**
 * A tap on the website image opens the website in a browser.
 */
public final class OpenWebsiteListener implements View.OnClickListener {
    private final MainActivity activity;

    public OpenWebsiteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }
}
