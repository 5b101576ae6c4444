/*
 * Browses local inspection data as HTML tables in a WebView. onCreateView inflates the layout and
 * registers the fragment as screen 4 in AppState. initViews then builds the helper, the database
 * and a spinner whose selection is passed to fnMostrarTabla, and the returned HTML is loaded into
 * the WebView. Choosing visits reveals a date range panel, and the Generate button runs fnGenerar
 * through GenerateClickListener to reload the visits filtered by that range. Both visit paths
 * build their SQL with buildQuery and render rows with the 'ver3' action, while the other tables
 * use 'ver'.
 */
package app.inspection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

import ixvilor.movil.inocuidad.DateDisplayPicker;
import ixvilor.movil.inocuidad2.R;

public class ReportFragment extends Fragment {
    public View rootView;
    public InspectionHelper reportBuilder;
    public WebView webView;
    public Context context;
    public VisitDatabase database;
    public Spinner tablesSpinner;

    /**
     * Validates the date range typed into the two fields and, only if it passes, replaces the
     * WebView content with the visits in that range. Each date is expected as year, month and day
     * separated by dashes.
     */
    public void fnGenerar(View view) {
        boolean fechaOk = false;
        String fechainicial = ((TextView) rootView.findViewById(R.id.txtInicio)).getText().toString();
        String fechafinal = ((TextView) rootView.findViewById(R.id.txtFin)).getText().toString();
        // Neither date may lie in the future and the start may not come after the end
        Calendar calendar = Calendar.getInstance();
        // hoy is captured before the calendar is reused, so it keeps the current instant for the
        // comparisons below.
        Date hoy = calendar.getTime();
        try {
            String[] partesInicio = fechainicial.split("-");
            // Calendar months are zero-based, so a month part of 03 is set as 2. set changes only
            // the year, month and day and keeps the time of day from now, so a start date of today
            // equals hoy and passes the check.
            calendar.set(Integer.valueOf(partesInicio[0]), Integer.valueOf(partesInicio[1]) - 1,
                    Integer.valueOf(partesInicio[2]));
            Date inicio = calendar.getTime();
            String[] partesFin = fechafinal.split("-");
            calendar.set(Integer.valueOf(partesFin[0]), Integer.valueOf(partesFin[1]) - 1,
                    Integer.valueOf(partesFin[2]));
            Date fin = calendar.getTime();
            if (inicio.getTime() <= hoy.getTime() && fin.getTime() <= hoy.getTime()
                    && inicio.getTime() <= fin.getTime()) {
                fechaOk = true;
            } else {
                reportBuilder.showMessage("Verificar Fechas");
            }
        } catch (Exception e) {
            // A field that does not split into three numeric parts, for example an empty field,
            // throws above; fechaOk stays false and nothing is loaded, and the warning message is
            // not shown either.
            e.printStackTrace();
        }
        if (fechaOk) {
            // Both dates are inserted quoted and escaped; BETWEEN is inclusive, so a range whose
            // start and end are equal lists that single day.
            String query = buildQuery(" AND fecha BETWEEN " + quoted(fechainicial) + " AND " + quoted(fechafinal));
            try {
                // try-with-resources closes the cursor once the HTML string has been built.
                try (Cursor c = database.rawQuery2(query)) {
                    String html = reportBuilder.buildActionTable(c, "", "ver3", "visitas_nueva");
                    reportBuilder.loadHtml(webView, html);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.revisar, container, false);
            // Registers this fragment in the shared screen map under key 4 and marks it as the
            // current screen; FollowUpFragment uses key 3 in the same way.
            AppState.screensById.put(4, this);
            AppState.currentScreen = 4;
            // initViews must follow the inflate because it looks up views inside rootView; the
            // button is wired afterwards for the same reason.
            initViews();
            Button btnGenerar = (Button) rootView.findViewById(R.id.btnGenerar);
            btnGenerar.setOnClickListener(new GenerateClickListener(this));
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * whereClause is appended after "WHERE 1 = 1", so it must be empty or start with " AND ".
     * Status codes 0 to 3 become labels, and any other value is shown as is. Visits whose unit or
     * company is missing are listed too, with those names empty.
     */
    public final String buildQuery(String whereClause) {
        return "SELECT t.id, " +
                "date(t.fechaHora) as Fecha," +
                "e.name as Empresa," +
                "cup.name as 'Unidad_Producción'," +
                "t.num_observaciones," +
                "CASE " +
                "   WHEN t.status = 0 THEN 'Eliminado' " +
                "   WHEN t.status = 1 THEN 'Enviado' " +
                "   WHEN t.status = 2 THEN 'Por enviar' " +
                "   WHEN t.status = 3 THEN 'Pendiente' " +
                "   ELSE t.status " +
                "END as Status " +
                " FROM visitas_nueva as t " +
                " LEFT JOIN cat_unidad_produccion as cup on t.unidad_produccion_id = cup.id " +
                "  LEFT JOIN cat_empresas as e on cup.empresa_id = e.id " +
                " WHERE 1 = 1 " + whereClause;
    }

    /**
     * Wraps a value in single quotes for SQL and doubles any quote inside it, so a'b becomes
     * 'a''b' and cannot end the literal early.
     */
    private static String quoted(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Shows or hides the date range panel. When it is shown, both fields are filled with the value
     * that getDateByFunction("max") returns, so the initial range covers just that one value.
     */
    public final void setDateFieldsVisible(boolean visible) {
        if (visible) {
            int vv = visible ? View.VISIBLE : View.GONE;
            rootView.findViewById(R.id.divFechas).setVisibility(vv);
            ((DateDisplayPicker) rootView.findViewById(R.id.txtInicio)).setText(database.getDateByFunction("max"));
            ((DateDisplayPicker) rootView.findViewById(R.id.txtFin)).setText(database.getDateByFunction("max"));
        } else {
            rootView.findViewById(R.id.divFechas).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the HTML for the table named by tabla, which is the spinner text with spaces turned
     * into underscores and lower-cased: "Datos Locales" becomes datos_locales. The database is
     * closed and opened again on each call. Known names map to fixed queries and hide the date
     * panel, and any other name is queried as a table of that name. Returns an empty string if
     * anything throws.
     */
    public String fnMostrarTabla(String tabla) {
        String html = "";
        try {
            getResources().getStringArray(R.array.mostrar_array);
            database.close();
            database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
            String tableName = "visitas_nueva";
            String query;
            switch (tabla.toLowerCase()) {
                case "visitas": {
                    // Showing the panel first overwrites both date fields, so the reads below pick
                    // up those values rather than whatever was typed before.
                    setDateFieldsVisible(true);
                    String fechainicial = ((TextView) rootView.findViewById(R.id.txtInicio)).getText().toString();
                    String fechafinal = ((TextView) rootView.findViewById(R.id.txtFin)).getText().toString();
                    String visitasQuery = buildQuery(fechainicial != null && fechafinal != null
                            ? " AND fecha BETWEEN " + quoted(fechainicial) + " AND " + quoted(fechafinal) : "");
                    Cursor visitas = database.rawQuery2(visitasQuery);
                    String result = reportBuilder.buildActionTable(visitas, "", "ver3", "visitas_nueva");
                    visitas.close();
                    // Visits return here with the same 'ver3' action and visitas_nueva target as
                    // fnGenerar, so both paths render the same kind of rows.
                    return result;
                }
                case "empresas":
                    setDateFieldsVisible(false);
                    tableName = "cat_empresas";
                    query = "SELECT id, name FROM cat_empresas as t";
                    break;
                case "unidad_produccion":
                    setDateFieldsVisible(false);
                    tableName = "cat_unidad_produccion";
                    query = "SELECT id, name FROM cat_unidad_produccion as t";
                    break;
                case "módulos":
                    setDateFieldsVisible(false);
                    tableName = "cat_modulos_nueva";
                    query = "SELECT id, name FROM cat_modulos_nueva as t";
                    break;
                case "verificaciones":
                    setDateFieldsVisible(false);
                    tableName = "cat_verificaciones_nueva";
                    query = "SELECT id, name FROM cat_verificaciones_nueva as t";
                    break;
                case "seguimiento":
                    setDateFieldsVisible(false);
                    tableName = "visitas_detalle_historial";
                    query = "SELECT * FROM visitas_detalle_historial as t";
                    break;
                case "datos_locales":
                    setDateFieldsVisible(false);
                    tableName = "datos_locales";
                    query = "SELECT * FROM datos_locales as t";
                    break;
                default:
                    setDateFieldsVisible(false);
                    query = "SELECT * FROM " + tabla.toLowerCase();
                    break;
            }
            Cursor c = database.rawQuery2(query);
            // tableName is passed as the target of the 'ver' action; in the default case it stays
            // visitas_nueva, because only the named cases change it.
            String result = reportBuilder.buildActionTable(c, "", "ver", tableName);
            c.close();
            database.close();
            html = result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }

    public void initViews() {
        try {
            // The helper and the database take the hosting activity as their context; getActivity
            // returns non-null only while the fragment is attached, which holds during
            // onCreateView.
            context = getActivity();
            reportBuilder = new InspectionHelper(context);
            database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
            tablesSpinner = (Spinner) rootView.findViewById(R.id.cboTablas);
            webView = (WebView) rootView.findViewById(R.id.wbv);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.mostrar_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tablesSpinner.setAdapter(adapter);
            // Android calls onItemSelected for the initial selection after the adapter is set, so
            // the first table loads without any user input.
            tablesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The loading message is loaded first and then replaced by the table HTML;
                    // fnMostrarTabla runs synchronously between the two calls.
                    reportBuilder.loadHtml(webView, getString(R.string.msg_cargando));
                    reportBuilder.loadHtml(webView, fnMostrarTabla(tablesSpinner.getSelectedItem().toString().replace(" ", "_").toLowerCase()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            webView.loadUrl("about:blank");
            reportBuilder.hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
