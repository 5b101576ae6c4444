/*
 * Checks the app's validation and record-keeping rules end to end on top of AppTestBase. Each test
 * reaches a screen through the drawer, enters values and checks the screen left in the content
 * frame, the toast or dialog text, and rows read straight from SQLite. They cover bounds on
 * quantities, sample counts and attendees; GPS accuracy and listener counts; folio numbering;
 * seeding from assets; date formats; QR fields; and how observations and the implementation
 * percentage are derived.
 */
package app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import ixvilor.movil.inocuidad2.R;

public class RulesTest extends AppTestBase {

    /**
     * Text of any TextView on the current screen.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Some rules report through a dialog rather than a toast, and this reads that dialog's
     * standard message view.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deliveryQuantitiesMustLieBetween1And10000AndUnchosenRowsAreSkipped() {
        startVisit();
        pick(R.id.nav_entrega);
        select(R.id.cboTipoApoyo2, "Bote de basura");
        for (String wrong : new String[]{"0", "10000.5", "muchos"}) {
            type(R.id.txtCantidad2, wrong);
            click(R.id.btnGlobal);
            assertTrue(screen() instanceof DeliveryFragment);
        }
        type(R.id.txtCantidad2, "0");
        click(R.id.btnGlobal);
        assertEquals("La cantidad del renglón 2 debe estar entre 1 y 10000", toast());
        // 10000 is accepted, so the upper bound is inclusive. Only the row with a chosen type is
        // saved, which gives a count of 1.
        type(R.id.txtCantidad2, "10000");
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        assertEquals("1", value("SELECT count(1) FROM complemento_infraestructura WHERE visita_id = ?", String.valueOf(AppState.visitId)));
    }

    @Test
    public void sampleCountsMustLieBetween0And100AndAResultNeedsItsInterpretation() {
        startVisit();
        pick(R.id.nav_muestreo);
        type(R.id.txt_prod_microb, "101");
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_mst_valida_3), toast());
        type(R.id.txt_prod_microb, "100");
        ((RadioButton) view(R.id.rd_positivo)).setChecked(true);
        type(R.id.txtInterpretacion, "  corto ");
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_muestra_valida_1), toast());
        assertTrue(screen() instanceof SampleFormFragment);
        type(R.id.txtInterpretacion, "Positivo a coliformes");
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        // A positive result is stored as positivo = 1 on the visit row.
        assertEquals("1", value("SELECT positivo FROM visitas_nueva WHERE id = ?", String.valueOf(AppState.visitId)));
    }

    @Test
    public void spinnerPromptsAndPoorAccuracyStopTheGeneralDataSave() {
        launch(true);
        select(R.id.spin_list, "Campo El Palmar");
        fix(24.8011, -107.3941, 40f);
        assertFalse(view(R.id.btnGlobal).isEnabled());
        assertEquals(app.getString(R.string.msg_precision), text(R.id.lblInfoGPS_inc));
        fix(24.8011, -107.3941, 22f);
        check(R.id.cbo_cultivo, 1);
        select(R.id.cbo_comentario_compromiso, "Sin compromisos");
        click(R.id.btnGlobal);
        // No visit type has been chosen yet, and the save is refused with msg_valida_3.
        assertEquals(app.getString(R.string.msg_valida_3), toast());
        select(R.id.cbo_tipo_visita, "Mantenimiento");
        select(R.id.cbo_comentario_compromiso, app.getString(R.string.lbl_seleccionar));
        click(R.id.btnGlobal);
        // Putting the commitment spinner back on its prompt gives msg_valida_6, and no visit row
        // is written.
        assertEquals(app.getString(R.string.msg_valida_6), toast());
        assertNull(value("SELECT id FROM visitas_nueva"));
    }

    @Test
    public void aRefusedEditKeepsTheVisitsCropsAndAFailedSaveStaysOnTheForm() {
        startVisit();
        String id = String.valueOf(AppState.visitId);
        pick(R.id.nav_seleccion);
        select(R.id.spin_list, "Campo El Palmar");
        assertEquals(AppState.visitId, Long.parseLong(id));
        select(R.id.cbo_comentario_compromiso, app.getString(R.string.lbl_seleccionar));
        fix(24.8011, -107.3941, 5f);
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_valida_6), toast());
        assertEquals("1", value("SELECT count(1) FROM cultivos_visitas WHERE visita_id = ?", id));

        // The trigger aborts every insert into visitas_nueva, so the next new visit fails to save
        // and must leave the user on VisitFragment.
        db().getWritableDatabase().execSQL("CREATE TRIGGER no_visits BEFORE INSERT ON visitas_nueva BEGIN SELECT RAISE(ABORT, 'full'); END");
        pick(R.id.nav_seleccion);
        fillGeneralData("Empaque Las Palmas", 24.8121, -107.4011, "Diagnóstico");
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_error_guardar), toast());
        assertTrue(screen() instanceof VisitFragment);
    }

    @Test
    public void aFollowUpVisitWithoutFailedObservationsGrades100() {
        launch(true);
        fillGeneralData("Campo El Palmar", 24.8011, -107.3941, "Seguimiento");
        click(R.id.btnGlobal);
        assertEquals(100.0, Double.parseDouble(value("SELECT pct_implementacion FROM visitas_nueva WHERE id = ?", String.valueOf(AppState.visitId))), 0.001);
    }

    @Test
    public void theReportShowsWithoutLocalDataOrAnImplementationPercentage() {
        db().getWritableDatabase().execSQL("DELETE FROM datos_locales");
        startVisit();
        db().getWritableDatabase().execSQL("UPDATE visitas_nueva SET pct_implementacion = NULL");
        click(R.id.btnNombreResponsable);
        answer(DialogInterface.BUTTON_POSITIVE);
        String report = org.robolectric.Shadows.shadowOf((android.webkit.WebView) view(R.id.resumen_rpt)).getLastLoadDataWithBaseURL().data;
        assertTrue(report.contains("Campo El Palmar"));
        assertFalse(report.contains("VAR_PCT_IMPLEMENTACION"));
    }

    @Test
    public void eachScreenLeavesOneGpsListenerBehind() {
        startVisit();
        pick(R.id.nav_registro);
        pick(R.id.nav_capacitacion);
        pick(R.id.nav_registro);
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        assertEquals(1, org.robolectric.Shadows.shadowOf(manager).getLocationUpdateListeners().size());
        pick(R.id.nav_revisar);
        assertEquals(0, org.robolectric.Shadows.shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void trainingNeedsAtLeastOneAttendee() {
        startVisit();
        pick(R.id.nav_capacitacion);
        fix(24.8011, -107.3941, 5f);
        select(R.id.cbo_tipo_capacitacion, "Capacitación");
        check(R.id.cbo_tema, 2);
        type(R.id.txtAsistentes, "0");
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_cap_valida_3), dialogMessage());
        assertTrue(screen() instanceof TrainingFragment);
    }

    @Test
    public void qrFieldsGoToUnitAndCompanyAndAUnitWithoutCoordinatesIsRefused() {
        launch(true);
        Intent noPosition = new Intent().putExtra("SCAN_RESULT", "2&Empaque Las Palmas&1&Agrícola del Valle&0&-107.4");
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, android.app.Activity.RESULT_OK, noPosition);
        controller.pause().resume();
        assertEquals(app.getString(R.string.msg_error_no_QRPosicion), toast());
        assertEquals(2L, AppState.productionUnitId);
        assertEquals(1, AppState.companyId);
        assertEquals("Agrícola del Valle", AppState.companyName);
        assertEquals(0f, AppState.latitude, 0f);
        assertEquals("", text(R.id.txtVal1));
    }

    @Test
    public void answersCountAsObservationsOnlyWhenNoAndSavingAgainUpdatesTheRow() {
        startVisit();
        pick(R.id.nav_registro);
        select(R.id.cbo_modulos, "3 - Higiene del personal");
        select(R.id.cbo_tipo_puntos, "Obligatorio");
        TableLayout table = (TableLayout) view(R.id.divCaptura2);
        answerRow(table, 0, 1);
        answerRow(table, 1, 0);
        fix(24.8011, -107.3941, 5f);
        click(R.id.btnSavePoint);
        answerRow(table, 1, 1);
        click(R.id.btnSavePoint);
        String id = String.valueOf(AppState.visitId);
        assertEquals("2", value("SELECT count(1) FROM visitas_detalle_nueva WHERE visita_id = ?", id));
        click(R.id.btnGlobal);
        click(R.id.btnGlobal);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", value("SELECT num_observaciones FROM visitas_nueva WHERE id = ?", id));
    }

    private void answerRow(TableLayout table, int row, int answer) {
        // The RadioGroup is the first cell of the row, and answer is the index of the button
        // inside it.
        RadioGroup group = (RadioGroup) ((TableRow) table.getChildAt(row)).getChildAt(0);
        ((RadioButton) group.getChildAt(answer)).performClick();
    }

    @Test
    public void followUpVisitTakesOpenFollowUpsAsObservationsAndGradesThem() {
        launch(true);
        select(R.id.spin_list, "Campo Costa Rica");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        fix(24.605, -107.45, 5f);
        check(R.id.cbo_cultivo, 3);
        select(R.id.cbo_tipo_visita, "Seguimiento");
        select(R.id.cbo_comentario_compromiso, "Atenderá las recomendaciones");
        click(R.id.btnGlobal);
        String id = String.valueOf(AppState.visitId);
        assertEquals("2", value("SELECT count(1) FROM visitas_detalle_nueva WHERE visita_id = ? AND tipo_observacion_id = 2", id));
        assertEquals(98.68, Double.parseDouble(value("SELECT pct_implementacion FROM visitas_nueva WHERE id = ?", id)), 0.001);
    }

    @Test
    public void foliosFollowTheLastLocalNumberAndCountUpWithinTheYear() {
        db().getWritableDatabase().execSQL("UPDATE datos_locales SET ultimo_folio = 5");
        startVisit();
        click(R.id.btnGlobal);
        answer(DialogInterface.BUTTON_POSITIVE);
        String year = new InspectionHelper(activity).getCurrentYear();
        assertEquals("CESV-0007-" + year + "-0006", AppState.formValues.get("folio"));
        pick(R.id.nav_seleccion);
        select(R.id.spin_list, "Empaque Las Palmas");
        fix(24.8121, -107.4011, 5f);
        check(R.id.cbo_cultivo, 2);
        select(R.id.cbo_tipo_visita, "Diagnóstico");
        select(R.id.cbo_comentario_compromiso, "Sin compromisos");
        click(R.id.btnGlobal);
        // After the second visit is saved, btnGlobal must be enabled again, as it is for an open
        // visit.
        assertTrue("a new visit is open again", view(R.id.btnGlobal).isEnabled());
        click(R.id.btnGlobal);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("CESV-0007-" + year + "-0007", AppState.formValues.get("folio"));
    }

    @Test
    public void seedFilesFillTheirTablesOnAFreshInstall() throws Exception {
        for (String file : app.getAssets().list("db")) {
            int rows = -1;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("db/" + file), "UTF-8"))) {
                while (reader.readLine() != null) rows++;
            }
            String table = file.replace(".txt", "");
            assertEquals(table, String.valueOf(rows), value("SELECT count(1) FROM " + table));
        }
        assertEquals("2", value("SELECT count(1) FROM visitas_detalle_historial WHERE fecha_final = ''"));
    }

    @Test
    public void datesAreStoredAsYearMonthDayAndTimesWith24Hours() {
        startVisit();
        String id = String.valueOf(AppState.visitId);
        assertTrue(value("SELECT fecha FROM visitas_nueva WHERE id = ?", id).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(value("SELECT fechahora_inicio FROM visitas_nueva WHERE id = ?", id).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        pick(R.id.nav_muestreo);
        view(R.id.fecha_entrega).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-03-05", text(R.id.fecha_entrega));
    }

    @Test
    public void gpsShowsDistanceAndDirectionToTheUnit() {
        startVisit();
        pick(R.id.nav_registro);
        fix(24.7921, -107.3940, 5f);
        assertTrue(text(R.id.txtVal4), text(R.id.txtVal4).endsWith(" m. | Dir: N"));
        fix(24.8011, -107.3850, 5f);
        assertTrue(text(R.id.txtVal4), text(R.id.txtVal4).endsWith(" m. | Dir: O"));
    }
}
