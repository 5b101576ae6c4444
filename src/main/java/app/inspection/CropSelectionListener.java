/*
 * Keeps the latest checkbox states reported by a MultiSpinner by storing them in slot 0 of the
 * array the caller passed in.
 */
package app.inspection;

import ixvilor.movil.inocuidad.MultiSpinner;

public class CropSelectionListener implements MultiSpinner.SelectionListener {

	public final boolean[][] selections;

	public CropSelectionListener(InspectionHelper activity, boolean[][] selections) {
		this.selections = selections;
	}

	@Override
	public void onSelectionChanged(boolean[] selected) {
		selections[0] = selected;
	}
}
