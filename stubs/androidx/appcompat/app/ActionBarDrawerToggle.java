// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle (not served as a jar): the toolbar's
// navigation button opens and closes the start drawer, and the icon follows the drawer's state.
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Toolbar toolbar;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable slider;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;
    /** Warned once that the navigation icon is hidden. */
    private boolean warnedForDisplayHomeAsUp;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, final Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.toolbar = toolbar;
        this.drawerLayout = drawerLayout;
        slider = new DrawerArrowDrawable(activity);
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        // Unlike the library's toggle, this listener ignores the drawer's lock mode and has no
        // switch for the drawer indicator, so each click opens or closes the start drawer even
        // when it is locked.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /** Sets the icon and its description from whether the drawer is open now. */
    public void syncState() {
        setPosition(drawerLayout.isDrawerOpen(GravityCompat.START) ? 1.0f : 0.0f);

        int resID = drawerLayout.isDrawerOpen(GravityCompat.START)
                ? closeDrawerContentDescRes
                : openDrawerContentDescRes;
        if (!warnedForDisplayHomeAsUp && !isNavigationVisible()) {
            Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon"
                    + " is not visible. You may need to call"
                    + " actionbar.setDisplayHomeAsUpEnabled(true);");
            // Setting the flag makes the warning appear only once for this toggle.
            warnedForDisplayHomeAsUp = true;
        }
        setActionBarUpIndicator(slider, resID);
    }

    /** 0 closed, 1 open. */
    private void setPosition(float position) {
        slider.setProgress(position);
    }

    @Override
    public void onDrawerOpened(View drawer) {
        setPosition(1.0f);
        setActionBarUpIndicator(slider, closeDrawerContentDescRes);
    }

    @Override
    public void onDrawerClosed(View drawer) {
        setPosition(0.0f);
        setActionBarUpIndicator(slider, openDrawerContentDescRes);
    }

    private boolean isNavigationVisible() {
        return toolbar.getNavigationIcon() != null || toolbar.getVisibility() == View.VISIBLE;
    }

    private void setActionBarUpIndicator(Drawable indicator, int descriptionRes) {
        toolbar.setNavigationIcon(indicator);
        toolbar.setNavigationContentDescription(descriptionRes);
    }
}
