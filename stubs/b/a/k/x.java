// Stand-in for the obfuscated window-decor action bar (b.a.k.x).
package b.a.k;

public class x extends a_2 {
}
