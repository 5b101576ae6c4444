/*
 * Start screen where a production unit is picked, either from a spinner filled from the locations
 * catalog or by QR scan, while GPS fixes stream into the coordinate labels and list. onCreateView
 * stores the context, registers the fragment under 0 and runs setDefaults. setDefaults starts the
 * GPS listener, fills the spinner, loads the visit map, wires the buttons and updates the count
 * label. Picking any spinner entry after the first stores its id in Constants and replaces the
 * screen with a new Registro. onDestroyView stops the GPS updates.
 */
package ixvilor.movil.inocuidad;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

public class Seleccion extends Fragment {
    /** The GPS listener this screen registered; it stops when the screen's view goes. */
    android.location.LocationListener locListener;
    View rootView;
    TextView tvLat, tvLon, tvAcc, lblInfoBottom;
    Spinner cbo;
    ListView lv;
    Context cntxt;
    boolean conListener = false;
    /**
     * The catalog column shown in the spinner; the selection listener looks up the id by this same
     * name column.
     */
    String fldTabla = "name";
    DBHelper dbH;
    FuncionesGenerales func;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            this.rootView = inflater.inflate(R.layout.seleccion, container, false);
            ListView view = (ListView) this.rootView.findViewById(R.id.listPoints);
            // Must be set before setDefaults, because FuncionesGenerales and DBHelper are built
            // from it.
            cntxt = getActivity();
            Constants.MAP_FR.put(0, Seleccion.this);
            Constants.tab_active = 0;
            setDefaults();
            rootView = this.rootView;
        } catch (Exception e) {
            e.printStackTrace();
            rootView = null;
        } finally {
            return  rootView;
        }
    }

    public void setDefaults() {
        try {
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt, "db_Inocuidad Modulos",null,2);
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_sel);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_sel);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_sel);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lv = (ListView) rootView.findViewById(R.id.listPoints);

            //region Localización
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener of an earlier setDefaults stops before this one starts.
            if (locListener != null) Constants.mlocManager.removeUpdates(locListener);
            // The listener is held both in this field and in Constants, so onDestroyView can
            // remove the exact instance registered here. It gets the coordinate labels, the list,
            // Constants.MAP_REG and the bottom label.
            locListener = Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, null, lv, true, Constants.MAP_REG, lblInfoBottom);
            // A zero time and zero distance request every GPS fix. The listener is kept in
            // Constants; onDestroyView stops it.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, Constants.mlocListener);
            // Read once during setup; nothing here updates it later.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            //endregion

            cbo = null;
            cbo = (Spinner) rootView.findViewById(R.id.spin_list);
            func.fillComboFromTable(dbH, Constants.cat_ubicaciones_name, cbo, fldTabla, true);
            // Position 0 is chosen before the listener is attached, and the listener ignores
            // position 0 anyway, so setup does not jump to Registro.
            cbo.setSelection(0, false);
            listenerToSpinner(cbo);
            // Constants.MAP_REG is the same map that was handed to the location listener above.
            func.initializeMapFromTable("visitas_nueva", Constants.MAP_REG);

            // With false, a Registro is built but the screen does not change.
            resetRegistro(false);
            setButtonListeners();
            updateList();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fnListAll(View v) {
        try {
            cbo = (Spinner) rootView.findViewById(R.id.spin_list);
            // performClick on a Spinner opens its dropdown, listing every loaded location.
            cbo.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fnLeerQr(View v) {
        try {
            // The scan is started from the activity, so the zxing result goes to the activity's
            // onActivityResult, not to this fragment.
            IntentIntegrator integrator = new IntentIntegrator((Activity)cntxt);
            integrator.initiateScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateList() {
        TextView tv = (TextView) rootView.findViewById(R.id.lblUbicInfo);
        TextView tv2 = (TextView) rootView.findViewById(R.id.lblTitleUbic);



        try {
            // Only the first column of the first row is read. Example: a count of 0 hides the list
            // and title and shows the error message, while 5 shows them with lblUbicInfo formatted
            // with 5. If the cursor is empty, the labels stay unchanged.
            Cursor c = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);

            if(c.moveToFirst()) {
                int cuenta = c.getInt(0);
                if (cuenta > 0) {
                    lv.setVisibility(ListView.VISIBLE);
                    tv2.setVisibility(ListView.VISIBLE);
                    tv.setText(getString(R.string.lblUbicInfo, cuenta));
                    tv.setTextColor(getResources().getColor(R.color.info_text));
                } else {
                    lv.setVisibility(ListView.GONE);
                    tv2.setVisibility(ListView.GONE);
                    tv.setText(getString(R.string.msg_no_ubicaciones));
                    tv.setTextColor(getResources().getColor(R.color.error_color));
                }
            }

            c.close();


        } catch (Exception e) {
            // On failure, the exception message goes into the info label in the error colour.
            e.printStackTrace();
            tv.setText(e.getMessage());
            tv.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    /**
     * Builds a new Registro on every call, but only replaces the current screen through
     * main.changeFragment when _goto is true.
     */
    public void resetRegistro(boolean _goto) {
        Fragment fr = new Registro();
        if (_goto) {
            ((main) getActivity()).changeFragment(fr);
        }
    }

    public void setButtonListeners() {
        Button btn = (Button) rootView.findViewById(R.id.btnLeerQR);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnLeerQr(view);
            }
        });

        Button btn1 = (Button) rootView.findViewById(R.id.btnListAll);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnListAll(view);
            }
        });
    }

    public void listenerToSpinner(Spinner sp) {
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 never selects a unit.
                if(i != 0) {
                    // escape single quotes so the name is a valid SQL literal
                    String qry = "SELECT id FROM " + Constants.cat_ubicaciones_name + " WHERE name = '" + adapterView.getItemAtPosition(i).toString().replace("'", "''") + "'";
                    // The first row with a matching name is used; if none matches, the shared
                    // state is left unchanged. The id is stored before resetRegistro(true) swaps
                    // the screen.
                    try (Cursor c = dbH.getCursorFromQuery(qry)) {
                        if (c.moveToFirst()) {
                            Constants.method = 3;
                            Constants.ubicacion_id = c.getInt(c.getColumnIndex("id"));
                            resetRegistro(true);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clears the shared selection: method 0, no unit (-1, which Seguimiento treats as
                // no location) and no QR text.
                Constants.method = 0;
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the listener registered in setDefaults before the view goes, so GPS fixes stop
        // reaching its labels.
        if (locListener != null) Constants.mlocManager.removeUpdates(locListener);
        super.onDestroyView();
    }
}
