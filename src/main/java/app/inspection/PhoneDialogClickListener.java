/*
 * Handles the positive button of the phone-code dialog. A valid code is saved in preferences and
 * in the shared result array, then a session is started and SelectionFragment is shown; any other
 * input only shows a toast.
 */
package app.inspection;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import ixvilor.movil.inocuidad2.R;

public class PhoneDialogClickListener implements View.OnClickListener {
	public final PhoneDialogListener listener;
	
	public PhoneDialogClickListener(PhoneDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
    public void onClick(View v) {
		// Unless keepOpen is set, the dialog closes on every click, so only keepOpen dialogs stay
		// up for a retry after a rejected entry.
		if ( !listener.keepOpen )
		listener.dialog.dismiss();

		try {
			SharedPreferences p = listener.helper.context.getSharedPreferences("Inocuidad Modulos", Context.MODE_PRIVATE);
			String inputTxt = listener.input.getText().toString();
			// Only codes of 14 or more digits pass: 12345678901234 is accepted, while
			// 1234567890123 or a code with a dash is rejected.
			if ( !inputTxt.isEmpty() && (inputTxt.length() >= 14) && (inputTxt.matches("^[0-9]*$"))){
				SharedPreferences.Editor editor = p.edit();
				editor.putString("PHONE_CODE", inputTxt);
				editor.apply();
				editor.commit();
				listener.helper.showToast(listener.helper.context.getString(R.string.msg_actualizado));
				listener.result[0] = inputTxt;
				AppState.resultReady = false;
				listener.dialog.dismiss();
				AppState.lastError = listener.helper.getImei();
				listener.helper.initSession();
				final SelectionFragment f = new SelectionFragment();
				listener.helper.showFragment(listener.helper.context, f);
			} else {
				listener.helper.showToast(listener.helper.context.getString(R.string.msg_verifique_imei));
			}
		} catch (Exception e) { e.printStackTrace(); }
    }
}
