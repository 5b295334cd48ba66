// Stand-in for the outside helper af, which no registry serves under this name: closing a
// resource after a possible error, and searching an array.
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

public final class af {
    private af() {
    }

    /** Closes closeable; an error in closing is added to cause as suppressed when one is given. */
    public static void a(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    public static <T> boolean b(T[] array, T element) {
        return Arrays.asList(array).contains(element);
    }
}
