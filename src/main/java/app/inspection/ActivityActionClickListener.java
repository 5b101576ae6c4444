package app.inspection;

import android.app.Activity;
import android.view.View;

/**
 * Opens a dialog on the host's context, which is cast to Activity. Any failure there is printed
 * and the click is dropped.
 */
public class ActivityActionClickListener implements View.OnClickListener {
    public final SelectionFragment host;

    @Override
    public void onClick( View v ) {
        SelectionFragment host = this.host;
        try {
            (new c.b.b.v.a.a_2( (Activity)host.context )).a();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public ActivityActionClickListener( SelectionFragment host ) {
        this.host = host;
    }
}
