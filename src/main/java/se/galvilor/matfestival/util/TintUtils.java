package se.galvilor.matfestival.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class TintUtils {

    /**
     * Tints the icons of a menu's items white, to stand out on the dark action bar.
     */
    public static void applyTint(Activity activity, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, Color.WHITE);
                item.setIcon(icon);
            }
        }
    }

}
