// Stand-in for the outside class li, which no registry serves under this name: the charsets.
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class li {
    public static final Charset a = StandardCharsets.UTF_8;

    private li() {
    }
}
