// Stand-in for a support-library class that the app's code names by its shrunk name, which no
// package serves: it hands on to the real ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
