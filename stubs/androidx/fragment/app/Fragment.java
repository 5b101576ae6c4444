// Stand-in for androidx.fragment.app.Fragment (not served as a jar): a framework fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
