/*
 * Robolectric tests that drive the inspection app's section screens (follow-up, training, delivery
 * and sampling) through their widgets, then check what reached the local database or the shared
 * form state. Each test starts a visit, opens a section from the drawer with pick, and fills views
 * by id. Most then press the global button, after which the summary must be on screen and SQL
 * lookups keyed by AppState.visitId must show the saved rows. The photo tests answer the source
 * chooser dialog, take the activity it started and feed a result back through onActivityResult
 * with the request code the app expects.
 */
package app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import ixvilor.movil.inocuidad2.R;

public class SectionsTest extends AppTestBase {

    @Test
    public void followUpShowsTheUnitsOpenHistory() {
        // The unit name passed here is the one the follow-up label must show, and the history
        // checked below belongs to that unit.
        startVisit("Campo Costa Rica", 24.605, -107.45);
        pick(R.id.nav_seguimiento);
        assertEquals("Campo Costa Rica", ((TextView) view(R.id.lbl_up)).getText().toString());
        // The page is the data last loaded with a base URL, so it reflects the WebView's latest
        // render.
        String page = shadowOf((WebView) view(R.id.wbv_seg)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("No hay jabón en los lavamanos"));
        assertTrue(page.contains("Análisis de agua vencido"));
    }

    @Test
    public void trainingTakesACameraPhotoAndSavesTopicsAndAttendees() {
        startVisit();
        pick(R.id.nav_capacitacion);
        // Gives the screen a position fix before anything is saved.
        fix(24.8011, -107.3941, 5f);
        select(R.id.cbo_tipo_capacitacion, "Taller");
        // Topics at positions 0 and 1 are checked, so exactly 2 capacitacion rows must exist for
        // the visit after saving.
        check(R.id.cbo_tema, 0, 1);
        type(R.id.txtAsistentes, "12");
        view(R.id.img_1).performClick();
        // Item 0 of the source chooser leads to the camera; item 1 leads to the gallery, as the
        // next test shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The bitmap travels in the "data" extra, the form in which ACTION_IMAGE_CAPTURE returns a
        // thumbnail. Request code 31 is what routes this result to the first image slot.
        activity.onActivityResult(31, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertNotNull(((ImageView) view(R.id.img_1)).getDrawable());
        // The form value holds a file path, and that file must be non-empty, so the bitmap was
        // written to disk and not only shown.
        assertTrue(new File(AppState.formValues.get("img_uno")).length() > 0);
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        String id = String.valueOf(AppState.visitId);
        assertEquals("2", value("SELECT count(1) FROM capacitacion WHERE visita_id = ?", id));
        assertEquals("12", value("SELECT no_asistentes_capacitacion FROM visitas_nueva WHERE id = ?", id));
        // The path saved on the visit row must equal the form value, so the row points at the same
        // file.
        assertEquals(AppState.formValues.get("img_uno"), value("SELECT img_uno FROM visitas_nueva WHERE id = ?", id));
    }

    @Test
    public void galleryPhotoReachesTheSecondSlotAndAFile() throws Exception {
        startVisit();
        pick(R.id.nav_capacitacion);
        view(R.id.img_2).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // A gallery pick is started for result with request code 42, and the result below must
        // come back with the same code.
        assertEquals(42, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these PNG bytes for the picked URI, so the app can decode the
        // image from the stream it opens.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) view(R.id.img_2)).getDrawable());
        assertTrue(new File(AppState.formValues.get("img_dos")).length() > 0);
    }

    @Test
    public void deliverySavesEachChosenSupportRowAndTheNotes() {
        startVisit();
        pick(R.id.nav_entrega);
        // The two support rows carry quantities 3 and 10, so their sum in
        // complemento_infraestructura must be 13.
        select(R.id.cboTipoApoyo1, "Bote de basura");
        type(R.id.txtCantidad1, "3");
        select(R.id.cboTipoApoyo2, "Señalética");
        type(R.id.txtCantidad2, "10");
        type(R.id.txtNotas, "Entregado al encargado");
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        String id = String.valueOf(AppState.visitId);
        assertEquals("13", value("SELECT sum(cantidad) FROM complemento_infraestructura WHERE visita_id = ?", id));
        assertEquals("Entregado al encargado", value("SELECT nota_infraestructura FROM visitas_nueva WHERE id = ?", id));
    }

    @Test
    public void deliveryNotesAreSavedWithNoSupportRow() {
        // With no support type chosen, saving must still reach the summary and store the notes on
        // the visit row.
        startVisit();
        pick(R.id.nav_entrega);
        type(R.id.txtNotas, "Sin apoyos esta vez");
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        assertEquals("Sin apoyos esta vez", value("SELECT nota_infraestructura FROM visitas_nueva WHERE id = ?", String.valueOf(AppState.visitId)));
    }

    @Test
    public void samplingSavesObjectiveCountsDatesAndResult() {
        startVisit();
        pick(R.id.nav_muestreo);
        ((RadioButton) view(R.id.rd_buma)).setChecked(true);
        // The sample counts 2 and 4 must add up to 6 across the visit's muestras_visitas rows.
        type(R.id.txt_agua_microb, "2");
        type(R.id.txt_superf_inerte, "4");
        type(R.id.fecha_muestreo, "2026-12-01");
        type(R.id.fecha_entrega, "2026-12-03");
        ((RadioButton) view(R.id.rd_negativo)).setChecked(true);
        type(R.id.txtInterpretacion, "Sin presencia de patógenos");
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        String id = String.valueOf(AppState.visitId);
        assertEquals("2", value("SELECT objetivo_muestreo_id FROM visitas_nueva WHERE id = ?", id));
        assertEquals("2026-12-01", value("SELECT fecha_muestreo FROM visitas_nueva WHERE id = ?", id));
        assertEquals("0", value("SELECT positivo FROM visitas_nueva WHERE id = ?", id));
        assertEquals("6", value("SELECT sum(cantidad) FROM muestras_visitas WHERE visita_id = ?", id));

        // Reopening sampling for the same visit and setting all six count fields to 0 must leave
        // no sample rows. The earlier save had stored some, so a zero count does not keep its row.
        pick(R.id.nav_muestreo);
        for (int count : new int[]{R.id.txt_agua_microb, R.id.txt_agua_mat_pes, R.id.txt_prod_microb,
                R.id.txt_prod_plaguicidas, R.id.txt_superf_inerte, R.id.txt_superf_viva}) {
            type(count, "0");
        }
        click(R.id.btnGlobal);
        assertTrue(screen() instanceof SummaryFragment);
        assertEquals("0", value("SELECT count(1) FROM muestras_visitas WHERE visita_id = ?", id));
    }
}
