/*
 * Builds the support-delivery capture screen. onCreateView inflates the layout and registers the
 * fragment in AppState as screen 7, then calls initViews. initViews hides the capture block when
 * no unit is selected or a QR code is held, resets five supply rows, and loads unit and company
 * data into AppState by AppState.mode. Saving is left to SaveSupplyListener on the global button,
 * which receives this fragment.
 */
package app.inspection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import ixvilor.movil.inocuidad2.R;

/**
* Clase para el manejo de la entrega de apoyos
**/
public class DeliveryFragment extends Fragment {
    /**
     * rootView and context are set in onCreateView before initViews runs, and helper and database
     * at the start of initViews; setupSpinners and loadSelectedLocation read them, so neither may
     * run earlier.
     */
    public View rootView;
    public VisitDatabase database;
    public Context context;
    public InspectionHelper helper;
    public Spinner supplySpinner;
    public EditText quantityText;
    
    
    public void initViews(){
        try{
            helper = new InspectionHelper(context);
            // The same database name and version are opened by the upload and web-bridge classes,
            // so keep them in step when changing either.
            database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);    
            View divGPS = rootView.findViewById(R.id.divGPS_inc);            

            TextView lblInfoBottom = (TextView)rootView.findViewById(R.id.lblInfoBottom_inc);
            TextView lblInfoGps = (TextView)rootView.findViewById(R.id.lblInfoGPS_inc);
            int vibilidad = View.VISIBLE;
            String txt2 = "";
            try{                
                vibilidad = View.VISIBLE;
                // This test reads productionUnitId before loadSelectedLocation runs below, so a
                // value set there does not affect the visibility chosen in this call. A unit id of
                // 0 or less, or a held QR code, hides the block and puts the edo_no_ubicacion text
                // in the bottom label; otherwise the block is shown and the label is cleared.
                if(AppState.productionUnitId <= 0 || AppState.hasQrCode == true){                                  
                    vibilidad = View.GONE;
                    txt2 = getString(R.string.edo_no_ubicacion);
                }
                LinearLayout divCaptura = (LinearLayout)rootView.findViewById(R.id.divCaptura);
                divCaptura.setVisibility(vibilidad);
                TextView lblInfoBottom2 = (TextView)rootView.findViewById(R.id.lblInfoBottom_inc);
                lblInfoBottom2.setText( txt2+"");
            } catch (Exception err){ err.printStackTrace(); }
            // setupSpinners has no catch of its own, so an exception there reaches the outer catch
            // and skips both the location load and the button listener.
            setupSpinners();
            loadSelectedLocation();
            Button btnGlo = (Button)rootView.findViewById(R.id.btnGlobal);
            btnGlo.setOnClickListener( new SaveSupplyListener(this) );
            helper.hideKeyboard();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public DeliveryFragment() {
        new DecimalFormat("#.#####");
        new DecimalFormat("#.##");
        new DecimalFormat("#,###,###.##");
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        try{        
            rootView = inflater.inflate(R.layout.entrega, container, false);
            context = getActivity();  
            AppState.screensById.put(7, this);
            AppState.currentScreen = 7;
            initViews();
            return rootView;
        } catch (Exception e) { e.printStackTrace(); }
        // Only failures in inflation or registration reach this point, because initViews catches
        // its own exceptions.
        return null;
    }
    /**
    * Función para cargar la ubicación
    **/
    public void loadSelectedLocation(){
        try{
            // Mode 0 clears the unit with -1, mode 2 parses a pending QR code, and modes 1 and 3
            // read the unit from the database; any other mode changes nothing.
            switch (AppState.mode){
                case 0:
                    AppState.productionUnitId = -1;                    
                    break;
                case 2:
                    // An empty pendingQrCode leaves the earlier unit data in place, and a null one
                    // throws and is caught below.
                    if ( AppState.pendingQrCode.compareTo("") !=0 ){
                        String rgx = "&";
                        // Fields come in the order unit id, unit name, company id, company name,
                        // latitude, longitude. For example, 12&North&3&Coop&19.5&-99.1 gives unit
                        // 12 named North, company 3 named Coop, at 19.5, -99.1. Fields are
                        // assigned one by one, so a short code or a non-numeric field throws part
                        // way. With three parts, the id and name change but the company and
                        // coordinates keep their old values.
                        String[] parts = AppState.pendingQrCode.split(rgx);
                        AppState.productionUnitId =  Integer.valueOf(parts[0]);
                        AppState.unitName =  parts[1];
                        AppState.companyName =  parts[3];
                        AppState.companyId = Integer.valueOf(parts[2]);                        
                        AppState.latitude = Float.valueOf(parts[4]);
                        AppState.longitude = Float.valueOf(parts[5]);
                    }
                    break;
                case 1:
                case 3:
                    Cursor unit;
                    // The unit is looked up by its id as text and only the first row is used. When
                    // there is no row, the edo_no_ubicacion toast is shown and AppState keeps its
                    // previous values.
                    unit = database.getUnitWithCompany( String.valueOf(AppState.productionUnitId));
                    if ( unit.moveToFirst() ){
                        AppState.unitName =  unit.getString(unit.getColumnIndex("name"));
                        AppState.companyName =  unit.getString(unit.getColumnIndex("empresa_name"));
                        AppState.companyId = unit.getInt(unit.getColumnIndex("empresa_id"));                        
                        AppState.latitude = unit.getFloat(unit.getColumnIndex("latitud"));
                        AppState.longitude = unit.getFloat(unit.getColumnIndex("longitud"));
                    }else {
                        helper.showToast(getString(R.string.edo_no_ubicacion));
                    }
                    unit.close();
                    break;  
            }    
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * All five supply rows get the same tipo_apoyos list and a quantity of 0, and the notes are
     * emptied, so calling this again resets the whole form.
     */
    public final void setupSpinners(){
        Spinner cboApoyo;
        EditText txtCampo;
        cboApoyo = (Spinner)rootView.findViewById(R.id.cboTipoApoyo1);
        helper.fillSpinnerFromTable(database, "tipo_apoyos", cboApoyo, true);
        txtCampo = (EditText)rootView.findViewById(R.id.txtCantidad1);
        txtCampo.setText("0");
        
        cboApoyo = (Spinner)rootView.findViewById(R.id.cboTipoApoyo2);
        helper.fillSpinnerFromTable(database, "tipo_apoyos", cboApoyo, true);
        txtCampo = (EditText)rootView.findViewById(R.id.txtCantidad2);
        txtCampo.setText("0");
        
        cboApoyo = (Spinner)rootView.findViewById(R.id.cboTipoApoyo3);
        helper.fillSpinnerFromTable(database, "tipo_apoyos", cboApoyo, true);
        txtCampo = (EditText)rootView.findViewById(R.id.txtCantidad3);
        txtCampo.setText("0");

        cboApoyo = (Spinner)rootView.findViewById(R.id.cboTipoApoyo4);
        helper.fillSpinnerFromTable(database, "tipo_apoyos", cboApoyo, true);
        txtCampo = (EditText)rootView.findViewById(R.id.txtCantidad4);
        txtCampo.setText("0");

        cboApoyo = (Spinner)rootView.findViewById(R.id.cboTipoApoyo5);
        helper.fillSpinnerFromTable(database, "tipo_apoyos", cboApoyo, true);
        txtCampo = (EditText)rootView.findViewById(R.id.txtCantidad5);
        txtCampo.setText("0");

        txtCampo = (EditText)rootView.findViewById(R.id.txtNotas);        
        txtCampo.setText("");
        // A new map discards photo records kept in AppState from an earlier delivery.
        AppState.photoRecords = new HashMap<>();
    }
}
