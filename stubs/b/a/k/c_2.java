// Stand-in for the obfuscated ActionBarDrawerToggle (b.a.k.c_2): the toolbar's navigation
// button opens and closes the start drawer, and the icon follows the drawer's state.
package b.a.k;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class c_2 implements DrawerLayout.DrawerListener {
    /** Sets the toolbar's navigation icon. */
    public final ToolbarDelegate a;
    public final DrawerLayout b;
    public final b.a.m.a.d_2 c;
    /** Drawer indicator enabled. */
    public boolean e = true;
    /** Open and close descriptions. */
    public final int f;
    public final int g;
    /** Warned once that the navigation icon is hidden. */
    public boolean i;

    public c_2(Activity activity, DrawerLayout drawerLayout, final Toolbar toolbar, int openRes, int closeRes) {
        a = new ToolbarDelegate(toolbar);
        b = drawerLayout;
        c = new b.a.m.a.d_2(activity);
        f = openRes;
        g = closeRes;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.n(GravityCompat.START)) {
                    b.b(GravityCompat.START);
                } else {
                    b.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /** setPosition: 0 closed, 1 open. */
    public void e(float position) {
        c.setProgress(position);
    }

    @Override
    public void onDrawerOpened(View drawer) {
        e(1.0f);
        a.c(c, g);
    }

    @Override
    public void onDrawerClosed(View drawer) {
        e(0.0f);
        a.c(c, f);
    }

    public static class ToolbarDelegate {
        public final Toolbar toolbar;

        public ToolbarDelegate(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        /** isNavigationVisible. */
        public boolean b() {
            return toolbar.getNavigationIcon() != null || toolbar.getVisibility() == View.VISIBLE;
        }

        /** setActionBarUpIndicator. */
        public void c(android.graphics.drawable.Drawable indicator, int descriptionRes) {
            toolbar.setNavigationIcon(indicator);
            toolbar.setNavigationContentDescription(descriptionRes);
        }
    }
}
