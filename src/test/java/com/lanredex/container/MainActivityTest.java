/*
 * Robolectric tests drive MainActivity through creation, resume, its dialogs, the permission
 * results and the whole install. Each test starts the activity with start(), which also stores the
 * controller for later pause and resume calls. The install runs on an executor, so awaitInstaller
 * polls the main looper until the installer intent appears. Checks then compare the bytes the
 * installer receives and the copied data files with the bundled assets.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.androeed.installer_com.my.evolution.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package of the target app. The install copies files into Android/data and Android/obb
     * folders named after it, and installTarget registers a build of it.
     */
    private static final String TARGET = "com.my.evolution.android";

    /**
     * Only the latest activity's controller is kept, because each start() overwrites it.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        // setup() runs create through resume, so dialogs shown in onCreate already exist when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent());
    }

    private static void grantStorage() {
        // Granted on the application's shadow, so permission checks pass for every activity the
        // test starts afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Permission and leave to install given, and room on the device whatever this disk has. */
    private static void allowInstall(MainActivity activity) {
        grantStorage();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A ticked capacity box passes the space check, so the test does not depend on the host
        // disk's free space.
        activity.views.remainingCapacityCheckbox.setChecked(true);
    }

    /** Waits for the executor to hand the APK to the installer, then runs the posted UI updates. */
    private static IntentForResult awaitInstaller(MainActivity activity) {
        // Deadline 10 seconds ahead: 10_000_000_000 ns.
        long end = System.nanoTime() + 10_000_000_000L;
        IntentForResult started;
        do {
            // Runs the UI updates the executor posted, so main-thread steps that precede the
            // installer start can happen.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started == null && System.nanoTime() < end);
        // One more pass, so progress posted just before the installer started, such as "Install
        // 100%", is on screen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout started is still null, and this fails with the message.
        assertNotNull("the installer was not started", started);
        return started;
    }

    private static byte[] bytes(InputStream input) throws Exception {
        // Try-with-resources closes the stream even when the read throws.
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    private static byte[] asset(MainActivity activity, String name) throws Exception {
        return bytes(activity.getAssets().open(name));
    }

    private static byte[] installedApk(MainActivity activity, IntentForResult started) throws Exception {
        // The intent's data is a content URI, served by the FileProvider attached in
        // attachFileProvider, so this reads the APK bytes handed to the installer.
        return bytes(activity.getContentResolver().openInputStream(started.intent.getData()));
    }

    private static Dialog latestDialog() {
        // Null when no dialog has been shown in this test, which startWithExtrasInstallsModAtOnce
        // relies on.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A dialog button's listener runs from the main looper, as on a device. */
    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Runs the listener work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void installTarget(MainActivity activity, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        // Tests compare this version code with the bundled build: 99 makes the row read Update,
        // 100 makes it read Install.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The provider that the sandbox keeps from the test before still serves that test's folders:
     * a new one serves this test's.
     */
    @Before
    public void attachFileProvider() {
        ProviderInfo info = new ProviderInfo();
        // Must match the authority the activity uses for the APK URI, or the content URI cannot be
        // opened.
        info.authority = "com.androeed.installer_com.my.evolution.android.fileprovider";
        // FileProvider refuses to attach unless grantUriPermissions is set.
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    @Test
    public void startShowsTargetAppAndDeviceState() {
        MainActivity activity = start();
        assertEquals("Target App", activity.views.targetAppName.getText().toString());
        // 5.0 MiB is 5 × 1024 × 1024 = 5242880 bytes, the same threshold checked against free
        // space below.
        assertEquals("Version 1.0.0, 5.0 MiB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals("Storage permission not granted", activity.views.sdPermissionsStatus.getText().toString());
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        // The pattern accepts an optional minus sign, then digits and dots, then one of the listed
        // units.
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("-?[0-9.]+ (B|kB|MB|GB|TB|PB|EB)"));
        long free = activity.getExternalFilesDir(null).getUsableSpace();
        // The box is ticked exactly when usable space covers the 5242880-byte size.
        assertEquals(free >= 5242880, activity.views.remainingCapacityCheckbox.isChecked());
        assertEquals(activity.getString(R.string.help_text), shadowOf(activity.views.helpTextWeb).getLastLoadData().data);

        // On resume the screen is refreshed: an older target build makes it an update, the same one
        // an install again.
        installTarget(activity, 99);
        grantStorage();
        // Pausing and resuming runs onResume, which refreshes the row text and the permission
        // views.
        controller.pause().resume();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals("Storage permission granted", activity.views.sdPermissionsStatus.getText().toString());
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        installTarget(activity, 100);
        controller.pause().resume();
        assertEquals("Install", activity.views.installAppText.getText().toString());
    }

    @Test
    public void choiceDialogPicksModOrOriginal() throws Exception {
        MainActivity activity = start();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.choose_message), text(dialog, android.R.id.message));
        // button1 is the positive choice and installs install_mod.apk; button2 below installs
        // install.apk.
        click(dialog, android.R.id.button1);
        allowInstall(activity);
        activity.views.installAppLayout.performClick();
        assertArrayEquals(asset(activity, "install_mod.apk"), installedApk(activity, awaitInstaller(activity)));

        activity = start();
        click(latestDialog(), android.R.id.button2);
        allowInstall(activity);
        activity.views.installAppLayout.performClick();
        assertArrayEquals(asset(activity, "install.apk"), installedApk(activity, awaitInstaller(activity)));
    }

    @Test
    public void installCopiesDataAndHandsApkToInstaller() throws Exception {
        MainActivity activity = start();
        allowInstall(activity);
        activity.views.installAppLayout.performClick();
        // The row is disabled as soon as the install starts, before the executor finishes, so a
        // second tap cannot start it again.
        assertFalse(activity.views.installAppLayout.isEnabled());
        IntentForResult started = awaitInstaller(activity);

        assertEquals("android.intent.action.INSTALL_PACKAGE", started.intent.getAction());
        // Request code 2 is the one onActivityResult handles in
        // installerResultDeletesApkAndLaunchesTarget.
        assertEquals(2, started.requestCode);
        assertEquals("content", started.intent.getData().getScheme());
        assertArrayEquals(asset(activity, "install.apk"), installedApk(activity, started));
        // The last progress posted before the installer started reads 100%.
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());

        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        File data = new File(android, "data/" + TARGET);
        assertArrayEquals(asset(activity, "external_data/files/settings.txt"), Files.readAllBytes(new File(data, "files/settings.txt").toPath()));
        assertArrayEquals(asset(activity, "external_data/data.bin"), Files.readAllBytes(new File(data, "data.bin").toPath()));
        File obb = new File(android, "obb/" + TARGET);
        // Names follow the main and patch .obb pattern, with the version number and the target
        // package.
        for (String name : new String[]{"main.100." + TARGET + ".obb", "patch.100." + TARGET + ".obb"}) {
            assertArrayEquals(asset(activity, "obb/" + name), Files.readAllBytes(new File(obb, name).toPath()));
        }
    }

    @Test
    public void installStopsAtSpaceThenAtInstallPermission() {
        MainActivity activity = start();
        allowInstall(activity);
        // Unticking the box makes the space check fail. The row stays enabled so the user can try
        // again.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        assertEquals(activity.getString(R.string.need_space_on_device_title), text(latestDialog(), R.id.md_text_title));
        assertTrue(activity.views.installAppLayout.isEnabled());

        activity.views.remainingCapacityCheckbox.setChecked(true);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.views.installAppLayout.performClick();
        Dialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.manage_package_installation_title), text(dialog, R.id.md_text_title));
        // No settings screen has been opened before the dialog's button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        click(dialog, R.id.md_button_positive);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        // Request code 3 is the one ManagePackagesListener sends.
        assertEquals(3, settings.requestCode);
    }

    @Test
    public void installerResultDeletesApkAndLaunchesTarget() throws Exception {
        MainActivity activity = start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TARGET);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = TARGET;
        resolve.activityInfo.name = TARGET + ".Main";
        // Launching the target needs a resolvable launcher intent for its package, so one is
        // registered here.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, resolve);

        File temp = activity.getTempFolder();
        assertTrue(new File(temp, "sub").mkdirs());
        assertTrue(new File(temp, "sub/app.apk").createNewFile());
        // A cancelled result still deletes the temp folder, including the nested subfolder, but
        // does not finish the activity.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(temp.exists());
        assertFalse(activity.isFinishing());

        assertTrue(new File(temp, "app.apk").getParentFile().mkdirs());
        // An OK result deletes the folder, starts the target's launcher activity and finishes.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertFalse(temp.exists());
        assertEquals(TARGET, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithExtrasInstallsModAtOnce() throws Exception {
        grantStorage();
        // Both permissions are set before start, because with the extras the install begins during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = start(new Intent().putExtra("install_app", true).putExtra("selected_mod", true));
        // With the extras set, the mod-or-original choice dialog is never shown.
        assertNull(latestDialog());
        assertArrayEquals(asset(activity, "install_mod.apk"), installedApk(activity, awaitInstaller(activity)));
    }

    @Test
    public void storagePermissionIsAskedAndDenialHandled() {
        MainActivity activity = start();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A touch down on the permission box is enough to request the permission with request code
        // 1.
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Denied while the rationale may be shown: the dialog asks again.
        activity.views.installAppLayout.performClick();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        // -1 is PERMISSION_DENIED; 0, used below, is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, permissions, new int[]{-1});
        Object asked = shadowOf(activity).getLastRequestedPermission();
        Dialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.permission_not_granted_message), text(dialog, R.id.md_text_message));
        click(dialog, R.id.md_button_positive);
        // Compared by identity, so this shows the positive button made a new request.
        assertTrue(asked != shadowOf(activity).getLastRequestedPermission());

        // Denied for good: the dialog opens the app's settings, and the pending install is dropped.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(1, permissions, new int[]{-1});
        click(latestDialog(), R.id.md_button_positive);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        allowInstall(activity);
        // The pending install was dropped by the earlier denial, so granting here only updates the
        // status and the row stays enabled.
        activity.onRequestPermissionsResult(1, permissions, new int[]{0});
        assertEquals("Storage permission granted", activity.views.sdPermissionsStatus.getText().toString());
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    @Test
    public void grantedPermissionResumesPendingInstall() {
        MainActivity activity = start();
        // Without permission the tap only records a pending install, so the row stays enabled.
        activity.views.installAppLayout.performClick();
        assertTrue(activity.views.installAppLayout.isEnabled());
        allowInstall(activity);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // The grant resumes the pending install, which disables the row.
        assertFalse(activity.views.installAppLayout.isEnabled());
        // Waits until the executor finishes, so no extraction is still running when the test ends.
        awaitInstaller(activity);
    }

    @Test
    public void websiteImageOpensWebsite() {
        MainActivity activity = start();
        activity.views.websiteImage.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URI comes from the website_url string resource.
        assertEquals(Uri.parse("https://example.com/"), browser.getData());
    }
}
