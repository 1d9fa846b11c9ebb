// Stand-in for a support-library menu-item helper that the app's code names by its shrunk name,
// which no package serves: it hands on to the real MenuItemCompat, showing a progress bar in
// place of the item while a refresh runs.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.ixrador.kidssngoffln.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
