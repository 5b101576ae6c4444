/*
 * Runs the data-upload screen, registered as screen 2. onCreateView shows how many visits in
 * visitas_nueva have status 2 and wires the global button to LoadUnitsClickListener and the file
 * button to UploadClickListener. UploadTask uploads visits from a map of ids while a progress
 * dialog runs, marking each sent visit 1 and leaving failures at 2. It then recounts status 2 and
 * refreshes the label.
 */
package app.inspection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ixvilor.movil.inocuidad2.R;

public class UploadFragment extends Fragment {
	public InspectionHelper helper;
	/**
	 * pendingCount holds the status-2 count shown on screen. uploadedCount is added to by
	 * UploadTask, which does not reset it itself.
	 */
	public int uploadedCount, pendingCount = 0;
	public View rootView;
	public TextView uploadStatusView;
	public VisitDatabase database;
	public Context context;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		rootView = inflater.inflate(R.layout.subir_datos, container, false);        
		Activity activity = getActivity();
		context = activity;
		helper = new InspectionHelper(activity);
		database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);    
		AppState.screensById.put(2, this);
        AppState.currentScreen = 2;

        try{            
            // Status 2 marks visits waiting to be uploaded, and UploadTask sets sent visits to 1.
            pendingCount = database.countByStatus("visitas_nueva",2);
            updatePendingCount();
            
            Button btnUpload = (Button)rootView.findViewById(R.id.btnGlobal);
            btnUpload.setOnClickListener( new LoadUnitsClickListener(this) );
            
            Button btnGenCsv = (Button)rootView.findViewById(R.id.btnSubirArchivo);
            btnGenCsv.setOnClickListener( new UploadClickListener(this) );            
            uploadStatusView = (TextView)rootView.findViewById(R.id.lblInfoSubirArchivo);
            uploadStatusView.setText("");
            
            helper.hideKeyboard();
        } catch (Exception e) { e.printStackTrace(); }        
        return rootView;
    }

    /**
    Actualiza en la ventana del usuario el texto con la cantidad de visitas pendientes de subir
    **/
    public void updatePendingCount(){
        TextView txtProgreso = (TextView)rootView.findViewById(R.id.lblConteo);
        // The count is passed as text into the msg_registros_pendientes format, so 4 pending
        // visits fill its placeholder with 4.
        txtProgreso.setText(getString(R.string.msg_registros_pendientes, String.valueOf(pendingCount)));
    }
    /**
    Hilo-Tarea para procesar la subida de visitas 
    **/
    public class UploadTask extends AsyncTask<Map<Integer, String>, Integer , String> {
        public ProgressDialog progressDialog;
        /**
         * Counted when the task object is created, not when it runs, and used as the progress
         * maximum; for example, 5 pending visits give a bar from 0 to 5.
         */
        public int total = database.countByStatus("visitas_nueva", 2);

        @Override
        public String doInBackground(Map<Integer, String>... params_background){
            try {
                // Only the first map is used, and its keys must run from 0 to size-1 because ids
                // are fetched with get(i). Keys 0, 1 and 2 give three uploads.
                Map<Integer, String> params = params_background[0];
                if ( params.size() > 0 ) {
                    String currentVisitId;
                    for (int i = 0; i < params.size(); i++) {
                        List<String> list = new ArrayList<String>();
                        currentVisitId = params.get(i);
                        // An error on one visit leaves it pending and goes on with the next.
                        try {
                            if ( helper.uploadVisit(currentVisitId) == true ){
                                helper.updateVisitStatus(database, String.valueOf(currentVisitId), 1);
                                // Each success moves the bar by one, so with 5 pending and 3
                                // uploaded the bar stops at 3 of 5.
                                publishProgress(1);
                                uploadedCount++;
                            } else {
                                helper.showToast(getString(R.string.msg_error_insertar));
                                helper.updateVisitStatus(database, String.valueOf(currentVisitId), 2);
                            }                        
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }

            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }
        @Override
        public void onPostExecute(String result){
            // Runs on the UI thread after the loop, so it can dismiss the dialog and reload the
            // pending count from the database.
            helper.showToast(getString(R.string.msg_registros_insertados, String.valueOf(uploadedCount)));
            progressDialog.dismiss();
            pendingCount = database.countByStatus("visitas_nueva",2);
            updatePendingCount();
            super.onPostExecute(result);
        }
        @Override
        public void onProgressUpdate(Integer... values){
            progressDialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }
        @Override
        public void onPreExecute() {            
            // Built on the UI thread before doInBackground starts, which onProgressUpdate and
            // onPostExecute rely on. A touch outside does not close it.
            progressDialog = new ProgressDialog(context);            
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(total);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        	super.onPreExecute();
        }
    }
}
