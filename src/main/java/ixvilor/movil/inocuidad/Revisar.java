/*
 * Lets the user pick a dataset from a spinner and shows its rows as an HTML table in a WebView.
 * onCreateView inflates the layout, registers the fragment, then calls setDefaults to wire the
 * spinner and setButtonListeners to wire the generate button. Each spinner pick runs getTableInfo,
 * which chooses a query from the item's position in R.array.mostrar_array and returns HTML. The
 * first entry, visit records, also shows a date range whose button runs fnGenerar to query those
 * records again between two dates. getRegistrosQuery builds the visit query that both paths use.
 */
package ixvilor.movil.inocuidad;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class Revisar extends Fragment  {
    /**
     * The inflated layout; every findViewById here goes through it, so it must be set before
     * setDefaults or setButtonListeners run.
     */
    View rootView;
    DBHelper dbH;
    WebView wv;
    FuncionesGenerales func;
    Spinner cbo;
    Context cntxt;
    String style;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local shadows the field. Because the finally block returns it, the method always
        // returns this value: null if any setup step throws, since the exception is printed and
        // discarded.
        View rootView = null;
        try {
            this.rootView = inflater.inflate(R.layout.revisar, container, false);
            // Stored under the same index 4 that the next line writes to Constants.tab_active.
            Constants.MAP_FR.put(4, Revisar.this);
            Constants.tab_active = 4;
            // setDefaults must run first, because the button's handler, fnGenerar, uses func, dbH
            // and wv, and setDefaults assigns them.
            setDefaults();
            setButtonListeners();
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
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            // Seguimiento and Seleccion also open the database under this name with version 2.
            dbH = new DBHelper(cntxt, "db_Inocuidad Modulos",null,2);
            cbo = (Spinner) rootView.findViewById(R.id.cboTablas);
            wv = (WebView) rootView.findViewById(R.id.wbv);

            // The spinner reads the same array that getTableInfo searches, so the order of its
            // entries decides which query each pick runs.
            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(cntxt,R.array.mostrar_array,android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cbo.setAdapter(adapter);
            cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A loading message is written first and then replaced by getTableInfo's HTML.
                    // That HTML is an empty string if the query fails.
                    func.setHTMLValue(wv, getString(R.string.msg_cargando));
                    func.setHTMLValue(wv, getTableInfo(cbo.getSelectedItem().toString()));
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The WebView stays blank until a spinner selection fills it.
            wv.loadUrl("about:blank");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE hides the date block and removes it from the layout. When the block is shown, both
     * pickers start at dbH.getDateLimit("max"), so the first range is a single day.
     */
    private void mostrarFiltroFecha(boolean st) {
        int i = st ? View.VISIBLE : View.GONE;
        View v = rootView.findViewById(R.id.divFechas);
        v.setVisibility(i);
        if(st) {
            DateDisplayPicker dd = (DateDisplayPicker) rootView.findViewById(R.id.txtInicio);
            dd.setText(dbH.getDateLimit("max"));
            DateDisplayPicker dd1 = (DateDisplayPicker) rootView.findViewById(R.id.txtFin);
            dd1.setText(dbH.getDateLimit("max"));
        }
    }

    /**
     * The query runs only if func.validaFecha accepts the start and end texts; otherwise the
     * WebView keeps what it had. The result is drawn in "ver" mode, while getTableInfo draws the
     * unfiltered list in "ver2".
     */
    public void fnGenerar(View v) {
        TextView tv = (TextView) rootView.findViewById(R.id.txtInicio);
        String ini = tv.getText().toString();

        TextView tv1 = (TextView) rootView.findViewById(R.id.txtFin);
        String fin = tv1.getText().toString();

        if(func.validaFecha(ini, fin)) {
            String qry = getRegistrosQuery(" AND fecha BETWEEN '" + ini + "' AND '" + fin + "'");
            // try-with-resources closes the cursor even when rendering throws. The exception is
            // only printed, so the previous HTML stays.
            try (Cursor c = dbH.getCursorFromQuery(qry)) {
                String html = func.getHTMLTableFromCursor(c,"","","ver","visitas_nueva");
                func.setHTMLValue(wv, html);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The "WHERE 1 = 1" prefix lets callers pass either "" or a clause starting with " AND".
     * Status codes 0 to 3 get labels, and any other value is shown as is. Visits with no matching
     * unit or company are listed too, with those names empty.
     */
    private String getRegistrosQuery(String where) {
        String tableName = "visitas_nueva";
        String cat_u_name = Constants.cat_ubicaciones_name;
        // The company is reached only through the unit's empresa_id, so a visit with no unit also
        // shows no company.
        String qryStr = "SELECT t.id, date(t.fechaHora) as Fecha,e.name as Empresa,cup.name as 'Unidad_Producción'," +
                "t.num_observaciones," +
                "CASE    WHEN t.status = 0 THEN 'Eliminado'    WHEN t.status = 1 THEN 'Enviado'    WHEN t.status = 2 THEN 'Por enviar'    WHEN t.status = 3 THEN 'Pendiente'    ELSE t.status END as Status " +
                " FROM " + tableName + " as t " +
                " LEFT JOIN cat_unidad_produccion as cup on t.unidad_produccion_id = cup.id  " +
                " LEFT JOIN cat_empresas as e on cup.empresa_id = e.id " +
                " WHERE 1 = 1 " + where;
        return qryStr;
    }

    /**
     * Finds itm's index in mostrar_array: 0 shows visit records, 1 to 6 each read a fixed table,
     * and any other index runs the default. Example: an itm that is not in the array, such as
     * "Xyz", gives index -1, so the default queries "SELECT * FROM cat_xyz". Any exception turns
     * the result into "".
     */
    private String getTableInfo(String itm) {
        String ret = "";
        Cursor cur = null;
        try {
            String[] arr = getResources().getStringArray(R.array.mostrar_array);
            // Replaces the field with a fresh helper on every selection, once the previous one is
            // closed.
            dbH.close();
            dbH = new DBHelper(cntxt, "db_Inocuidad Modulos",null,2);
            String tableName = "visitas_nueva";
            String cat_u_name = Constants.cat_ubicaciones_name;
            String qry = "";
            // indexOf compares with equals, so itm must match an array entry exactly or it falls
            // through to the default.
            int i = Arrays.asList(arr).indexOf(itm);
            switch (i) {
                // Registros renders with "ver2" and returns early, so the shared rendering below is
                // skipped. It is the only case that shows the date filter.
                case 0: { // registros
                    qry = getRegistrosQuery("");
                    cur = dbH.getCursorFromQuery(qry);
                    ret = func.getHTMLTableFromCursor(cur,"","","ver2",tableName);
                    // The filter is shown while dbH is still open, because mostrarFiltroFecha
                    // reads its date limits through dbH.
                    mostrarFiltroFecha(true);
                    cur.close();
                    dbH.close();
                    return ret;
                }
                // Cases 1 and 6 select every column; cases 2 to 5 select only id and name.
                case 1: {
                    mostrarFiltroFecha(false);
                    tableName = "visitas_detalle_nueva";
                    qry = "SELECT * FROM " + tableName + " as t";
                    cur = dbH.getCursorFromQuery(qry);
                    break;
                }
                case 2: {
                    mostrarFiltroFecha(false);
                    tableName = "cat_empresas";
                    qry = "SELECT id, name FROM " + tableName + " as t";
                    cur = dbH.getCursorFromQuery(qry);
                    break;
                }
                case 3: { // unidades de producción
                    mostrarFiltroFecha(false);
                    tableName = "cat_unidad_produccion";
                    qry = "SELECT id, name FROM " + tableName + " as t";
                    cur = dbH.getCursorFromQuery(qry);
                    break;
                }
                case 4: { // módulos
                    mostrarFiltroFecha(false);
                    tableName = "cat_modulos_nueva";
                    qry = "SELECT id, name FROM " + tableName + " as t";
                    cur = dbH.getCursorFromQuery(qry);
                    break;
                }
                case 5: { // verificaciones
                    mostrarFiltroFecha(false);
                    tableName = "cat_verificaciones_nueva";
                    qry = "SELECT id, name FROM " + tableName + " as t";
                    cur = dbH.getCursorFromQuery(qry);
                    break;
                }
                case 6: {
                    mostrarFiltroFecha(false);
                    tableName = "visitas_detalle_historial";
                    qry = "SELECT * FROM " + tableName + " as t";
                    cur = dbH.getCursorFromQuery(qry);
                    break;
                }
                // tableName keeps its initial "visitas_nueva" here, so the renderer gets that name
                // even though the rows come from cat_ plus the lowercased item.
                default:
                    mostrarFiltroFecha(false);
                    cur = dbH.getCursorFromQuery("SELECT * FROM cat_" + itm.toLowerCase());

            }
            // Shared rendering for cases 1 to 6 and the default, all in "ver" mode.
            ret = func.getHTMLTableFromCursor(cur,"","","ver",tableName);
            cur.close();
            dbH.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Because the finally block returns ret, the caller always gets a string, and a
            // failure leaves it empty.
            ret = "";
        } finally {
            return ret;
        }
    }

    /**
     * Only the generate button is wired here; its click goes straight to fnGenerar.
     */
    public void setButtonListeners() {
        Button btn = (Button) rootView.findViewById(R.id.btnGenerar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnGenerar(view);
            }
        });
    }
}
