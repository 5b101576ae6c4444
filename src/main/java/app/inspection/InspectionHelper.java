/*
 * Holds the app's session state in static AppState maps and works on it for every screen.
 * Catalogue and visit cursors from VisitDatabase become string maps through rowToMap, and those
 * maps feed the spinners, the HTML report pages, the verification rows and the JSON sent to the
 * server. Navigation, dialogs, photos and the keyboard cast the helper's context to an Activity,
 * so those calls need one. initSessionMaps has to run before any method that reads formValues or
 * the other per-visit maps. capturePhoto sets the static photoSlot that saveBitmapToFile later
 * reads.
 */
package app.inspection;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ixvilor.movil.inocuidad.DrawingView;
import ixvilor.movil.inocuidad.MultiSpinner;
import ixvilor.movil.inocuidad2.R;

/**
 * The app's controller: session state, navigation, messages, validation, spinners, the
 * verification table, HTML reports, photos, location helpers and the server calls. Every screen
 * builds its own instance on its context, which for navigation and dialogs is the main activity.
 */
public class InspectionHelper {
    /** Preferences of the app, where the phone code and the server address are kept. */
    public static final String PREFERENCES = "Inocuidad Modulos";
    /** Preference with the server's base URL; the actions are appended to it. */
    public static final String SERVER_URL_KEY = "SERVER_URL";
    /**
     * Used when the preferences hold no SERVER_URL. serverUrl appends the action name straight
     * after it, so the value ends with a slash.
     */
    public static final String DEFAULT_SERVER_URL = "https://files.example/mobile.php/inocuidad3/";
    /** Name under which the report pages reach WebBridge. */
    public static final String BRIDGE_NAME = "Android";
    /**
     * validateDeviceState checks each of these and requests only the ones not yet granted.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    /**
     * Date-only pattern for the visit's fecha values; DATE_TIME_FORMAT is also the pattern
     * formatTime parses.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Eight points of 45 degrees each, starting at north and going clockwise; bearingToCompass
     * indexes it.
     */
    public static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
    /**
     * Put into the head of every page that wrapHtml builds, so all report tables share borders and
     * header colours.
     */
    public static final String STYLE = "<style>body{font-family:sans-serif;font-size:12px}"
            + "table{border-collapse:collapse;width:100%}th,td{border:1px solid #999;padding:3px}"
            + "th{background:#00695C;color:#fff}.text-warning{color:#8a5300}</style>";

    /** Photo slot (1 or 2) waiting for the camera or gallery result. */
    public static int photoSlot = 1;

    /**
     * Navigation, dialogs, the keyboard and photos cast this to Activity; the date, database and
     * preference helpers need only a Context.
     */
    public Context context;
    public VisitDatabase database;

    public InspectionHelper(Context context) {
        this.context = context;
        // Every helper opens its own handle on the same database name, so instances built by
        // different screens see the same rows.
        this.database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
    }

    // ---------------------------------------------------------------- session and identity

