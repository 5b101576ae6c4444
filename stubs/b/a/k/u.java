// Stand-in for the obfuscated toolbar action bar (b.a.k.u): shows the title on the toolbar and
// keeps the window callback.
package b.a.k;

import android.view.Window;

import androidx.appcompat.widget.Toolbar;

public class u extends a_2 {
    /** The window callback that the window keeps using. */
    public final Window.Callback c;

    public u(Toolbar toolbar, CharSequence title, Window.Callback callback) {
        toolbar.setTitle(title);
        c = callback;
    }
}
