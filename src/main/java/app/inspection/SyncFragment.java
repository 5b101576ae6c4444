/*
 * Lets the user pick which local tables to refresh from the server, and runs the refresh in the
 * background with a progress dialog. onCreateView inflates the screen, opens the local database,
 * registers the fragment as screen 9 in AppState and builds one checked checkbox per matching
 * table. SyncStartListener later reads those checkboxes, sets maxProgress and starts SyncTask,
 * which updates each table through the helper and reports how many succeeded. The checkbox text
 * must equal the table name, because that text is what gets synced.
 */
package app.inspection;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

import ixvilor.movil.inocuidad2.R;

public class SyncFragment extends Fragment {
	public View view;
	public Context context;
    public InspectionHelper helper;
    public VisitDatabase database;
	/**
	 * maxProgress is the dialog's maximum and must be assigned before SyncTask starts.
	 * updatedCount counts tables whose update returned true and is reset before each run.
	 */
	public int maxProgress;
	public int updatedCount=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.sync_cat, container, false);
        context = getActivity();
        helper = new InspectionHelper(context);
        database = new VisitDatabase(context,"db_Inocuidad Modulos",null,105);
        AppState.screensById.put(9,this);
        AppState.currentScreen = 9;
        // Any error while building the rows or wiring the buttons is only logged, and the view is
        // still returned.
        try{
            buildTableRows();
            ((Button) view.findViewById(R.id.start_sync)).setOnClickListener(new SyncStartListener(this));
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_sel_all);
            checkBox.setOnCheckedChangeListener(new SelectAllListener(this));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return view;

    }

	public void buildTableRows() {
		TableLayout table = (TableLayout) view.findViewById(R.id.tbl_tables);
		// index is one more than the number of boxes in the current row. It reaches 3 after two
		// boxes, which flushes the row and resets index to 1. Five tables give rows of 2, 2 and 1,
		// with the last row added after the loop.
		int index=1;
		TableRow row = new TableRow(context);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT);
		row.setLayoutParams(params);

        // A HashSet ignores the repeated adds, so cat_empresas and cat_unidad_produccion are
        // offered once each.
        HashSet<String> tableList = new HashSet<String>();
        tableList.add("cat_unidad_produccion");
        tableList.add("cat_empresas");
        tableList.add("cat_cultivos");
        tableList.add("cat_empresas");
        tableList.add("cat_tipo_visita");
        tableList.add("tipo_apoyos");
        tableList.add("tipo_capacitacion");
        tableList.add("cat_unidad_produccion");
        tableList.add("datos_locales");
        tableList.add("comentarios_compromisos");
        tableList.add("cat_verificaciones_nueva");
        tableList.add("cat_modulos_nueva");
        tableList.add("cat_asistencia_tecnica");
        tableList.add("rel_up_cultivos_local");
        try{
            // Only names that findTables returns get a checkbox; an empty cursor adds no row at
            // all, and the finally still closes the cursor.
            Cursor cursor = database.findTables(tableList);
            try {
                if(cursor.moveToFirst()) {
                    do {
                        // start a new row after every two checkboxes
                        if(index%3 == 0) {
                            table.addView(row);
                            row = new TableRow(context);
                            // Rows after the first use WRAP_CONTENT height with weight 1, while
                            // the first row keeps the MATCH_PARENT params set above.
                            params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            row.setLayoutParams(params);
                            index=1;
                        }
                        CheckBox checkBox = new CheckBox(context);
                        checkBox.setText(cursor.getString(cursor.getColumnIndex("name")));
                        checkBox.setGravity(Gravity.LEFT);
                        checkBox.setTextSize(11.0f);
                        checkBox.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                        // Every table starts checked, so pressing start without changes syncs all
                        // listed tables.
                        checkBox.setChecked(true);
                        row.addView(checkBox);
                        index++;
                    } while (cursor.moveToNext());
                    table.addView(row);
                }
            }finally{
                cursor.close();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

	}

    /**
     * The background loop counts successes; the progress steps and the final toast run on the UI
     * thread through AsyncTask's callbacks.
     */
    public class SyncTask extends AsyncTask {
        public ProgressDialog pd;

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(maxProgress);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... strings) {
            try {
                HashSet<String> tables = (HashSet<String>) strings[0];
                for(String tableName : tables){
                    // An error on one table is logged and the other tables are still synced.
                    try {
                        if(helper.updateTableFromServerResult( tableName)) {
                            // Progress advances by one only for tables whose update returned true,
                            // so when some tables fail the bar stops short of maxProgress.
                            publishProgress(new Integer[]{1});
                            updatedCount++;
                        }
                    }catch(Exception sqlEx){
                        sqlEx.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                helper.showToast(    e.getMessage());
                pd.dismiss();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // The toast reports updatedCount; for example, if 3 of 5 selected tables updated, it
            // shows 3.
            helper.showToast(getString(R.string.msg_tablas_actualizadas, String.valueOf(updatedCount)));
            pd.dismiss();
            super.onPostExecute(o);
        }

        @Override
        public void onProgressUpdate(Object[] values) {

            // values holds the Integer[] passed to publishProgress, so pr[0] is 1 here.
            Integer[] pr = (Integer[]) values ;
            pd.incrementProgressBy(pr[0]);
            super.onProgressUpdate(values);
        }
     }

}
