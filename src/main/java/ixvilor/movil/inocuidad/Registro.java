/*
 * Drives a field-inspection capture screen. It resolves the current location from a stored id, a
 * scanned QR string or nothing, shows that location in a header, fills three catalog spinners and
 * rebuilds a checklist of verifications whenever a module or point type is chosen. Saving a point
 * walks the checklist rows, derives an observation code for each answered row and inserts or
 * updates one detail row per verification under a main visit record, creating that record first if
 * needed. Closing the visit stamps the main record, recounts observations and, when online, posts
 * the visit with its details as JSON, marking both tables on success. State is shared through
 * static fields of Constants, so setDefaults must run (from onCreateView) before any button
 * handler, because it creates func and dbH and wires the listeners.
 */
package ixvilor.movil.inocuidad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * View references and helpers held here are reassigned by each setDefaults call; fields not set in
 * a declaration stay null until that call runs.
 */
@SuppressWarnings("unused")
public class Registro extends Fragment {
    /** The GPS listener this screen registered; it stops when the screen's view goes. */
    android.location.LocationListener locListener;
	/**
	 * rootView is the inflated layout that every findViewById here goes through, so methods that
	 * touch views need onCreateView to have got past the inflate; cntxt is the hosting activity.
	 */
	View rootView; Context cntxt;
    WebView wbv;
    String _htmlval;
    TextView tvLat, tvLon, tvAcc, tvDist;
    TextView lblInfoBottom,  lblInfoGPS;
    LocationManager mlocManager;
    /**
     * dbH and func are recreated by each setDefaults call, and all database access, dialogs and
     * formatting go through them.
     */
    DBHelper dbH;
    FuncionesGenerales func;
    RelativeLayout RL;
	Map<String, String> filtros1;
    Spinner cbo;
    Button btnGlobal;
    EditText edit;

