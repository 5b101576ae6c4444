// Stand-in for the obfuscated AppCompatActivity (b.a.k.j): a framework activity with a delegate.
package b.a.k;

public class j extends b.j.a.e {
    private m delegate;

    /** getDelegate. */
    public m p() {
        if (delegate == null) {
            delegate = new m(this);
        }
        return delegate;
    }
}
