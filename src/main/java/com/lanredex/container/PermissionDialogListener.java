package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;


/**
 * The positive button of the dialog shown when the storage permission is denied. Kind 0 asks for
 * the permission again; kind 1, where the system no longer asks, opens this app's settings page.
 */
final class PermissionDialogListener extends Lambda<Unit> implements Function1<MaterialDialog, Unit> {
    private final int kind;
    private final MainActivity activity;

    PermissionDialogListener(int kind, MainActivity activity) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override public Unit invoke(MaterialDialog dialog) {
        if (kind == 0) {
            activity.requestStoragePermission();
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        return Unit.INSTANCE;
    }
}
