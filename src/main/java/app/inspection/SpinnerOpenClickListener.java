/*
 * Opens the unit spinner programmatically when a view is clicked, finding it again in the host's
 * root view and storing it on the host; a missing view or any other failure is printed and
 * ignored.
 */
package app.inspection;

import android.view.View;
import android.widget.Spinner;

import ixvilor.movil.inocuidad2.R;

public class SpinnerOpenClickListener implements View.OnClickListener {
    public final SelectionFragment host;

    @Override
    public void onClick( View view ) {
        SelectionFragment host = this.host;
        try {
            host.unitSpinner = (Spinner)host.rootView.findViewById( R.id.spin_list );
            host.unitSpinner.performClick();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public SpinnerOpenClickListener( SelectionFragment host ) {
        this.host = host;
    }
}
