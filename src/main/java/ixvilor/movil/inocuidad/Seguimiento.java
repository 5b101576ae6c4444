/*
 * Shows follow-up information for the production unit currently held in Constants.ubicacion_id.
 * onCreateView inflates the layout, registers the fragment under 3, marks tab 3 active and runs
 * setDefaults. If an id is set, setDefaults shows the unit's name and then either HTML built from
 * dbH.checkSeguimiento or a warning that no follow-up is needed. A negative id shows a no-location
 * message instead.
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

public class Seguimiento extends Fragment  {
    View rootView;
    DBHelper dbH;
    FuncionesGenerales func;
    Spinner cbo;
    TableLayout TL;
    Context cntxt;
    String style;
    TextView tv;
    WebView wv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            this.rootView = inflater.inflate(R.layout.seguimiento, container, false);
            Constants.MAP_FR.put(3, Seguimiento.this);
            Constants.tab_active = 3;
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
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt, "db_Inocuidad Modulos",null,2);
            tv = (TextView) rootView.findViewById(R.id.lbl_up);
            WebView wv = (WebView) rootView.findViewById(R.id.wbv_seg);
            wv.loadUrl("about:blank");
            // Seleccion stores -1 here when nothing is selected and a row id when a unit is
            // picked, so a negative value means no unit.
            if (Constants.ubicacion_id >= 0) {
                String nombre_up = dbH.getValorPorID("cat_unidad_produccion", String.valueOf(Constants.ubicacion_id));
                tv.setText(nombre_up);
                try (Cursor c = dbH.checkSeguimiento(String.valueOf(Constants.ubicacion_id))) {
                    // A null cursor means no follow-up. try-with-resources allows a null resource
                    // and simply skips closing it.
                    if(c != null) {
                        func.setHTMLValue(wv, func.getHTMLFromCursor(c));
                    } else {
                        String html = "<center><span class='text-warning'>" + getString(R.string.lbl_no_necesita_seguimiento) + "</span></center>";
                        func.setHTMLValue(wv, func.getHTMLBodyFromString(html));
                    }
                }
            } else {
                tv.setText(cntxt.getString(R.string.edo_no_ubicacion));
            }
            // The helper is closed once setup is done, since nothing later in this fragment uses
            // it.
            dbH.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
