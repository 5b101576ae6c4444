/*
 * Starts a ZXing barcode scan when a view is clicked, using the host SelectionFragment's context
 * as the Activity; any failure, such as that context not being an Activity, is printed and
 * ignored.
 */
package app.inspection;

import android.app.Activity;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

public class ActivityActionClickListener implements View.OnClickListener {
    public final SelectionFragment host;

    @Override
    public void onClick( View v ) {
        SelectionFragment host = this.host;
        try {
            (new IntentIntegrator( (Activity)host.context )).initiateScan();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public ActivityActionClickListener( SelectionFragment host ) {
        this.host = host;
    }
}
