// Stand-in for the obfuscated androidx Fragment base of the screens (b.j.a.d_2): a framework
// fragment whose onCreateView calls J, with the short names the screens call.
package b.j.a;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class d_2 extends androidx.fragment.app.Fragment {

    /** onCreateView. */
    public View J(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return J(inflater, container, savedInstanceState);
    }

    /** getActivity. */
    public final e d() {
        return (e) getActivity();
    }

    /** getString. */
    public final String t(int resId) {
        return getString(resId);
    }

    /** getString with format arguments. */
    public final String u(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    /** getResources. */
    public final Resources q() {
        return getResources();
    }

    /** isVisible. */
    public final boolean A() {
        return isVisible();
    }
}