    /**
     * Asks with code 888 for the permissions still missing; pendingUpload tells the caller that all
     * are granted. False only when the context cannot ask.
     */
    public boolean validateDeviceState(Context ctx) {
        // The cast to Activity is inside the try, so a context that is not an Activity ends in the
        // catch and returns false.
        try {
            List<String> missing = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // Set before the request goes out, so the permission callback and the caller read the
            // grant state from it.
            AppState.pendingUpload = missing.isEmpty();
            if (!missing.isEmpty()) {
                // Raised only when a request is sent. The request code 888 reaches the activity's
                // permission callback.
                AppState.syncInProgress = true;
                ((Activity) ctx).requestPermissions(missing.toArray(new String[0]), 888);
            }
            // True even while a request is still pending; pendingUpload is the field that says
            // whether everything is granted.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The stored phone code, else the device's own identifier, else "" after opening the prompt
     * (resultReady stays true until a valid code is saved).
     */
    public String getImei() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String code = preferences.getString("PHONE_CODE", "");
        // A saved code takes priority over the device identifier.
        if (!code.isEmpty()) {
            return code;
        }
        try {
            // Reading the device identifier throws when the phone-state permission is missing. The
            // catch lets execution fall through to the prompt.
            String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        EditText input = new EditText(context);
        // Numeric input, so only digits are typed into the code.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.tit_codigo_telefono));
        builder.setView(input);
        // Not cancelable, so back and outside touches do not dismiss the prompt.
        builder.setCancelable(false);
        // The button has no click listener here. PhoneDialogListener is attached when the dialog
        // shows and is given the dialog and the input field.
        builder.setPositiveButton(context.getString(R.string.lbl_guardar), null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PhoneDialogListener(this, dialog, true, input, new String[1]));
        dialog.show();
        // The dialog does not block, so this call returns "" and the caller gets no code yet.
        AppState.resultReady = true;
        return "";
    }

    public void prepareSession() {
        // screensById and configValues are created only when null, so they survive repeated calls.
        // The per-visit maps are then replaced.
        AppState.sessionActive = true;
        if (AppState.screensById == null) {
            AppState.screensById = new HashMap<>();
        }
        if (AppState.configValues == null) {
            AppState.configValues = new HashMap<>();
        }
        initSessionMaps();
    }

    public void initSession() {
        prepareSession();
    }

    /** A new visit starts: fresh form and per-visit maps, and the closed-visit lock is lifted. */
    public void initSessionMaps() {
        // screensById is the only map kept across visits; every other per-visit map is replaced
        // with an empty one.
        if (AppState.screensById == null) {
            AppState.screensById = new HashMap<>();
        }
        AppState.formValues = new HashMap<>();
        AppState.detailValues = new HashMap<>();
        AppState.pendingImages = new HashMap<>();
        AppState.photoRecords = new HashMap<>();
        AppState.signatureRecords = new HashMap<>();
        AppState.visitDetails = new HashMap<>();
        AppState.verificationStatus = new HashMap<>();
        AppState.observations = new HashMap<>();
        AppState.recommendations = new HashMap<>();
        AppState.viewTags = new HashMap<>();
        AppState.buttonObservations = new HashMap<>();
        AppState.buttonRecommendations = new HashMap<>();
        AppState.presetObservations = new HashMap<>();
        AppState.offlineMode = false;
    }

    // ---------------------------------------------------------------- navigation and messages

    public void showFragment(Context ctx, Fragment fragment) {
        Activity activity = (Activity) ctx;
        FragmentManager manager = activity.getFragmentManager();
        // commitAllowingStateLoss does not throw when the activity has already saved its state,
        // but such a change can be lost on restore.
        manager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        // The drawer is synced after the transaction is queued, with the same fragment, so the
        // checked item matches the new screen.
        syncDrawer(activity, fragment);
    }

    public void showFragment(Fragment fragment) {
        showFragment(context, fragment);
    }

    public void showDrawerFragment(Fragment fragment) {
        showFragment(context, fragment);
    }

    /**
     * Closes the drawer and checks the screen's item; once the screen is built, the items are
     * shown or hidden by the activity's rule for a locked visit.
     */
    public void syncDrawer(final Activity activity, Fragment fragment) {
        final NavigationView navView = activity.findViewById(R.id.nav_view);
        // Layouts without a navigation view skip the drawer work entirely.
        if (navView == null) {
            return;
        }
        AppState.navMenu = navView.getMenu();
        // A fragment that navItemFor does not know maps to 0. If no item has that id, the checked
        // item stays as it was.
        MenuItem item = AppState.navMenu.findItem(navItemFor(fragment));
        if (item != null) {
            // The previous item is unchecked first, so only one item is shown checked.
            if (AppState.selectedMenuItem != null) {
                AppState.selectedMenuItem.setChecked(false);
            }
            item.setChecked(true);
            AppState.selectedMenuItem = item;
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Runs later on the main thread. The drawer menu is passed to the activity's
        // onPrepareOptionsMenu so its visibility rules act on the drawer items, and then the view
        // is refreshed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onPrepareOptionsMenu(AppState.navMenu);
                navView.refresh();
            }
        });
    }

    /**
     * The first matching instanceof wins, so a subclass takes its parent's item only when it is
     * not listed above it. Fragments that are not listed return 0.
     */
    public static int navItemFor(Fragment fragment) {
        if (fragment instanceof SelectionFragment) return R.id.nav_seleccion;
        if (fragment instanceof VisitaFragment) return R.id.nav_registro;
        if (fragment instanceof SummaryFragment) return R.id.nav_resumen;
        if (fragment instanceof FollowUpFragment) return R.id.nav_seguimiento;
        if (fragment instanceof TrainingFragment) return R.id.nav_capacitacion;
        if (fragment instanceof DeliveryFragment) return R.id.nav_entrega;
        if (fragment instanceof SampleFormFragment) return R.id.nav_muestreo;
        if (fragment instanceof UploadFragment) return R.id.nav_subir;
        if (fragment instanceof SyncFragment) return R.id.nav_sync;
        if (fragment instanceof ReportFragment) return R.id.nav_revisar;
        return 0;
    }

