/*
 * Copies a bundled APK out of the app's assets into a temporary folder and hands it to the system
 * package installer; it can also copy asset files listed in a JSON index. onCreate binds the
 * views, loads icons and help text, and calls refreshState, which sets the install-or-update mode
 * and ticks the permission and free-space checkboxes; onResume and the permission callback run it
 * again. startInstall stops at the first unmet condition (storage permission, free space,
 * permission to request installs) with a dialog, or else hands a progress callback to a background
 * task that posts updates to the UI thread. Results return by request code: 1 for the storage
 * permission, 2 for the installer, 3 to resume an install. The static selectedMod flag, set by the
 * choice dialog or an intent extra, decides which APK asset extractApk copies.
 */
package com.lanredex.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;

import com.androeed.installer_com.my.evolution.android.R;
import com.androeed.installer_com.my.evolution.android.databinding.ActivityMainBinding;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

public final class MainActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Set by the choice dialog or read from the "selected_mod" extra; when true, extractApk copies
     * install_mod.apk instead of install.apk. onActivityResult carries it into the restart intent.
     */
    public static boolean selectedMod;
    /**
     * Keeps showChoiceDialog from building a second dialog; the constructor is the only place that
     * resets it.
     */
    public static boolean dialogShown;

    /**
     * startInstall sets it to 1 so that onRequestPermissionsResult restarts the install once
     * storage access is granted; set back to 0 when the permission can no longer be requested.
     */
    public int pendingMode;
    /**
     * 0 means install and 1 means update. refreshState writes it and startInstall reads it to pick
     * the progress title; any other value makes startInstall throw.
     */
    public int mode;

    /**
     * Filled in onCreate; every method that touches it assumes binding has already finished.
     */
    public ActivityMainBinding views;

    /**
     * Both flags are static, so each new instance clears the choice and lets the dialog be shown
     * again.
     */
    public MainActivity() {
        selectedMod = false;
        dialogShown = false;
    }

    /**
     * Matches on substring, not equality: with item "install_mod.apk", a name such as
     * "x_install_mod.apk" also counts. An empty array gives false.
     */
    public static boolean ExistsInArray(String[] arr, String item)
    {
        for (String ai : arr)
        {
            if (ai.contains(item))
                return true;
        }
        return false;
    }

    /**
     * The dialog appears only when an asset whose name contains install_mod.apk sits in the asset
     * root; otherwise selectedMod keeps its value. It cannot be cancelled, so the user must press
     * one of the two buttons, and the negative one leaves selectedMod unchanged.
     */
    private void showChoiceDialog() {
        if (!dialogShown) {
            dialogShown = true;
            boolean check = false;
            AssetManager am = this.getAssets();
            try {
                // am.list("") lists the top level of the assets; an IOException from it is caught
                // below and only printed.
                check = ExistsInArray(am.list(""), "install_mod.apk");
                if (check) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.choose_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.choose_button_mod, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                                    // Positive
                                    dialog.dismiss();
                                    // Only this button sets the flag; extractApk reads it later
                                    // when it picks its asset.
                                    selectedMod = true;
                                }
                            })
                            .setNegativeButton(R.string.choose_button_original, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                                    // Negative
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true without checking the permission when neither json_info/external_data.json nor
     * json_info/obb.json is bundled, so startInstall then passes the permission step.
     */
    public final boolean hasStoragePermission() {
        return (!hasExternalDataJson() && !hasObbJson()) || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles. Runtime permission requests
     * exist only from Android M, so older versions just log.
     */
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        } else {
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }

    /**
     * Checks run in order: storage permission, the free-space checkbox, then, on Android O and
     * later, whether this app may request package installs. The first check that fails shows a
     * non-cancelable dialog and the method returns. When all pass, the install layout is disabled
     * and an InstallRunnable runs with the progress listener.
     */
    public final void startInstall() {
        // Marks an install as wanted, so a grant from the request below re-enters this method.
        pendingMode = 1;

        String title;
        // Throws for any mode other than 0 or 1; refreshState only ever stores those two.
        switch (mode) {
            case 0:
                title = getString(R.string.install_app);
                Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.install_app)");
                break;
            case 1:
                title = getString(R.string.update_app);
                Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.update_app)");
                break;
            default:
                throw new IllegalArgumentException(Intrinsics.stringPlus("Unknown mode: ", Integer.valueOf(mode)));
        }

        // Receives a percentage from the worker thread and posts a UI update carrying it and the
        // chosen title, because views may only be changed on the UI thread.
        final class ProgressListener extends Lambda implements Function1 {
            public ProgressListener() {
                super(1);
            }

            @Override public Object invoke(Object p1) {
                int progress = ((Number) p1).intValue();
                runOnUiThread(new UiUpdateRunnable(MainActivity.this, title, progress));
                return Unit.INSTANCE;
            }
        }

        ProgressListener progressListener = new ProgressListener();

        // Only asks for the permission here; the install continues from onRequestPermissionsResult
        // once the user grants it.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            MaterialDialog dialog;
            // refreshState ticks this box only when the target size fits in the usable space, so
            // an unticked box stops the install with the space dialog.
            if (!views.remainingCapacityCheckbox.isChecked()) {
                dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());

                dialog.title(
                        R.string.need_space_on_device_title,
                        null
                );
                dialog.message(
                        R.string.need_space_on_device_message,
                        null, null
                );
                dialog.positiveButton(
                        R.string.need_space_on_device_positive_button,
                        null, null
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());

                dialog.title(
                        R.string.manage_package_installation_title,
                        null
                );
                dialog.message(
                        R.string.manage_package_installation_message,
                        null, null
                );
                dialog.negativeButton(
                        R.string.manage_package_installation_negative_button,
                        null, null
                );
                // Only this dialog's positive button gets a listener; the other buttons in these
                // dialogs have none.
                dialog.positiveButton(
                        R.string.manage_package_installation_positive_button,
                        null, new ManagePackagesListener(this)
                );
            } else {
                // While disabled, the install layout ignores clicks, so a second tap cannot start
                // a parallel run.
                views.installAppLayout.setEnabled(false);
                // Each call creates a new single-thread executor; the runnable receives this
                // activity and the progress listener.
                Executors.newSingleThreadExecutor().execute(new InstallRunnable(this, progressListener));
                return;
            }
            dialog.cancelable(false);
            dialog.show();
        }
    }

    /**
     * Recomputes mode and the three status rows from the package manager, the permission state and
     * the external files directory. onCreate, onResume and the permission result all call it, so
     * the screen follows changes made outside the app.
     */
    public final void refreshState() {
        String targetAppPackageName = getString(R.string.target_app_package_name);
        Intrinsics.checkNotNullExpressionValue(targetAppPackageName, "getString(R.string.target_app_package_name)");

        try {
            // Throws NameNotFoundException when the target package is not installed; the catch
            // below turns that into install mode.
            PackageInfo targetAppPackageInfo = getPackageManager().getPackageInfo(targetAppPackageName, 0);
            Intrinsics.checkNotNullExpressionValue(targetAppPackageInfo, "packageManager.getPackag\u2026(targetAppPackageName, 0)");
            String version = getString(R.string.target_app_version_code);
            Intrinsics.checkNotNullExpressionValue(version, "getString(R.string.target_app_version_code)");
            // Compares the bundled version code with the installed one: bundled 40 against
            // installed 45 gives mode 0 (install), and bundled 50 against installed 45 gives mode
            // 1 (update). Integer.parseInt throws if the string resource is not a whole number.
            if (Integer.parseInt(version) <= targetAppPackageInfo.versionCode) {
                views.installAppText.setText(getString(R.string.install_app));
                mode = 0;
            } else {
                views.installAppText.setText(getString(R.string.update_app));
                mode = 1;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // A target that is not installed always gets install mode.
            views.installAppText.setText(getString(R.string.install_app));
            mode = 0;
        }

        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }

        String targetSizeString = getString(R.string.target_size);
        Intrinsics.checkNotNullExpressionValue(targetSizeString, "getString(R.string.target_size)");
        // target_size is read as a byte count; it feeds both the mebibyte figure and the
        // free-space check.
        long targetSize = Long.parseLong(targetSizeString);
        File externalFilesDir = getExternalFilesDir(null);
        // Without an external files directory the usable space counts as 0, which leaves the space
        // checkbox unticked for any positive target size.
        long availableSpace = externalFilesDir == null ? 0L : externalFilesDir.getUsableSpace();

        // Dividing by 2^20 gives mebibytes, so 52,428,800 bytes shows as 50.
        views.targetAppAdditionalInfo.setText(getString(R.string.target_app_additional_info, getString(R.string.target_app_version_name), targetSize / ((double) (1<<20))));

        boolean negativeNumber = availableSpace < 0;
        String signPrefix = negativeNumber ? "-" : "";
        // Math.abs(Long.MIN_VALUE) is still negative, so that one value is mapped to
        // Long.MAX_VALUE.
        long absoluteValue = availableSpace == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(availableSpace);
        String formattedBytes;
        // Units step by 1000. The 999,950 limit keeps "%.1f" from rounding up to 1000.0: 999,949
        // bytes prints as 999.9 kB, while 999,950 moves on to MB. Worked case: 1,234,567 bytes is
        // cut to 1234 and printed as 1.2 MB.
        if (absoluteValue < 1000) {
            // Below 1000 the raw value prints with its own sign, e.g. "512 B".
            formattedBytes = availableSpace + " B";
        } else if (absoluteValue < 999950) {
            formattedBytes = String.format("%s%.1f kB", signPrefix, absoluteValue / 1000.0);
        } else {
            // Each integer division truncates three digits before the next comparison; only the
            // final "%.1f" rounds.
            absoluteValue /= 1000L;
            if (absoluteValue < 999950) {
                formattedBytes = String.format("%s%.1f MB", signPrefix, absoluteValue / 1000.0);
            } else {
                absoluteValue /= 1000L;
                if (absoluteValue < 999950) {
                    formattedBytes = String.format("%s%.1f GB", signPrefix, absoluteValue / 1000.0);
                } else {
                    absoluteValue /= 1000L;
                    if (absoluteValue < 999950) {
                        formattedBytes = String.format("%s%.1f TB", signPrefix, absoluteValue / 1000.0);
                    } else {
                        absoluteValue /= 1000L;
                        if (absoluteValue < 999950) {
                            formattedBytes = String.format("%s%.1f PB", signPrefix, absoluteValue / 1000.0);
                        } else {
                            // At this point the value is in terabytes, so dividing by 1,000,000
                            // gives exabytes.
                            formattedBytes = String.format("%s%.1f EB", signPrefix, absoluteValue / 1000000.0);
                        }
                    }
                }
            }
        }
        views.remainingCapacity.setText(formattedBytes);
        // Ticked when targetSize is at most the usable space; startInstall reads this box.
        views.remainingCapacityCheckbox.setChecked(!(targetSize > availableSpace));
    }

    /**
     * Binds the views by hand, fills in the static content and refreshes state. When started with
     * install_app, as onActivityResult does on Android S and later, it then clicks the install
     * area at once; otherwise it offers the APK choice. Any Throwable is rethrown unchanged
     * through rethrow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
            ActivityMainBinding binding = null;
            int missingId;
            // The labeled block stops at the first view that is not found. missingId still names
            // that view, so the exception below reports its resource name.
            bind:
            {
                missingId = R.id.app_icon;
                CircleImageView appIcon = root.findViewById(R.id.app_icon);
                if (appIcon == null) break bind;
                missingId = R.id.divider;
                View divider = root.findViewById(R.id.divider);
                if (divider == null) break bind;
                missingId = R.id.help_text_web;
                WebView helpTextWeb = root.findViewById(R.id.help_text_web);
                if (helpTextWeb == null) break bind;
                missingId = R.id.install_app_layout;
                LinearLayout installAppLayout = root.findViewById(R.id.install_app_layout);
                if (installAppLayout == null) break bind;
                missingId = R.id.install_app_text;
                TextView installAppText = root.findViewById(R.id.install_app_text);
                if (installAppText == null) break bind;
                missingId = R.id.middle_guideline;
                Guideline middleGuideline = root.findViewById(R.id.middle_guideline);
                if (middleGuideline == null) break bind;
                missingId = R.id.remaining_capacity;
                TextView remainingCapacity = root.findViewById(R.id.remaining_capacity);
                if (remainingCapacity == null) break bind;
                missingId = R.id.remaining_capacity_checkbox;
                CheckBox remainingCapacityCheckbox = root.findViewById(R.id.remaining_capacity_checkbox);
                if (remainingCapacityCheckbox == null) break bind;
                // The root is used twice in the binding; the cast fails if the layout's root is
                // not a ConstraintLayout.
                ConstraintLayout rootLayout = (ConstraintLayout) root;
                missingId = R.id.sd_card_permissions_checkbox;
                CheckBox sdCardPermissionsCheckbox = root.findViewById(R.id.sd_card_permissions_checkbox);
                if (sdCardPermissionsCheckbox == null) break bind;
                missingId = R.id.sd_permissions_status;
                TextView sdPermissionsStatus = root.findViewById(R.id.sd_permissions_status);
                if (sdPermissionsStatus == null) break bind;
                missingId = R.id.target_app_additional_info;
                TextView targetAppAdditionalInfo = root.findViewById(R.id.target_app_additional_info);
                if (targetAppAdditionalInfo == null) break bind;
                missingId = R.id.target_app_name;
                TextView targetAppName = root.findViewById(R.id.target_app_name);
                if (targetAppName == null) break bind;
                missingId = R.id.top_bar;
                View topBar = root.findViewById(R.id.top_bar);
                if (topBar == null) break bind;
                missingId = R.id.top_bar_bottom;
                View topBarBottom = root.findViewById(R.id.top_bar_bottom);
                if (topBarBottom == null) break bind;
                missingId = R.id.top_bar_guideline;
                Guideline topBarGuideline = root.findViewById(R.id.top_bar_guideline);
                if (topBarGuideline == null) break bind;
                missingId = R.id.website_image;
                ImageView websiteImage = root.findViewById(R.id.website_image);
                if (websiteImage == null) break bind;

                binding = new ActivityMainBinding(rootLayout, appIcon, divider, helpTextWeb,
                        installAppLayout, installAppText, middleGuideline, remainingCapacity,
                        remainingCapacityCheckbox, rootLayout, sdCardPermissionsCheckbox, sdPermissionsStatus,
                        targetAppAdditionalInfo, targetAppName, topBar, topBarBottom, topBarGuideline,
                        websiteImage);
            }
            if (binding == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
            }
            views = binding;
            setContentView(root);

            // The light navigation bar flag exists only from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            views.targetAppName.setText(getString(R.string.target_app_name));

            views.installAppLayout.setOnClickListener(new StartInstallListener(this));

            views.websiteImage.setOnClickListener(new OpenWebsiteListener(this));

            CircleImageView appIcon = views.appIcon;
            Intrinsics.checkNotNullExpressionValue(appIcon, "views.appIcon");
            // try-with-resources closes the asset stream; a missing image asset is ignored and the
            // view keeps its current image.
            try (InputStream iconInput = getAssets().open("images/target_app_icon.png")) {
                appIcon.setImageDrawable(Drawable.createFromStream(
                        iconInput,
                        null
                ));
            } catch (FileNotFoundException ignored) {
            }

            ImageView websiteImage = views.websiteImage;
            Intrinsics.checkNotNullExpressionValue(websiteImage, "views.websiteImage");
            try (InputStream iconInput = getAssets().open("images/website_icon.png")) {
                websiteImage.setImageDrawable(Drawable.createFromStream(
                        iconInput,
                        null
                ));
            } catch (FileNotFoundException ignored) {
            }

            // Runs on touch-down on the storage checkbox and asks for the permission only while it
            // is still needed.
            final class PermissionCheck extends Lambda implements Function0 {
                public PermissionCheck() {
                    super(0);
                }

                @Override public Object invoke() {
                    if (!hasStoragePermission()) {
                        requestStoragePermission();
                    }
                    return Unit.INSTANCE;
                }
            }

            // TouchDownListener consumes the down event, so the checkbox's own touch handling
            // never receives it.
            views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchDownListener(new PermissionCheck()));

            // help_text is rendered as HTML in the WebView.
            views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

            // Must come after binding, since it writes to the views, and before the click below,
            // because startInstall reads mode.
            refreshState();

            Intent intent = getIntent();
            // Restores the choice passed by the restart in onActivityResult; false on a normal
            // start.
            selectedMod = intent.getBooleanExtra("selected_mod", false);
            if (intent.getBooleanExtra("install_app", false)) {
                // performClick runs the StartInstallListener set above without a user tap.
                views.installAppLayout.performClick();
            } else {
                showChoiceDialog();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Refreshes on every return to the screen, e.g. after the user changes a permission in
     * settings or frees space.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    /**
     * Handles only request code 1. A grant resumes a pending install; a denial shows one of two
     * dialogs, depending on whether the system still allows asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            refreshState();
            if (hasStoragePermission()) {
                if (pendingMode == 1) {
                    startInstall();
                }
            } else {
                MaterialDialog dialog;
                // shouldShowRequestPermissionRationale is true when the user denied once but may
                // still be asked; before Android M the else branch is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());

                    dialog.title(
                            R.string.permission_disabled_title,
                            null
                    );
                    dialog.message(
                            R.string.permission_not_granted_message,
                            null, null
                    );
                    dialog.negativeButton(
                            R.string.permission_disabled_negative_button,
                            null, null
                    );
                    dialog.positiveButton(
                            R.string.permission_disabled_positive_button,
                            null, new PermissionDialogListener(0, this)
                    );
                } else {
                    dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());

                    dialog.title(
                            R.string.permission_disabled_title,
                            null
                    );
                    dialog.message(
                            R.string.permission_disabled_message,
                            null, null
                    );
                    dialog.negativeButton(
                            R.string.permission_disabled_negative_button,
                            null, null
                    );
                    dialog.positiveButton(
                            R.string.permission_disabled_positive_button,
                            null, new PermissionDialogListener(1, this)
                    );
                    // Asking again would not show a prompt, so the pending install is dropped and
                    // a later grant does not restart it.
                    pendingMode = 0;
                }
                dialog.show();
            }
        }
    }

    /**
     * Request code 2 is the installer result from extractApk, and request code 3 with RESULT_OK
     * resumes the install; all other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 2) {
            if (requestCode == 3 && resultCode == RESULT_OK) {
                // On Android S and later the activity is relaunched in a fresh task with
                // install_app and the current selectedMod, then the process exits; the new
                // instance clicks the install area in onCreate. Older versions call startInstall
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Context context = getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
                    Intrinsics.checkNotNullParameter(context, "context");
                    android.content.Intent i = new android.content.Intent(context, MainActivity.class);
                    i.putExtra("install_app", true);
                    i.putExtra("selected_mod", selectedMod);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    System.exit(0);
                    // Never reached, because System.exit does not return; it only lets this branch
                    // end in a throw.
                    throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
                }
                startInstall();
            }
            return;
        }

        // The temporary APK folder is removed whether or not the install succeeded.
        File tempFolder = getTempFolder();
        if (tempFolder.exists()) {
            Intrinsics.checkNotNullParameter(tempFolder, "$this$deleteRecursively");
            Intrinsics.checkNotNullParameter(tempFolder, "$this$walkBottomUp");
            FileWalkDirection direction = FileWalkDirection.BOTTOM_UP;
            Intrinsics.checkNotNullParameter(tempFolder, "$this$walk");
            Intrinsics.checkNotNullParameter(direction, "direction");
            // A bottom-up walk yields each file before its directory, so a directory is already
            // empty when its delete is tried. A failed delete does not stop the walk.
            Iterator<File> it = new FileTreeWalk(tempFolder, direction).iterator();
            boolean deleted = true;
            while (it.hasNext()) {
                File file = it.next();
                if (!((file.delete() || !file.exists()) || !deleted)) {
                    deleted = false;
                }
            }
        }

        // After a successful install the target app is launched if it has a launch intent, and
        // this activity finishes; a cancelled or failed install leaves the activity open.
        if (resultCode == RESULT_OK) {
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(getString(R.string.target_app_package_name));
            if (launchIntent != null) {
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            finish();
        }
    }

    /**
     * Copies the chosen APK asset into a new temp file, reporting whole percentages through
     * progress on the calling thread, then starts the system installer for it with request code 2.
     * Checked exceptions pass through rethrow.
     */
    public final void extractApk(Function1<? super Integer, Unit> progress) {
        try {
            File tempFolder = getTempFolder();
            tempFolder.mkdirs();
            // createTempFile adds a unique part to the name, so repeated runs do not overwrite
            // each other's files.
            File apkFile = File.createTempFile("app", ".apk", tempFolder);
            Intrinsics.checkNotNullExpressionValue(apkFile, "createTempFile(\"app\", \".apk\", tempFolder)");

            String assetName = !selectedMod ? "install.apk" : "install_mod.apk";

            // openFd works only for assets stored uncompressed and throws otherwise. The length is
            // read only to scale the progress, and the descriptor is closed right away.
            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
            long totalBytes;
            try {
                totalBytes = descriptor.getLength();
            } catch (Throwable e) {
                CloseableKt.closeFinally(descriptor, e);
                throw e;
            }
            CloseableKt.closeFinally(descriptor, null);

            InputStream input = getAssets().open(assetName);
            try {
                FileOutputStream output = new FileOutputStream(apkFile);
                try {
                    Intrinsics.checkNotNullExpressionValue(input, "input");
                    byte[] buffer = new byte[8192];
                    long totalRead = 0;
                    int bytesRead = input.read(buffer);
                    int progressPercent = 0;
                    while (bytesRead > 0) {
                        totalRead += bytesRead;
                        output.write(buffer, 0, bytesRead);
                        // Progress is reported only when the whole percentage changes. For a
                        // 1,000,000-byte asset, the first 8192-byte chunk gives 0 and is skipped,
                        // and the second (16,384 bytes) gives 1. The multiplication is done in
                        // long before the division.
                        int newProgress = (int) (100*totalRead / totalBytes);
                        if (newProgress != progressPercent) {
                            progress.invoke(newProgress);
                            progressPercent = newProgress;
                        }
                        bytesRead = input.read(buffer);
                    }
                } catch (Throwable e) {
                    // closeFinally closes the stream and attaches any close failure to the
                    // original exception as a suppressed one.
                    CloseableKt.closeFinally(output, e);
                    throw e;
                }
                CloseableKt.closeFinally(output, null);
            } catch (Throwable e) {
                CloseableKt.closeFinally(input, e);
                throw e;
            }
            CloseableKt.closeFinally(input, null);

            Intent uriIntent = new Intent("android.intent.action.INSTALL_PACKAGE");

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is this package's name plus ".fileprovider"; the read-URI grant
                // below lets the installer open the file.
                uri = FileProvider.getUriForFile(this, Intrinsics.stringPlus(getPackageName(), ".fileprovider"), apkFile);
                Intrinsics.checkNotNullExpressionValue(uri, "{\n            FileProvid\u2026rovider\", file)\n        }");
            } else {
                uri = Uri.fromFile(apkFile);
                Intrinsics.checkNotNullExpressionValue(uri, "{\n            Uri.fromFile(file)\n        }");
            }
            uriIntent.setData(uri);
            uriIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // EXTRA_RETURN_RESULT makes the installer report its outcome back to onActivityResult.
            uriIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
            startActivityForResult(uriIntent, 2);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it, because the cast to T is erased
     * and never checked. The RuntimeException return type lets callers write "throw rethrow(e)",
     * so their branch visibly ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Reads the JSON index infoAssetsFile, which lists entries by name and size, then copies each
     * asset assetFolder/name into targetFolder/name, creating parent directories as needed.
     * Progress is the share of all listed bytes copied so far, in whole percents, reported each
     * time it rises.
     */
    public final void extractAssetFiles(final String assetFolder, String infoAssetsFile, final File targetFolder, final Function1<? super Integer, Unit> progress) {
        try {
            ArrayList<FileEntry> decoded;
            InputStream input = getAssets().open(infoAssetsFile);
            Intrinsics.checkNotNullExpressionValue(input, "assets.open(infoAssetsFile)");
            try {
                Intrinsics.checkNotNullParameter(input, "input");
                decoded = new ArrayList<>();
                // Expects a top-level array of objects; a missing "name" becomes "" and a missing
                // "size" becomes 0.
                JsonReader json = new JsonReader(new InputStreamReader(input, Charsets.UTF_8));
                json.beginArray();

                while (json.hasNext()) {
                    json.beginObject();
                    String name = "";
                    long size = 0;
                    while (json.hasNext()) {
                        String key = json.nextName();
                        if (Intrinsics.areEqual(key, "name")) {
                            name = json.nextString();
                            Intrinsics.checkNotNullExpressionValue(name, "json.nextString()");
                        } else if (Intrinsics.areEqual(key, "size")) {
                            size = json.nextLong();
                        }
                    }
                    decoded.add(new FileEntry(name, size));
                    json.endObject();
                }

                json.endArray();
            } catch (Throwable e) {
                CloseableKt.closeFinally(input, e);
                throw e;
            }
            CloseableKt.closeFinally(input, null);

            long totalBytes = 0;
            Intrinsics.checkNotNullParameter(decoded, "$this$asSequence");

            for (FileEntry entry : decoded) {
                Intrinsics.checkNotNullParameter(entry, "it");
                totalBytes += entry.size;
            }

            long totalCopied = 0;
            // Starting at -1 makes the 0% value below get reported before any copying.
            long progressPercent = -1;
            // totalBytes is the sum of the listed sizes, not of the actual asset lengths.
            long newProgress = 100*totalCopied / totalBytes;
            if (newProgress > progressPercent) {
                progressPercent = newProgress;
                progress.invoke((int) progressPercent);
            }

            int BUFFER_SIZE = 1024*8;
            byte[] buffer = new byte[BUFFER_SIZE];
            InputStream archiveInput = null;

            int opens = 1;
            try {
                for (FileEntry entry : decoded) {
                    String entryName = entry.name;
                    File targetFile = new File(targetFolder, entryName);
                    File parent = targetFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    // Each entry is read from its own asset, which is opened at the entry's first read.
                    if (archiveInput != null) {
                        archiveInput.close();
                        archiveInput = null;
                    }
                    // The output file is created even for a size-0 entry; such an entry never
                    // opens its asset and ends up as an empty file.
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    try {
                        long fileSize = entry.size;
                        // The copy follows the listed size: a 20,000-byte entry is copied in
                        // chunks of 8192, 8192 and 3616 bytes, and bytes past the listed size are
                        // never read.
                        while (fileSize > 0) {
                            int currentRead = (int) Math.min(fileSize, BUFFER_SIZE);
                            if (!(currentRead <= BUFFER_SIZE)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            int currentReadLeft = currentRead;
                            // Fills the whole chunk before writing it, reading into the buffer at
                            // the offset already filled.
                            while (currentReadLeft > 0) {
                                if (archiveInput == null) {
                                    if (archiveInput != null) {
                                        archiveInput.close();
                                    }
                                    // Entry names are used as given, joined to assetFolder with
                                    // "/".
                                    archiveInput = getAssets().open(assetFolder + "/" + entryName);
                                    opens++;
                                }

                                Intrinsics.checkNotNull(archiveInput);
                                int readBytes = archiveInput.read(buffer, currentRead - currentReadLeft,
                                        currentReadLeft);
                                // A short read goes on where it stopped; an asset that ends before
                                // its listed size fails the copy.
                                if (readBytes < 0) {
                                    throw new EOFException(assetFolder + "/" + entryName);
                                }
                                if (readBytes > 0) {
                                    currentReadLeft -= readBytes;
                                }
                            }
                            fileOutputStream.write(buffer, 0, currentRead);
                            totalCopied += currentRead;
                            // For example, 3,000 of 12,000 total bytes gives 25.
                            newProgress = 100*totalCopied / totalBytes;
                            if (newProgress > progressPercent) {
                                progressPercent = newProgress;
                                progress.invoke((int) progressPercent);
                            }
                            fileSize = fileSize - currentRead;
                        }
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(fileOutputStream, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(fileOutputStream, null);
                }
            } catch (Throwable e) {
                // Closes the current asset stream on any failure before rethrowing; the inner
                // handler has already closed the output file.
                if (archiveInput != null) {
                    archiveInput.close();
                }
                throw e;
            }

            if (archiveInput != null) {
                archiveInput.close();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * On Android N and later the folder sits in internal cache and is shared through FileProvider;
     * earlier versions use a hidden folder in external cache, paired with the plain file Uri in
     * extractApk. There, a missing external cache makes checkNotNull throw a NullPointerException.
     */
    public final File getTempFolder() {
        File folder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            folder = new File(getCacheDir(), "target_app");
        } else {
            File externalCacheDir = getExternalCacheDir();
            Intrinsics.checkNotNull(externalCacheDir);
            folder = new File(externalCacheDir, ".temp");
        }
        return folder;
    }

    /**
     * True when the json_info asset folder contains exactly external_data.json; a null listing
     * counts as empty. hasStoragePermission uses it.
     */
    public final boolean hasExternalDataJson() {
        try {
            String[] files = getAssets().list("json_info");
            return ArraysKt.contains(files == null ? new String[0] : files, "external_data.json");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same check as hasExternalDataJson, for obb.json.
     */
    public final boolean hasObbJson() {
        try {
            String[] files = getAssets().list("json_info");
            return ArraysKt.contains(files == null ? new String[0] : files, "obb.json");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Turns a view's touch stream into one callback per finger-down.
     */
    public static final class TouchDownListener implements View.OnTouchListener {
        public final Function0<Unit> onTouchDown;

        public TouchDownListener(Function0<Unit> onTouchDown) {
            Intrinsics.checkNotNullParameter(onTouchDown, "onTouchDown");
            this.onTouchDown = onTouchDown;
        }

        /**
         * Returns true only for ACTION_DOWN, consuming it; every other action returns false and
         * goes on to the view's normal handling.
         */
        @Override public boolean onTouch(View v, MotionEvent event) {
            Intrinsics.checkNotNullParameter(v, "v");
            Intrinsics.checkNotNullParameter(event, "event");
            final boolean handled;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchDown.invoke();
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
    }
}
