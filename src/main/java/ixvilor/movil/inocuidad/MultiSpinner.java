/*
 * Spinner that opens a multi-choice dialog instead of a dropdown and shows the chosen labels as
 * its single item. setItems has to run first: it stores the display labels, sizes the checked
 * array from a parallel list of codes and pre-checks the codes named in a comma list. Toggles in
 * the dialog write into checked through onClick, and closing the dialog by OK or by cancel ends in
 * onCancel. onCancel rebuilds the shown text and hands checked to the listener. getSelectedItems
 * and getSelectedItemsList read the labels back from that same array.
 */
package ixvilor.movil.inocuidad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.inspection.VisitDatabase;
import ixvilor.movil.inocuidad2.R;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
    public List<String> items;
    public boolean hasSelection, checked[];
    public MultiSpinner.SelectionListener listener;
    public String _default;
    public Context context;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public interface SelectionListener {
        void onSelectionChanged(boolean[] selected);
    }

    /**
     * items holds the labels and aux the matching codes at the same indexes. aux2 is a
     * comma-separated code list compared case-insensitively: "a,b" becomes A and B and checks
     * every index whose code upper-cases to one of them.
     */
    public void setItems(List<String> items, List<String> aux, String aux2, String default_, MultiSpinner.SelectionListener listener) {
        this.items = items;
        _default = default_;
        this.listener = listener;
        checked = new boolean[aux.size()];

        for (int i = 0; i < aux.size(); i++)
            checked[i] = false;

        String spinnerText = "";
        if (aux2 == null || aux2.equals("")) {
            spinnerText = getContext().getString(R.string.lbl_seleccionar);
        } else {
            String[] aux3 = aux2.toUpperCase().trim().split(",");

            for (int i = 0; i < aux.size(); i++) {
                if (Arrays.asList(aux3).contains(aux.get(i).toUpperCase())) {
                    checked[i] = true;
                    hasSelection = true;
                    spinnerText = spinnerText + (spinnerText.equals("") ? "" : ", ") + items.get(i);
                }
            }
            // No code matched: the prompt shows, as after a cancel.
            if (spinnerText.equals("")) {
                spinnerText = getContext().getString(R.string.lbl_seleccionar);
            }
        }

        // The adapter holds one string, so the spinner shows just this summary text.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{spinnerText});
        setAdapter(adapter);
    }

    public String getSelectedItems() {
        String salida;
        try {

            salida = "";

            int x = 0;
            for (String elemento : items) {
                if (checked[x])
                    salida = salida + elemento + ",";

                x++;
            }

            // Drops the trailing comma, so labels X and Y give "X,Y". With nothing checked the
            // result is the empty string; null comes back only if the loop throws.
            return salida.compareTo("") != 0 ? salida.substring(0, salida.length() - 1) : salida;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<String> getSelectedItemsList() {
        List<String> temp;
        try {
            temp = new ArrayList<>();
            int x = 0;
            for (String elemento : items) {
                if (checked[x])
                    temp.add(elemento);
                x++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return temp;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // hasSelection is recomputed from checked, because the dialog may have changed it.
        hasSelection = false;
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = false;
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
                hasSelection = true;
            } else someUnselected = true;
        }
        String spinnerText;
        // A full selection shows the _default text instead of every label; otherwise the labels
        // are joined with ", " and the trailing separator is cut off.
        if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else spinnerText = _default;
        // With nothing checked, the prompt string replaces the text chosen by both cases above.
        if (!hasSelection) spinnerText = getContext().getString(R.string.msg_seleccione);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{spinnerText});
        setAdapter(adapter);
        // The listener receives the checked array itself, so later toggles stay visible through
        // it.
        listener.onSelectionChanged(checked);
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1, boolean isChecked) {
        // arg1 is the index of the clicked row and indexes checked directly.
        checked[arg1] = isChecked;
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (items != null) {
            // Passing checked makes the dialog start with the current ticks; edits reach checked
            // only through onClick.
            builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checked, this);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
                    // Cancelling the dialog on OK routes it through onCancel, so OK and back share
                    // one path.
                    dialogInterface.cancel();
                }
            });
            builder.setOnCancelListener(this);
            builder.show();
            return true;
        } else {
            // If setItems has not run there is no list, and the click is reported as not handled.
            return false;
        }
    }
}
