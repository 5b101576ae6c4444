// Stand-in for the obfuscated AppCompatSpinner (b.a.p.w): a framework spinner.
package b.a.p;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class w extends Spinner {
    public w(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
