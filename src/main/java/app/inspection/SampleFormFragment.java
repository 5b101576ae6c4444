/*
 * Builds the sample-taking screen: onCreateView inflates the layout, registers the fragment in
 * AppState under screen number 8 and calls setupView. setupView creates the helper and database
 * objects and lets loadLocation fill the shared AppState unit, company and coordinate fields
 * according to AppState.mode. It then shows the capture area only when a unit id is known and
 * hasQrCode is false. Last, it clears the form and attaches a SaveSampleListener to the save
 * button; that listener reads the views through rootView and validator and may call setupView
 * again. rootView must be inflated before setupView or clearForm runs, since both find their views
 * through it.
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
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import androidx.fragment.app.Fragment;
import ixvilor.movil.inocuidad.DateDisplayPicker;
import ixvilor.movil.inocuidad2.R;

public class SampleFormFragment extends Fragment
{
    DecimalFormat dobleEx = new DecimalFormat("#.#####");
    DecimalFormat dobleNC = new DecimalFormat("#.##");
    DecimalFormat dobleC = new DecimalFormat("#,###,###.##");

    public View rootView; //Objeto de la vista

    public Context context; // Actividad
    /**
     * Created in setupView; the listener uses it for toasts, checks and inserts, so it is null
     * until setupView has run.
     */
    public InspectionHelper validator; // Validación de datos
    /**
     * Opened in setupView with schema version 105; loadLocation and the listener's save step both
     * read or write through it.
     */
    public VisitDatabase dbHelper; // Accesar BD

    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView =  inflater.inflate(R.layout.toma_muestra, container, false);
            context = getActivity();
            // Registra esta pantalla con el identificador 8
            AppState.screensById.put(8, this);
            AppState.currentScreen = 8;
            //inicia el formulario
            setupView();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while inflating or setting up returns null, so the fragment shows no
            // view.
            return null;
        }

        return rootView;
    }

    public void setupView() {
        try {
            validator = new InspectionHelper(context);
            dbHelper = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
            TextView txtBottomLabel = (TextView) rootView.findViewById(R.id.lblInfoBottom_inc);
            TextView txtGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS_inc);

            // Runs after dbHelper is created, because modes 1 and 3 query it.
            loadLocation();
            try {
                String text = "";
                // Defaults to hidden; when mode 0 has set the id to -1, or when hasQrCode is true,
                // the area stays hidden and the bottom label shows the no-location message.
                int visibility = View.GONE;
                // Visibility is decided from the productionUnitId that loadLocation has just set.
                if (AppState.productionUnitId > 0L && !AppState.hasQrCode) {
                    visibility = View.VISIBLE;
                } else {
                    text = getString(R.string.edo_no_ubicacion);
                }
                LinearLayout div = (LinearLayout) rootView.findViewById(R.id.divCaptura);
                div.setVisibility(visibility);

                TextView textBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom_inc);
                // When the area is shown, the empty text clears any earlier message in the label.
                textBottom.setText(text);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }


            clearForm();

            // Asocia el botón con el listener
            Button btnGuardar = (Button) rootView.findViewById(R.id.btnGlobal);
            SaveSampleListener accion = new SaveSampleListener(this); // Al usar instancia obtiene el contexto correcto y asi puede invocar otros métodos en esta clase
            btnGuardar.setOnClickListener(accion);
            validator.hideKeyboard();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Modes 1 and 3 look the unit up in the database by AppState.productionUnitId, mode 2 parses
     * pendingQrCode, and mode 0 sets the id to -1 so setupView hides the capture area; other modes
     * change nothing. Exceptions are only printed, so fields set before a failure keep their new
     * values.
     */
    public void loadLocation(){
        try{
            String[] infoQr;
            Cursor cursor;

            switch (AppState.mode) {
                case 1:
                case 3:
                    cursor = dbHelper.getUnitWithCompany(String.valueOf(AppState.productionUnitId));

                    // When no row matches, AppState keeps its earlier unit values and only a toast
                    // is shown.
                    if (cursor.moveToFirst()) {
                        AppState.unitName = cursor.getString(cursor.getColumnIndex("name"));
                        AppState.companyName = cursor.getString(cursor.getColumnIndex("empresa_name"));
                        AppState.companyId = cursor.getInt(cursor.getColumnIndex("empresa_id"));
                        AppState.latitude = cursor.getFloat(cursor.getColumnIndex("latitud"));
                        AppState.longitude = cursor.getFloat(cursor.getColumnIndex("longitud"));
                    } else {
                        validator.showToast(getString(R.string.edo_no_ubicacion));
                    }

                    cursor.close();
                    break;
                case 0:
                    AppState.productionUnitId = -1L;
                    break;
                case 2:
                    // Datos del QR separados por '&'
                    if (AppState.pendingQrCode.compareTo("") != 0) {
                        // Fields are positional: 0 unit id, 1 unit name, 2 company id, 3 company
                        // name, 4 latitude, 5 longitude; for example "12&A&7&B&19.5&-99.2" gives
                        // unit 12, company 7 and latitude 19.5. An empty code leaves AppState
                        // untouched, while fewer than six fields or a non-numeric id ends in the
                        // catch below.
                        infoQr = AppState.pendingQrCode.split("&");
                        AppState.productionUnitId = Integer.valueOf(infoQr[0]);
                        AppState.unitName = infoQr[1];
                        AppState.companyName = infoQr[3];
                        AppState.companyId = Integer.valueOf(infoQr[2]);
                        AppState.latitude = Float.valueOf(infoQr[4]);
                        AppState.longitude = Float.valueOf(infoQr[5]);
                    }
                    break;
                default:
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Resets the target and result radio buttons, the other-target, notes and interpretation texts
     * and both date pickers; the sample quantity fields are not touched.
     */
    public final void clearForm(){
        ((RadioButton)rootView.findViewById(R.id.rd_srrc)).setChecked(false);
        ((RadioButton)rootView.findViewById(R.id.rd_buma)).setChecked(false);
        ((RadioButton)rootView.findViewById(R.id.rd_area_buma)).setChecked(false);
        ((RadioButton)rootView.findViewById(R.id.rd_area_srrc)).setChecked(false);
        ((EditText)rootView.findViewById(R.id.txtOtro)).setText("");

        ((EditText)rootView.findViewById(R.id.txtNotas)).setText("");
        ((DateDisplayPicker)rootView.findViewById(R.id.fecha_muestreo)).setText("");
        ((DateDisplayPicker)rootView.findViewById(R.id.fecha_entrega)).setText("");

        ((RadioButton)rootView.findViewById(R.id.rd_positivo)).setChecked(false);
        ((RadioButton)rootView.findViewById(R.id.rd_negativo)).setChecked(false);
        ((EditText)rootView.findViewById(R.id.txtInterpretacion)).setText("");
    }

}
