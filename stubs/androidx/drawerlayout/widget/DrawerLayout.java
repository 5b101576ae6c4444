// Stand-in for androidx.drawerlayout.widget.DrawerLayout (not served as a jar): a frame whose
// child laid out at the start edge is the drawer, shown over the content while open.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawer);

        void onDrawerClosed(View drawer);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View drawer(int gravity) {
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            int childGravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
            if (childGravity != -1 && (childGravity & gravity) == gravity) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View start = drawer(Gravity.START);
        if (start != null) {
            start.setVisibility(View.GONE);
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public boolean isDrawerOpen(int gravity) {
        View d = drawer(gravity);
        return d != null && d.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(int gravity) {
        View d = drawer(gravity);
        if (d != null && d.getVisibility() != View.VISIBLE) {
            d.setVisibility(View.VISIBLE);
            d.bringToFront();
            if (listener != null) listener.onDrawerOpened(d);
        }
    }

    public void closeDrawer(int gravity) {
        View d = drawer(gravity);
        if (d != null && d.getVisibility() == View.VISIBLE) {
            d.setVisibility(View.GONE);
            if (listener != null) listener.onDrawerClosed(d);
        }
    }
}
