/*
 * Robolectric tests that follow one visit from its general data to its upload: the stored visit
 * row, the registro checklist with an observation, and the summary's signature, responsible name,
 * next date, assistance choice and close. Each test begins with startVisit, which leaves the
 * summary on screen. Each reads results back through SQL on visitas_nueva and its detail tables,
 * keyed by AppState.visitId. Dialog inputs are filled by finding their widget by class inside the
 * dialog and pressing the positive button. The looper is then idled so the write happens before
 * the query.
 */
package app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ixvilor.movil.inocuidad.DrawingView;
import ixvilor.movil.inocuidad2.R;

public class VisitFlowTest extends AppTestBase {

    @Test
    public void generalDataSaveWritesVisitAndCropsThenOpensSummary() {
        startVisit();
        assertTrue(screen() instanceof SummaryFragment);
        String id = String.valueOf(AppState.visitId);
        // A visit whose general data were just saved has status 3. After the close and upload
        // below it has 1.
        assertEquals("3", value("SELECT status FROM visitas_nueva WHERE id = ?", id));
        assertEquals("1", value("SELECT unidad_produccion_id FROM visitas_nueva WHERE id = ?", id));
        assertEquals("1", value("SELECT tipo_visita_id FROM visitas_nueva WHERE id = ?", id));
        assertEquals("2", value("SELECT comentario_compromiso_id FROM visitas_nueva WHERE id = ?", id));
        // The crop is read through its catalogue join, so the stored cultivo_id must point at
        // Berenjena.
        assertEquals("Berenjena", value("SELECT c.name FROM cultivos_visitas v JOIN cat_cultivos c ON c.id = v.cultivo_id WHERE v.visita_id = ?", id));
    }

    @Test
    public void registroSavePointWritesAnsweredRowsAndCountsObservations() {
        startVisit();
        pick(R.id.nav_registro);
        select(R.id.cbo_modulos, "1 - Agua");
        select(R.id.cbo_tipo_puntos, "Obligatorio");
        TableLayout table = (TableLayout) view(R.id.divCaptura2);
        // Module "1 - Agua" with point type Obligatorio must produce a table of 2 point rows.
        assertEquals(2, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(0);
        // Each row's first cell is a group of answer buttons. Its second cell holds the
        // observation button at child index 1.
        RadioGroup answers = (RadioGroup) row.getChildAt(0);
        ((RadioButton) answers.getChildAt(1)).performClick();
        Button observation = (Button) ((android.view.ViewGroup) row.getChildAt(1)).getChildAt(1);
        observation.performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findInDialog(editor, EditText.class)).setText("Sin análisis vigente");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fix(24.8011, -107.3941, 5f);
        click(R.id.btnSavePoint);
        // Only the one answered point of the 2 rows is counted, giving "1 Actualizadas".
        assertEquals("1 Actualizadas", toast());
        String id = String.valueOf(AppState.visitId);
        // The typed observation must be stored on a detail row with tipo_observacion_id 2.
        assertEquals("Sin análisis vigente", value("SELECT observacion FROM visitas_detalle_nueva WHERE visita_id = ? AND tipo_observacion_id = 2", id));

        click(R.id.btnView);
        WebView report = (WebView) findInDialog(ShadowDialog.getLatestDialog(), WebView.class);
        assertTrue(shadowOf(report).getLastLoadDataWithBaseURL().data.contains("Campo El Palmar"));
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
    }

    @Test
    public void summaryTakesSignatureAndDetailsThenClosesAndUploadsTheVisit() {
        startVisit();
        String id = String.valueOf(AppState.visitId);
        click(R.id.btnFirma1);
        AlertDialog pad = (AlertDialog) ShadowDialog.getLatestDialog();
        DrawingView drawing = (DrawingView) findInDialog(pad, DrawingView.class);
        long now = SystemClock.uptimeMillis();
        // A down, move and up sequence draws one stroke from (10,10) to (60,40). Saving the pad
        // must store it as a base64 PNG data URI.
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
        pad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(value("SELECT firma_cesave FROM visitas_nueva WHERE id = ?", id).startsWith("data:image/png;base64,"));

        click(R.id.btnNombreResponsable);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findInDialog(name, EditText.class)).setText("María Ruiz");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The name is stored in upper case: "María Ruiz" becomes "MARÍA RUIZ".
        assertEquals("MARÍA RUIZ", value("SELECT nombre_responsable FROM visitas_nueva WHERE id = ?", id));

        click(R.id.btnFechaProxima);
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.TextView) findInDialog(next, ixvilor.movil.inocuidad.DateDisplayPicker.class)).setText("2027-01-15");
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2027-01-15", value("SELECT fecha_visita_proxima FROM visitas_nueva WHERE id = ?", id));
        click(R.id.btnAsistencia);
        AlertDialog assistance = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) findInDialog(assistance, android.widget.Spinner.class)).setSelection(2);
        assistance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Capacitación al personal", value("SELECT comentario FROM visitas_nueva WHERE id = ?", id));

        click(R.id.btnGlobal);
        // Confirming the close must upload at once: status becomes 1, the server records one visit
        // with this id, and the folio is set.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", value("SELECT status FROM visitas_nueva WHERE id = ?", id));
        // The folio must carry the current year and end in 0001 for this, the only visit closed in
        // the test.
        assertEquals("CESV-0007-" + new InspectionHelper(activity).getCurrentYear() + "-0001",
                value("SELECT folio FROM visitas_nueva WHERE id = ?", id));
        assertEquals(1, server.visits.size());
        assertEquals(id, server.visits.get(0).get("id_bd_cel"));
        // Once closed, the visit can no longer be saved from the global button, but it can be
        // printed and its summary report is rendered.
        assertTrue(!view(R.id.btnGlobal).isEnabled());
        assertTrue(view(R.id.btnPrint).isEnabled());
        assertNotNull(shadowOf((WebView) view(R.id.resumen_rpt)).getLastLoadDataWithBaseURL());
    }
}
