/*
 * Gives each Robolectric test a fresh environment and drives the main activity the way a user
 * would. startServer runs a StandInServer on port 0 with a temporary store, writes its base URL
 * into the app's preferences, runs AsyncTask work inline and resets the AppState statics the tests
 * read. Helpers then launch the activity, open drawer items, choose spinner entries, click, answer
 * dialogs and simulate GPS fixes. Most of them idle the main looper afterwards, so queued work has
 * finished before a test reads views, toasts or SQLite rows. launch or startVisit must run first,
 * since the view helpers read from activity.
 */
package app.inspection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import ixvilor.movil.inocuidad.main;
import ixvilor.movil.inocuidad2.R;
import server.StandInServer;

/** Starts the app as a launcher does, against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The code launch(true) types into the phone-code prompt.
     */
    public static final String PHONE_CODE = "35012345678901";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the server's store
     * never carries over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public StandInServer server;
    public Application app;
    public ActivityController<main> controller;
    public main activity;

    @Before
    public void startServer() throws Exception {
        // The stub data path is resolved against the working directory of the test run.
        server = new StandInServer(0, new File("stubs/server/data"), temp.newFolder("store"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before launch builds the activity.
        app.getSharedPreferences(InspectionHelper.PREFERENCES, 0).edit()
                .putString(InspectionHelper.SERVER_URL_KEY, server.baseUrl()).commit();
        // With this executor, background work runs on the calling thread, and only the results
        // posted to the main looper wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test, so each one the tests check is set back to a
        // neutral value here.
        AppState.productionUnitId = -1L;
        AppState.latitude = -1f;
        AppState.longitude = -1f;
        AppState.visitId = -1L;
        AppState.mode = 0;
        AppState.pendingQrCode = "";
        AppState.hasQrCode = false;
        AppState.offlineMode = false;
        AppState.resultReady = false;
        AppState.pendingUpload = false;
        AppState.screensById = null;
        AppState.selectedMenuItem = null;
        AppState.formValues = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches main with the permissions granted; optionally answers the phone-code prompt. */
    public main launch(boolean answerPrompt) {
        // Permissions are granted before the activity is built; setup() then takes it through
        // create, start and resume.
        shadowOf(app).grantPermissions(InspectionHelper.PERMISSIONS);
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        idle();
        if (answerPrompt) {
            answerPhonePrompt(PHONE_CODE);
        }
        return activity;
    }

    public void answerPhonePrompt(String code) {
        // This assumes that the dialog on top is the phone-code AlertDialog; the first EditText
        // found in it gets the code.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findInDialog(dialog, EditText.class)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static View findInDialog(Dialog dialog, Class<?> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    /**
     * Searches depth-first in pre-order, counting the view itself, and returns the first match or
     * null when nothing matches.
     */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int k = 0; k < group.getChildCount(); k++) {
                View found = find(group.getChildAt(k), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the tasks queued on the main looper that are due now.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen now in the content frame. */
    public android.app.Fragment screen() {
        // Committed fragment transactions are applied first, so the lookup sees the screen the
        // last action switched to.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(ixvilor.movil.inocuidad2.R.id.content_frame);
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    /** Picks a drawer item as the user does: toolbar button, then the item in the list. */
    public void pick(int navId) {
        // The drawer is opened with the first ImageButton found in the toolbar. The item is then
        // matched by identity against the adapter entries, and it is clicked at that position.
        com.google.android.material.navigation.NavigationView nav = (com.google.android.material.navigation.NavigationView) view(R.id.nav_view);
        android.view.MenuItem item = nav.getMenu().findItem(navId);
        if (!nav.isShown()) {
            find(view(R.id.toolbar), android.widget.ImageButton.class).performClick();
            org.junit.Assert.assertTrue("the drawer opens", nav.isShown());
        }
        for (int k = 0; k < nav.getAdapter().getCount(); k++) {
            if (nav.getAdapter().getItem(k) == item) {
                nav.performItemClick(null, k, k);
                idle();
                return;
            }
        }
        throw new AssertionError("not in the drawer: " + item.getTitle());
    }

    /** Selects the spinner entry with that text. */
    public void select(int spinnerId, String text) {
        android.widget.Spinner spinner = (android.widget.Spinner) view(spinnerId);
        for (int k = 0; k < spinner.getCount(); k++) {
            // Entries are compared through String.valueOf, and the first equal one wins. For
            // example, select(R.id.cbo_tipo_visita, "Mantenimiento") selects that type, and idle
            // then lets the selection listener run.
            if (text.equals(String.valueOf(spinner.getItemAtPosition(k)))) {
                spinner.setSelection(k);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the list");
    }

    public void click(int id) {
        View button = view(id);
        // performClick does not check the enabled state itself, so this assertion makes a test
        // fail rather than press a button the user could not press.
        org.junit.Assert.assertTrue("enabled", button.isEnabled());
        button.performClick();
        idle();
    }

    /**
     * Only sets the text and does not idle; the typed value counts when a later click reads it.
     */
    public void type(int id, String text) {
        ((android.widget.TextView) view(id)).setText(text);
    }

    /** Checks the entries of a multi-choice spinner through its dialog. */
    public void check(int multiSpinnerId, int... positions) {
        // Opens the spinner's dialog, clicks each listed position once and confirms with the
        // positive button.
        view(multiSpinnerId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int position : positions) {
            shadowOf(dialog).clickOnItem(position);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Idles first, so toasts that are still queued are shown before the latest one is read.
     */
    public String toast() {
        idle();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a button of the dialog on top. */
    public void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Each call opens a new helper with this name and version.
     */
    public VisitDatabase db() {
        return new VisitDatabase(app, "db_Inocuidad Modulos", null, 105);
    }

    /**
     * Arguments bind to the ? placeholders. The result is the first column of the first row as a
     * string, or null when no row matches; the cursor closes on return.
     */
    public String value(String sql, String... args) {
        try (android.database.Cursor c = db().getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** From the start to a saved visit of "Campo El Palmar": selection, fix, general data. */
    public void startVisit() {
        // Uses the unit and coordinates that most RulesTest cases rely on.
        startVisit("Campo El Palmar", 24.8011, -107.3941);
    }

    public void startVisit(String unit, double latitude, double longitude) {
        launch(true);
        // After the general data is filled, btnGlobal saves it as a "Diagnóstico" visit.
        fillGeneralData(unit, latitude, longitude, "Diagnóstico");
        click(R.id.btnGlobal);
    }

    /** Picks the unit, gets a fix and fills the general data of a visit of that type. */
    public void fillGeneralData(String unit, double latitude, double longitude, String visitType) {
        // Steps run in screen order: unit, then a 5 m fix, then the first crop, the visit type and
        // the commitment comment.
        select(R.id.spin_list, unit);
        fix(latitude, longitude, 5f);
        check(R.id.cbo_cultivo, 0);
        select(R.id.cbo_tipo_visita, visitType);
        select(R.id.cbo_comentario_compromiso, "Solicita asesoría");
    }

    /** A GPS fix with the given accuracy in metres. */
    public void fix(double latitude, double longitude, float accuracy) {
        // The time is set to now, and simulateLocation hands the fix to the registered listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }
}
