// Stand-in for the obfuscated AlertDialog (b.a.k.i) and its builder (b.a.k.i.a_2): a framework
// alert dialog built from the builder's parameters.
package b.a.k;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertController;

public class i extends android.app.AlertDialog {
    public final AlertController d = new AlertController();

    public i(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d.o = getButton(BUTTON_POSITIVE);
    }

    /** AlertDialog.Builder. */
    public static class a_2 {
        public final AlertController.b_2 a;

        public a_2(Context context) {
            a = new AlertController.b_2(context);
        }

        /** setIconAttribute. */
        public a_2 b(int attrId) {
            a.e = attrId;
            return this;
        }

        /** setTitle. */
        public a_2 f(int titleRes) {
            a.f = a.a.getText(titleRes);
            return this;
        }

        /** setPositiveButton. */
        public a_2 e(CharSequence text, DialogInterface.OnClickListener listener) {
            a.i = text;
            a.j = listener;
            return this;
        }

        public a_2 d(int textRes, DialogInterface.OnClickListener listener) {
            return e(a.a.getText(textRes), listener);
        }

        /** setNegativeButton. */
        public a_2 c(CharSequence text, DialogInterface.OnClickListener listener) {
            a.k = text;
            a.l = listener;
            return this;
        }

        /** create. */
        public i a() {
            i dialog = new i(a.a);
            if (a.c != 0) dialog.setIcon(a.c);
            else if (a.e != 0) dialog.setIconAttribute(a.e);
            dialog.setTitle(a.f);
            dialog.setMessage(a.h);
            if (a.u == null && a.t != 0) a.u = LayoutInflater.from(a.a).inflate(a.t, null);
            if (a.u != null) {
                if (a.v) dialog.setView(a.u, 0, 0, 0, 0);
                else dialog.setView(a.u);
            }
            if (a.i != null) dialog.setButton(BUTTON_POSITIVE, a.i, a.j);
            if (a.k != null) dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            dialog.setCancelable(a.m);
            return dialog;
        }

        /** show. */
        public i g() {
            i dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
