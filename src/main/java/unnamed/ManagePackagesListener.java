package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanredex.container.MainActivity;

/**
 * The positive button of the install-permission dialog: it opens the settings screen where this
 * app may be allowed to install packages. MainActivity.onActivityResult takes its result, request
 * code 3.
 */
public final class ManagePackagesListener extends wh implements dh<ze, cg> {
    private final MainActivity activity;

    public ManagePackagesListener(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override public cg c(ze dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        return cg.a;
    }
}
