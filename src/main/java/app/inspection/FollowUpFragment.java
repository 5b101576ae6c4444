/*
 * Shows the follow-up history for the production unit held in AppState. onCreateView inflates the
 * layout, registers the fragment as screen 3 and calls loadFollowUp. That method fills a label
 * with the unit's name and fills a WebView with an HTML table that InspectionHelper builds from
 * the unit's visit detail history cursor. Every failure is caught and printed, so onCreateView may
 * return null.
 */
package app.inspection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ixvilor.movil.inocuidad2.R;

public class FollowUpFragment extends Fragment {
    public View rootView;
    public VisitDatabase database;
    public InspectionHelper reportBuilder;
    public TextView label;
    public Context context;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.seguimiento, container, false);
            AppState.screensById.put(3, this);
            AppState.currentScreen = 3;
            // loadFollowUp reads views from rootView, so it has to run after the inflate above.
            loadFollowUp();
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void loadFollowUp() {
        try {
            context = getActivity();
            reportBuilder = new InspectionHelper(context);
            database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
            label = (TextView) rootView.findViewById(R.id.lbl_up);
            WebView web = (WebView) rootView.findViewById(R.id.wbv_seg);
            web.loadUrl("about:blank");
            // A negative unit id means no unit is chosen; in that case only the label is set and
            // the WebView stays blank.
            if (AppState.productionUnitId < 0) {
                label.setText(context.getString(R.string.edo_no_ubicacion));
            } else {
                String name = database.getNameById("cat_unidad_produccion", String.valueOf(AppState.productionUnitId));
                label.setText(name);
                // A null cursor is allowed here: try-with-resources skips closing a null resource,
                // and the else branch shows a warning that no follow-up is needed instead of a
                // table.
                try (Cursor c = database.getVisitDetailHistory(String.valueOf(AppState.productionUnitId))) {
                    if (c != null) {
                        String html = reportBuilder.buildCursorTable(c);
                        reportBuilder.loadHtml(web, html);
                    } else {
                        String msg = "<center><span class='text-warning'>" + getString(R.string.lbl_no_necesita_seguimiento) + "</span></center>";
                        reportBuilder.loadHtml(web, reportBuilder.wrapHtml(msg));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
