// Stand-in for androidx.appcompat.app.AlertController (not served as a jar): the dialog's
// positive button, and the builder's parameters (AlertController.b_2).
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class AlertController {
    /** The positive button, once the dialog is shown. */
    public Button o;

    /** AlertParams. */
    public static class b_2 {
        public final Context a;
        /** Icon resource and icon attribute. */
        public int c;
        public int e;
        public CharSequence f;
        public CharSequence h;
        /** Positive and negative buttons. */
        public CharSequence i;
        public DialogInterface.OnClickListener j;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        /** Cancelable. */
        public boolean m = true;
        /** Custom view layout, custom view and whether it keeps no spacing. */
        public int t;
        public View u;
        public boolean v;

        public b_2(Context context) {
            a = context;
        }
    }
}
