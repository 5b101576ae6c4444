/*
 * Hosts the inspection app's main screen. On start it builds an InspectionHelper, opens the visit
 * database and checks device state; setupDrawer then sets the layout, wires the navigation drawer
 * and shows the selection screen. Drawer choices map menu ids to fragments that are handed to the
 * helper. Camera and gallery results fill two image views and are saved through the helper, and
 * any other result is parsed as a QR scan that sets AppState and raises needsRefresh, which
 * onResume consumes by showing the visit form. Screens coordinate through static AppState fields
 * such as mode, hasQrCode and selectedMenuItem.
 */
package ixvilor.movil.inocuidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.google.android.material.navigation.NavigationView;

import androidx.fragment.app.Fragment;

import app.inspection.AppState;
import app.inspection.DeliveryFragment;
import app.inspection.FollowUpFragment;
import app.inspection.InspectionHelper;
import app.inspection.ReportFragment;
import app.inspection.SampleFormFragment;
import app.inspection.SelectionFragment;
import app.inspection.SummaryFragment;
import app.inspection.SyncFragment;
import app.inspection.TrainingFragment;
import app.inspection.UploadFragment;
import app.inspection.VisitDatabase;
import app.inspection.VisitaFragment;

import java.io.IOException;

import ixvilor.movil.inocuidad2.R;