    TextView txtVal1, txtVal2,txtVal3,txtVal4,txtVal5,txtVal6,txtVal7,txtVal8;
    int numMalezas;
    String init_method;
    /**
     * setTopInfo uses this to print the location's coordinates with up to five decimals; for
     * example, 19.4326078 shows as 19.43261.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    float accuracy = (float) 10000.0;
    boolean hasAccuracy=false;
    Integer[] noBorrar = new Integer[]{0,1,2,3,11,12};
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;
    long ID_REGISTRO = -1;
    int filasHeaderFooter = 5;
    
    private static Integer[] keys = { 1, 2, 3 };
    private static String[] values = { "first", "second", "third" };
    

    /**
     * Inflates the layout, publishes this fragment in Constants.MAP_FR under key 1 and marks tab 1
     * active, then runs setDefaults to build the helpers and wire everything. Any exception prints
     * its trace and returns null, which leaves the fragment without a view.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            //Al iniciar
        	rootView = inflater.inflate(R.layout.registro, container, false);
            cntxt = getActivity();
            Constants.MAP_FR.put(1, Registro.this);
    		Constants.tab_active = 1;
            setDefaults();  
        }catch(Exception e){e.printStackTrace();return null;}
        return rootView;        
    }
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi") protected void listener(Spinner spin){
        Cursor curs_verif =null; LinearLayout ll = null; HashSet<Integer> _tmpHS = null;
    	try{
        	ll = (LinearLayout) rootView.findViewById(R.id.divCaptura2);
    		Spinner cbo1 = (Spinner) rootView.findViewById(R.id.cbo_modulos);
    		Spinner cbo2 = (Spinner) rootView.findViewById(R.id.cbo_tipo_puntos);
    		// The container is cleared before the early return below, so an unresolved selection
    		// leaves it empty.
    		ll.removeAllViews();
            // The module is found by matching the selected text against the expression punto || '
            // - ' || name; the point type is found by its plain value.
            String modulo_activo = dbH.getIDPorValor("cat_modulos_nueva",cbo1.getSelectedItem().toString(),"punto || ' - ' || name");
            String tipo_verif = dbH.getIDPorValor("cat_tipo_cuestion_nueva",cbo2.getSelectedItem().toString());
            // An empty id for either selection means no checklist is built.
            if(modulo_activo.compareTo("")==0 || tipo_verif.compareTo("")==0){return;}
    		curs_verif = dbH.getVerificacionesPorModuloYTipo(modulo_activo, tipo_verif);
            _tmpHS = new HashSet<Integer>();
    		// Collects the ids of the verifications for this module and type, so that follow-up
    		// overrides below apply only to rows this checklist contains.
    		if(curs_verif.moveToFirst()){do{_tmpHS.add(curs_verif.getInt(curs_verif.getColumnIndex("id")));}while(curs_verif.moveToNext());}
    		// Fresh maps, keyed by verification id, keep answers from a previous module or type
    		// out of this checklist.
    		Constants.MAP_VERIFICACIONES = new HashMap<Integer, Integer>();
    		Constants.MAP_RECOMENDACIONES = new HashMap<Integer, String>();
    		Constants.MAP_OBSERVACIONES = new HashMap<Integer, String>();
            // Only a saved visit (positive main_id) has stored details to preload. The same cursor
            // is read three times, once per map: answer type, recommendation and observation.
            if(Constants.main_id>0){
            	try (Cursor cursor = dbH.getAllDetallesWithMainId(String.valueOf(Constants.main_id))) {
					func.cursorToMap(cursor, Constants.MAP_VERIFICACIONES,"verificacion_id","tipo_observacion_id");
					func.cursorToMap(cursor, Constants.MAP_RECOMENDACIONES,"verificacion_id","recomendacion", true);
					func.cursorToMap(cursor, Constants.MAP_OBSERVACIONES,"verificacion_id","observacion", true);
            	}catch(Exception e){e.printStackTrace();}
            }
            // Pending follow-up items take precedence over stored answers. Each verification that
            // is both in this checklist and in MAP_SEGUIMIENTO gets answer 2 together with the
            // follow-up's recommendation and observation. For example, checklist ids {4,5,9} and
            // follow-up keys {5,12} override only id 5.
            if(Constants.MAP_SEGUIMIENTO.size()>0){
                Set<Integer> s = new HashSet<Integer>(_tmpHS);
                s.retainAll(Constants.MAP_SEGUIMIENTO.keySet());
                if (s.size() >0 ){
                	for(int i : s){
                		Constants.MAP_VERIFICACIONES.put(i, 2);
                		Constants.MAP_RECOMENDACIONES.put(i, Constants.MAP_SEGUIMIENTO.get(i).get("recomendacion"));
                		Constants.MAP_OBSERVACIONES.put(i, Constants.MAP_SEGUIMIENTO.get(i).get("observacion"));
                	}
                }
            }
            // The rows built here are what insertUpdateDetalle later reads back by walking this
            // same container.
            func.createAndAddCheckbox(curs_verif, Constants.MAP_VERIFICACIONES, ll);
    	}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Copies the current latitude, longitude and accuracy strings from MAP_REG into the Constants
	 * last* doubles. A missing or non-numeric value throws, is printed, and leaves that field and
	 * the ones after it with their previous values.
	 */
	private void setLastValues(){
    	try{
            Constants.lastLatitud = Double.valueOf(Constants.MAP_REG.get(Constants.nomLatitud));
            Constants.lastLongitud = Double.valueOf(Constants.MAP_REG.get(Constants.nomLongitud));
            Constants.lastAccuracy = Double.valueOf(Constants.MAP_REG.get(Constants.nomAccuracy));
    	}catch(Exception e){e.printStackTrace();}
	}
	private boolean compareLastValues() {
		// Returns true when any of latitude, longitude or accuracy in MAP_REG differs, as text,
		// from String.valueOf of the stored last value; a null entry in MAP_REG throws here.
		return Constants.MAP_REG.get(Constants.nomLatitud).toString()
				.compareTo(String.valueOf(Constants.lastLatitud)) != 0
				|| Constants.MAP_REG.get(Constants.nomLongitud).toString()
						.compareTo(String.valueOf(Constants.lastLongitud)) != 0
				|| Constants.MAP_REG.get(Constants.nomAccuracy).toString()
						.compareTo(String.valueOf(Constants.lastAccuracy)) != 0;
	}

