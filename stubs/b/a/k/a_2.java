// Stand-in for the obfuscated support ActionBar (b.a.k.a_2).
package b.a.k;

public abstract class a_2 {
    /** onDestroy: nothing is held, so nothing is released. */
    public void h() {
    }
}
