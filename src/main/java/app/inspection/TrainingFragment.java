/*
 * Drives the training capture screen of a visit. setupScreen registers GPS tracking, resets the
 * form, resolves the production unit from the database or a QR code into AppState, shows it and
 * wires the buttons, with each step reading what the one before it wrote. The save handler runs a
 * chain of checks (GPS, position, unit, precision, type, topics, attendees) and stops at the first
 * failure. Only when all pass are topic rows written to capacitacion, the visit row updated in
 * visitas_nueva and the summary screen shown. The GPS listener is unregistered when setup runs
 * again or the view is destroyed.
 */
package app.inspection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

import ixvilor.movil.inocuidad.MultiSpinner;
import ixvilor.movil.inocuidad2.R;

public class TrainingFragment extends Fragment {
    /** The GPS listener this screen registered; it stops when the screen's view goes. */
    public android.location.LocationListener tracker;


    // Utilidades del modulo
    public InspectionHelper validator;
    /**
     * Recreated on every setupScreen call together with validator, which shows messages, fills the
     * pickers, loads and captures images and inserts rows.
     */
    public VisitDatabase dbHelper;
    public Context context;
    public View rootView; // Vista del fragmento y que imprime la GUI.

    public TextView gpsInfoView;
    public TextView latitudeView;
    public TextView longitudeView;
    public TextView accuracyView;
    /**
     * applyQrLocation looks up value1View to value3View and fills them with the unit name, company
     * and coordinates; value4View is handed to the LocationTracker.
     */
    public TextView value1View;
    public TextView value2View;
    public TextView value3View;
    public TextView value4View;
    /**
     * Looked up again inside the save handler before its selection is read.
     */
    public Spinner trainingTypeSpinner;

    /**
     * The pattern #.##### keeps up to five decimals, so 25.5 prints as 25.5 and 25.123456 prints
     * as 25.12346.
     */
    public DecimalFormat coordFormat;