	/**
	 * Handler of btnSavePoint. The details are written only when validation passes and
	 * func.puedeInsertar then allows it; validation also copies the spinner ids into the maps.
	 * Afterwards, clearTextBox is called.
	 */
	public void fnSavePoint(View v){
        if (validateAndSetValues(false) && func.puedeInsertar()) {
        	insertUpdateDetalle();
            clearTextBox();
        }
    }
    /**
     * Handler of btnGlobal. It closes the visit only after the same validation and
     * func.hasFullRecords both succeed.
     */
    public void fnGuardar(View v){
        if (validateAndSetValues(true) && func.hasFullRecords()) {
        	terminarRegistro();
        }
    }
    /**
     * Shows the HTML report of the current visit; when no visit exists, the id passed is "-1".
     */
    public void fnShowRpt(View v){
        try {func.showRpt(cntxt, func.getHTMLVALRPT(String.valueOf(Constants.main_id)), String.valueOf(Constants.main_id),true);
        } catch (Exception e) {e.printStackTrace();}
    }
    private void subirDatos() {
    	Intent viewIntent=null;
        startActivityForResult(viewIntent, 2);
    }
    /**
     * Closes the current visit, which needs at least one stored detail. cierraMuestreo stamps
     * MAP_REG and saves it locally. If the device is online, every column of the main row plus the
     * details as JSON are posted; a reply with success 1 and msg "Insertado" sets status 1 on the
     * main row and on every detail row of the visit before finished() resets the screen. Offline,
     * the visit stays local and the screen resets at once. A rejected reply only alerts and keeps
     * the screen as it is.
     */
    public void terminarRegistro(){
        try {
        	int numReg = dbH.getCuentaDetallesFromMain(String.valueOf(Constants.main_id));
        	if(numReg>0){
        		if(cierraMuestreo()){
					func.alert(getString(R.string.msg_insertado_local));
					if (func.isOnline()) {
						// Each column of the main row becomes a parameter under its column name;
						// id_bd_cel and detalles are put afterwards, so they replace any column
						// with the same name.
						Map<String, String> params = new HashMap<String, String>();
						Cursor cur_main = dbH.getAllWithId("visitas_nueva",String.valueOf(Constants.main_id));
						cur_main.moveToFirst();
						Cursor cur_det = dbH.getAllDetallesWithMainId(String.valueOf(Constants.main_id));
						cur_det.moveToFirst();
						String[] cols = cur_main.getColumnNames();
						for (String key : cols) {
							params.put(key, func.getStringValueFromCursor(cur_main, cur_main.getColumnIndex(key)));
						}
						//Se concatenan manualmente los otros valores en $params.
						params.put("id_bd_cel",String.valueOf(Constants.main_id));
						// detalles carries all detail rows of the visit as the JSON text built by
						// cur2Json.
						params.put("detalles", func.cur2Json(cur_det).toString());

						// Utilizas JSONObject para buscar elemento
						JSONObject res = func.getJSONFromUrl("https://inocuidad.example/mobile.php/inocuidad2/guarda_detalle",
								func.getListFromMap(params));
						// Verifico el mensaje de respuesta del servidor.
						if (res != null
								&& res.has("success") == true
								&& !res.isNull("success")
								&& res.getInt("success") == 1
								&& res.has("msg") == true
								&& !res.isNull("success")
								&& res.getString("msg").compareTo("Insertado") == 0) {
							// params3 drives dbH.modificar on the main row by its id, while flds
							// and fltrs set status 1 on every detail row whose visita_id is this
							// visit. The detail update runs only if the main update succeeded.
							List<NameValuePair> params3 = new ArrayList<NameValuePair>();
							params3.add(new BasicNameValuePair("status", "1"));
							cur_main.moveToFirst();
							Map<String, String> flds = new HashMap<String, String>();
							Map<String, String> fltrs = new HashMap<String, String>();
							flds.put("status", "1");
							// The id is re-read from the main row after moving back to its first
							// row.
							long _main_id = cur_main.getLong(cur_main.getColumnIndex("id"));
							fltrs.put("visita_id", String.valueOf(_main_id));
							boolean actualiza = dbH.modificar((int) _main_id,params3);
							if (actualiza == true) {
								params3.clear();
								actualiza = dbH.updateFromMap("visitas_detalle_nueva", flds,fltrs);
								if (actualiza == true) {
									func.alert(getString(R.string.msg_insertado_linea));
									flds.clear();
									fltrs.clear();
									finished();
								} else {
									func.alert(getString(R.string.msg_error_act_status));
								}
							} else {
								func.alert(getString(R.string.msg_error_act_status));
							}
						} else {
							func.alert(getString(R.string.msg_error_insertar));
						}
						cur_main.close();
						cur_det.close();
					} else {
						func.alert(getString(R.string.msg_error_no_linea));
		        		finished();
					}
        		}
        	}else{func.alert(getString(R.string.msg_no_records));}
        }catch (Exception e) {e.printStackTrace();}
	}
    /**
     * Stamps MAP_REG with today's date, a timestamp, the update time, status 2, the visit id, the
     * device id and the company id, then writes it through updateObservaciones, which also
     * recomputes num_observaciones. It returns false only if something throws before that call;
     * updateObservaciones catches its own errors, so a failed write still returns true.
     */
    public boolean cierraMuestreo(){
	    try {
	        Constants.MAP_REG.put("fecha", DateFormat.format("yyyy-MM-dd",new Date()).toString());
	        Constants.MAP_REG.put("fechaHora", DateFormat.format("yyyy-MM-dd HH:mm:ss",new Date()).toString());
	        Constants.MAP_REG.put("updated", DateFormat.format("yyyy-MM-dd HH:mm:ss",new Date()).toString());
	        Constants.MAP_REG.put("status", "2");
	        Constants.MAP_REG.put("id", String.valueOf(Constants.main_id));
	        Constants.MAP_REG.put("imei", func.getIMEI());
	        Constants.MAP_REG.put("empresa_id", String.valueOf(Constants.ubic_empresa_id));
	        updateObservaciones(Constants.main_id);
	        return true;
        }catch(Exception e){e.printStackTrace();return false;}
	}
    /**
     * Checks, in order, that GPS is enabled, that a full fix exists, that MAP_REG holds a positive
     * location id, and that accuracy is acceptable, alerting on the first failure. Then each of
     * the three spinners must hold a valid selection, and its id is stored: tipo_visita_id into
     * MAP_REG, modulo_id and tipo_cuestion_id into MAP_REG_DET. It returns true only when all
     * checks pass; the registro flag changes none of them.
     */
    private boolean validateAndSetValues(boolean registro) {
        try {
            if (Constants.hasGPS != true) {
            	func.alert(getString(R.string.msg_habilitar_GPS));
            }else if(func.hasAllGPSValues()!= true) {
            	func.alert(getString(R.string.msg_esperando_posicion));
            }else if(Constants.MAP_REG.get(Constants.fld_ubicacion_id)==null || "".equals(Constants.MAP_REG.get(Constants.fld_ubicacion_id))){
            	Constants.ubicacion_id=-1;
            	Constants.qrRawText="";
            	Constants.method = 0;
            	setDefaults();
            	func.alert(getString(R.string.msg_error_no_QR));
            }else if(Integer.valueOf(Constants.MAP_REG.get(Constants.fld_ubicacion_id))<=0){
            	Constants.ubicacion_id=-1;
            	Constants.qrRawText="";
            	Constants.method = 0;
            	setDefaults();
            	func.alert(getString(R.string.msg_error_no_QR));
            }else if (Constants.hasAccuracy != true) {
            	func.alert(getString(R.string.msg_precision));
            }else{
            	cbo = (Spinner) rootView.findViewById(R.id.cbo_tipo_visita);
            	String msg = getString(R.string.msg_valida_3);
            	String str = cbo.getSelectedItem().toString();
            	// On a failed selection the spinner gets focus and none of the later spinners are
            	// checked.
            	if(!func.isNotEmpty(str, msg) || !func.isValidSelection(str, msg)){func.alert(msg);cbo.requestFocus();return false;}
        		Constants.MAP_REG.put("tipo_visita_id", dbH.getIDPorValor("cat_tipo_visita",cbo.getSelectedItem().toString()));
            	cbo = (Spinner) rootView.findViewById(R.id.cbo_modulos);
            	msg = getString(R.string.msg_valida_1);
            	str = cbo.getSelectedItem().toString();
            	if(!func.isNotEmpty(str, msg) || !func.isValidSelection(str, msg)){func.alert(msg);cbo.requestFocus();return false;}
        		Constants.MAP_REG_DET.put("modulo_id", dbH.getIDPorValor("cat_modulos_nueva",cbo.getSelectedItem().toString(),"punto || ' - ' || name"));
        		cbo = (Spinner) rootView.findViewById(R.id.cbo_tipo_puntos);
        		msg = getString(R.string.msg_valida_2);
        		str = cbo.getSelectedItem().toString();
        		if(!func.isNotEmpty(str, msg) || !func.isValidSelection(str, msg)){func.alert(msg);cbo.requestFocus();return false;}
        		Constants.MAP_REG_DET.put("tipo_cuestion_id", dbH.getIDPorValor("cat_tipo_cuestion_nueva",cbo.getSelectedItem().toString()));
        		return true;
            }
        }catch (Exception e) {func.alert("Hay un error en las validaciones");e.printStackTrace();}    
        return false;
    }
    /**
     * Refreshes the dates, status 3 and the device id in MAP_REG. The first call for a visit
     * (main_id <= 0) inserts MAP_REG into visitas_nueva with zero observations and keeps the new
     * row id as main_id. Every call then rewrites the row through updateObservaciones.
     */
    public void insertUpdateMain(boolean tryonline) {
        try {
        	Constants.MAP_REG.put("fecha", DateFormat.format("yyyy-MM-dd",new Date()).toString());
            Constants.MAP_REG.put("fechaHora", DateFormat.format("yyyy-MM-dd HH:mm:ss",new Date()).toString());
            Constants.MAP_REG.put("updated", DateFormat.format("yyyy-MM-dd HH:mm:ss",new Date()).toString());
            Constants.MAP_REG.put("status","3");
            Constants.MAP_REG.put("imei", func.getIMEI());
            if(Constants.main_id <= 0){
            	Constants.MAP_REG.put("num_observaciones", "0");
        		Constants.main_id = func.insertFromMap(dbH, "visitas_nueva", Constants.MAP_REG);
        	}
        	updateObservaciones(Constants.main_id);
        } catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Counts this visit's details whose tipo_observacion_id is 2, the code insertUpdateDetalle
     * gives a "NO" answer. It writes that count, a fresh updated time and the rest of MAP_REG to
     * the visitas_nueva row of the visit. update_map is MAP_REG itself, so the count lands in
     * MAP_REG as well. The count and the filter read Constants.main_id, and every caller here
     * passes that same value. Ids of 0 or less do nothing.
     */
    public void updateObservaciones(long main_id){
    	if(main_id>0){
    		try {
    			Map<String, String> filt_1 = new HashMap<String, String>();
    			Map<String, String> filt_2 = new HashMap<String, String>();
    			String numeroObs;
    			Map<String, String> update_map = Constants.MAP_REG;
    			filt_1.put("tipo_observacion_id","2");
    			numeroObs = String.valueOf(func.getCuentaObservaciones(dbH,String.valueOf(Constants.main_id),filt_1));
    			update_map.put("num_observaciones",numeroObs);
    			update_map.put("updated", func.ahora());
    			Constants.MAP_REG.put("num_observaciones", numeroObs);
    			filt_2.put("id", String.valueOf(Constants.main_id));
    			dbH.updateFromMap("visitas_nueva", update_map, filt_2);
            } catch (Exception e) {e.printStackTrace();}
    	}
    }
    /**
     * Saves every answered checklist row. It stamps MAP_REG_DET, copies the GPS fields from
     * MAP_REG, makes sure the main visit exists so that visita_id is valid, then walks divCaptura2
     * row by row. Each row with a checked radio button yields one detail keyed by verificacion_id:
     * it is updated if that verification already has a detail for the visit and inserted
     * otherwise. The final alert reports how many rows were written.
     */
    public void insertUpdateDetalle(){
    	try{
    		Constants.MAP_REG_DET.put("fecha", DateFormat.format("yyyy-MM-dd",new Date()).toString());
    		Constants.MAP_REG_DET.put("fechaHora", DateFormat.format("yyyy-MM-dd HH:mm:ss",new Date()).toString());
    		Constants.MAP_REG_DET.put("status", "1");

			Constants.MAP_REG_DET.put("imei", func.getIMEI());
            GPSPrincipalADetalle();
    		// This call must come before visita_id is set, because it can create the main row and
    		// change main_id.
    		insertUpdateMain(false);
    		if(Constants.main_id < 0){
    			Constants.MAP_REG_DET.put("visita_id", String.valueOf(Constants.main_id));
    		}else{Constants.MAP_REG_DET.put("visita_id", String.valueOf(Constants.main_id));}
    		Constants.MAP_REG_DET.put("fecha", DateFormat.format("yyyy-MM-dd",new Date()).toString());
    		int i,j;
         	// This is the same container that listener fills; each child is looked up again by its
         	// id as a TableRow.
         	TableLayout table = (TableLayout) rootView.findViewById(R.id.divCaptura2);
         	int counter = 0, sel;
         	View v,v1;
    		LinearLayout _tmpLL;
         	String obs;
         	for (i = 0; i < table.getChildCount(); i++) {
                // MAP_REG_DET is reused across rows, so the notes are blanked for each row;
                // without this, a row with no note buttons would inherit the previous row's text.
                Constants.MAP_REG_DET.put("observacion", "");
    			Constants.MAP_REG_DET.put("recomendacion", "");
         		v1 = (View) table.getChildAt(i);
         		TableRow tr = (TableRow) rootView.findViewById(v1.getId());
         		boolean hasSelected = false;
         		for (j = 0; j < tr.getChildCount(); j++) {
         			v = (View) tr.getChildAt(j);
         			// In MAP_ID, the radio group's own id maps to the verification id and the
         			// checked button's id maps to its label: OK becomes 1, NO becomes 2, NA
         			// becomes 3 and anything else becomes -1. When no button is checked the id is
         			// -1, which leaves the row unselected.
         			if(v instanceof RadioGroup ){
						sel = ((RadioGroup) v).getCheckedRadioButtonId();
	         			if(sel>0){
		         			Constants.MAP_REG_DET.put("verificacion_id", Constants.MAP_ID.get(v.getId()));
			    			if(Constants.MAP_ID.get(sel).compareTo("OK")==0){obs = "1";
			    			}else if(Constants.MAP_ID.get(sel).compareTo("NO")==0){obs = "2";
			    			}else if(Constants.MAP_ID.get(sel).compareTo("NA")==0){obs = "3";
			    			}else{obs = "-1";}
			    			hasSelected = true;
			    			Constants.MAP_REG_DET.put("tipo_observacion_id",obs );
	         			}
         			}else if (v instanceof LinearLayout){
     					_tmpLL = (LinearLayout) v;
     					for(int kk = 0; kk < _tmpLL.getChildCount(); kk++){
     						View v_btn = (View) _tmpLL.getChildAt(kk);
     						if (v_btn instanceof Button){
     							int _btn_id = v_btn.getId();
     							if (Constants.MAP_ID_OBSERVACIONES.size()>0){
         							if(Constants.MAP_ID_OBSERVACIONES.get(_btn_id)!=null){
         								Constants.MAP_REG_DET.put("observacion", Constants.MAP_ID_OBSERVACIONES.get(_btn_id));
         							}
     							}
         						if (Constants.MAP_ID_RECOMENDACIONES.size()>0){
         							if(Constants.MAP_ID_RECOMENDACIONES.get(_btn_id)!=null){
         								Constants.MAP_REG_DET.put("recomendacion", Constants.MAP_ID_RECOMENDACIONES.get(_btn_id));
         							}
     							}
     						}
     					}
     				}
         		}
     			// Only rows with a checked answer are written. For example, if the visit already
     			// holds a detail for verification 8, that detail's id is found, any id left in
     			// MAP_REG_DET is dropped, and the row is updated by the found id; verification 9,
     			// with no detail yet, is inserted.
     			if(hasSelected==true){
     				Map<String, String> mFiltros = new HashMap<String, String>();
     				String mFld;
     				mFld = "verificacion_id";
     				mFiltros.put(mFld, Constants.MAP_REG_DET.get(mFld));
     				int mIdDet = func.checkIfExistsDetalle(dbH, Constants.MAP_REG_DET.get("visita_id"), mFiltros);
     				if(mIdDet>0){
     					Constants.MAP_REG_DET.remove("id");
     					mFiltros.clear();
     					mFld = "id";
     					mFiltros.put(mFld, String.valueOf(mIdDet));
     					boolean mUpdated = dbH.updateFromMap("visitas_detalle_nueva", Constants.MAP_REG_DET, mFiltros);
     					if(mUpdated == true){
     						counter++;
     					}
     				}else{
     					if(func.insertFromMap(dbH, "visitas_detalle_nueva", Constants.MAP_REG_DET) > 0){
     						counter++;
     					}
     				}
     			}
         	}
         	func.alert(String.valueOf(counter)+" Actualizadas");
    	}catch(Exception e){e.printStackTrace();}
    }
    /**
     * Overwrites each MAP_REG key that is also a column of the visit row main_id with that
     * column's string value. Keys without a matching column and columns without a matching key are
     * left alone, and a missing row changes nothing.
     */
    private void fillFormFromDB(){
    	try{
	    	Cursor c = dbH.getWithId("visitas_nueva",String.valueOf(Constants.main_id));
	    	if(c.moveToFirst()==true){
	    		for(String s : Constants.MAP_REG.keySet()){
	    			if(c.getColumnIndex(s)>=0){Constants.MAP_REG.put(s, c.getString(c.getColumnIndex(s)));}
	    		}
	    	}    	
	    	c.close();
    	}catch(Exception e){e.printStackTrace();}
    }
    private void clearTextBox(){}
    public void setHTMLVal(WebView wb,String _htmlCode){}
    /**
     * Enables or disables both save buttons together; resetForm calls it with false.
     */
    public void habilitar(boolean ac){
        try{
		 	View v = (Button)rootView.findViewById(R.id.btnSavePoint); 
		 	v.setClickable(ac);v.setEnabled(ac);
		 	View v1 = (Button)rootView.findViewById(R.id.btnGlobal);
		 	v1.setClickable(ac);v1.setEnabled(ac);
        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Rebuilds the screen from the shared state: new helper and database objects, the GPS views, a
     * fresh location listener, section visibility, the spinners, the location data for
     * Constants.method, the header and all listeners. The order matters: func and dbH must exist
     * before resetForm and getValues use them, and resetForm sets main_id to -1 before getValues
     * may restore today's visit.
     */
    public void setDefaults(){
        try{
			func = new FuncionesGenerales(cntxt);
    		dbH = new DBHelper(cntxt,"db_Inocuidad Modulos",null,2);
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal4);
            lblInfoBottom  = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS  = (TextView) rootView.findViewById(R.id.lblInfoGPS);
            Constants.mlocManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener of an earlier setDefaults stops before this one starts.
            if (locListener != null) Constants.mlocManager.removeUpdates(locListener);
            // The listener receives MAP_REG and the GPS text views; it is kept both in locListener
            // and in Constants.
            locListener = Constants.mlocListener = new MyLocationListener(cntxt,tvLat,tvLon,tvAcc,tvDist,null,false,Constants.MAP_REG,lblInfoGPS);
            // A minimum time and distance of 0 ask for every GPS update.
            Constants.mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // This is read once here, and validateAndSetValues checks this stored value.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    		checkUbicacion();
            resetForm();
            getValues();
            setTopInfo();
			setButtonListeners();
    	}catch(Exception e){e.printStackTrace();}  
    }
	/**
	 * Fills the Constants location fields according to Constants.method. Then, for a positive
	 * location id, it reopens today's visit for that location and shows any pending follow-up.
	 */
	@SuppressLint("NewApi") public void getValues(){
		Cursor c;
		try {
			switch (Constants.method) {
			case 0:// entro sin datos
				Constants.ubicacion_id = -1;
				break;
			case 3:// entro con ubicacionid guardado
			// Methods 1 and 3 load the location row by ubicacion_id; if no row is found it only
			// alerts, and the earlier location fields stay.
			case 1:
				c = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
				if (c.moveToFirst() == true) {
					Constants.ubic_up_name = c.getString(c.getColumnIndex("name"));
					Constants.ubic_empresa_name = c.getString(c.getColumnIndex("empresa_name"));
					Constants.ubic_empresa_id = c.getInt(c.getColumnIndex("empresa_id"));
					Constants.ubicacion_lat = c.getFloat(c.getColumnIndex("latitud"));
					Constants.ubicacion_lon = c.getFloat(c.getColumnIndex("longitud"));
				}else {func.alert(getString(R.string.edo_no_ubicacion));}
				c.close();
				break;
			case 2:// escaneo QR
				// ubicacion id & name & empresa id & empresa name & lon &
				// Lat&
				if (Constants.qrRawText.compareTo("") != 0) {
					// The QR text is split on '&' and read as id, name, company id, company name,
					// latitude and longitude. For example, "5&Plot&7&Farm&19.43&-99.13" gives
					// ubicacion_id 5, empresa_id 7, lat 19.43 and lon -99.13. Fewer fields or a
					// non-numeric id throw, and the rest of getValues is skipped.
					String[] Arr = Constants.qrRawText.split("&");
					Constants.ubicacion_id = Integer.valueOf(Arr[0]);
					Constants.ubic_up_name = Arr[1];
					Constants.ubic_empresa_name = Arr[3];
					Constants.ubic_empresa_id = Integer.valueOf(Arr[2]);
					Constants.ubicacion_lat = Float.valueOf(Arr[4]);
					Constants.ubicacion_lon = Float.valueOf(Arr[5]);
				}
				break;
			default:
				break;
			}
			if (Constants.ubicacion_id > 0) {
				//Se verifica si ya hay un registro en ese dia
				int m_id = func.checkIfExists(dbH, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
				if (m_id > 0) {
					Constants.main_id = m_id;
					fillFormFromDB();
				} else {Constants.main_id = -1;}

				//Verifica si hay alguna cuestion por verificar
				try (Cursor seg = dbH.checkSeguimiento(String.valueOf(Constants.ubicacion_id))) {
					if (seg != null) {
						func.showRpt(cntxt,func.getHTMLFromCursor(seg),getString(R.string.lbl_necesita_seguimiento));
						func.fillSeguimiento(dbH, String.valueOf(Constants.ubicacion_id));
					}
				} catch (Exception e) {e.printStackTrace();}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
    /**
     * Shows the info, capture and global-button sections only for a positive ubicacion_id;
     * otherwise it hides them and puts the no-location message in lblInfoBottom, which is set to
     * empty text when a location exists.
     */
    private void checkUbicacion(){
    	try{
	    	int _status=View.VISIBLE;
	    	String _msg = "";
        	if(Constants.ubicacion_id<=0){
        		_status=View.GONE;
        		_msg = getString(R.string.edo_no_ubicacion);
        	}
	    	LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.divInfoGral); 
	    	ll.setVisibility(_status);
    	 	ll = (LinearLayout) rootView.findViewById(R.id.divCaptura);
    	 	ll.setVisibility(_status);
    	 	ll = (LinearLayout) rootView.findViewById(R.id.divBotonGlobal);
    	 	ll.setVisibility(_status);
	 		TextView txt = (TextView) rootView.findViewById(R.id.lblInfoBottom);
	 		txt.setText(_msg);

    	}catch(Exception e){e.printStackTrace();}
    }
    public void clearVectors(){}
    /**
     * Writes the location into the header and into MAP_REG. A latitude or longitude of exactly 0
     * alerts and throws into the method's own catch, so it returns false without touching MAP_REG.
     * A positive id fills the name, the company and the "( lon, lat )" text and returns true; any
     * other id resets to the no-data state and stores "-1", which validateAndSetValues rejects.
     */
    private boolean setTopInfo(){
        try{
			if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0){
				func.alert(getString(R.string.msg_error_no_QRPosicion));
				throw new EmptyStackException();
			}
            if(Constants.ubicacion_id>0){
				Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
            	txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
            	txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
            	txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
             txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4);
            	txtVal1.setText(Constants.ubic_up_name);
            	txtVal2.setText(Constants.ubic_empresa_name);
             txtVal3.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat)+" )");
            	return true;
            }else{Constants.ubicacion_id=-1;Constants.qrRawText="";Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));Constants.method = 0;}
        }catch(Exception e){e.printStackTrace();}
        return false;
    }
    /**
     * Sets enabled, clickable and visible together, or disabled and GONE together.
     */
    private void setVisible(View v,Boolean s){
		v.setEnabled(s);v.setClickable(s);
		if(s.booleanValue() == true){v.setVisibility(View.VISIBLE);
		}else{v.setVisibility(View.GONE);}
	}
    private void setLimits(){
    	Constants.registrosObligados = false;
    	Constants.numeroDeRegistros = 1000;
	}
    /**
     * Forgets the current visit id, reloads the three spinners from their catalog tables and
     * disables the save buttons.
     */
    private void resetForm() {
    	Constants.main_id = -1;
        Spinner sp = (Spinner)rootView.findViewById(R.id.cbo_modulos);
        func.fillComboFromTable(dbH,"cat_modulos_nueva",sp,true);
    	sp = (Spinner)rootView.findViewById(R.id.cbo_tipo_puntos);
    	func.fillComboFromTable(dbH,"cat_tipo_cuestion_nueva",sp,true);
		sp = (Spinner)rootView.findViewById(R.id.cbo_tipo_visita);
		func.fillComboFromTable(dbH,"cat_tipo_visita",sp,true);
        habilitar(false);
    }
    /**
     * Wires the three buttons to their handlers, then refills the module and point-type spinners
     * and attaches their listeners, so a selection in either one runs listener and rebuilds the
     * checklist.
     */
    public void setButtonListeners(){
        View v = (Button) rootView.findViewById(R.id.btnSavePoint);
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){fnSavePoint(v);}
        });
        v = (Button) rootView.findViewById(R.id.btnView);
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){fnShowRpt(v);}
        });
        v = (Button) rootView.findViewById(R.id.btnGlobal);
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){fnGuardar(v);}
        });
		final Spinner cboModulos = (Spinner) rootView.findViewById(R.id.cbo_modulos);
		func.fillComboFromTable(dbH, "cat_modulos_nueva", cboModulos, true);
		cboModulos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {listener(cboModulos);}
			@Override public void onNothingSelected(AdapterView<?> parentView) {}
		});
		final Spinner cboTipoPuntos = (Spinner) rootView.findViewById(R.id.cbo_tipo_puntos);
		func.fillComboFromTable(dbH, "cat_tipo_cuestion_nueva", cboTipoPuntos, true);
		cboTipoPuntos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {listener(cboTipoPuntos);}
			@Override public void onNothingSelected(AdapterView<?> parentView) {}
		});
    }
    /**
     * Copies the five GPS fields from the main map into the detail map, so each detail row carries
     * the fix that was current at save time.
     */
    private void GPSPrincipalADetalle(){
    	Constants.MAP_REG_DET.put(Constants.nomLongitud, Constants.MAP_REG.get(Constants.nomLongitud));
        Constants.MAP_REG_DET.put(Constants.nomLatitud, Constants.MAP_REG.get(Constants.nomLatitud));
        Constants.MAP_REG_DET.put(Constants.nomDistancia, Constants.MAP_REG.get(Constants.nomDistancia));
        Constants.MAP_REG_DET.put(Constants.nomPrecision, Constants.MAP_REG.get(Constants.nomPrecision));
        Constants.MAP_REG_DET.put(Constants.nomHoraSat, Constants.MAP_REG.get(Constants.nomHoraSat));
    }
    /**
     * Returns to the no-data state, rebuilds this screen once more through setDefaults, and then
     * switches to the Seleccion fragment.
     */
    public void finished(){
    	resetForm();
    	Constants.ubicacion_id = -1;
    	Constants.method = 0;
    	Constants.main_id = -1;
		setDefaults();
		Fragment fragment = new Seleccion();
		func.changeFragment(cntxt, fragment);
    }

    /**
     * Constants.mlocManager is assigned in setDefaults before locListener, so it is set whenever
     * the listener is.
     */
    @Override
    public void onDestroyView() {
        if (locListener != null) Constants.mlocManager.removeUpdates(locListener);
        super.onDestroyView();
    }
}
