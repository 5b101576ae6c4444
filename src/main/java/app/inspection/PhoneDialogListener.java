/*
 * Holds the parts of the phone-code dialog and, once it is shown, puts PhoneDialogClickListener on
 * its positive button.
 */
package app.inspection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class PhoneDialogListener implements DialogInterface.OnShowListener {
	public final InspectionHelper helper;
	public final AlertDialog dialog;
	public final boolean keepOpen;
	public final EditText input;
	public final String[] result;
	
	public PhoneDialogListener(InspectionHelper helper, AlertDialog dialog, boolean keepOpen, EditText input, String[] result) {
		this.helper = helper;
		this.dialog = dialog;
		this.keepOpen = keepOpen;
		this.input = input;
		this.result = result;
	}
	
	@Override
	public void onShow( DialogInterface dialog ) {
		// This is done in onShow because an AlertDialog has its buttons only after it is shown,
		// and a listener set on the button directly replaces the default dismiss-on-click.
		PhoneDialogListener.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener( new PhoneDialogClickListener(this) );
	}

}
