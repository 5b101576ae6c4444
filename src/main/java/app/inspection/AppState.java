/*
 * Holds mutable state that the screens share through static fields rather than passing it between
 * them. The spinner listener, the QR parser and TrainingFragment write the current production
 * unit, mode, location and form values here, and the save handler reads them back. The static
 * block sets sentinel values and column-key defaults. Every map field is left null, so code that
 * reads formValues, visitDetails or the other maps must run after something has assigned them.
 */
package app.inspection;

import android.app.Activity;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;

public final class AppState {
    /**
     * Starts false, and TrainingFragment's save handler shows the precision message and stops for
     * as long as it stays false.
     */
    public static boolean accuracyOk = false;
    public static boolean sendEnabled = false;
    public static String accuracyKey;
    public static String accuracyColumn;
    public static int companyId;
    public static String companyName;
    public static Map<String, String> configValues;
    public static int currentScreen;
    public static String dateKey;
    public static String dateTimeKey;
    public static String distanceKey;
    public static float accuracyMeters;
    public static Menu optionsMenu;
    public static MenuItem searchItem;
    public static boolean gpsEnabled;
    public static boolean hasQrCode;
    public static Activity listDialog;
    /**
     * Starts at -1, which applyQrLocation accepts because it only rejects a coordinate exactly
     * equal to 0.
     */
    public static float latitude;
    public static String latitudeKey;
    public static String longitudeKey;
    public static LocationListener locationListener;
    public static LocationManager locationManager;
    public static float longitude;
    public static Map<String, String> draftValues;
    public static Map<Integer, String> valuesById;
    /**
     * Maps column name to value for the current visit row; TrainingFragment stores the unit id,
     * training type, attendee count and capacitacion flag here before writing it to visitas_nueva.
     */
    public static Map<String, String> formValues;
    public static Map<Integer, Map<String, String>> rowsById;
    /**
     * 0 means no unit chosen, 1 and 3 load the unit from the database, and 2 parses pendingQrCode;
     * the spinner listener sets 3.
     */
    public static int mode;
    /**
     * -1 marks no unit; the screens treat only values above 0 as a real unit.
     */
    public static long productionUnitId;
    public static Map<Integer, String> labelsById;
    public static int refreshSeconds;
    public static Map<String, Integer> tableCounts;
    public static double maxAccuracy;
    public static double maxDistance;
    public static String unitIdKey;
    public static String unitName;
    public static String[] fieldNames;
    public static Map<String, String> formErrors;
    public static Map<Object, Integer> objectCounts;
    public static Map<Object, String> objectLabels;
    public static Map<String, Map<String, String>> pendingImages;
    public static Map<String, Map<String, String>> signatureRecords;
    public static Toast longToast;
    /**
     * Holds the screens by number; TrainingFragment registers itself under 6, the same value it
     * writes to currentScreen.
     */
    public static Map<Integer, androidx.fragment.app.Fragment> screensById;
    public static Toast shortToast;
    public static boolean offlineMode;
    public static Map<String, Map<String, String>> photoRecords;
    public static Map<String, Map<String, String>> savedRecords;
    public static Map<Integer, String> statusNames;
    public static Map<String, Map<String, Map<String, String>>> pendingRecords;
    public static boolean sessionActive;
    public static HashSet<String> skippedKeys;
    public static HashSet<String> seenKeys;
    public static String satelliteTimeKey;
    public static Map<String, String> routeParams;
    /**
     * Holds six &-separated fields that TrainingFragment.loadSavedLocation parses in mode 2; an
     * empty string means no code is pending.
     */
    public static String pendingQrCode;
    public static String unitTableName;
    /**
     * Holds the training detail rows, keyed "0", "1", ... in topic order and rebuilt on each save
     * attempt.
     */
    public static Map<String, Map<String, String>> visitDetails;
    /**
     * Stays -1 until assigned; TrainingFragment casts it to int as the visitas_nueva row id and
     * stores it as visita_id in each detail row.
     */
    public static long visitId;
    public static Map<Integer, String> descriptionsById;
    public static Map<Integer, String> namesById;
    public static Map<String, String> tempValues;
    public static Map<String, HashSet<Integer>> idSets;
    public static Map<Integer, Integer> fieldCounts;
    public static boolean pendingUpload;
    public static boolean syncInProgress;
    public static boolean resultReady;
    public static final Float minimumPrecision;
    /**
     * Key under which the unit id sits in formValues; it equals the literal unidad_produccion_id
     * that applyQrLocation writes.
     */
    public static final String unitIdLabel;
    public static String statusMessage;
    public static String lastError;
    public static String updatedKey;
    public static String producerSignatureKey;
    public static String cesaveSignatureKey;
    /** Per-visit detail row and the verification table's state, read by VisitaFragment. */
    public static Map<String, String> detailValues;
    public static Map<Integer, Integer> verificationStatus;
    public static Map<Integer, String> observations;
    public static Map<Integer, String> recommendations;
    public static Map<Integer, String> viewTags;
    public static Map<Integer, String> buttonObservations;
    public static Map<Integer, String> buttonRecommendations;
    /** Open follow-ups of the unit: verificacion_id to its observacion and recomendacion. */
    public static Map<Integer, Map<String, String>> presetObservations;
    /** Date of the unit's last visit. */
    public static String pendingText;
    public static Menu navMenu;
    public static MenuItem selectedMenuItem;
    public static Map<String, String> selectedFilters;

    static {
        productionUnitId = -1L;
        latitude = -1.0F;
        longitude = -1.0F;
        accuracyMeters = -1.0F;
        companyId = -1;
        companyName = "";
        unitName = "";
        sessionActive = false;
        unitTableName = "cat_unidad_produccion";
        unitIdKey = "unidad_produccion_id";
        latitudeKey = "latitud";
        longitudeKey = "longitud";
        accuracyKey = "accuracy";
        accuracyColumn = "accuracy";
        distanceKey = "distancia_qr";
        satelliteTimeKey = "hora_sat";
        dateTimeKey = "fechaHora";
        dateKey = "fecha";
        pendingQrCode = "";
        minimumPrecision = 22.0F;
        hasQrCode = false;
        offlineMode = false;
        maxDistance = 5000.0;
        maxAccuracy = 5000.0;
        visitId = -1L;
        lastError = "";
        refreshSeconds = 30;
        unitIdLabel = "unidad_produccion_id";
        // Six slots, all null until filled.
        fieldNames = new String[6];
        statusMessage = "";
        updatedKey = "updated";
        producerSignatureKey = "firma_productor";
        cesaveSignatureKey = "firma_cesave";
    }
}
