/*
 * Starts a sync of the ticked tables. It walks every row of the table layout and collects the text
 * of each checked box as a table name. It then resets the fragment's counter, sizes the progress
 * bar to the number of names and runs SyncTask with them.
 */
package app.inspection;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.HashSet;

import ixvilor.movil.inocuidad2.R;

public class SyncStartListener implements View.OnClickListener {
    public final SyncFragment syncFragment;

    public SyncStartListener(SyncFragment syncFragment) {
        this.syncFragment = syncFragment;
    }

    @Override
    public void onClick(View view) {

        try {
            HashSet selectedTables = new HashSet();
            TableLayout table = (TableLayout)syncFragment.view.findViewById(R.id.tbl_tables);

            // The casts rely on the layout holding only TableRows of CheckBoxes, as buildTableRows
            // creates them.
            for(int rowIndex = 0; rowIndex < table.getChildCount(); ++rowIndex) {
                TableRow row = (TableRow)table.getChildAt(rowIndex);

                for(int cellIndex = 0; cellIndex < row.getChildCount(); ++cellIndex) {
                    CheckBox checkBox = (CheckBox)row.getChildAt(cellIndex);
                    if (checkBox.isChecked()) {
                        selectedTables.add(checkBox.getText().toString());
                    }
                }
            }

            syncFragment.updatedCount = 0;
            syncFragment.maxProgress = selectedTables.size();
            syncFragment.new SyncTask().execute(selectedTables);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
