// Stand-in for the outside helper vh, which no registry serves under this name: null checks that
// throw with the message given, equality and string concatenation.
package unnamed;

import java.util.Objects;

public final class vh {
    private vh() {
    }

    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static void c(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** Checks a value that an expression returned; message is that expression. */
    public static void d(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message + " must not be null");
        }
    }

    /** Checks a parameter; name is the parameter's name. */
    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static String i(String prefix, Object value) {
        return prefix + value;
    }
}
