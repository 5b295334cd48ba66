// Stand-in for the outside helper v6, which no registry serves under this name: it hands on to
// androidx.core's ContextCompat.
package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class v6 {
    private v6() {
    }

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
