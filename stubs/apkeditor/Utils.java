// Stand-in for a helper that a modding tool injected into the splash screen: shows the given text as a toast.
package apkeditor;

import android.content.Context;
import android.widget.Toast;

public class Utils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