    public TrainingFragment() {
        this.coordFormat = new DecimalFormat("#.#####");
        new DecimalFormat("#.##");
        new DecimalFormat("#,###,###.##");
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Registers this fragment as screen 6 before setupScreen runs; if inflating or registering
     * throws, the stack trace is printed and no view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        try {
            this.rootView = layoutInflater.inflate(R.layout.capacitacion, viewGroup, false);
            this.context = this.getActivity();
            AppState.screensById.put(6, this);
            AppState.currentScreen = 6;
            this.setupScreen();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this.rootView;
    }

    /**
     * Shows the GPS, general-info and capture sections only when a unit id above 0 is set and
     * hasQrCode is false; otherwise it hides them and puts the no-location text in the bottom
     * label. For example, productionUnitId 12 with hasQrCode false shows all three sections with
     * an empty label, while -1 hides them.
     */
    public final void showGpsStatus() {
        try {
            int visibility;
            String message;
            if (AppState.productionUnitId > 0L && !AppState.hasQrCode) {
                // 0 and 8 are View.VISIBLE and View.GONE.
                visibility = 0;
                message = "";
            } else {
                visibility = 8;
                message = this.getString(R.string.edo_no_ubicacion);
            }
            LinearLayout section = (LinearLayout) this.rootView.findViewById(R.id.divGPS_inc);
            section.setVisibility(visibility);
            section = (LinearLayout) this.rootView.findViewById(R.id.divInfoGral_inc);
            section.setVisibility(visibility);
            section = (LinearLayout) this.rootView.findViewById(R.id.divCaptura);
            section.setVisibility(visibility);
            TextView bottomInfo = (TextView) this.rootView.findViewById(R.id.lblInfoBottom_inc);
            bottomInfo.setText(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills unit name, company and coordinates in AppState according to mode, for applyQrLocation
     * to read next. Any exception, such as a short or non-numeric QR field, is printed and leaves
     * in place whatever fields were already assigned.
     */
    public void loadSavedLocation() {
        try {
            switch (AppState.mode) {
                case 0:
                    // Mode 0 only clears the unit id, which sends applyQrLocation into its reset
                    // branch.
                    AppState.productionUnitId = -1L;
                    break;
                case 1:
                case 3:
                    // Modes 1 and 3 read the unit joined with its company by id; when no row
                    // matches, only a message is shown and AppState keeps its previous values.
                    Cursor cursor = this.dbHelper.getUnitWithCompany(String.valueOf(AppState.productionUnitId));
                    if (cursor.moveToFirst()) {
                        AppState.unitName = cursor.getString(cursor.getColumnIndex("name"));
                        AppState.companyName = cursor.getString(cursor.getColumnIndex("empresa_name"));
                        AppState.companyId = cursor.getInt(cursor.getColumnIndex("empresa_id"));
                        AppState.latitude = cursor.getFloat(cursor.getColumnIndex("latitud"));
                        AppState.longitude = cursor.getFloat(cursor.getColumnIndex("longitud"));
                    } else {
                        this.validator.showMessage(this.getString(R.string.edo_no_ubicacion));
                    }

                    cursor.close();
                    break;
                case 2:
                    // Formato del QR: id&nombre&empresa_id&empresa&latitud&longitud
                    if (AppState.pendingQrCode.compareTo("") != 0) {
                        // For 12&A&3&B&25.5&-108.4 this gives unit 12 named A, company 3 named B,
                        // latitude 25.5 and longitude -108.4; index 2 is the company id and index
                        // 3 is its name. An empty code leaves AppState untouched.
                        String[] qrParts = AppState.pendingQrCode.split("&");
                        AppState.productionUnitId = Integer.valueOf(qrParts[0]);
                        AppState.unitName = qrParts[1];
                        AppState.companyName = qrParts[3];
                        AppState.companyId = Integer.valueOf(qrParts[2]);
                        AppState.latitude = Float.valueOf(qrParts[4]);
                        AppState.longitude = Float.valueOf(qrParts[5]);
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets both clickable and enabled, so with false the button neither reacts nor looks active.
     */
    public void setButtonEnabled(boolean flag) {
        try {
            Button saveButton = (Button) this.rootView.findViewById(R.id.btnGlobal);
            saveButton.setClickable(flag);
            saveButton.setEnabled(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the form for a fresh capture: attendees to "0", both pickers refilled from their
     * tables, stored photos reloaded, visitDetails emptied and the save button disabled.
     */
    public final void bindFormFields() {
        new HashMap<>();
        EditText attendeesText = (EditText) this.rootView.findViewById(R.id.txtAsistentes);
        attendeesText.setText("0");
        Spinner typeSpinner = (Spinner) this.rootView.findViewById(R.id.cbo_tipo_capacitacion);
        this.validator.fillSpinner(this.dbHelper, "tipo_capacitacion", typeSpinner, true);
        MultiSpinner topicSpinner = (MultiSpinner) this.rootView.findViewById(R.id.cbo_tema);
        this.validator.fillMultiSpinner(this.dbHelper, "temas_capacitacion", topicSpinner, false, true);
        ImageView firstImage = (ImageView) this.rootView.findViewById(R.id.img_1);
        // A photo is loaded only when formValues holds a non-empty path under img_uno; img_dos
        // below follows the same rule.
        if (AppState.formValues.get("img_uno") != null && !AppState.formValues.get("img_uno").toString().equals("")) {
            this.validator.loadImage(firstImage, AppState.formValues.get("img_uno"));
        }

        ImageView secondImage = (ImageView) this.rootView.findViewById(R.id.img_2);
        if (AppState.formValues.get("img_dos") != null && !AppState.formValues.get("img_dos").toString().equals("")) {
            this.validator.loadImage(secondImage, AppState.formValues.get("img_dos"));
        }

        AppState.visitDetails = new HashMap<>();
        this.setButtonEnabled(false);
    }

    /**
     * Wires the save button and both photo slots. The save handler validates in order and stops at
     * the first failure, showing its message and, for form fields, moving focus to that field.
     */
    public void bindSaveButton() {
        Button saveButton = (Button) this.rootView.findViewById(R.id.btnGlobal);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrainingFragment fragment = TrainingFragment.this;
                boolean valid = false;
                try {
                    if (!AppState.gpsEnabled) {
                        fragment.validator.showMessage(fragment.getString(R.string.msg_habilitar_GPS));
                    } else if (!fragment.validator.hasPosition()) {
                        fragment.validator.showMessage(fragment.getString(R.string.msg_esperando_posicion));
                    } else {
                        boolean hasUnit;
                        // The unit id must be present and non-empty in formValues; applyQrLocation
                        // writes "-1" when no unit was resolved, which passes this check but fails
                        // the one below.
                        if (AppState.formValues.get(AppState.unitIdLabel) != null && !"".equals(AppState.formValues.get(AppState.unitIdLabel))) {
                            hasUnit = true;
                        } else {
                            hasUnit = false;
                        }

                        if (hasUnit) {
                            boolean validUnit;
                            if (Integer.valueOf(AppState.formValues.get(AppState.unitIdLabel)) > 0) {
                                validUnit = true;
                            } else {
                                validUnit = false;
                            }

                            // An id of 0 or less clears the unit, QR code and mode and runs
                            // setupScreen again, which registers GPS afresh and resets the form.
                            if (!validUnit) {
                                AppState.productionUnitId = -1L;
                                AppState.pendingQrCode = "";
                                AppState.mode = 0;
                                fragment.setupScreen();
                                fragment.validator.showMessage(fragment.getString(R.string.msg_error_no_QR));
                            } else if (!AppState.accuracyOk) {
                                fragment.validator.showMessage(fragment.getString(R.string.msg_precision));
                            } else {
                                fragment.trainingTypeSpinner = (Spinner) fragment.rootView.findViewById(R.id.cbo_tipo_capacitacion);
                                String typeMessage = fragment.getString(R.string.msg_cap_valida_1);
                                String typeValue = fragment.trainingTypeSpinner.getSelectedItem().toString();
                                // The type must be filled and must be a real option before it is
                                // accepted.
                                if (!fragment.validator.isFilled(typeValue, typeMessage)) {
                                    fragment.validator.showMessage(typeMessage);
                                    fragment.trainingTypeSpinner.requestFocus();
                                } else if (!fragment.validator.isValidOption(typeValue, typeMessage)) {
                                    fragment.validator.showMessage(typeMessage);
                                    fragment.trainingTypeSpinner.requestFocus();
                                } else {
                                    // The id looked up by the shown name is stored, not the text
                                    // itself.
                                    AppState.formValues.put("tipo_capacitacion",
                                            fragment.dbHelper.getIdByName("tipo_capacitacion", fragment.trainingTypeSpinner.getSelectedItem().toString()));
                                    MultiSpinner topicSpinner = (MultiSpinner) fragment.rootView.findViewById(R.id.cbo_tema);
                                    String topicMessage = fragment.getString(R.string.msg_cap_valida_2);
                                    String topicValue = topicSpinner.getSelectedItem().toString();
                                    if (!fragment.validator.isFilled(topicValue, topicMessage)) {
                                        fragment.validator.showMessage(topicMessage);
                                        topicSpinner.requestFocus();
                                    } else if (!fragment.validator.isValidOption(topicValue, topicMessage)) {
                                        fragment.validator.showMessage(topicMessage);
                                        topicSpinner.requestFocus();
                                    } else {
                                        // Each selected topic name becomes one detail row keyed by
                                        // its position, so the selections T1,T2 give keys "0" and
                                        // "1", each with the visit id, the topic id looked up by
                                        // name and status 2. The rows are built before the
                                        // attendee check, so a later failure leaves them in
                                        // visitDetails without saving them.
                                        String[] topics = topicSpinner.getSelectedItems().split(",");
                                        if (topics.length > 0) {
                                            AppState.visitDetails = new HashMap<>();
                                        }

                                        for (int i = 0; i < topics.length; i++) {
                                            HashMap<String, String> detail = new HashMap<>();
                                            detail.put("visita_id", String.valueOf(AppState.visitId));
                                            detail.put("tema_id", fragment.dbHelper.getIdByName("temas_capacitacion", topics[i]));
                                            detail.put("status", "2");
                                            AppState.visitDetails.put(String.valueOf(i), detail);
                                        }

                                        String attendeesMessage = fragment.getString(R.string.msg_cap_valida_3);
                                        EditText attendeesText = (EditText) fragment.rootView.findViewById(R.id.txtAsistentes);
                                        String attendees = attendeesText.getText().toString();
                                        // Attendees must be filled, numeric and at least 1, so the
                                        // default "0" from bindFormFields fails with the attendee
                                        // message.
                                        if (!fragment.validator.isFilled(attendees, attendeesMessage)) {
                                            attendeesText.requestFocus();
                                        } else if (!fragment.validator.isNumeric(attendees)) {
                                            fragment.validator.showMessage(attendeesMessage);
                                            attendeesText.requestFocus();
                                        } else {
                                            boolean enoughAttendees = true;
                                            if (!(Float.valueOf(attendees) >= 1.0F)) {
                                                fragment.validator.showMessage(attendeesMessage);
                                                enoughAttendees = false;
                                            }

                                            if (!enoughAttendees) {
                                                fragment.validator.showMessage(attendeesMessage);
                                                attendeesText.requestFocus();
                                            } else {
                                                AppState.formValues.put("no_asistentes_capacitacion", attendees);
                                                ImageView firstImage = (ImageView) fragment.rootView.findViewById(R.id.img_1);
                                                ImageView secondImage = (ImageView) fragment.rootView.findViewById(R.id.img_2);
                                                // When either photo slot shows an image, the visit
                                                // row is written now with the values gathered so
                                                // far; the full write after validation writes it
                                                // again.
                                                if (firstImage.getDrawable() != null || secondImage.getDrawable() != null) {
                                                    fragment.dbHelper.updateRowById("visitas_nueva", (int) AppState.visitId, AppState.formValues);
                                                }

                                                String trainingFlag;
                                                Map<String, String> values;
                                                // Integer.valueOf needs a whole number, so "2.5"
                                                // passes the numeric and >= 1 checks but throws
                                                // here; the catch then shows the generic validation
                                                // error and nothing is saved.
                                                if (Integer.valueOf(attendees) > 0) {
                                                    values = AppState.formValues;
                                                    trainingFlag = "1";
                                                } else {
                                                    values = AppState.formValues;
                                                    trainingFlag = "0";
                                                }

                                                values.put("capacitacion", trainingFlag);
                                            }
                                            valid = enoughAttendees;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A missing or empty unit id triggers the same reset and message as a
                            // non-positive one.
                            AppState.productionUnitId = -1L;
                            AppState.pendingQrCode = "";
                            AppState.mode = 0;
                            fragment.setupScreen();
                            fragment.validator.showMessage(fragment.getString(R.string.msg_error_no_QR));
                        }
                    }
                } catch (Exception e) {
                    // valid is assigned only as the last step of the try, so any throw leaves it
                    // false and skips the save below.
                    fragment.validator.showMessage("Hay un error en las validaciones");
                    e.printStackTrace();
                }

                // On success, each detail row without an id is inserted into capacitacion with
                // status 2 and each row with an id is updated in place. The visit row is then
                // written from formValues and the summary screen replaces this one.
                if (valid) {
                    if (AppState.visitDetails.size() > 0) {
                        for (String key : AppState.visitDetails.keySet()) {
                            new HashMap<>();
                            Map<String, String> detail = AppState.visitDetails.get(key);
                            if (detail.get("id") == null) {
                                detail.put("status", "2");
                                fragment.validator.insertRecord(fragment.dbHelper, "capacitacion", detail);
                                continue;
                            }
                            fragment.dbHelper.updateRowById("capacitacion", Integer.valueOf(detail.get("id").toString()), detail);
                        }
                    }

                    fragment.dbHelper.updateRowById("visitas_nueva", (int) AppState.visitId, AppState.formValues);
                    SummaryFragment summary = new SummaryFragment();
                    fragment.validator.showFragment(summary);
                }
            }
        });
        // Each photo slot asks validator to capture with its own slot number, 1 or 2.
        View.OnClickListener firstImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrainingFragment.this.validator.capturePhoto(1);
            }
        };
        View.OnClickListener secondImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrainingFragment.this.validator.capturePhoto(2);
            }
        };
        ((ImageView) this.rootView.findViewById(R.id.img_1)).setOnClickListener(firstImageListener);
        ((ImageView) this.rootView.findViewById(R.id.img_2)).setOnClickListener(secondImageListener);
    }

    /**
     * Builds the screen in a fixed order: helpers and views, GPS registration, section visibility,
     * form reset, unit loading, unit display, button wiring, then validator.finishSetup.
     * showGpsStatus runs before loadSavedLocation, so it sees the unit id left by the caller. The
     * save handler also calls this method again after a unit reset. If any step throws, for
     * example with a SecurityException when location permission is missing, the exception is
     * printed and the remaining steps are skipped.
     */
    @SuppressLint("MissingPermission")
    public void setupScreen() {
        try {
            this.validator = new InspectionHelper(this.context);
            this.dbHelper = new VisitDatabase(this.context, "db_Inocuidad Modulos", null, 105);
            this.latitudeView = (TextView) this.rootView.findViewById(R.id.txtLat_inc);
            this.longitudeView = (TextView) this.rootView.findViewById(R.id.txtLon_inc);
            this.accuracyView = (TextView) this.rootView.findViewById(R.id.txtAcc_inc);
            this.value4View = (TextView) this.rootView.findViewById(R.id.txtVal4);
            this.gpsInfoView = (TextView) this.rootView.findViewById(R.id.lblInfoGPS_inc);
            AppState.locationManager = null;
            AppState.locationListener = null;
            AppState.locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The tracker of an earlier setup stops before this one starts.
            if (tracker != null) AppState.locationManager.removeUpdates(tracker);
            // The same listener is stored both in the field and in AppState.locationListener, so
            // that onDestroyView and the next setup can unregister it; it receives the coordinate
            // views, value4View, formValues and the GPS info label.
            tracker = AppState.locationListener = new LocationTracker(this.context, this.latitudeView, this.longitudeView, this.accuracyView, this.value4View, null, false, AppState.formValues, this.gpsInfoView);
            // A minimum time of 0 ms and a minimum distance of 0 m request every fix the GPS
            // provider delivers.
            AppState.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, AppState.locationListener);
            // The save handler reads this value as its first check.
            AppState.gpsEnabled = AppState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.showGpsStatus();
            this.bindFormFields();
            this.loadSavedLocation();
            this.applyQrLocation();
            this.bindSaveButton();
            this.validator.finishSetup();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when both coordinates are non-zero and a unit id above 0 is set. In that
     * case the id goes into formValues and the unit name, the company and the coordinates as (
     * longitude, latitude ) are shown, for example ( -108.4, 25.5 ).
     */
    public final boolean applyQrLocation() {
        boolean applied = false;

        try {
            // A coordinate of exactly 0 shows the no-position message, and the throw jumps to the
            // catch, which returns false; the -1 defaults pass this test.
            if (AppState.latitude == 0.0F || AppState.longitude == 0.0F) {
                this.validator.showMessage(this.getString(R.string.msg_error_no_QRPosicion));
                // Sin coordenadas del QR no se continua
                throw new EmptyStackException();
            }

            if (AppState.productionUnitId > 0L) {
                Map<String, String> values = AppState.formValues;
                String unitId = String.valueOf(AppState.productionUnitId);
                values.put("unidad_produccion_id", unitId);
                this.value1View = (TextView) this.rootView.findViewById(R.id.txtVal1);
                this.value2View = (TextView) this.rootView.findViewById(R.id.txtVal2);
                this.value3View = (TextView) this.rootView.findViewById(R.id.txtVal3);
                this.value1View.setText(AppState.unitName);
                this.value2View.setText(AppState.companyName);
                this.value3View.setText("( " + this.coordFormat.format(AppState.longitude) + ", " + this.coordFormat.format(AppState.latitude) + " )");
                applied = true;
            } else {
                // Without a unit, the id is written as "-1" into formValues and mode drops to 0,
                // so the save handler later rejects the unit and resets the screen.
                AppState.productionUnitId = -1L;
                AppState.pendingQrCode = "";
                Map<String, String> values = AppState.formValues;
                values.put("unidad_produccion_id", String.valueOf(AppState.productionUnitId));
                AppState.mode = 0;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return applied;
    }

    @Override
    public void onDestroyView() {
        if (tracker != null) AppState.locationManager.removeUpdates(tracker);
        super.onDestroyView();
    }
}
