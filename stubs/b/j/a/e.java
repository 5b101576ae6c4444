// Stand-in for the obfuscated FragmentActivity (b.j.a.e): a framework activity.
package b.j.a;

public class e extends android.app.Activity {
}
