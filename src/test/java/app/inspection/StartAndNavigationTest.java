/*
 * Robolectric tests for start-up and moving between screens: the permission request, the first-run
 * phone-code prompt, the exit confirmation, the navigation drawer, unit selection and QR-code
 * entry. All but one test start through launch. The permission test builds main directly so the
 * request is seen before any grant. Screens are told apart by the fragment class that screen()
 * returns after each drawer pick or click.
 */
package app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ixvilor.movil.inocuidad.main;
import ixvilor.movil.inocuidad2.R;

public class StartAndNavigationTest extends AppTestBase {

    @Test
    public void startAsksForMissingPermissionsWith888() {
        main started = Robolectric.buildActivity(main.class).setup().get();
        // Missing permissions must be requested with request code 888, and no upload may be
        // pending yet.
        assertEquals(888, shadowOf(started).getLastRequestedPermission().requestCode);
        assertFalse(AppState.pendingUpload);
        shadowOf(app).grantPermissions(InspectionHelper.PERMISSIONS);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one per requested permission. Once all are
        // granted, the phone-code prompt must be showing.
        started.onRequestPermissionsResult(888, InspectionHelper.PERMISSIONS, new int[]{0, 0, 0});
        assertTrue("the phone-code prompt", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstRunKeepsPromptUntilA14DigitCodeThenShowsSelection() {
        launch(false);
        assertTrue(AppState.resultReady);
        // "1234567890123" has 13 digits, so it is refused with the verify message and the prompt
        // stays open.
        answerPhonePrompt("1234567890123");
        assertEquals(app.getString(R.string.msg_verifique_imei), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Fourteen characters with a letter are not accepted either: nothing is stored under
        // PHONE_CODE.
        answerPhonePrompt("1234567890123A");
        assertEquals(null, app.getSharedPreferences(InspectionHelper.PREFERENCES, 0).getString("PHONE_CODE", null));
        // A valid code must be saved under PHONE_CODE in the app's preferences and lead to the
        // selection screen.
        answerPhonePrompt(PHONE_CODE);
        assertEquals(PHONE_CODE, app.getSharedPreferences(InspectionHelper.PREFERENCES, 0).getString("PHONE_CODE", null));
        assertTrue(screen() instanceof SelectionFragment);
    }

    @Test
    public void backAsksBeforeLeaving() {
        launch(true);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button must keep the activity running, and only the positive answer to a
        // second back press finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndHideWhileLocked() {
        launch(true);
        NavigationView nav = (NavigationView) view(R.id.nav_view);
        // The registro item stays hidden until a visit's general data exist. It is picked only
        // after startVisit below.
        assertFalse("locked before the visit's general data", nav.getMenu().findItem(R.id.nav_registro).isVisible());
        pick(R.id.nav_revisar);
        assertTrue(screen() instanceof ReportFragment);
        assertFalse("the drawer closes", nav.isShown());
        pick(R.id.nav_sync);
        assertTrue(screen() instanceof SyncFragment);
        pick(R.id.nav_subir);
        assertTrue(screen() instanceof UploadFragment);
        pick(R.id.nav_seleccion);
        assertTrue(screen() instanceof SelectionFragment);
        // Picking an item must also mark it checked in the drawer menu.
        assertTrue(nav.getMenu().findItem(R.id.nav_seleccion).isChecked());

        startVisit();
        assertTrue(screen() instanceof SummaryFragment);
        pick(R.id.nav_registro);
        assertTrue(screen() instanceof VisitaFragment);
        pick(R.id.nav_resumen);
        assertTrue(screen() instanceof SummaryFragment);
        pick(R.id.nav_seguimiento);
        assertTrue(screen() instanceof FollowUpFragment);
        pick(R.id.nav_capacitacion);
        assertTrue(screen() instanceof TrainingFragment);
        pick(R.id.nav_entrega);
        assertTrue(screen() instanceof DeliveryFragment);
        pick(R.id.nav_muestreo);
        assertTrue(screen() instanceof SampleFormFragment);
    }

    @Test
    public void selectionListsUnitsShowsFixAndNearbyUnitsAndOpensGeneralData() {
        launch(true);
        Spinner units = (Spinner) view(R.id.spin_list);
        // The spinner holds one entry more than the 3 units the label counts.
        assertEquals(4, units.getCount());
        assertEquals("3 unidades de producción registradas", ((TextView) view(R.id.lblUbicInfo)).getText().toString());
        click(R.id.btnListAll);
        assertTrue(org.robolectric.shadows.ShadowListPopupWindow.getLatestListPopupWindow().isShowing());
        // This fix must list 2 nearby units, with Campo El Palmar first, and put its latitude into
        // txtLat_inc.
        fix(24.8011, -107.3941, 5f);
        assertEquals("24.8011", ((TextView) view(R.id.txtLat_inc)).getText().toString());
        ListView nearby = (ListView) view(R.id.listPoints);
        assertEquals(2, nearby.getAdapter().getCount());
        assertTrue(nearby.getAdapter().getItem(0).toString().startsWith("Campo El Palmar - "));
        // Clicking position 1, the second nearby unit, must open the general-data screen for unit
        // id 2 after the looper runs.
        nearby.performItemClick(null, 1, 1);
        idle();
        assertTrue(screen() instanceof VisitFragment);
        assertEquals(2L, AppState.productionUnitId);
        assertEquals("Empaque Las Palmas", ((TextView) view(R.id.txtVal1)).getText().toString());
    }

    @Test
    public void qrScanResultOpensRegistroForThatUnit() {
        launch(true);
        // The registered resolve info lets the zxing SCAN intent resolve, so pressing the QR
        // button starts it for result.
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        view(R.id.btnLeerQR).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Fields are separated by "&". The first field must become productionUnitId 3 and the
        // fourth companyName "Hortalizas Finas SPR".
        Intent result = new Intent().putExtra("SCAN_RESULT", "3&Campo Costa Rica&2&Hortalizas Finas SPR&24.605&-107.45");
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, android.app.Activity.RESULT_OK, result);
        controller.pause().resume();
        idle();
        assertTrue(screen() instanceof VisitaFragment);
        assertEquals(3L, AppState.productionUnitId);
        assertEquals("Hortalizas Finas SPR", AppState.companyName);
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
