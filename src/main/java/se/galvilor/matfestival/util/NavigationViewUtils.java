/*
 * Marks a navigation menu item as checked and runs the selection listener for it, as if the user
 * had tapped it.
 */
package se.galvilor.matfestival.util;

import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

public class NavigationViewUtils {

    public static void setCheckedItem(NavigationView view, NavigationView.OnNavigationItemSelectedListener listener, @IdRes int id) {
        final MenuItem item = view.getMenu().findItem(id);
        // An id not in the menu is ignored: nothing is checked and the listener is not called.
        if (item != null) {
            view.setCheckedItem(id);
            listener.onNavigationItemSelected(item);
        }
    }

}
