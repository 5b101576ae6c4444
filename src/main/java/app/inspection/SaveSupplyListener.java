/*
 * Validates the delivery screen's five supply rows when its view is clicked, then stores them and
 * opens the summary section. It first needs a positive unidad_produccion_id in
 * AppState.formValues. Without one it resets productionUnitId, pendingQrCode and mode in AppState,
 * rebuilds the fragment's views and shows an error. Each accepted row becomes a column map in
 * AppState.photoRecords, keyed by its row number, and the notes text and an "apoyo" flag go into
 * AppState.formValues. Only when every row passes are the stored maps inserted or updated in
 * complemento_infraestructura, the visit note saved and SummaryFragment shown.
 */
package app.inspection;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ixvilor.movil.inocuidad2.R;

public class SaveSupplyListener
  implements View.OnClickListener
{
  public final DeliveryFragment fragment;
  
  public SaveSupplyListener(DeliveryFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View view)
  {
    // isValid carries each check's result forward. It is still true after the try block only when
    // all five rows passed or were skipped.
    boolean isValid = false;
    Map<String, String> attrs = new HashMap<>();
    try
    {
      // A missing key and an empty string are both rejected here, with the same reset and message.
      if (AppState.formValues.get("unidad_produccion_id") != null) {
        isValid = !"".equals(AppState.formValues.get("unidad_produccion_id"));
      }
      if (!isValid)
      {
        AppState.productionUnitId = -1L;
        AppState.pendingQrCode = "";
        AppState.mode = 0;
        fragment.initViews();
        fragment.helper.showToast(fragment.getString(R.string.msg_error_no_QR));
      }
      else
      {
        // Integer.valueOf throws on text such as "12a", which jumps to the catch block. "0" or
        // "-3" fail here and get the same reset as an empty value.
        isValid = Integer.valueOf(AppState.formValues.get("unidad_produccion_id")) > 0;
        if (!isValid)
        {
          AppState.productionUnitId = -1L;
          AppState.pendingQrCode = "";
          AppState.mode = 0;
          fragment.initViews();
          fragment.helper.showToast(fragment.getString(R.string.msg_error_no_QR));
        }
        else
        {
          // Validate the five supply rows in order; the first invalid row stops the check
          int j = 0;
          // Each row reassigns the fragment's supplySpinner and quantityText. After this method
          // they point at the last row reached, which is the row that gets focus on an error.
          fragment.supplySpinner = ((Spinner)fragment.rootView.findViewById(R.id.cboTipoApoyo1));
          fragment.quantityText = ((EditText)fragment.rootView.findViewById(R.id.txtCantidad1));
          // Both messages take the row number as their format argument, so the toast names the row
          // that failed.
          String msgErrorSupply1 = fragment.getString(R.string.msg_entrega_valida_seleccion, String.valueOf(1));
          String msgErrorQty1 = fragment.getString(R.string.msg_entrega_valida_cantidad, String.valueOf(1));
          // getSelectedItem returns null when the spinner has nothing selected. toString on that
          // throws and ends in the catch block.
          String selectedSupply1 = fragment.supplySpinner.getSelectedItem().toString();
          String qty1 = fragment.quantityText.getText().toString();
          isValid = fragment.helper.validateNotEmpty(selectedSupply1, msgErrorSupply1);
          if (!isValid)
          {
            fragment.helper.showToast(msgErrorSupply1);
            // Focus moves to the failing control, and the nested checks for rows 2 to 5 are never
            // reached.
            fragment.supplySpinner.requestFocus();
          }
          else
          {
            // A selection that isValidSelection rejects skips the row. isValid is still true from the
            // previous check, so validation moves on to the next row and stores nothing for this
            // one.
            if (fragment.helper.isValidSelection(selectedSupply1))
            {
              isValid = fragment.helper.validateNotEmpty(qty1, msgErrorQty1);
              if (!isValid)
              {
                fragment.helper.showToast(msgErrorQty1);
                fragment.quantityText.requestFocus();
              }
              else
              {
                // Float.valueOf accepts text such as "2.5" or "1e3", and the parsed value goes to
                // validateRange with the bounds 1 and 10000. Text that is not a number throws
                // NumberFormatException and ends in the catch block.
                isValid = fragment.helper.validateRange(Float.valueOf(qty1), msgErrorQty1, 1.0F, 10000.0F);
                if (!isValid)
                {
                  fragment.helper.showToast(msgErrorQty1);
                  fragment.quantityText.requestFocus();
                }
                else
                {
                  Map<String, String> values = new HashMap<>();
                  // loadColumnNames fills the map first, so the fields put afterwards replace
                  // whatever it stored under the same keys. This block never sets "id", so the
                  // insert-or-update test further down sees only what loadColumnNames put there.
                  fragment.helper.loadColumnNames("complemento_infraestructura", values);
                  values.put("visita_id", String.valueOf(AppState.visitId));
                  // The spinner's displayed text is turned back into an id from tipo_apoyos by
                  // looking it up by name.
                  values.put("apoyo_id", fragment.database.getIdByName("tipo_apoyos", fragment.supplySpinner.getSelectedItem().toString()));
                  values.put("cantidad", fragment.quantityText.getText().toString());
                  values.put("status", "2");
                  values.put("modified", fragment.helper.getCurrentDateTime());
                  // The key is this row's number. put replaces any map already stored under that
                  // key.
                  AppState.photoRecords.put(String.valueOf(1), values);
                  // j counts the stored rows. Row 1 sets it to 1 and each later row adds one, so
                  // it ends between 0 and 5.
                  j = 1;
                }
              }
            }
            // Row 2 runs only if row 1 passed or was skipped by isValidSelection. A failed check
            // leaves isValid false, so none of the nested rows below run.
            if (isValid)
            {
              fragment.supplySpinner = ((Spinner)fragment.rootView.findViewById(R.id.cboTipoApoyo2));
              fragment.quantityText = ((EditText)fragment.rootView.findViewById(R.id.txtCantidad2));
              String msgErrorSupply2 = fragment.getString(R.string.msg_entrega_valida_seleccion, String.valueOf(2));
              String msgErrorQty2 = fragment.getString(R.string.msg_entrega_valida_cantidad, String.valueOf(2));
              String selectedSupply2 = fragment.supplySpinner.getSelectedItem().toString();
              String qty2 = fragment.quantityText.getText().toString();
              isValid = fragment.helper.validateNotEmpty(selectedSupply2, msgErrorSupply2);
              if (!isValid)
              {
                fragment.helper.showToast(msgErrorSupply2);
                fragment.supplySpinner.requestFocus();
              }
              else
              {
                // As with row 1, a rejected selection keeps isValid true and stores nothing under
                // key "2".
                if (fragment.helper.isValidSelection(selectedSupply2))
                {
                  isValid = fragment.helper.validateNotEmpty(qty2, msgErrorQty2);
                  if (!isValid) {
                    fragment.helper.showToast(msgErrorQty2);
                    fragment.quantityText.requestFocus();
                  }
                  else
                  {
                    // The same parse and range rule as row 1 applies. For example, "0" or "20000"
                    // fails the range, and "x" throws into the catch block.
                    isValid = fragment.helper.validateRange(Float.valueOf(qty2), msgErrorQty2, 1.0F, 10000.0F);
                    if (!isValid) {
                      fragment.helper.showToast(msgErrorQty2);
                      fragment.quantityText.requestFocus();
                    }
                    else
                    {
                      Map<String, String> values = new HashMap<>();
                      fragment.helper.loadColumnNames("complemento_infraestructura", values);
                      values.put("visita_id", String.valueOf(AppState.visitId));
                      values.put("apoyo_id", fragment.database.getIdByName("tipo_apoyos", fragment.supplySpinner.getSelectedItem().toString()));
                      values.put("cantidad", fragment.quantityText.getText().toString());
                      values.put("status", "2");
                      values.put("modified", fragment.helper.getCurrentDateTime());
                      AppState.photoRecords.put(String.valueOf(2), values);
                      j += 1;
                    }
                  }
                }
                if (isValid)
                {
                  // Rows 3 and 4 repeat the same steps with their own views, messages and keys "3"
                  // and "4".
                  fragment.supplySpinner = ((Spinner)fragment.rootView.findViewById(R.id.cboTipoApoyo3));
                  fragment.quantityText = ((EditText)fragment.rootView.findViewById(R.id.txtCantidad3));
                  String msgErrorSupply3 = fragment.getString(R.string.msg_entrega_valida_seleccion, String.valueOf(3));
                  String msgErrorQty3 = fragment.getString(R.string.msg_entrega_valida_cantidad, String.valueOf(3));
                  String selectedSupply3 = fragment.supplySpinner.getSelectedItem().toString();
                  String qty3 = fragment.quantityText.getText().toString();
                  isValid = fragment.helper.validateNotEmpty(selectedSupply3, msgErrorSupply3);
                  if (!isValid)
                  {
                    fragment.helper.showToast(msgErrorSupply3);
                    fragment.supplySpinner.requestFocus();
                  }
                  else
                  {
                    if (fragment.helper.isValidSelection(selectedSupply3))
                    {
                      isValid = fragment.helper.validateNotEmpty(qty3, msgErrorQty3);
                      if (!isValid)
                      {
                        fragment.helper.showToast(msgErrorQty3);
                        fragment.quantityText.requestFocus();
                      }
                      else
                      {
                        isValid = fragment.helper.validateRange(Float.valueOf(qty3), msgErrorQty3, 1.0F, 10000.0F);
                        if (!isValid)
                        {
                          fragment.helper.showToast(msgErrorQty3);
                          fragment.quantityText.requestFocus();
                        }
                        else
                        {
                          Map<String, String> values = new HashMap<>();
                          fragment.helper.loadColumnNames("complemento_infraestructura", values);
                          values.put("visita_id", String.valueOf(AppState.visitId));
                          values.put("apoyo_id", fragment.database.getIdByName("tipo_apoyos", fragment.supplySpinner.getSelectedItem().toString()));
                          values.put("cantidad", fragment.quantityText.getText().toString());
                          values.put("status", "2");
                          values.put("modified", fragment.helper.getCurrentDateTime());
                          AppState.photoRecords.put(String.valueOf(3), values);
                          j += 1;
                        }
                      }
                    }
                    if (isValid)
                    {
                      // Row 4 is reached only after rows 1 to 3 each passed or were skipped.
                      fragment.supplySpinner = ((Spinner)fragment.rootView.findViewById(R.id.cboTipoApoyo4));
                      fragment.quantityText = ((EditText)fragment.rootView.findViewById(R.id.txtCantidad4));
                      String msgErrorSupply4 = fragment.getString(R.string.msg_entrega_valida_seleccion, String.valueOf(4));
                      String msgErrorQty4 = fragment.getString(R.string.msg_entrega_valida_cantidad, String.valueOf(4));
                      String selectedSupply4 = fragment.supplySpinner.getSelectedItem().toString();
                      String qty4 = fragment.quantityText.getText().toString();
                      isValid = fragment.helper.validateNotEmpty(selectedSupply4, msgErrorSupply4);
                      if (!isValid)
                      {
                        fragment.helper.showToast(msgErrorSupply4);
                        fragment.supplySpinner.requestFocus();
                      }
                      else
                      {
                        if (fragment.helper.isValidSelection(selectedSupply4))
                        {
                          isValid = fragment.helper.validateNotEmpty(qty4, msgErrorQty4);
                          if (!isValid)
                          {
                            fragment.helper.showToast(msgErrorQty4);
                            fragment.quantityText.requestFocus();
                          }
                          else
                          {
                            isValid = fragment.helper.validateRange(Float.valueOf(qty4), msgErrorQty4, 1.0F, 10000.0F);
                            if (!isValid)
                            {
                              fragment.helper.showToast(msgErrorQty4);
                              fragment.quantityText.requestFocus();
                            }
                            else
                            {
                              Map<String, String> values = new HashMap<>();
                              fragment.helper.loadColumnNames("complemento_infraestructura", values);
                              values.put("visita_id", String.valueOf(AppState.visitId));
                              values.put("apoyo_id", fragment.database.getIdByName("tipo_apoyos", fragment.supplySpinner.getSelectedItem().toString()));
                              values.put("cantidad", fragment.quantityText.getText().toString());
                              values.put("status", "2");
                              values.put("modified", fragment.helper.getCurrentDateTime());
                              AppState.photoRecords.put(String.valueOf(4), values);
                              j += 1;
                            }
                          }
                        }
                        if (isValid)
                        {
                          fragment.supplySpinner = ((Spinner)fragment.rootView.findViewById(R.id.cboTipoApoyo5));
                          fragment.quantityText = ((EditText)fragment.rootView.findViewById(R.id.txtCantidad5));
                          String msgErrorSupply5 = fragment.getString(R.string.msg_entrega_valida_seleccion, String.valueOf(5));
                          String msgErrorQty5 = fragment.getString(R.string.msg_entrega_valida_cantidad, String.valueOf(5));
                          String selectedSupply5 = fragment.supplySpinner.getSelectedItem().toString();
                          String qty5 = fragment.quantityText.getText().toString();
                          // Row 5 puts the success branch first. Its failure toast and focus sit
                          // in the else at the end of this block.
                          isValid = fragment.helper.validateNotEmpty(selectedSupply5, msgErrorSupply5);
                          if (isValid)
                          {
                            if (fragment.helper.isValidSelection(selectedSupply5))
                            {
                              isValid = fragment.helper.validateNotEmpty(qty5, msgErrorQty5);
                              if (!isValid)
                              {
                                fragment.helper.showToast(msgErrorQty5);
                                fragment.quantityText.requestFocus();
                              }
                              else {
                                // A range failure here still stops everything, since isValid
                                // becomes false before the notes step.
                                isValid = fragment.helper.validateRange(Float.valueOf(qty5), msgErrorQty5, 1.0F, 10000.0F);
                                if (!isValid) {
                                  fragment.helper.showToast(msgErrorQty5);
                                  fragment.quantityText.requestFocus();
                                } else {
                                  Map<String, String> values = new HashMap<>();
                                  fragment.helper.loadColumnNames("complemento_infraestructura", values);
                                  values.put("visita_id", String.valueOf(AppState.visitId));
                                  values.put("apoyo_id", fragment.database.getIdByName("tipo_apoyos", fragment.supplySpinner.getSelectedItem().toString()));
                                  values.put("cantidad", fragment.quantityText.getText().toString());
                                  values.put("status", "2");
                                  values.put("modified", fragment.helper.getCurrentDateTime());
                                  AppState.photoRecords.put(String.valueOf(5), values);
                                  j += 1;
                                }
                              }
                            }
                            // Reached only when all five rows passed or were skipped. The notes
                            // and the flag are stored only then.
                            if (isValid)
                            {
                              EditText notesText = ((EditText)fragment.rootView.findViewById(R.id.txtNotas));
                              AppState.formValues.put("nota_infraestructura", notesText.getText().toString());
                              // Example: rows 1 and 3 are stored and rows 2, 4 and 5 are skipped
                              // by isValidSelection, which gives j = 2 and "apoyo" = "1". If all
                              // five are skipped, j = 0 and the flag is "0".
                              AppState.formValues.put("apoyo", j > 0 ? "1" : "0");
                            }
                          }
                          else
                          {
                            fragment.helper.showToast(msgErrorSupply5);
                            fragment.supplySpinner.requestFocus();
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (Exception exception)
    {
      // Any exception from parsing, a spinner or a lookup lands here. It sets isValid to false, so
      // nothing is written and the screen does not advance.
      fragment.helper.showToast("Hay un error en las validaciones");
      exception.printStackTrace();
      isValid = false;
    }
    // Rows stored before a later row fails stay in AppState.photoRecords, but this click does not
    // write them to the table.
    if (isValid)
    {
      // With no stored rows the table is not written, but the visit note is and the next section
      // still opens.
      if (AppState.photoRecords.size() > 0)
      {
        // prepareTable runs once, before the loop over every stored map.
        fragment.helper.prepareTable("complemento_infraestructura");
        // Rows with an id are updated, the rest are inserted
        Iterator iterator = AppState.photoRecords.keySet().iterator();
        while (iterator.hasNext())
        {
          // The raw Iterator returns Object, so the key is cast to String for the lookup.
          Map<String, String> map = AppState.photoRecords.get((String)iterator.next());
          // An id that is null or empty leads to an insert with status set to "2" again. Otherwise
          // the id text must parse as an Integer. A parse failure here is outside the try block,
          // so the exception leaves onClick.
          if ((map.get("id") == null) || (map.get("id").toString().equals("")))
          {
            map.put("status", "2");
            fragment.helper.insertRecord(fragment.database, "complemento_infraestructura", map);
          }
          else
          {
            // Updates by the parsed id, with the whole map as the new values.
            fragment.database
              .updateRowById(
                  "complemento_infraestructura",
                  Integer.valueOf(map.get("id").toString()),
                  map);
          }
        }
      }
      // The note comes from formValues, which was filled once row 5 passed, and is saved on the
      // visit whose id is AppState.visitId.
      fragment.database.updateVisitField(
              String.valueOf(AppState.visitId),
              "nota_infraestructura",
              AppState.formValues.get("nota_infraestructura"));
      // The next section opens through the helper's drawer method only after all the saves above
      // have run.
      SummaryFragment nextSectionFragment = new SummaryFragment();
      fragment.helper.showDrawerFragment(nextSectionFragment);
    }
  }
}
