// Stand-in for a helper that a modding tool injected into the splash screen, called before super.onCreate.
// What it did is unknown; here it does nothing.
package unnamed;

import android.app.Activity;

public class save {
    public static void m(Activity activity) {
    }
}
