/*
 * Validates the visit form and, when every check passes, saves it as one visit row plus one row
 * per selected crop, then opens the summary screen. Two labeled blocks steer control. Breaking
 * showMessage jumps to the single toast at the end for GPS, position and accuracy problems.
 * Breaking validate falls through to the save step with the validation flag, after a field check
 * has shown its own toast. AppState carries the form values, the visit id and the pending crop
 * rows, so a visit inserted once is updated by later saves.
 */
package app.inspection;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ixvilor.movil.inocuidad.DateDisplayPicker;
import ixvilor.movil.inocuidad.MultiSpinner;
import ixvilor.movil.inocuidad2.R;

public class SaveVisitClickListener implements View.OnClickListener {
    public final VisitFragment fragment;

    public SaveVisitClickListener(VisitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        // helper and message are assigned on every path that breaks showMessage, which is the only
        // way to reach the toast at the end.
        InspectionHelper helper;
        String message;
        showMessage: {
            boolean validation = false;
            validate: {
                try {
                    if (!AppState.gpsEnabled) {
                        helper = fragment.manager;
                        message = fragment.getString(R.string.msg_habilitar_GPS);
                        break showMessage;
                    }

                    if (!fragment.manager.hasValidLocation()) {
                        helper = fragment.manager;
                        message = fragment.getString(R.string.msg_esperando_posicion);
                        break showMessage;
                    }

                    // The unit id must be present, non-empty and a positive integer, so null, ""
                    // and "0" fail here. A value like "abc" makes Integer.valueOf throw and ends
                    // in the generic toast of the catch below.
                    validation = AppState.formValues.get("unidad_produccion_id") != null && !"".equals(AppState.formValues.get("unidad_produccion_id")) && Integer.valueOf(AppState.formValues.get("unidad_produccion_id")) > 0;
                    if (!validation) {
                        // Without a production unit the form is reset to no unit, no pending QR
                        // code and mode 0, then reinitialized before the error toast.
                        AppState.productionUnitId = -1L;
                        AppState.pendingQrCode = "";
                        AppState.mode = 0;
                        fragment.initialize();
                        fragment.manager.showToast(fragment.getString(R.string.msg_error_no_QR));
                        break validate;
                    }

                    if (!AppState.accuracyOk) {
                        helper = fragment.manager;
                        message = fragment.getString(R.string.msg_precision);
                        break showMessage;
                    }

                    DateDisplayPicker datePicker = (DateDisplayPicker) fragment.rootView.findViewById(R.id.fecha_visita_anterior);
                    // message is set before the validator call because it is both passed in and
                    // shown on failure.
                    message = fragment.getString(R.string.msg_valida_5);
                    String spinnerSelection = datePicker.getText().toString();
                    validation = fragment.manager.validateSelection(spinnerSelection, message);
                    if (!validation) {
                        fragment.manager.showToast(message);
                        datePicker.requestFocus();
                        break validate;
                    }

                    AppState.formValues.put("fecha_visita_anterior", datePicker.getText().toString());
                    fragment.spinner = (Spinner) fragment.rootView.findViewById(R.id.cbo_tipo_visita);
                    message = fragment.getString(R.string.msg_valida_3);
                    spinnerSelection = fragment.spinner.getSelectedItem().toString();
                    // Each spinner is checked twice, for an empty value and then with
                    // validateSelection, using the same message for both failures.
                    validation = fragment.manager.validateNotEmpty(spinnerSelection, message);
                    if (!validation) {
                        fragment.manager.showToast(message);
                        fragment.spinner.requestFocus();
                        break validate;
                    }

                    validation = fragment.manager.validateSelection(spinnerSelection, message);
                    if (!validation) {
                        fragment.manager.showToast(message);
                        fragment.spinner.requestFocus();
                        break validate;
                    }

                    // The form keeps the id looked up by the selected text in cat_tipo_visita, not
                    // the text itself.
                    AppState.formValues.put("tipo_visita_id", fragment.database.getIdByName("cat_tipo_visita", fragment.spinner.getSelectedItem().toString()));
                    message = fragment.getString(R.string.msg_valida_4);
                    MultiSpinner cropSpinner = (MultiSpinner) fragment.rootView.findViewById(R.id.cbo_cultivo);
                    if (!cropSpinner.hasSelection) {
                        fragment.manager.showToast(message);
                        break validate;
                    }

                    List<String> selectedCrops = cropSpinner.getSelectedItemsList();
                    // Once this line runs, the pending crop rows are rebuilt from the current
                    // selection, even if a later check fails.
                    AppState.pendingImages.clear();
                    Map<String, String> data = new HashMap<>();
                    data.put("status", "0");
                    int i = 1;

                    // The for header increments i after each crop, so two selected crops give keys
                    // "1" and "2". visita_id stays empty because a new visit has no id until it is
                    // inserted below.
                    for (Iterator<String> iterator = selectedCrops.iterator(); iterator.hasNext(); ++i) {
                        String cropName = iterator.next();
                        data = new HashMap();
                        data.put("cultivo_id", fragment.database.getIdByName("cat_cultivos", cropName));
                        data.put("visita_id", "");
                        data.put("status", "3");
                        data.put("created", fragment.manager.getCurrentDateTime());
                        data.put("modified", fragment.manager.getCurrentDateTime());
                        AppState.pendingImages.put(String.valueOf(i), data);
                    }

                    ToggleButton toggle = (ToggleButton) fragment.rootView.findViewById(R.id.sw_recomendaciones);
                    // The toggle is stored as "1" when on and "0" when off.
                    AppState.formValues.put("atendio_recomendaciones", toggle.isChecked() ? "1" : "0");
                    fragment.spinner = (Spinner) fragment.rootView.findViewById(R.id.cbo_comentario_compromiso);
                    message = fragment.getString(R.string.msg_valida_6);
                    spinnerSelection = fragment.spinner.getSelectedItem().toString();
                    validation = fragment.manager.validateNotEmpty(spinnerSelection, message);
                    if (!validation) {
                        fragment.manager.showToast(message);
                        fragment.spinner.requestFocus();
                        break validate;
                    }

                    validation = fragment.manager.validateSelection(spinnerSelection, message);
                    if (!validation) {
                        fragment.manager.showToast(message);
                        fragment.spinner.requestFocus();
                        break validate;
                    }

                    AppState.formValues.put("comentario_compromiso_id", fragment.database.getIdByName("comentarios_compromisos", fragment.spinner.getSelectedItem().toString()));
                    AppState.formValues.put("fechaHora", fragment.manager.getCurrentDateTime());
                    AppState.formValues.put("fecha", fragment.manager.getCurrentDate());
                    AppState.formValues.put("empresa_id", fragment.database.getCompanyId(String.valueOf(AppState.productionUnitId)));
                    AppState.formValues.put("imei", fragment.manager.getImei());
                    AppState.formValues.put("ano", fragment.manager.getCurrentYear());
                    AppState.formValues.put("created", fragment.manager.getCurrentDateTime());
                    AppState.formValues.put("updated", fragment.manager.getCurrentDateTime());
                    // Only a visit without an id yet gets a start time. This break still carries
                    // validation true, set by the last spinner check.
                    if (AppState.visitId <= 0L) {
                        AppState.formValues.put("fechahora_inicio", fragment.manager.getCurrentDateTime());
                        break validate;
                    }
                } catch (Exception ex) {
                    // Any exception during the checks, such as a failed number parse, ends
                    // validation with a generic toast, so the save step is skipped.
                    fragment.manager.showToast("Hay un error en las validaciones");
                    ex.printStackTrace();
                    validation = false;
                    break validate;
                }

                // Reached only for an existing visit, once all checks have passed.
                validation = true;
                break validate;
            }

            if (validation) {
                try {
                    HashMap where = new HashMap();
                    AppState.formValues.put("status", "3");
                    Cursor visitHistory;
                    // A false result from updateRows, like a non-positive insert id below, becomes
                    // an SQLiteException so the outer catch treats it as a save failure.
                    if (AppState.visitId > 0L) {
                        where.put("id", String.valueOf(AppState.visitId));
                        if (!fragment.database.updateRows("visitas_nueva", AppState.formValues, where)) {
                            throw new SQLiteException("visitas_nueva");
                        }
                    } else {
                        // A new visit first stores accuracyMeters as pct_implementacion; for type
                        // "6" the computed grade may overwrite it below.
                        AppState.formValues.put("pct_implementacion", String.valueOf(AppState.accuracyMeters));
                        // The new id stays in AppState, so saving again updates this row instead
                        // of inserting another.
                        AppState.visitId = fragment.database.insertRow("visitas_nueva", AppState.formValues);
                        if (AppState.visitId <= 0L) {
                            throw new SQLiteException("visitas_nueva");
                        }
                        // For type id "6", verifications are saved when the unit has a visit
                        // history, and the visit grade is then written. Errors here are only
                        // logged, and the crop rows are still saved.
                        if (AppState.formValues.containsKey("tipo_visita_id") && AppState.formValues.get("tipo_visita_id").compareTo("6") == 0) {
                            try {
                                visitHistory = fragment.database.getVisitDetailHistory(String.valueOf(AppState.productionUnitId));

                                try {
                                    if (visitHistory != null) {
                                        fragment.manager.saveVerifications(fragment.database);
                                    }

                                    float score = fragment.database.getVisitGrade(String.valueOf(AppState.visitId));
                                    fragment.database.updateVisitField(String.valueOf(AppState.visitId), "pct_implementacion", String.valueOf(score));
                                } finally {
                                    // The history cursor is closed even when saving verifications
                                    // or grading throws.
                                    if (visitHistory != null) {
                                        visitHistory.close();
                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Rows already stored for this visit are deleted once the form is valid, so
                    // the saved crop rows are replaced, not appended.
                    fragment.database.deleteRows("cultivos_visitas", "visita_id=" + AppState.visitId);
                    if (AppState.pendingImages.size() > 0) {
                        Iterator iterator = AppState.pendingImages.keySet().iterator();

                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            Map<String, String> map = AppState.pendingImages.get(key);
                            // The visit id is known only now, after the insert or update above.
                            map.put("visita_id", String.valueOf(AppState.visitId));
                            // A row with an id is updated by that id. A row without one is
                            // inserted, and its new id is stored back into the map in AppState. A
                            // present id key with a null value is skipped.
                            if (map.containsKey("id")) {
                                if (map.get("id") != null) {
                                    fragment.database.updateRowById("cultivos_visitas", Integer.parseInt(map.get("id")), map);
                                }
                            } else {
                                map.put("id", String.valueOf(fragment.database.insertRow("cultivos_visitas", map)));
                                if (Long.parseLong(map.get("id")) <= 0L) {
                                    throw new SQLiteException("cultivos_visitas");
                                }
                                AppState.pendingImages.put(key, map);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Nothing or only part was saved: the error shows and the form stays.
                    ex.printStackTrace();
                    fragment.manager.showToast(fragment.getString(R.string.msg_error_guardar));
                    return;
                }

                // The summary screen opens only after the visit and all crop rows were saved.
                SummaryFragment summaryFragment = new SummaryFragment();
                fragment.manager.showDrawerFragment(summaryFragment);
            }

            // This return keeps the final toast for the showMessage paths only.
            return;
        }

        helper.showToast(message);
    }




}
