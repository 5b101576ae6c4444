/*
 * Forwards each click on the view it is attached to to ReportFragment.fnGenerar, passing the
 * clicked view along.
 */
package app.inspection;

import android.view.View;

public class GenerateClickListener implements View.OnClickListener {
    public final ReportFragment frag;

    public GenerateClickListener(ReportFragment frag) {
        this.frag = frag;
    }

    @Override
    public void onClick(View v) {
        frag.fnGenerar(v);
    }
}