    /** Safe from any thread: the toast is shown on the main thread, replacing the last one. */
    public void showToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The previous toast is cancelled, so rapid calls show only the latest message
                // instead of a queue.
                if (AppState.shortToast != null) {
                    AppState.shortToast.cancel();
                }
                // Kept in AppState so the next call, from any helper instance, can cancel it.
                AppState.shortToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                AppState.shortToast.show();
            }
        });
    }

    public void showMessage(String msg) {
        ((Activity) context).runOnUiThread(new MessageRunnable(this, context.getString(R.string.app_name), msg));
    }

    public void hideKeyboard() {
        try {
            Activity activity = (Activity) context;
            // The window mode keeps the keyboard hidden on later focus changes. The explicit hide
            // below closes it for the view focused now.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            View focus = activity.getCurrentFocus();
            // With no focused view there is no window token, so only the mode change applies.
            if (focus != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishSetup() {
        hideKeyboard();
    }

    public void setTextOnViews(String text, TextView view) {
        if (view != null) {
            view.setText(text);
        }
    }

    // ---------------------------------------------------------------- dates and folio

    public String getCurrentDate() {
        // Local device time, formatted for example as 2026-style "yyyy-MM-dd" text that matches
        // the stored fecha columns.
        return DateFormat.format(DATE_FORMAT, new Date()).toString();
    }

    public String getCurrentDateTime() {
        return DateFormat.format(DATE_TIME_FORMAT, new Date()).toString();
    }

    public String getCurrentYear() {
        // Four-digit year; buildPhotoPath uses it as the folio year when fresh is set.
        return DateFormat.format("yyyy", new Date()).toString();
    }

    /** "HH:mm" of a "yyyy-MM-dd HH:mm:ss" value; null stays null and unreadable text gives "". */
    public String formatTime(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            // Locale.US keeps the digits ASCII. A value ending in " 14:07:33" gives "14:07".
            return new SimpleDateFormat("HH:mm", Locale.US)
                    .format(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime));
        } catch (ParseException e) {
            // Null input returns null, but text that cannot be parsed returns "".
            return "";
        }
    }

    /**
     * The visit folio: initials, personal code, year and sequence, as "ABC-0007-2026-0012". With
     * fresh the next free number is taken from the database, otherwise the year and sequence just
     * stored in formValues.
     */
    public String buildPhotoPath(boolean fresh) {
        // With fresh unset, "ano" and "secuencial" must already be in formValues. A missing or
        // non-numeric secuencial makes parseInt throw.
        String year = fresh ? getCurrentYear() : AppState.formValues.get("ano");
        int sequence = fresh ? database.nextFolio(year) : Integer.parseInt(AppState.formValues.get("secuencial"));
        // An empty filter map, so the initials come from datos_locales without a condition.
        String initials = database.getValueWhere("datos_locales", "iniciales", new HashMap<String, String>());
        // Only the sequence is padded, to at least four digits: 12 gives "0012" and 12345 stays
        // "12345". The personal code is used exactly as the database returns it.
        return String.format(Locale.US, "%s-%s-%s-%04d", initials, database.getPersonalCode(), year, sequence);
    }

    // ---------------------------------------------------------------- validation (callers show the message)

    public boolean validateNotEmpty(String value, String msg) {
        // Trimmed first, so text made only of spaces counts as empty. Null is also false.
        return value != null && !value.trim().isEmpty();
    }

    public boolean isFilled(String value, String msg) {
        return validateNotEmpty(value, msg);
    }

    /** False for empty text and for the prompt entries of the spinners. */
    public boolean validateSelection(String value, String msg) {
        return isValidSelection(value);
    }

    public boolean isValidOption(String value, String msg) {
        return isValidSelection(value);
    }

    public boolean isValidSelection(String value) {
        // Exact, case-sensitive comparison with both prompt strings from resources, so it matches
        // the prompts of the current language.
        return validateNotEmpty(value, null)
                && !value.equals(context.getString(R.string.lbl_seleccionar))
                && !value.equals(context.getString(R.string.msg_seleccione));
    }

    public boolean isNumeric(String value) {
        try {
            // Float.valueOf accepts forms such as "-3", "1.5", "1e3" and also "NaN" and
            // "Infinity". A null value throws inside the try and gives false.
            Float.valueOf(value.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean validateRange(float value, String msg, float min, float max) {
        // Both bounds are inclusive; a NaN value fails both comparisons and gives false.
        return value >= min && value <= max;
    }

    /** A GPS fix has been written into the form: coordinates, accuracy and satellite time. */
    public boolean hasValidLocation() {
        Map<String, String> form = AppState.formValues;
        // The keys come from AppState, so the check follows whatever names those fields hold. All
        // four values must be non-blank, and a null form gives false.
        return form != null && validateNotEmpty(form.get(AppState.latitudeKey), null)
                && validateNotEmpty(form.get(AppState.longitudeKey), null)
                && validateNotEmpty(form.get(AppState.accuracyKey), null)
                && validateNotEmpty(form.get(AppState.satelliteTimeKey), null);
    }

    public boolean hasPosition() {
        return hasValidLocation();
    }

    // ---------------------------------------------------------------- cursors and maps

    /** A column's value as text; NULL becomes "". */
    public String cursorValueToString(Cursor c, int column) {
        // The type is read for the current row, so one column can yield different kinds of text
        // from row to row. An integer 5 gives "5", a float 2.5 gives "2.5", and a blob gives
        // single-line Base64.
        switch (c.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return "";
            case Cursor.FIELD_TYPE_INTEGER:
                return String.valueOf(c.getLong(column));
            case Cursor.FIELD_TYPE_FLOAT:
                return String.valueOf(c.getDouble(column));
            case Cursor.FIELD_TYPE_BLOB:
                return Base64.encodeToString(c.getBlob(column), Base64.NO_WRAP);
            default:
                return c.getString(column);
        }
    }

    public Map<String, String> rowToMap(Cursor c) {
        // LinkedHashMap makes iteration follow the cursor's column order. A repeated column name
        // keeps only the later value.
        Map<String, String> row = new LinkedHashMap<>();
        for (int k = 0; k < c.getColumnCount(); k++) {
            row.put(c.getColumnName(k), cursorValueToString(c, k));
        }
        return row;
    }

    public void fillMap(Cursor c, Map<Integer, String> map, String keyColumn, String valueColumn) {
        // A null or empty cursor leaves the map as it was. A repeated key overwrites the earlier
        // value.
        if (c != null && c.moveToFirst()) {
            do {
                map.put(c.getInt(c.getColumnIndex(keyColumn)), c.getString(c.getColumnIndex(valueColumn)));
            } while (c.moveToNext());
        }
    }

    /** One entry a row, keyed "1", "2", … */
    public void fillMapOfMaps(Cursor c, Map<String, Map<String, String>> out) {
        if (c.moveToFirst()) {
            // Keys start at "1" for the first row. Keys already present in out with the same text
            // are overwritten.
            int key = 1;
            do {
                out.put(String.valueOf(key++), rowToMap(c));
            } while (c.moveToNext());
        }
    }

    public static Map<String, Map<String, String>> copyMap(Map<String, Map<String, String>> source) {
        // Copies one level deep: each inner map is new, so putting into the copy's rows does not
        // change the source's rows.
        Map<String, Map<String, String>> copy = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : source.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }

    /** Every column of the table as a key with an empty value. */
    public void loadColumnNames(String table, Map<String, String> map) {
        // getTableColumns gives one comma-separated string. Names are trimmed, blanks between
        // commas are skipped, and existing keys are reset to "".
        for (String column : database.getTableColumns(table).split(",")) {
            if (!column.trim().isEmpty()) {
                map.put(column.trim(), "");
            }
        }
    }

    // ---------------------------------------------------------------- database

    public long insertRecord(VisitDatabase db, String table, Map<String, String> row) {
        return db.insertRow(table, row);
    }

    /** Counts the visit's detail rows that match the filters. */
    public int insertAndGetId(VisitDatabase db, String visitId, Map<String, String> filters) {
        // The cursor's first column of its first row is the count. A cursor with no row gives 0,
        // and the cursor is closed on return.
        try (Cursor c = db.countVisitDetails(visitId, filters)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Id of the unit's visit of that date and status, or -1. */
    public int findVisitaId(VisitDatabase db, String date, String upId, String status) {
        // The first column of the first matching row is returned. The cursor is closed whether or
        // not a row is found.
        try (Cursor c = db.findVisitId(date, upId, status)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    public int queryIntValue(VisitDatabase db, String date, String upId, String status) {
        return findVisitaId(db, date, upId, status);
    }

    /** Deletes the current visit's rows of the table. */
    public void deleteVisitDetails(String table) {
        // The where clause is built by concatenation from the numeric visitId of AppState.
        database.deleteRows(table, "visita_id=" + AppState.visitId);
    }

    /** Clears the current visit's rows before they are written again. */
    public void prepareTable(String table) {
        deleteVisitDetails(table);
    }

    public void updateVisitStatus(VisitDatabase db, String visitId, int status) {
        // The status is stored as the decimal text of the int.
        db.updateVisitField(visitId, "status", String.valueOf(status));
    }

    // ---------------------------------------------------------------- spinners

    /** The "name" column of a catalogue, with the select prompt first when asked. */
    public List<String> readNames(Cursor c, boolean withPrompt) {
        List<String> names = new ArrayList<>();
        // With the prompt at position 0, spinner position n maps to catalogue row n-1.
        if (withPrompt) {
            names.add(context.getString(R.string.lbl_seleccionar));
        }
        // A null or empty cursor gives just the prompt, or an empty list when no prompt was asked
        // for.
        if (c != null && c.moveToFirst()) {
            do {
                names.add(c.getString(c.getColumnIndex("name")));
            } while (c.moveToNext());
        }
        return names;
    }

    public void fillSpinner(Spinner spinner, Cursor c, boolean withPrompt) {
        // The adapter takes the spinner's own context, which is not necessarily the helper's.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, readNames(c, withPrompt));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void fillSpinnerFromTable(VisitDatabase db, String table, Spinner spinner, boolean withPrompt) {
        // The names are already copied into a list, so the cursor can close once the adapter is
        // set.
        try (Cursor c = db.getCatalogCursor(table)) {
            fillSpinner(spinner, c, withPrompt);
        }
    }

    public void fillSpinner(VisitDatabase db, String table, Spinner spinner, boolean withPrompt) {
        fillSpinnerFromTable(db, table, spinner, withPrompt);
    }

    /**
     * Multi-choice of a catalogue's names; checkAll pre-checks every one. The spinner opens on its
     * own prompt when nothing is pre-checked, whatever withPrompt says.
     */
    public void fillMultiSpinner(VisitDatabase db, String table, MultiSpinner spinner, boolean checkAll, boolean withPrompt) {
        try (Cursor c = db.getCatalogCursor(table)) {
            List<String> names = readNames(c, false);
            // Each name serves as both the shown item and the value. With checkAll the names are
            // passed as one comma list without spaces; otherwise none are pre-checked.
            spinner.setItems(names, names, checkAll ? TextUtils.join(",", names) : "",
                    TextUtils.join(", ", names), new TableSelectionListener(this, new boolean[1][]));
        }
    }

    public void fillMultiSpinnerFromTable(VisitDatabase db, String table, MultiSpinner spinner, boolean checkAll, boolean withPrompt) {
        try (Cursor c = db.getCatalogCursor(table)) {
            // Nothing is pre-checked unless checkAll is set.
            fillFilterSpinner(spinner, c, checkAll, "");
        }
    }

    /** Like fillMultiSpinnerFromTable, with the names in selected (comma list) pre-checked. */
    public void fillFilterSpinner(MultiSpinner spinner, Cursor c, boolean checkAll, String selected) {
        List<String> names = readNames(c, false);
        // Same item setup as fillMultiSpinner, but with a CropSelectionListener and a caller-given
        // pre-selection.
        spinner.setItems(names, names, checkAll ? TextUtils.join(",", names) : selected,
                TextUtils.join(", ", names), new CropSelectionListener(this, new boolean[1][]));
    }

    // ---------------------------------------------------------------- verification table and follow-up

    /**
     * One row a verification: OK/NO/NA radios (checked from status: 1, 2, 3), then its name with
     * the observation and recommendation buttons, each opening an editor of its text.
     */
    public void buildVerificationTable(Cursor verifications, Map<Integer, Integer> status, LinearLayout container) {
        // Cleared even when the cursor turns out empty, so ids from an earlier table do not stay
        // in the maps.
        AppState.viewTags.clear();
        AppState.buttonObservations.clear();
        AppState.buttonRecommendations.clear();
        // The container is not emptied here. A rebuild needs a cleared container first, or the
        // rows add up.
        if (verifications == null || !verifications.moveToFirst()) {
            return;
        }
        Context ctx = container.getContext();
        // Position k in this array matches status value k+1: 1 is OK, 2 is NO and 3 is NA.
        String[] tags = {"OK", "NO", "NA"};
        do {
            int verificationId = verifications.getInt(verifications.getColumnIndex("id"));
            TableRow row = new TableRow(ctx);
            // Generated ids are unique in the app, so they can serve as keys in viewTags and the
            // button maps.
            row.setId(View.generateViewId());
            RadioGroup group = new RadioGroup(ctx);
            group.setId(View.generateViewId());
            // The group id leads to the verification id, and each radio id leads to its tag.
            // Together they give the verification and the chosen answer for any checked radio.
            AppState.viewTags.put(group.getId(), String.valueOf(verificationId));
            Integer checked = status.get(verificationId);
            for (int k = 0; k < tags.length; k++) {
                RadioButton radio = new RadioButton(ctx);
                radio.setId(View.generateViewId());
                radio.setText(tags[k]);
                AppState.viewTags.put(radio.getId(), tags[k]);
                group.addView(radio);
                // For status 2 the radio with k = 1, "NO", is checked. A missing status or a value
                // outside 1–3 leaves the group unchecked.
                if (checked != null && checked == k + 1) {
                    group.check(radio.getId());
                }
            }
            row.addView(group);

            LinearLayout buttons = new LinearLayout(ctx);
            buttons.setOrientation(LinearLayout.VERTICAL);
            TextView label = new TextView(ctx);
            label.setText(verifications.getString(verifications.getColumnIndex("name")));
            buttons.addView(label);
            // Saved texts are kept by verification id. Here they are seeded into the button maps,
            // which are kept by button id.
            buttons.addView(textButton(ctx, R.string.lbl_observacion, AppState.buttonObservations, AppState.observations.get(verificationId)));
            buttons.addView(textButton(ctx, R.string.lbl_recomendacion, AppState.buttonRecommendations, AppState.recommendations.get(verificationId)));
            row.addView(buttons);
            container.addView(row);
        } while (verifications.moveToNext());
    }

    /** A button whose text (kept in texts under its id) is edited in a dialog. */
    public Button textButton(final Context ctx, final int titleRes, final Map<Integer, String> texts, String text) {
        final Button button = new Button(ctx);
        button.setId(View.generateViewId());
        button.setText(titleRes);
        // A button without a saved text gets no entry until its dialog is saved, at which point
        // even an empty text is stored as "".
        if (text != null) {
            texts.put(button.getId(), text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(ctx);
                // A null text shows as an empty field.
                input.setText(texts.get(button.getId()));
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(titleRes));
                builder.setView(input);
                builder.setPositiveButton(ctx.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Save writes the map; Cancel leaves the previous text in place.
                        texts.put(button.getId(), input.getText().toString());
                    }
                });
                builder.setNegativeButton(ctx.getString(R.string.lbl_cancelar), null);
                builder.show();
            }
        });
        return button;
    }

    /** Loads the unit's open follow-ups into presetObservations. */
    public void markFollowUpShown(VisitDatabase db, String upId) {
        // Replaced on every call, so follow-ups of an earlier unit do not carry over.
        AppState.presetObservations = new HashMap<>();
        try (Cursor c = db.getOpenFollowUps(upId)) {
            if (c != null) {
                do {
                    Map<String, String> texts = new HashMap<>();
                    // Columns are read by position: 0 is the verification id used as the key, 1
                    // the observation and 2 the recommendation. A repeated id keeps the later row.
                    texts.put("observacion", c.getString(1));
                    texts.put("recomendacion", c.getString(2));
                    AppState.presetObservations.put(c.getInt(0), texts);
                } while (c.moveToNext());
            }
        }
    }

    public void loadVerifications(VisitDatabase db, String upId) {
        markFollowUpShown(db, upId);
    }

    /** Writes each open follow-up as an observation (NO) of the current visit. */
    public void saveVerifications(VisitDatabase db) {
        Map<String, String> form = AppState.formValues;
        // Produces one detail row per preset entry. Observation type "2" and status "1" are fixed;
        // module and question type are looked up in the catalogue by the verification id.
        for (Map.Entry<Integer, Map<String, String>> entry : AppState.presetObservations.entrySet()) {
            Map<String, String> where = Collections.singletonMap("id", String.valueOf(entry.getKey()));
            Map<String, String> row = new HashMap<>();
            row.put("visita_id", String.valueOf(AppState.visitId));
            row.put("verificacion_id", String.valueOf(entry.getKey()));
            row.put("observacion", entry.getValue().get("observacion"));
            row.put("recomendacion", entry.getValue().get("recomendacion"));
            row.put("tipo_observacion_id", "2");
            row.put("status", "1");
            row.put("modulo_id", db.getValueWhere("cat_verificaciones_nueva", "modulo_id", where));
            row.put("tipo_cuestion_id", db.getValueWhere("cat_verificaciones_nueva", "tipo_cuestion_id", where));
            row.put("fecha", getCurrentDate());
            row.put("fechaHora", getCurrentDateTime());
            // The location and identity fields are copied from the form under the same names; a
            // key missing from the form is stored as null.
            for (String key : new String[]{"imei", "latitud", "longitud", "accuracy", "hora_sat", "distancia_qr"}) {
                row.put(key, form.get(key));
            }
            db.insertRow("visitas_detalle_nueva", row);
        }
    }

    /** Reloads the crops of an existing visit into pendingImages, keyed "0", "1", … */
    public void loadVisitSubRecords(String visitId) {
        // Replaced, so crops from a previously loaded visit are dropped.
        AppState.pendingImages = new HashMap<>();
        try (Cursor c = database.getRowByColumn("cultivos_visitas", "visita_id", visitId)) {
            if (c.moveToFirst()) {
                do {
                    Map<String, String> row = rowToMap(c);
                    // Only rows with status above 0 are kept, and a null or non-numeric status
                    // makes parseInt throw.
                    if (Integer.parseInt(row.get("status")) > 0) {
                        // Keys follow the map's size, so they stay consecutive even when rows are
                        // skipped. Statuses 1, 0, 3 give the keys "0" and "1".
                        AppState.pendingImages.put(String.valueOf(AppState.pendingImages.size()), row);
                    }
                } while (c.moveToNext());
            }
        }
    }

    // ---------------------------------------------------------------- HTML and reports

    public void loadHtml(WebView webView, String html) {
        // JavaScript is required for the onclick links that tableHtml writes, since they call the
        // bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebBridge(context, webView), BRIDGE_NAME);
        // The asset base URL makes relative references in the page resolve to the app's assets
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    public String wrapHtml(String body) {
        // The body is not escaped here; the table builders escape cell text themselves.
        return "<html><head><meta charset='utf-8'>" + STYLE + "</head><body>" + body + "</body></html>";
    }

    /** A page with the cursor's rows under its column names. */
    public String buildCursorTable(Cursor c) {
        return wrapHtml(tableHtml(c, "", null, null, false));
    }

    public String buildFollowUpHtml(Cursor c) {
        return buildCursorTable(c);
    }

    /**
     * A page with the rows and a link a row calling the bridge: ver3(id, status) for visits,
     * ver(id, table) for any other table.
     */
    public String buildActionTable(Cursor c, String caption, String action, String table) {
        // action names the bridge method: "ver3" passes the row's Status column, and any other
        // value passes table.
        return wrapHtml(tableHtml(c, caption, action, table, false));
    }

    /** A table with striped rows, to be placed inside a page. */
    public String buildStripedTable(Cursor c, String caption) {
        // Returned without the html wrapper, so buildSignatureReport can append it to its own
        // fragment.
        return tableHtml(c, caption, null, null, true);
    }

    public String tableHtml(Cursor c, String caption, String action, String table, boolean striped) {
        StringBuilder html = new StringBuilder("<table>");
        if (caption != null && !caption.isEmpty()) {
            // The caption and every cell are HTML-escaped, so markup in the data shows as text.
            html.append("<caption>").append(TextUtils.htmlEncode(caption)).append("</caption>");
        }
        // An empty or null cursor still yields a table, holding only the caption and no header
        // row.
        if (c == null || !c.moveToFirst()) {
            return html.append("</table>").toString();
        }
        html.append("<tr>");
        if (action != null) {
            // Blank header cell above the link column, so the header stays aligned with the data.
            html.append("<th></th>");
        }
        for (String name : c.getColumnNames()) {
            html.append("<th>").append(TextUtils.htmlEncode(name)).append("</th>");
        }
        html.append("</tr>");
        int row = 0;
        do {
            // row++ runs only when striped is set, because && short-circuits. The second, fourth
            // and later even rows get the shaded background.
            html.append(striped && row++ % 2 == 1 ? "<tr style='background:#E0F2F1'>" : "<tr>");
            if (action != null) {
                // A "ver3" action needs a "Status" column in the cursor; for any other action the
                // table name is passed instead.
                String argument = "ver3".equals(action)
                        ? c.getString(c.getColumnIndex("Status")) : table;
                // The first column is read as a long id. With id 12 and table "t" the link runs
                // Android.ver(12,'t').
                html.append("<td><a href='#' onclick=\"").append(BRIDGE_NAME).append('.').append(action)
                        .append('(').append(c.getLong(0)).append(",'").append(TextUtils.htmlEncode(argument))
                        .append("');return false;\">Ver</a></td>");
            }
            // The id column is also shown as an ordinary cell, after the link cell.
            for (int k = 0; k < c.getColumnCount(); k++) {
                html.append("<td>").append(TextUtils.htmlEncode(cursorValueToString(c, k))).append("</td>");
            }
            html.append("</tr>");
        } while (c.moveToNext());
        return html.append("</table>").toString();
    }

    public String buildReportHtml(String visitId) {
        try {
            // A ParseException from ReportGenerator gives an empty styled page instead of an
            // error.
            return new ReportGenerator(context, visitId).loadTemplate();
        } catch (ParseException e) {
            e.printStackTrace();
            return wrapHtml("");
        }
    }

    /** Short mail body: the visit's unit, date and folio, and its observations without images. */
    public String buildSignatureReport(String visitId) {
        StringBuilder html = new StringBuilder();
        try (Cursor visit = database.getRowById("visitas_nueva", visitId)) {
            if (visit.moveToFirst()) {
                Map<String, String> row = rowToMap(visit);
                // The unit name and folio are escaped; the date is appended as stored.
                html.append("<b>").append(TextUtils.htmlEncode(database.getNameById("cat_unidad_produccion", row.get("unidad_produccion_id"))))
                        .append("</b><br>").append(row.get("fecha")).append(" · ").append(TextUtils.htmlEncode(row.get("folio"))).append("<br>");
            }
        }
        // The observations table follows the header. When the visit row is missing, only the table
        // is returned.
        try (Cursor observations = database.getObservationsReport(visitId)) {
            html.append(buildStripedTable(observations, ""));
        }
        return html.toString();
    }

    public void printWebView(Context ctx, WebView webView) {
        // The print job and its document adapter share the name made of the app name and today's
        // date.
        String job = ctx.getString(R.string.app_name) + " " + getCurrentDate();
        ((PrintManager) ctx.getSystemService(Context.PRINT_SERVICE))
                .print(job, webView.createPrintDocumentAdapter(job), new PrintAttributes.Builder().build());
    }

    public void showDetailDialog(Context ctx, String table, String id) {
        try (Cursor c = database.getDetailQuery(table, id)) {
            // Runs at once on the calling thread, not posted. The HTML is built before the cursor
            // closes.
            new ReportRunnable(this, detailHtml(c), ctx, table).run();
        }
    }

    public void showTripleDetailDialog(Context ctx, String table, String id, String tableId) {
        try (Cursor c = database.getDetailQueryForTable(table, id, tableId)) {
            new ReportRunnable(this, detailHtml(c), ctx, table).run();
        }
    }

    /** The first row as a two-column table of field and value. */
    public String detailHtml(Cursor c) {
        StringBuilder html = new StringBuilder("<table>");
        // Only the first row is shown, each column becoming one field/value row. An empty cursor
        // gives a page with an empty table.
        if (c != null && c.moveToFirst()) {
            for (int k = 0; k < c.getColumnCount(); k++) {
                html.append("<tr><th>").append(TextUtils.htmlEncode(c.getColumnName(k))).append("</th><td>")
                        .append(TextUtils.htmlEncode(cursorValueToString(c, k))).append("</td></tr>");
            }
        }
        return wrapHtml(html.append("</table>").toString());
    }

    /**
     * A signature pad; on save the drawing goes, as a PNG data URL, into values and the visit row
     * under key, and the report is reloaded.
     */
    public void showSignatureDialog(final Context ctx, final Map<String, String> values, final String key, final WebView report) {
        final DrawingView pad = new DrawingView(ctx, null);
        // 240 density-independent pixels turned into pixels; on a screen of density 2 the pad is
        // at least 480 px high.
        pad.setMinimumHeight(Math.round(240 * ctx.getResources().getDisplayMetrics().density));
        pad.setBackgroundColor(0xFFFFFFFF);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.tit_firma));
        builder.setView(pad);
        builder.setPositiveButton(ctx.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect.
                pad.canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                // NO_WRAP keeps the data URL on one line, so it fits in a single field value.
                String value = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                values.put(key, value);
                // The signature goes to the visit in AppState.visitId, whatever visit the values
                // map belongs to.
                database.updateVisitField(String.valueOf(AppState.visitId), key, value);
                // The report is rebuilt from the database, so the page shows the newly stored
                // signature.
                loadHtml(report, buildReportHtml(String.valueOf(AppState.visitId)));
            }
        });
        builder.setNegativeButton(ctx.getString(R.string.lbl_cancelar), null);
        builder.show();
    }

    // ---------------------------------------------------------------- photos

    /** Camera (result 30 + slot) or gallery (40 + slot) for photo slot 1 or 2. */
    public void capturePhoto(final int slot) {
        // Static, so saveBitmapToFile, which runs later on another helper, still knows which slot
        // the result belongs to.
        photoSlot = slot;
        final Activity activity = (Activity) context;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tit_foto)
                .setItems(new CharSequence[]{activity.getString(R.string.lbl_camara), activity.getString(R.string.lbl_galeria)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request codes work out to 31 or 41 for slot 1 and 32 or 42 for
                                // slot 2; the result handler tells source and slot apart by them.
                                if (which == 0) {
                                    activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 30 + slot);
                                } else {
                                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 40 + slot);
                                }
                            }
                        })
                .show();
    }

    /** Saves the photo of the pending slot as a JPEG file and puts its path in the form. */
    public String saveBitmapToFile(Bitmap bitmap) {
        // The app's external pictures folder needs no storage permission. It is null when external
        // storage is unavailable, and then the internal files folder is used.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        // The visit, slot and current millisecond are in the name, so new photos never overwrite
        // earlier ones.
        File file = new File(folder, "visita_" + AppState.visitId + "_" + photoSlot + "_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Slot 1 goes to img_uno; any other slot value goes to img_dos.
        AppState.formValues.put(photoSlot == 1 ? "img_uno" : "img_dos", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public void loadImage(ImageView view, String path) {
        // When the file is missing, the view keeps whatever image it had.
        if (new File(path).exists()) {
            view.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }

    // ---------------------------------------------------------------- location

    /** Compass point of a bearing in degrees (-180 to 180 or 0 to 360). */
    public String bearingToCompass(float bearing) {
        // Java's % keeps the sign, so 360 is added before the second %. -90 becomes 270.
        float degrees = (bearing % 360 + 360) % 360;
        // 270 / 45 rounds to 6, which is "O". 350 / 45 = 7.78 rounds to 8, and % 8 wraps it to 0,
        // which is "N".
        return COMPASS[Math.round(degrees / 45) % 8];
    }

    /**
     * Lists the cursor's units (id, name, longitud, latitud) nearest first with their distance,
     * and returns them in list order as {id, name, metres}.
     */
    public String[][] sortByDistance(Cursor c, ListView list, double longitude, double latitude) {
        List<String[]> units = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                float[] metres = new float[1];
                // distanceBetween takes latitude before longitude, the reverse of this method's
                // parameter order. The distance is in metres.
                Location.distanceBetween(latitude, longitude, c.getDouble(c.getColumnIndex("latitud")),
                        c.getDouble(c.getColumnIndex("longitud")), metres);
                units.add(new String[]{c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")), String.valueOf(metres[0])});
            } while (c.moveToNext());
        }
        // Distances are parsed back from text to sort. The sort is stable, so units at equal
        // distance keep the cursor's order.
        Collections.sort(units, (a, b) -> Float.compare(Float.parseFloat(a[2]), Float.parseFloat(b[2])));
        List<String> labels = new ArrayList<>();
        for (String[] unit : units) {
            // The label shows metres rounded to whole numbers; 152.6 shows as "153 m".
            labels.add(unit[1] + " - " + Math.round(Float.parseFloat(unit[2])) + " m");
        }
        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, labels));
        // The array follows the list's positions, so a clicked position indexes the same unit
        // here.
        return units.toArray(new String[0][]);
    }

    // ---------------------------------------------------------------- server

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /** The server's base URL setting (preference SERVER_URL) followed by the action. */
    public String serverUrl(String action) {
        // The action is appended with no separator, so the base URL must carry the trailing slash.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SERVER_URL_KEY, DEFAULT_SERVER_URL) + action;
    }

    /** Posts the fields form-encoded and reads the JSON answer. */
    public JSONObject postForm(String url, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Fields are joined with '&' in the map's iteration order. A null value is sent as an
            // empty value.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 30 seconds for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is written and its stream closed before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // An HTTP error status makes getInputStream throw, and a body that is not JSON throws in
        // the constructor. Both errors reach the caller.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            // The connection is released even when reading or parsing the answer fails.
            connection.disconnect();
        }
    }

    /**
     * Sends the visit row with its detail rows (as JSON in "detalles") to guarda_detalle; on the
     * server's "Insertado" the visit turns status 1.
     */
    public boolean uploadVisit(String visitId) {
        try {
            Map<String, String> fields;
            try (Cursor visit = database.getRowById("visitas_nueva", visitId)) {
                // A visit id with no row returns false without contacting the server.
                if (!visit.moveToFirst()) {
                    return false;
                }
                fields = rowToMap(visit);
            }
            // The local row id is sent along as id_bd_cel, next to the visit's own columns.
            fields.put("id_bd_cel", visitId);
            JSONArray details = new JSONArray();
            // Every detail row of the visit is sent, whatever its status, each as a JSON object of
            // its columns.
            try (Cursor rows = database.getRowByColumn("visitas_detalle_nueva", "visita_id", visitId)) {
                if (rows.moveToFirst()) {
                    do {
                        details.put(new JSONObject(rowToMap(rows)));
                    } while (rows.moveToNext());
                }
            }
            fields.put("detalles", details.toString());
            JSONObject answer = postForm(serverUrl("guarda_detalle"), fields);
            // Both success equal to 1 and msg exactly "Insertado" are required. Any other answer
            // returns false and the status stays as it was.
            if (answer.optInt("success") == 1 && "Insertado".equals(answer.optString("msg"))) {
                updateVisitStatus(database, visitId, 1);
                return true;
            }
        } catch (Exception e) {
            // Network, database and JSON errors all end here, and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

    /** Crops saved while the visit was open (status 3) follow the closed visit (status 2). */
    public void syncPendingRecords() {
        ContentValues closed = new ContentValues();
        closed.put("status", 2);
        // Only the current visit's crop rows with status 3 change to status 2; other statuses are
        // left as they are.
        database.getWritableDatabase().update("cultivos_visitas", closed, "visita_id = ? AND status = ?",
                new String[]{String.valueOf(AppState.visitId), "3"});
    }

    /** Replaces the catalogue table's rows with the server's, in one transaction. */
    public boolean updateTableFromServerResult(String table) {
        try {
            Map<String, String> fields = new HashMap<>();
            fields.put("table", table);
            fields.put("IMEI", AppState.lastError);
            JSONObject answer = postForm(serverUrl("update_table"), fields);
            // When the server does not report success, false is returned before anything is
            // deleted, so the table keeps its rows.
            if (answer.optInt("success") != 1) {
                return false;
            }
            JSONArray rows = answer.getJSONArray("rows");
            SQLiteDatabase db = database.getWritableDatabase();
            // Deletion and inserts share one transaction. Any exception before
            // setTransactionSuccessful rolls back, the old rows stay, and the outer catch returns
            // false.
            db.beginTransaction();
            try {
                db.delete(table, null, null);
                for (int k = 0; k < rows.length(); k++) {
                    JSONObject row = rows.getJSONObject(k);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String column = keys.next();
                        // Every value is stored as text. Numbers become their string form, and a
                        // JSON null becomes the text "null".
                        values.put(column, row.getString(column));
                    }
                    // Columns come from the JSON keys, so a key that is not a column of the table
                    // makes this throw, and the whole update is rolled back.
                    db.insertOrThrow(table, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
