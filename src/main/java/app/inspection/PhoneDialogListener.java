package app.inspection;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Holds everything the button handler needs and attaches that handler when the dialog is shown.
 */
public class PhoneDialogListener implements DialogInterface.OnShowListener {
	public final InspectionHelper helper;
	public final b.a.k.i dialog;
	public final boolean keepOpen;
	public final EditText input;
	public final String[] result;
	
	public PhoneDialogListener(InspectionHelper helper, b.a.k.i dialog, boolean keepOpen, EditText input, String[] result) {
		this.helper = helper;
		this.dialog = dialog;
		this.keepOpen = keepOpen;
		this.input = input;
		this.result = result;
	}
	
	@Override
	public void onShow( DialogInterface dialog ) {
		PhoneDialogListener.this.dialog.d.o.setOnClickListener( new PhoneDialogClickListener(this) );
	}

}