public class main extends Activity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to this activity in onCreate, then passed to the database, the device check and
     * showFragment.
     */
    public Context context;

    /**
     * Created in onCreate before anything else uses it; image saves, fragment switches and device
     * checks all go through it, so it must exist before setupDrawer runs.
     */
    public InspectionHelper controller;
    /**
     * Set when a QR scan result arrives and cleared in onResume after the visit form is shown, so
     * one scan opens the form once.
     */
    public boolean needsRefresh = false;

    /**
     * Codes 31 and 32 take the camera's "data" extra into the first or second image view, and 41
     * and 42 load the picked gallery URI; resultCode is not checked for these. Every other code
     * goes to the QR parser. For example, code 42 with a URI decodes the bitmap, saves it, then
     * shows it in img_2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try {
            ImageView v1 = findViewById(R.id.img_1);
            ImageView v2 = findViewById(R.id.img_2);

            Bitmap mBitmap;
            Uri selectedImageUri = null;
            switch (requestCode) {

                // Foto tomada con la cámara para la primera imagen
                case 31:
                    // With a null intent or no extras this throws; the outer catch logs it and
                    // neither the view nor the file changes.
                    mBitmap = (Bitmap) (intent.getExtras().get("data"));
                    v1.setImageBitmap(mBitmap);
                    controller.saveBitmapToFile(mBitmap);
                    break;

                // Foto tomada con la cámara para la segunda imagen
                case 32:
                    mBitmap = (Bitmap) (intent.getExtras().get("data"));
                    v2.setImageBitmap(mBitmap);
                    controller.saveBitmapToFile(mBitmap);
                    break;

                // Imagen elegida de la galería para la primera imagen
                case 41:
                    if (intent != null) {
                        selectedImageUri = intent.getData();
                        try {
                            // An IOException while reading through the content resolver is logged,
                            // and the view keeps its previous image.
                            mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                            controller.saveBitmapToFile(mBitmap);
                            v1.setImageBitmap(mBitmap);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Imagen elegida de la galería para la segunda imagen
                case 42:
                    if (intent != null) {
                        selectedImageUri = intent.getData();
                        try {
                            mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                            controller.saveBitmapToFile(mBitmap);
                            v2.setImageBitmap(mBitmap);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Resultado del lector de códigos QR
                default:
                    // parseActivityResult returns null for request codes the scanner did not
                    // start, so unrelated results fall through with no effect.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                    if (scanResult != null) {
                        String qr = scanResult.getContents();
                        // Mode 2 and the pending code are left for other screens to read;
                        // needsRefresh defers the screen change to onResume, which the platform
                        // calls after this result is delivered.
                        AppState.mode = 2;
                        AppState.pendingQrCode = qr;
                        needsRefresh = true;
                    }
                    break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Back first closes an open drawer. Only with the drawer shut does it ask to confirm leaving,
     * and only Yes finishes the activity; No has a null listener, which just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
            alertDialogBuilder.setTitle(getString(R.string.msg_saliendo));

            alertDialogBuilder.setMessage(getString(R.string.msg_salir));
            alertDialogBuilder.setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    main.this.finish();
                    return;
                }
            });

            alertDialogBuilder.setNegativeButton(getString(R.string.lbl_no), null);

            alertDialogBuilder.show();
        }
    }

    public void setupDrawer()
    {
        // Lets work on this thread pass StrictMode checks from here on.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // The layout must be set before the findViewById calls that follow, which would otherwise
        // return null.
        setContentView(R.layout.activity_main);

        Toolbar toolbar =findViewById(R.id.toolbar);
        // Usamos el Toolbar como barra de acciones
        setActionBar(toolbar);
        DrawerLayout mPanelMenu = findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer button to the panel, using the two strings as accessibility
        // labels for opening and closing.
        ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, mPanelMenu, toolbar, R.string.lblOptAbrir, R.string.lblOptCerrar);
        mPanelMenu.setDrawerListener(mToggle);
        mToggle.syncState(); // Sincronizamos el estado del toggle con el panel
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // lastError holds getImei's value here. When results aren't ready and it is null or empty,
        // finish() is requested, but finish only schedules the close, so the block below still
        // runs.
        AppState.lastError = controller.getImei();

        if (!AppState.resultReady) {
            String msg = AppState.lastError;
            if (msg == null || msg.isEmpty())
                finish();
        }
        if (!AppState.resultReady) {
            // Looks the drawer up through the helper's context cast to Activity, so that context
            // must be an Activity whose layout has nav_view.
            NavigationView navView = ((Activity) controller.context).findViewById(R.id.nav_view);
            navView.setNavigationItemSelectedListener(this);
            AppState.lastError = controller.getImei();
            controller.prepareSession();
            SelectionFragment selectionFragment = new SelectionFragment();
            controller.showFragment(controller.context, selectionFragment);

            // Marcamos la opción de selección en el menú lateral
            MenuItem previousItem = AppState.selectedMenuItem;
            if (previousItem != null) {
                previousItem.setChecked(false);
            }
            // The menu and checked item are stored in AppState so the next change of screen can
            // uncheck this item, as this block does with the previous one.
            AppState.navMenu = navView.getMenu();
            MenuItem selectionItem = AppState.navMenu.findItem(R.id.nav_seleccion);
            selectionItem.setChecked(true);
            AppState.selectedMenuItem = selectionItem;
        }
    }

    /**
     * Order matters: context and controller are set before the database and the device check,
     * which use them. A failed check shows a toast and closes the activity. A passing check runs
     * setupDrawer here only when pendingUpload is set; otherwise setupDrawer is reached from
     * onRequestPermissionsResult for request 888.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        controller = new InspectionHelper(this);
        // The instance is not kept; constructing it with this name and version 105 is all that
        // happens here.
        new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);

        boolean state = controller.validateDeviceState(context);
        if (state) {
            if (AppState.pendingUpload) {
                setupDrawer();
            }
        }
        else
        {
            controller.showToast("No se ha podido ejecutar la aplicación, por favor intente abrirla de nuevo");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show even though nothing is inflated into it here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        item.setChecked(true);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Items are hidden while AppState.hasQrCode is true and shown otherwise; for example,
            // after a scan sets hasQrCode, registro through muestreo disappear.
            boolean enabled = AppState.hasQrCode ? false : true;
            // Only nav_registro is tested, so the other five lookups rely on the same menu holding
            // them.
            if (menu.findItem(R.id.nav_registro) != null) {
                menu.findItem(R.id.nav_registro).setVisible(enabled);

                menu.findItem(R.id.nav_resumen).setVisible(enabled);

                menu.findItem(R.id.nav_seguimiento).setVisible(enabled);

                menu.findItem(R.id.nav_capacitacion).setVisible(enabled);

                menu.findItem(R.id.nav_entrega).setVisible(enabled);

                menu.findItem(R.id.nav_muestreo).setVisible(enabled);
            }
            return super.onPrepareOptionsMenu(menu);
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        // Reached only after an exception, and returning false keeps the menu from showing.
        return false;
    }

    /**
     * A drawer item opens its screen; the helper closes the drawer and checks the item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids outside this chain give null and a false return, leaving the item unselected; each
        // known id builds a fresh fragment on every tap.
        Fragment screen = id == R.id.nav_seleccion ? new SelectionFragment()
                : id == R.id.nav_registro ? new VisitaFragment()
                : id == R.id.nav_resumen ? new SummaryFragment()
                : id == R.id.nav_seguimiento ? new FollowUpFragment()
                : id == R.id.nav_capacitacion ? new TrainingFragment()
                : id == R.id.nav_entrega ? new DeliveryFragment()
                : id == R.id.nav_muestreo ? new SampleFormFragment()
                : id == R.id.nav_subir ? new UploadFragment()
                : id == R.id.nav_sync ? new SyncFragment()
                : id == R.id.nav_revisar ? new ReportFragment() : null;
        if (screen == null) {
            return false;
        }
        controller.showDrawerFragment(screen);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Código de la solicitud de todos los permisos
        if (requestCode == 888) {
            // Any denied entry clears ok, while an empty grantResults array leaves it true. For
            // example, {GRANTED, DENIED} gives false, so without pendingUpload a toast shows and
            // the device check runs again.
            boolean ok = true;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                }
            }

            if (ok || AppState.pendingUpload) {
                setupDrawer();
            } else {
                controller.showToast(getString(R.string.msg_error_no_permissions));
                controller.validateDeviceState(context);
            }

            // Cleared after either branch, once the answer to request 888 has been handled.
            AppState.syncInProgress = false;
        }
    }


    /**
     * The visit form shown here is the one a QR result asked for; clearing needsRefresh after
     * showFragment stops it reopening on later resumes. super.onResume runs inside the try, after
     * the swap.
     */
    @Override
    public void onResume()
    {
        try
        {
            if(needsRefresh){
                VisitaFragment fragment = new VisitaFragment();
                controller.showFragment(context, fragment);
                needsRefresh = false;
            }

            super.onResume();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
