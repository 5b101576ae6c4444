/*
 * Robolectric tests for the parts that move data in and out: the report list and its detail
 * dialogs, catalogue sync, visit upload and the multipart file uploader. The report test calls the
 * same bridge methods the page's links name, such as Android.ver3, on the object registered under
 * InspectionHelper.BRIDGE_NAME, and idles the looper so the dialog it opens exists before it is
 * searched. The sync, upload and file tests run against the server field, whose recorded visits,
 * uploads and files are read back after each call.
 */
package app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ixvilor.movil.inocuidad2.R;

public class ServerJobsTest extends AppTestBase {

    /**
     * Returns the HTML last loaded into the given WebView with loadDataWithBaseURL.
     */
    private String page(int webViewId) {
        return shadowOf((WebView) view(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void reportsListVisitsByDateAndOpenARowsReportAndShareIt() {
        startVisit();
        String id = String.valueOf(AppState.visitId);
        pick(R.id.nav_revisar);
        // The visit just started must show as a link calling ver3 with its id and the status
        // Pendiente.
        assertTrue(page(R.id.wbv).contains("Android.ver3(" + id + ",'Pendiente')"));
        // A range covering only 2020 must leave out the visit just started, so its unit name
        // disappears from the page.
        type(R.id.txtInicio, "2020-01-01");
        type(R.id.txtFin, "2020-12-31");
        click(R.id.btnGenerar);
        assertFalse(page(R.id.wbv).contains("Campo El Palmar"));

        WebBridge bridge = (WebBridge) shadowOf((WebView) view(R.id.wbv)).getJavascriptInterface(InspectionHelper.BRIDGE_NAME);
        bridge.ver3(Integer.parseInt(id), "Por enviar");
        idle();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((WebView) findInDialog(report, WebView.class)).getLastLoadDataWithBaseURL().data.contains("Campo El Palmar"));
        // The report dialog's negative button must start a chooser, that is, a share intent for
        // the report.
        report.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        select(R.id.cboTablas, "Datos Locales");
        // Choosing a table lists its rows as links calling ver with the row number and the table
        // name.
        assertTrue(page(R.id.wbv).contains("Android.ver(1,'datos_locales')"));
        select(R.id.cboTablas, "Empresas");
        bridge.ver(1, "cat_empresas");
        idle();
        WebView detail = (WebView) findInDialog(ShadowDialog.getLatestDialog(), WebView.class);
        assertTrue(shadowOf(detail).getLastLoadDataWithBaseURL().data.contains("Agrícola del Valle SA de CV"));
    }

    @Test
    public void syncReplacesCheckedCataloguesWithTheServersRows() {
        launch(true);
        pick(R.id.nav_sync);
        CheckBox all = (CheckBox) view(R.id.chk_sel_all);
        // Clearing select-all must clear each table's own checkbox, checked here on the first row,
        // and setting it must check the box again.
        all.setChecked(false);
        TableLayout tables = (TableLayout) view(R.id.tbl_tables);
        CheckBox first = (CheckBox) ((TableRow) tables.getChildAt(0)).getChildAt(0);
        assertFalse(first.isChecked());
        all.setChecked(true);
        assertTrue(first.isChecked());
        click(R.id.start_sync);
        // The toast counts 4 tables updated. After sync, cat_unidad_produccion must hold 4 rows
        // and cat_cultivos id 5 must read Mango.
        assertEquals("4 tablas actualizadas", toast());
        assertEquals("4", value("SELECT count(1) FROM cat_unidad_produccion"));
        assertEquals("Mango", value("SELECT name FROM cat_cultivos WHERE id = 5"));
        assertEquals("a table the server lacks keeps its rows", "4", value("SELECT count(1) FROM cat_modulos_nueva"));
    }

    @Test
    public void uploadSendsPendingVisitsAndTheDatabaseFile() throws Exception {
        startVisit();
        String id = String.valueOf(AppState.visitId);
        int closedPort;
        // Binding to port 0 gets a free local port, and closing the socket at once leaves nothing
        // listening there, so the first upload below cannot connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        app.getSharedPreferences(InspectionHelper.PREFERENCES, 0).edit()
                .putString(InspectionHelper.SERVER_URL_KEY, "http://127.0.0.1:" + closedPort + "/mobile.php/inocuidad3/").commit();
        click(R.id.btnGlobal);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the close while the server is unreachable must leave the visit at status 2,
        // while a successful send below sets 1.
        assertEquals("2", value("SELECT status FROM visitas_nueva WHERE id = ?", id));

        app.getSharedPreferences(InspectionHelper.PREFERENCES, 0).edit()
                .putString(InspectionHelper.SERVER_URL_KEY, server.baseUrl()).commit();
        pick(R.id.nav_subir);
        // Exactly one visit, the status-2 one, must be counted as pending before the upload.
        assertEquals("1 visitas pendientes por subir", ((TextView) view(R.id.lblConteo)).getText().toString());
        click(R.id.btnGlobal);
        assertEquals("1 visitas enviadas", toast());
        assertEquals("1", value("SELECT status FROM visitas_nueva WHERE id = ?", id));
        assertEquals(id, server.visits.get(0).get("id_bd_cel"));
        assertEquals("0 visitas pendientes por subir", ((TextView) view(R.id.lblConteo)).getText().toString());

        click(R.id.btnSubirArchivo);
        assertEquals(app.getString(R.string.msg_ok_file_upload), toast());
        File local = app.getDatabasePath("db_Inocuidad Modulos");
        // The uploaded database file must match the local file's length, be named in field
        // upload_0 and carry APP INOCUIDAD_MODULOS.
        assertEquals(local.length(), server.files.get(0).length());
        assertEquals(local.getName(), server.uploads.get(0).get("upload_0"));
        assertEquals("INOCUIDAD_MODULOS", server.uploads.get(0).get("APP"));
    }

    @Test
    public void everyFileOfAnUploadIsSentAsItsOwnPart() throws Exception {
        // Two files give two parts: upload_0 and upload_1 name them in order, so index 1 is the
        // second file with its text "segundo archivo".
        File first = temp.newFile("uno.txt");
        java.nio.file.Files.write(first.toPath(), "primero".getBytes("UTF-8"));
        File second = temp.newFile("dos.txt");
        java.nio.file.Files.write(second.toPath(), "segundo archivo".getBytes("UTF-8"));
        java.util.Map<String, String> fields = new java.util.HashMap<>();
        fields.put("APP", "INOCUIDAD_MODULOS");
        assertTrue(new FileUploader(server.baseUrl() + "upload_file", fields,
                new String[]{first.getPath(), second.getPath()}).openAndUpload());
        assertEquals(2, server.files.size());
        assertEquals("segundo archivo", new String(java.nio.file.Files.readAllBytes(server.files.get(1).toPath()), "UTF-8"));
        assertEquals("dos.txt", server.uploads.get(0).get("upload_1"));
    }
}
