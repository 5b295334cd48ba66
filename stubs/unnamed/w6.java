// Stand-in for the outside class w6, which no registry serves under this name: content URIs from
// the FileProvider of an authority, handed on to androidx.core's FileProvider.
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class w6 {
    private final Context context;
    private final String authority;

    private w6(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static w6 a(Context context, String authority) {
        return new w6(context, authority);
    }

    public Uri b(File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
