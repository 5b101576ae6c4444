/*
 * Mirrors the select-all box onto every cell of the sync screen's tbl_tables table: each change
 * walks all rows and sets each cell to the same checked state.
 */
package app.inspection;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import ixvilor.movil.inocuidad2.R;

/**
 * Checks or unchecks every table checkbox of the sync screen with the "select all" box.
 */
public class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
    public final SyncFragment fragment;

    public SelectAllListener(SyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The table is looked up on each change rather than once, so rows added after the listener
        // was built are included; each cell must be a CheckBox.
        TableLayout table = (TableLayout) fragment.view.findViewById(R.id.tbl_tables);
        for (int rowIndex = 0; rowIndex < table.getChildCount(); rowIndex++) {
            TableRow row = (TableRow) table.getChildAt(rowIndex);
            for (int cellIndex = 0; cellIndex < row.getChildCount(); cellIndex++) {
                ((CheckBox) row.getChildAt(cellIndex)).setChecked(isChecked);
            }
        }
    }
}
