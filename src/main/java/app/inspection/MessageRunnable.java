package app.inspection;

import android.content.DialogInterface;

import ixvilor.movil.inocuidad2.R;

/**
 * Shows a title and message with a single OK button that only dismisses. Must run on the UI
 * thread.
 */
public class MessageRunnable implements Runnable {
    public final InspectionHelper activity;
    public final String title;
    public final String message;

    public MessageRunnable(InspectionHelper activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        b.a.k.i.a_2 alert = new b.a.k.i.a_2(activity.context);
        alert.a.c = R.mipmap.ic_launcher;
        alert.a.f = title;
        alert.a.h = message;
        alert.a.m = false;

        alert.e(activity.context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        alert.g();
    }

}
