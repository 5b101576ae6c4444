/*
 * Handles the Yes button of the close-visit dialog. A successful saveVisit refreshes the report,
 * marks hasQrCode so the options menu is rebuilt, syncs pending records, tries uploading the
 * visit, locks the edit buttons and sets offlineMode. A failed save only shows an error toast.
 */
package app.inspection;

import android.content.DialogInterface;

import ixvilor.movil.inocuidad2.R;

public class SaveConfirmListener implements DialogInterface.OnClickListener {

    public final SummaryFragment summary;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (summary.saveVisit()) {
                summary.refreshReport();
                AppState.hasQrCode = true;
                summary.getActivity().invalidateOptionsMenu();
                summary.helper.syncPendingRecords();
                summary.helper.showToast(summary.getString(R.string.msg_actualizado));
                if (summary.helper.uploadVisit(String.valueOf(AppState.visitId))) {
                    summary.helper.showToast(summary.getString(R.string.msg_insertado_linea));
                }
                summary.setButtonStates();
                // initialize reads offlineMode to lock the buttons again when the summary is
                // recreated.
                AppState.offlineMode = true;
            }
            else{
                summary.helper.showToast(summary.getString(R.string.msg_error_actualizar));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SaveConfirmListener(SummaryFragment summary){
        this.summary = summary;
    }
}
