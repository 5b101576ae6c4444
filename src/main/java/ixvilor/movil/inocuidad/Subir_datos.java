/*
 * Uploads locally stored visit records to a remote server, and can also upload the whole SQLite
 * database file. The Fragment counts pending records (status 2 in visitas_nueva) and wires two
 * buttons. The first button reads every status-2 row and its detail rows into an ordered map,
 * which the CargarDatos task posts record by record. The task marks each record the server
 * confirms as status 1 and then refreshes the pending count. The second button sends the database
 * file together with the device IMEI and an application tag.
 */
package ixvilor.movil.inocuidad;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Subir_datos extends Fragment{
	View rootView;
	FuncionesGenerales func;
	Context cntxt;
	DBHelper dbH;
	/**
	 * Pending-record count from setDefaults, refreshed after each upload batch and shown by
	 * updateLegend.
	 */
	private int NUM_REG;
	/**
	 * Reset at the start of each batch and raised once per record the server confirms and the
	 * local update stores; onPostExecute reports it.
	 */
	private int RegInsertados = 0;
	/**
	 * Last server response; set to null before every request so an earlier reply is never read for
	 * the next record.
	 */
	private JSONObject res;
	TextView tv;

	int delay = 40;
	int maxBarValue = 200;
	int typeBar = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.subir_datos, container, false);
		cntxt = getActivity();
		func = new FuncionesGenerales(cntxt);
		dbH = new DBHelper(cntxt, "db_Inocuidad Modulos", null, 2);
		// Registers this fragment in the shared map under key 2 and marks tab 2 as active.
		Constants.MAP_FR.put(2, this);
		Constants.tab_active = 2;
		setDefaults();
		return rootView;
	}	

	public void setDefaults(){		
		NUM_REG = dbH.getNumRegistrosPorStatus("visitas_nueva", 2); //Obtiene el numero de registros pendientes por insertar		
		updateLegend();
		setButtonListeners();
		tv = (TextView)rootView.findViewById(R.id.lblInfoSubirArchivo);
		tv.setText("");
	}
	
	/**
	 * Reads every status-2 record on the UI thread and hands them to CargarDatos; it alerts
	 * instead when offline, when no rows are found, or when reading fails.
	 */
	public void fnCargarDatos(View view){
		RegInsertados = 0; // Suponemos que ningun registro va a ser insertado		
		int counter = 0;
		if(func.isOnline()){
			try{				
				/*
				 * Construimos el mapa con los registros con status  =  2
				 */
				dbH.close();
				dbH = new DBHelper(cntxt, "db_Inocuidad Modulos", null, 2);
				Cursor c = dbH.selectClavesPorStatus(2);
				maxBarValue = NUM_REG;
				// Keys run 0, 1, 2… in cursor order, and doInBackground relies on this because it
				// fetches entries with get(counter) for counter below size().
				Map<Integer, Map<String, String>> mapToSend = new HashMap<Integer, Map<String,String>>();
				if(c.getCount() > 0){
					if(c.moveToFirst()){
						do{
							//Metemos cada uno de los valores de las columnas en un mapa
							Map<String, String> mapTemp = new HashMap<String, String>();
							
							for(int cc=0; cc < c.getColumnCount(); cc++){
								// Each column is stored as text under its own column name;
								// doInBackground may rename the keys later.
								mapTemp.put(c.getColumnName(cc), func.getStringValueFromCursor(c, cc));
							}
							
							// Obtenemos id de la tabla principal
							int ind_id = c.getColumnIndex("id");
							// A row without an id column is still sent, but without a detalles
							// entry.
							if(ind_id >= 0){								
								// Obtenemos todos los detalles de la tabla
								Cursor c_det = dbH.getAllDetallesWithMainId(String.valueOf(c.getLong(ind_id)));
								// detalles is added only when at least one detail row exists, and
								// holds the JSON text of those rows.
								if(c_det.moveToFirst()){
									String detalles = func.cur2Json(c_det).toString();
									mapTemp.put("detalles", detalles);
								}
								c_det.close();
							}
							// Guardamos el mapa temporal al mapa general
							mapToSend.put(counter, mapTemp);
							
							counter++;
						}while(c.moveToNext());

						// The task starts only after every row has been copied, and it gets the
						// whole map as its single argument.
						new CargarDatos().execute(mapToSend);
					}else{
						func.alert(getString(R.string.msg_error_cero_registros));
					}
				}else{					
					func.alert(getString(R.string.msg_error_cero_registros));
				}
				// Safe to close right after execute because the task works only from the copied
				// maps, not from the cursor.
				c.close();

			}catch(Exception e){
				e.printStackTrace();
				func.alert(getString(R.string.msg_error_insertar));
			}		
		}else{
			func.alert(getString(R.string.msg_error_no_connection));
		}

	}

	public void updateLegend(){
		TextView lblConteo = (TextView) rootView.findViewById(R.id.lblConteo);
		lblConteo.setText(getString(R.string.msg_registros_pendientes, String.valueOf(NUM_REG)));
	}
	
	public void fnSubirArchivo(View v){
		if(func.isOnline()){
			try{				
				tv = (TextView)rootView.findViewById(R.id.lblInfoSubirArchivo);
				tv.setText(getString(R.string.msg_esperando_subir_archivo));
				
				dbH.close();
				dbH = new DBHelper(cntxt, "db_Inocuidad Modulos", null, 2);
				SQLiteDatabase bd = dbH.getReadableDatabase();
				String f = bd.getPath();

				Map<String, String> params = new HashMap<String, String>();
				params.put("IMEI", Constants.MyIMEI);
				// "Inocuidad Modulos" becomes "INOCUIDAD_MODULOS" after upper-casing and replacing
				// the space.
				params.put("APP", "Inocuidad Modulos".toUpperCase().replace(" ", "_"));
				
				if(func.subirArchivo(f, params)){
					func.alert(getString(R.string.msg_ok_file_upload));
					tv.setText("");
				}else{
					func.alert(getString(R.string.msg_error_file_upload));
					tv.setText(getString(R.string.msg_error_file_upload));
				}

			}catch(Exception e){
				e.printStackTrace();
				// Debug builds alert the raw exception message and leave the label at the waiting
				// text.
				if(Constants.isDebuggable){
					func.alert(e.getMessage());
				}else{
					func.alert(getString(R.string.msg_error_file_upload));
					tv.setText(getString(R.string.msg_error_file_upload));
				}
						
			}
		}else{
			func.alert(getString(R.string.msg_error_no_connection));
		}
	}
	
	public void setButtonListeners(){
		Button btn = (Button) rootView.findViewById(R.id.btnGlobal);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fnCargarDatos(v);
			}
		});
		
		Button btn1 = (Button)rootView.findViewById(R.id.btnSubirArchivo);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fnSubirArchivo(v);
			}
		});
	}
	/**
	 * Posts each record to the server in the background and shows a horizontal progress dialog
	 * that grows by one per confirmed record.
	 */
	private class CargarDatos extends AsyncTask<Map<Integer, Map<String, String>>, Integer, String>{
		Cursor c;
		/**
		 * Evaluated when the task object is created, so the dialog maximum equals the pending
		 * count just before the batch starts.
		 */
		int MAX_VAL = dbH.getNumRegistrosPorStatus("visitas_nueva", 2);
		ProgressDialog dialog;		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(cntxt);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			dialog.setCanceledOnTouchOutside(false);			
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			func.alert(getString(R.string.msg_registros_insertados, String.valueOf(RegInsertados)));
			dialog.dismiss();
			// Recounting after the batch drops the records just set to status 1 from the pending
			// total.
			NUM_REG = dbH.getNumRegistrosPorStatus("visitas_nueva", 2); //Obtiene el numero de registros pendientes por insertar
			updateLegend();
			super.onPostExecute(result);
		}
		@Override
		protected String doInBackground(Map<Integer, Map<String, String>>... maps) {
			try{				
				Map<Integer, Map<String, String>> toSend = maps[0];
				if(toSend.size() >0){					
					for(int counter = 0; counter <  toSend.size(); counter++){
						List<NameValuePair> params_list = new ArrayList<NameValuePair>();
						Map<String, String> params_map_temp = new HashMap<String, String>();
						Map<String, String> params_map = toSend.get(counter);
						
						for(String key : params_map.keySet()){						
							String key_temp = key;						
							// Column names found in MAP_CAMBIA_NOMBRE are sent under their mapped
							// name; others keep their own name.
							if(Constants.MAP_CAMBIA_NOMBRE.containsKey(key_temp)){
								key_temp = Constants.MAP_CAMBIA_NOMBRE.get(key_temp);
							}
							params_map_temp.put(key_temp, params_map.get(key));
						}
						
						try{
							// Copies the value found under "id" after renaming, so the server gets
							// the local row id a second time as id_bd_cel.
							params_map_temp.put("id_bd_cel", params_map_temp.get("id"));
							//Convierte el mapa a una lista
							params_list = func.getListFromMap(params_map_temp);
							
							res = null;
							
							if(func.isOnline()){							
								try {
									String url = "";
	    							url += "https://agro.example/mobile.php/inocuidad2/guarda_detalle";
	    							
									res = func.getJSONFromUrl(url, params_list);
									if(res != null){
										if(res.has("success") && !res.isNull("success")){
											// The local status changes only when success is 1 and
											// msg is exactly "Insertado"; any other reply leaves
											// the record at status 2 and uncounted.
											if(res.getInt("success") == 1){
												if(res.has("msg") && !res.isNull("success")){
													if(res.getString("msg").compareTo("Insertado") == 0){
														List<NameValuePair> params3 = new ArrayList<NameValuePair>();
														params3.add(new BasicNameValuePair("status", "1"));
														// Progress and RegInsertados advance only if the
														// local update to status 1 reports success.
														if(dbH.modificar(Integer.valueOf(params_map_temp.get("id")), params3)){
															// Si se modifico correctamente el status de ese registro pasa al siguiente registro												
															publishProgress(1);
															RegInsertados++;
															params3.clear();
														}
													}
												}
											}
										}									
									}									
								} catch (JSONException e) {
									// A malformed reply puts the record back to status 2, so it
									// stays pending for the next batch.
									e.printStackTrace();
									/*Lo dejamos con Status 2, es decir, con algun error al insertar el registro al servidor*/
									List<NameValuePair> params4 = new ArrayList<NameValuePair>();
									params4.add(new BasicNameValuePair("status", "2"));
									if(dbH.modificar(Integer.valueOf(params_map_temp.get("id")), params4)){
										func.alert(getString(R.string.msg_error_insertar));
										params4.clear();
									}
								}
							}											
						}catch(Exception e){
							e.printStackTrace();
							List<NameValuePair> params4 = new ArrayList<NameValuePair>();
							params4.add(new BasicNameValuePair("status", "2"));
							if(dbH.modificar(Integer.valueOf(params_map_temp.get("id")), params4)){
								func.alert(getString(R.string.msg_error_insertar));
							}
						}
					}				
				}
			}catch(Exception e){
				// A failure outside the per-record handling ends the batch; onPostExecute still
				// reports the count reached so far.
				e.printStackTrace();

			}

			return null;
		}
	}
	enum types{
		INTEGER, INT, TEXT, REAL, NULL;
	}
}
