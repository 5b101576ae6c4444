/*
 * Shows a modal alert in the helper's context with the app icon, a title, a message and one OK
 * button that only dismisses it. As a Runnable it can be handed to the UI thread, where dialogs
 * must be built and shown.
 */
package app.inspection;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ixvilor.movil.inocuidad2.R;

public class MessageRunnable implements Runnable {
    public final InspectionHelper helper;
    public final String title;
    public final String message;

    public MessageRunnable(InspectionHelper helper, String title, String message) {
        this.helper = helper;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(helper.context);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setTitle(title);
        alert.setMessage(message);
        // Not cancelable, so back and outside taps leave the alert open until OK is pressed.
        alert.setCancelable(false);

        alert.setPositiveButton(helper.context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        alert.show();
    }

}
