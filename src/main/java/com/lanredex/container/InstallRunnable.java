package com.lanredex.container;

import android.os.Environment;

import com.androeed.installer_com.my.evolution.android.R;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The install, run on an executor: the bundled external data and OBB files are copied to the
 * target app's folders, then the APK is extracted and handed to the installer.
 */
public final class InstallRunnable implements Runnable {
    private final MainActivity activity;
    private final Function1<? super Integer, Unit> progress;

    public InstallRunnable(MainActivity activity, Function1<? super Integer, Unit> progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override public void run() {
        String targetPackage = activity.getString(R.string.target_app_package_name);
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        if (activity.hasExternalDataJson()) {
            activity.extractAssetFiles("external_data", "json_info/external_data.json",
                    new File(new File(android, "data"), targetPackage), progress);
        }
        if (activity.hasObbJson()) {
            activity.extractAssetFiles("obb", "json_info/obb.json",
                    new File(new File(android, "obb"), targetPackage), progress);
        }
        activity.extractApk(new ProgressReporter(progress));
    }
}
