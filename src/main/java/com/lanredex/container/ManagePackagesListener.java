package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;


import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The positive button of the install-permission dialog: it opens the settings screen where this
 * app may be allowed to install packages. MainActivity.onActivityResult takes its result, request
 * code 3.
 */
public final class ManagePackagesListener extends Lambda<Unit> implements Function1<MaterialDialog, Unit> {
    private final MainActivity activity;

    public ManagePackagesListener(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override public Unit invoke(MaterialDialog dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        return Unit.INSTANCE;
    }
}
