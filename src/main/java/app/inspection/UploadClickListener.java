/*
 * Uploads the whole local database file when the upload button is tapped. With a network, it
 * reopens the database and sends the file, with the device IMEI and app name, to the upload_file
 * server URL through FileUploader. The outcome is shown in a toast and in the fragment's status
 * label.
 */
package app.inspection;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import ixvilor.movil.inocuidad2.R;

public class UploadClickListener implements View.OnClickListener {
	public final UploadFragment fragment;
	public UploadClickListener(UploadFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v){
		UploadFragment fragm = fragment;
		if ( fragm.helper.isNetworkAvailable() ){
	        HashMap<String, String> params = new HashMap<>();
	        try{
	            fragm.uploadStatusView = (TextView)fragm.rootView.findViewById(R.id.lblInfoSubirArchivo);
	            fragm.uploadStatusView.setText(fragm.getString(R.string.msg_esperando_subir_archivo));
	            // The fragment's database field is replaced by a newly opened helper, whose
	            // readable database supplies the file path; later users of fragment.database get
	            // this new instance.
	            fragm.database.close();
	            fragm.database = new VisitDatabase(fragm.context, "db_Inocuidad Modulos", null, 105);
	            String DB_Path = fragm.database.getReadableDatabase().getPath();
	            params.put("IMEI", fragm.helper.getImei() );
	            // APP becomes INOCUIDAD_MODULOS: the name is upper-cased and its spaces replaced
	            // by underscores.
	            params.put("APP", "Inocuidad Modulos".toUpperCase().replace(" ","_") );
	            boolean r = false;
	            try {
	                String[] files = {DB_Path};
	                // An exception from the upload is logged and leaves r false, so it is reported
	                // as a failed upload.
	                r = new FileUploader(fragm.helper.serverUrl("upload_file"), params, files).openAndUpload();
	            } catch (Exception e) { e.printStackTrace(); }

	            if ( r ){
	                fragm.helper.showToast(fragm.getString(R.string.msg_ok_file_upload));
	                fragm.uploadStatusView.setText("");
	            } else {
	                fragm.helper.showToast(fragm.getString(R.string.msg_error_file_upload));
	                fragm.uploadStatusView.setText(fragm.getString(R.string.msg_error_file_upload));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            boolean m = AppState.sessionActive;
	            fragm.helper.showToast( fragm.getString(R.string.msg_error_file_upload) );
	            fragm.uploadStatusView.setText( fragm.getString(R.string.msg_error_file_upload) );
	        }
		} else {
			fragm.helper.showToast(fragm.getString(R.string.msg_error_no_connection));
		}

    }
}
