// Stand-in for the outside base class z of MainActivity, which no registry serves under this
// name. All that MainActivity calls on it is android.app.Activity's.
package unnamed;

import android.app.Activity;

public class z extends Activity {
}
