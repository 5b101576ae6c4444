/*
 * Handles the save button of the sample form. It checks that a production unit is selected, copies
 * the form inputs into the shared AppState.formValues map, and validates six sample quantity
 * fields in a fixed order, each of which must be numeric and between 0 and 100. Each quantity
 * other than the text "0" becomes a record in AppState.signatureRecords keyed by its sample type
 * id. The first failing check focuses its field, shows a message where needed and stops the chain,
 * so nothing is written. When every check passes, the visit row is updated, the visit's sample
 * rows are replaced by the new records and a SummaryFragment is shown.
 */
package app.inspection;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ixvilor.movil.inocuidad.DateDisplayPicker;
import ixvilor.movil.inocuidad2.R;

public class SaveSampleListener implements View.OnClickListener {
    /**
     * Source of the views, validator and dbHelper; the last two are created by the fragment's
     * setupView.
     */
    public final SampleFormFragment fragment; // Referencia al Fragmento principal

    public SaveSampleListener(SampleFormFragment _fragment){
        fragment = _fragment;
    }

    @Override
    public void onClick(View v) {
        // isValid holds the result of the latest check and decides at the end whether anything is
        // saved; notEmpty remembers whether the field just checked had text, so an empty field is
        // only focused while a filled but invalid one also gets a toast.
        Boolean isValid = false;
        Boolean notEmpty = false;
        String textResult = "";
        String textError = "";
        SummaryFragment fg = null;

        try {
            // The unit id is read from formValues, not from AppState.productionUnitId; a missing
            // or empty value resets the unit state to mode 0 and reruns setupView, which then
            // hides the capture area and shows the no-location text.
            if (AppState.formValues.get("unidad_produccion_id") != null && !"".equals(AppState.formValues.get("unidad_produccion_id"))) {
                isValid = true;
            }
            if (!isValid) {
                AppState.productionUnitId = -1L;
                AppState.pendingQrCode = "";
                AppState.mode = 0;
                fragment.setupView();
                fragment.validator.showToast(fragment.getString(R.string.msg_error_no_QR));
                return;
            }

            // A non-numeric id throws here and ends in the catch with the generic error toast;
            // zero or a negative id takes the same reset path as a missing one.
            isValid = Integer.valueOf(AppState.formValues.get("unidad_produccion_id")) > 0;
            if (!isValid) {
                AppState.productionUnitId = -1L;
                AppState.pendingQrCode = "";
                AppState.mode = 0;
                fragment.setupView();
                fragment.validator.showToast(fragment.getString(R.string.msg_error_no_QR));
                return;
            }

            // The four target buttons are tested in order and a later checked one overwrites an
            // earlier value, giving ids 1 to 4; with none checked, any earlier
            // objetivo_muestreo_id in formValues stays.
            if(((RadioButton) fragment.rootView.findViewById(R.id.rd_srrc)).isChecked())
                AppState.formValues.put("objetivo_muestreo_id", "1");

            if(((RadioButton) fragment.rootView.findViewById(R.id.rd_buma)).isChecked())
                AppState.formValues.put("objetivo_muestreo_id", "2");

            if(((RadioButton) fragment.rootView.findViewById(R.id.rd_area_srrc)).isChecked())
                AppState.formValues.put("objetivo_muestreo_id", "3");

            if(((RadioButton) fragment.rootView.findViewById(R.id.rd_area_buma)).isChecked())
                AppState.formValues.put("objetivo_muestreo_id", "4");

            EditText txtOtro = (EditText) fragment.rootView.findViewById(R.id.txtOtro);
            AppState.formValues.put("otro_objetivo", txtOtro.getText().toString());

            // Replaced on each click, so only the samples built in this submission are saved
            // below.
            AppState.signatureRecords = new HashMap<>();

            textError = fragment.getString(R.string.msg_mst_valida_1);
            EditText txt_temp_agua = (EditText) fragment.rootView.findViewById(R.id.txt_agua_microb);
            textResult = txt_temp_agua.getText().toString();
            // Each quantity is checked in three steps joined by &&, so Float.valueOf is only
            // reached when isNumeric returned true.
            isValid = fragment.validator.validateNotEmpty(textResult, textError);
            // Si el campo está vacío solo se enfoca, sin mostrar el mensaje
            notEmpty = isValid;
            isValid = isValid && fragment.validator.isNumeric(textResult);
            // The allowed range is 0 to 100: "45" passes, while "120" fails and the matching else
            // branch near the end of the chain shows the message and focuses the field.
            isValid = isValid && fragment.validator.validateRange(Float.valueOf(textResult), textError, 0f, 100f);

            if (isValid) {
                // The test compares text, so only the exact string "0" skips the record; "0.0" or
                // "00" still produce a record with that quantity.
                if(textResult.compareTo("0") != 0){
                    HashMap<String, String> formRecord = new HashMap<>();
                    AppState.formValues.put("muestra", "1");
                    formRecord.put("visita_id", String.valueOf(AppState.visitId));
                    formRecord.put("up_id", String.valueOf(AppState.productionUnitId));
                    formRecord.put("tipo_muestra_id", "1");
                    formRecord.put("cantidad", textResult);
                    formRecord.put("created", fragment.validator.getCurrentDateTime());
                    formRecord.put("status", "2");
                    // Keyed by the sample type id, so each type has at most one record per click.
                    AppState.signatureRecords.put("1", formRecord);
                }

                // muestra is overwritten by each validated field in turn, so after the chain it
                // holds the text of the last quantity field checked, not the "1" set above.
                AppState.formValues.put("muestra", textResult);

                // The later fields repeat the same pattern with their own type ids: this one 4,
                // then 6, 2, 3 and 5.
                textError = fragment.getString(R.string.msg_mst_valida_2);
                EditText txtMatPesada = (EditText) fragment.rootView.findViewById(R.id.txt_agua_mat_pes);
                textResult = txtMatPesada.getText().toString();
                isValid = fragment.validator.validateNotEmpty(textResult, textError);
                notEmpty = isValid;
                isValid = isValid && fragment.validator.isNumeric(textResult);
                isValid = isValid && fragment.validator.validateRange(Float.valueOf(textResult), textError, 0f, 100f);

                if (isValid) {
                    if(textResult.compareTo("0") != 0){
                        HashMap<String, String> formRecord = new HashMap<>();
                        AppState.formValues.put("muestra", "1");
                        formRecord.put("visita_id", String.valueOf(AppState.visitId));
                        formRecord.put("up_id", String.valueOf(AppState.productionUnitId));
                        formRecord.put("tipo_muestra_id", "4");
                        formRecord.put("cantidad", textResult);
                        formRecord.put("created", fragment.validator.getCurrentDateTime());
                        formRecord.put("status", "2");
                        AppState.signatureRecords.put("4", formRecord);
                    }
                    AppState.formValues.put("muestra", textResult);
                    textError = fragment.getString(R.string.msg_mst_valida_3);
                    EditText txtProdMicrobiologica = (EditText) fragment.rootView.findViewById(R.id.txt_prod_microb);
                    textResult = txtProdMicrobiologica.getText().toString();
                    isValid = fragment.validator.validateNotEmpty(textResult, textError);
                    notEmpty = isValid;
                    isValid = isValid && fragment.validator.isNumeric(textResult);
                    isValid = isValid && fragment.validator.validateRange(Float.valueOf(textResult), textError, 0f, 100f);

                    if (isValid) {
                        if(textResult.compareTo("0") != 0){
                            HashMap<String, String> formRecord = new HashMap<>();
                            AppState.formValues.put("muestra", "1");
                            formRecord.put("visita_id", String.valueOf(AppState.visitId));
                            formRecord.put("up_id", String.valueOf(AppState.productionUnitId));
                            formRecord.put("tipo_muestra_id", "6");
                            formRecord.put("cantidad", textResult);
                            formRecord.put("created", fragment.validator.getCurrentDateTime());
                            formRecord.put("status", "2");
                            AppState.signatureRecords.put("6", formRecord);
                        }
                        AppState.formValues.put("muestra", textResult);
                        textError = fragment.getString(R.string.msg_mst_valida_4);
                        EditText txtResiduosPlaguicida = (EditText) fragment.rootView.findViewById(R.id.txt_prod_plaguicidas);
                        textResult = txtResiduosPlaguicida.getText().toString();
                        isValid = fragment.validator.validateNotEmpty(textResult, textError);
                        notEmpty = isValid;
                        isValid = isValid && fragment.validator.isNumeric(textResult);
                        isValid = isValid && fragment.validator.validateRange(Float.valueOf(textResult), textError, 0f, 100f);

                        if (isValid) {
                            if(textResult.compareTo("0") != 0){
                                HashMap<String, String> formRecord = new HashMap<>();
                                AppState.formValues.put("muestra", "1");
                                formRecord.put("visita_id", String.valueOf(AppState.visitId));
                                formRecord.put("up_id", String.valueOf(AppState.productionUnitId));
                                formRecord.put("tipo_muestra_id", "2");
                                formRecord.put("cantidad", textResult);
                                formRecord.put("created", fragment.validator.getCurrentDateTime());
                                formRecord.put("status", "2");
                                AppState.signatureRecords.put("2", formRecord);
                            }
                            AppState.formValues.put("muestra", textResult);
                            // This field and the next two share the same message text.
                            textError = fragment.getString(R.string.msg_mst_valida_4);
                            EditText txtSuperficieViva = (EditText) fragment.rootView.findViewById(R.id.txt_superf_viva);
                            textResult = txtSuperficieViva.getText().toString();
                            // This field uses early returns instead of the nested else chain: an
                            // empty value only focuses, a non-numeric or out-of-range value also
                            // shows the message, and each return skips the save block.
                            isValid = fragment.validator.validateNotEmpty(textResult, textError);
                            if (!isValid) {
                                txtSuperficieViva.requestFocus();
                                return;
                            }

                            isValid = isValid && fragment.validator.isNumeric(textResult);
                            if (!isValid) {
                                fragment.validator.showToast(textError);
                                txtSuperficieViva.requestFocus();
                                return;
                            }

                            isValid = isValid && fragment.validator.validateRange(Float.valueOf(textResult), textError, 0f, 100f);
                            if (isValid) {
                                if(textResult.compareTo("0") != 0){
                                    HashMap<String, String> formRecord = new HashMap<>();
                                    AppState.formValues.put("muestra", "1");
                                    formRecord.put("visita_id", String.valueOf(AppState.visitId));
                                    formRecord.put("up_id", String.valueOf(AppState.productionUnitId));
                                    formRecord.put("tipo_muestra_id", "3");
                                    formRecord.put("cantidad", textResult);
                                    formRecord.put("created", fragment.validator.getCurrentDateTime());
                                    formRecord.put("status", "2");
                                    AppState.signatureRecords.put("3", formRecord);
                                }
                                AppState.formValues.put("muestra", textResult);
                            }else{
                                fragment.validator.showToast(textError);
                                txtSuperficieViva.requestFocus();
                                return;
                            }

                            textError = fragment.getString(R.string.msg_mst_valida_4);
                            EditText txtSuperficieInerte = (EditText)fragment.rootView.findViewById(R.id.txt_superf_inerte);
                            textResult = txtSuperficieInerte.getText().toString();
                            // On failure this field returns directly, with a toast only when it
                            // had text.
                            isValid = fragment.validator.validateNotEmpty(textResult, textError);
                            notEmpty = isValid;
                            isValid = isValid && fragment.validator.isNumeric(textResult);
                            isValid = isValid && fragment.validator.validateRange(Float.valueOf(textResult), textError, 0f, 100f);
                            if(isValid){
                                if (textResult.compareTo("0") != 0) {
                                    HashMap<String, String> formRecord = new HashMap<>();
                                    AppState.formValues.put("muestra", "1");
                                    formRecord.put("visita_id", String.valueOf(AppState.visitId));
                                    formRecord.put("up_id", String.valueOf(AppState.productionUnitId));
                                    formRecord.put("tipo_muestra_id", "5");
                                    formRecord.put("cantidad", textResult);
                                    formRecord.put("created", fragment.validator.getCurrentDateTime());
                                    formRecord.put("status", "2");
                                    AppState.signatureRecords.put("5", formRecord);
                                }
                                AppState.formValues.put("muestra", textResult);
                            }else{
                                if (notEmpty) {
                                    fragment.validator.showToast(textError);
                                }
                                txtSuperficieInerte.requestFocus();
                                return;
                            }

                            // Notes and both dates are copied as they are, without any check.
                            EditText etx = (EditText)fragment.rootView.findViewById(R.id.txtNotas);
                            AppState.formValues.put("notas_muestra", etx.getText().toString());

                            DateDisplayPicker dp = (DateDisplayPicker)fragment.rootView.findViewById(R.id.fecha_entrega);
                            AppState.formValues.put("fecha_entrega", dp.getText().toString());

                            dp = (DateDisplayPicker)fragment.rootView.findViewById(R.id.fecha_muestreo);
                            AppState.formValues.put("fecha_muestreo", dp.getText().toString());

                            Boolean showInterpretation = false;
                            // If both result buttons are checked, negative wins because it is
                            // tested last; with neither checked, positivo is not written and no
                            // interpretation is required.
                            if(((RadioButton) fragment.rootView.findViewById(R.id.rd_positivo)).isChecked()){
                                AppState.formValues.put("positivo", "1");
                                showInterpretation = true;
                            }
                            if(((RadioButton) fragment.rootView.findViewById(R.id.rd_negativo)).isChecked()){
                                AppState.formValues.put("positivo", "0");
                                showInterpretation = true;
                            }

                            if(showInterpretation){
                                textError = fragment.getString(R.string.msg_muestra_valida_1);
                                etx = (EditText)fragment.rootView.findViewById(R.id.txtInterpretacion);
                                textResult = etx.getText().toString();
                                isValid = fragment.validator.validateNotEmpty(textResult, textError);
                                if(isValid){
                                    // The trimmed text needs more than five characters, so "ok"
                                    // fails with the message while "sin desarrollo" passes; an
                                    // empty text returns without the toast below.
                                    if (textResult.trim().length() > 5) {
                                        isValid = true;
                                    }else{
                                        isValid = false;
                                    }
                                    if (!isValid) {
                                        fragment.validator.showToast(textError);
                                        return;
                                    }

                                    AppState.formValues.put("interpretacion", textResult);
                                }else{
                                    return;
                                }
                            }

                            // Marks the whole chain as passed so the save block below runs.
                            isValid = true;
                        } else {
                            // The failure branches of the nested chain do not return; isValid is
                            // still false, so the save block is skipped.
                            if (notEmpty) {
                                fragment.validator.showToast(textError);
                            }
                            txtResiduosPlaguicida.requestFocus();
                        }
                    } else {
                        if (notEmpty) {
                            fragment.validator.showToast(textError);
                        }
                        txtProdMicrobiologica.requestFocus();
                    }
                } else {
                    if (notEmpty) {
                        fragment.validator.showToast(textError);
                    }
                    txtMatPesada.requestFocus();
                }
            } else {
                if (notEmpty) {
                    fragment.validator.showToast(textError);
                }
                txt_temp_agua.requestFocus();
            }
        } catch (Exception ex) { // Display a message if any error occurs during validation
            // Any exception, such as a non-numeric unit id, cancels saving and shows a fixed
            // message.
            isValid = false;
            fragment.validator.showToast("Hay un error en las validaciones");
            ex.printStackTrace();
        }

        if (isValid) {
            // Every key currently in formValues is written to the visit row; the visit id is
            // narrowed to int.
            fragment.dbHelper.updateRowById("visitas_nueva", (int)AppState.visitId, AppState.formValues);

            // Existing sample rows are deleted, so the stored samples are the ones just built. If
            // every quantity is "0", none is left.
            fragment.validator.deleteVisitDetails("muestras_visitas");
            if (AppState.signatureRecords.size() > 0) {

                Iterator i = AppState.signatureRecords.keySet().iterator();

                while (i.hasNext()) {
                    String key = (String)i.next();
                    Map<String, String> signatureRecord = AppState.signatureRecords.get(key);

                    // Records built in this click carry no "id" key, so they take the insert
                    // branch; the update branch only serves records that already hold a row id.
                    if (signatureRecord.get("id") != null && !signatureRecord.get("id").toString().equals("")) {
                        fragment.dbHelper.updateRowById("muestras_visitas", Integer.valueOf(signatureRecord.get("id").toString()), signatureRecord);
                    } else {
                        // Sets status to "2" again before inserting, the same value given when the
                        // record was built.
                        signatureRecord.put("status", "2");
                        fragment.validator.insertRecord(fragment.dbHelper, "muestras_visitas", signatureRecord);
                    }
                }
            }

            // The summary screen opens only after a successful save.
            fg = new SummaryFragment();
            fragment.validator.showDrawerFragment(fg);
        }
    }
}
