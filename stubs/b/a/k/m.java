// Stand-in for the obfuscated AppCompatDelegate implementation (b.a.k.m): holds the activity,
// its window and window callback, and the support action bar.
package b.a.k;

import android.app.Activity;
import android.view.MenuInflater;
import android.view.Window;

public class m {
    /** The host activity. */
    public final Object d;
    /** The window's own callback. */
    public final Window.Callback e;
    /** The window. */
    public final Window c_4;
    /** The support action bar. */
    public a_2 g_2;
    /** The menu inflater, rebuilt when the action bar changes. */
    public MenuInflater h;

    public m(Activity activity) {
        d = activity;
        c_4 = activity.getWindow();
        e = c_4.getCallback();
    }

    /** initWindowDecorActionBar: a theme without an action bar gives no decor action bar. */
    public void x() {
        if (g_2 == null && c_4.hasFeature(Window.FEATURE_ACTION_BAR)) {
            g_2 = new x();
        }
    }

    /** invalidateOptionsMenu. */
    public void e() {
        ((Activity) d).invalidateOptionsMenu();
    }
}
