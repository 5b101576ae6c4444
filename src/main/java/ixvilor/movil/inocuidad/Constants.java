package ixvilor.movil.inocuidad;

import android.location.LocationListener;
import android.location.LocationManager;
import androidx.fragment.app.Fragment;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;

public final class Constants {

    //Constantes de control
    public static final int qrEmpresaIdPosition = 2;
    /**
     * These are field indices into the scanned QR text, together with the company ID at 2: 0 is
     * the unit ID, 1 its name, 3 the company name, 4 and 5 the coordinates. Each index must stay
     * distinct.
     */
    public static final int qrEmpresaNamePosition = 3;
    public static final int qrUPNamePosition = 1;  //Nombre de la Unidad de Produccion
    public static final int qrIDPosition = 0; //ID de la unidad de produccion
    public static final int qrLatPosition = 4;
    public static final int qrLonPosition = 5;

    public static boolean isDebuggable=false;

    /**
     * An area's surface must lie between minSuperficie and maxSuperficie. The minimum is above
     * zero, so a zero surface falls outside the range.
     */
    public static final double maxSuperficie = 800; //Limite maximo de superficie de una area (o subunidad)
    public static final double minSuperficie = 0.0001; //Limite minimo de superficie de una area (o subunidad)

    /******************* UBICACIONES *********************************/
    public static boolean cat_ubicaciones = true; //Es cat de ubicaciones (false no lo es)
    /**
     * This must match the table name in CreateQryCatUnidadProduccion.
     */
    public static String cat_ubicaciones_name = "cat_unidad_produccion"; //nombre de catalogo de ubicaciones
    /**
     * This matches the unidad_produccion_id column of the visits table; fld_ubicacion_id reuses
     * this value.
     */
    public static String nomIdentif = "unidad_produccion_id"; //nombre de identificador unico
    /**
     * These names serve as keys in the record maps and also match column names in the visit
     * tables, so renaming one side breaks the match.
     */
    public static String nomLatitud = "latitud"; //latitud gps
    public static String nomLongitud = "longitud"; //longitud gps
    public static String nomAccuracy = "accuracy"; //precision gps
    /**
     * This is an alias of nomAccuracy, so both names read and write the same "accuracy" entry.
     */
    public static String nomPrecision = nomAccuracy; //precision gps
    public static String nomDistancia = "distancia_qr"; //distancia gps<=>qr
    public static String nomHoraSat = "hora_sat"; //hora del satélite
    public static String nomFechaHora = "fechaHora"; //hora local
    public static String qrRawText = ""; //Texto del QR
//****************** FIN DE UBICACIONES *****************************/

    public static float QR_Lat = 0;
    public static float QR_Lon = 0;
    public static String QR_Name = "";
    public static int QR_AreaID = 0;
    public static String QR_AreaName = "";
    public static int valMaxInput = 10000; //Valor máx para entradas numéricas
    public static int numeroDeRegistros =60 ; //Número máximo de registros aceptados
    public static boolean registrosObligados = true; //Si es opcional registrar fotos
    public static int numeroDeLineas = 30; //Número de líneas para hacer recorridos
    public static float valorReferencia = 23; //Valor de referencia para las distancias entre líneas
    public static int wbFontSize = 12;//Tamaño de letra en lugar del web
    public static String MyIMEI = "";
    public static final String SYS_APP_NAME = "Inocuidad Modulos";
    public static final String SYS_CONTROLLER_NAME = "inocuidad2";
    public static final String SYS_URL = "http://agromovil.example/mobile.php/" + Constants.SYS_CONTROLLER_NAME + "/guarda_detalle";
    public static final String SYS_URL_FOTO = "http://agromovil.example/mobile.php/" + Constants.SYS_CONTROLLER_NAME + "/guarda_foto";
    public static final String SYS_URL_UF = "http://agromovil.example/mobile.php/" + Constants.SYS_CONTROLLER_NAME + "/upload_file";
    public static final String SYS_URL_UPDTABLE = "http://agromovil.example/mobile.php/" + Constants.SYS_CONTROLLER_NAME + "/update_table";
    public static final String SYS_URL_UPDTABLEUBIC = "http://agromovil.example/mobile.php/" + Constants.SYS_CONTROLLER_NAME + "/update_table_ubicaciones";
    /**
     * -1 means no production unit has been selected yet.
     */
    public static long main_id = -1; //ID del registro completo (unidad de produccion). Seleccionado por el usuario
    public static int method = 0; //modo de operación de la app
    public static  Map<Integer, Fragment> MAP_FR; //Mapa de fragmentos
    public static  Map<String, String> MAP_REG;
    public static  Map<String, String> MAP_REG_DET;
    public static Toast mToast, lastMToast; //Toast para mostrar mensajes
    public static boolean hasGPS = false, hasAccuracy = false, hasFix=false;
    /**
     * A reading counts as precise when its accuracy is at or below this value; for example, 15.5
     * enables registration and 16.5 does not.
     */
    public static final Float MIN_ACCURACY = 16.0F;//Minimum accuracy for readings
    public static double distLat = 5000, distLon = 5000; //Distancia inicial en latitud y longitud del punto de coordenadas del empleado con el punto inicial de la linea

    /**
     * -9999 lies outside every valid latitude and longitude, so it cannot be mistaken for a real
     * position.
     */
    public static double lastLatitud=-9999, lastLongitud=-9999; //Last position for readings
    public static double lastAccuracy=-9999; //Last accuracy for readings

    public static  TabHost mTab;
    public static  int tab_count=4;
    public static  int tab_active=0;
    /**
     * These are tab indices compared against tab_active; MyLocationListener only acts on
     * tab_registro.
     */
    public static  final int tab_seleccion=0;
    public static  final int tab_registro=1;
    public static  final int tab_subir_datos=2;
    public static  final int tab_seguimiento=3;
    public static  final int tab_revision=4;

    /**
     * -1 marks "no location chosen". The distance display runs only when the ID is above 0 and
     * neither coordinate equals -1.
     */
    public static  long ubicacion_id=-1;
    public static  float ubicacion_lat=-1;
    public static  float ubicacion_lon=-1;
    public static  int ubic_empresa_id=-1;
    public static  String ubic_empresa_name="";
    public static  String ubic_up_name="";
    /**
     * The CREATE statements below build their table names from tableVisitas and
     * tableVisitasDetalle.
     */
    public static final String tableVisitas = "visitas_nueva";
    public static final String tableVisitasDetalle = "visitas_detalle_nueva";

    public static final String GPSProv = LocationManager.GPS_PROVIDER;
    public static final String fld_ubicacion_lon = "longitud";
    public static final String fld_ubicacion_lat = "latitud";
    public static final String fld_ubicacion_id = nomIdentif;
    public static final String fld_ubicacion_name = "name";
    public static final String fld_catalogo_name = "name";
    public static final String campo_fecha = "fecha";
    public static final String remote_fld_record_id = "id";
    /**
     * This matches the visita_id column that links each detail row to its visit in
     * tableVisitasDetalle.
     */
    public static final String col_id_principal = "visita_id";
    //QUERIES PARA LAS ESTRUCTURAS DB
    public static final String CreateQryCatUnidadProduccion =
            "CREATE TABLE IF NOT EXISTS cat_unidad_produccion (" + "id integer primary key ,name text ,tipo_up_id int ,empresa_id int ,latitud real ,longitud real ,status int)";
    public static final String CreateQryCatEmpresas =
            "CREATE TABLE IF NOT EXISTS cat_empresas (" + "id integer primary key ,name text ,status int)";
    public static final String CreateQryCatModulos =
            "CREATE TABLE IF NOT EXISTS cat_modulos_nueva (" + "id integer primary key ,name text ,punto int,status int)";
    public static final String CreateQryCatTipoPunto =
            "CREATE TABLE IF NOT EXISTS cat_tipo_cuestion_nueva (" + "id integer primary key ,name text ,punto int,status int)";
    public static final String CreateQryCatVerificaciones =
            "CREATE TABLE IF NOT EXISTS cat_verificaciones_nueva (" + "id integer primary key ,name text,modulo_id int,tipo_cuestion_id int,punto text,status int)";
    public static final String CreateQryCatTipoVisita =
            "CREATE TABLE IF NOT EXISTS cat_tipo_visita (" + "id integer primary key ,name text ,status int)";
	/**
	 * The id autoincrements, so new visits never reuse the id of a deleted row.
	 */
	public static final String CreateQryVisitas =
            "CREATE TABLE IF NOT EXISTS " + Constants.tableVisitas + "("
                    + "id integer primary key autoincrement"
                    + ",imei text"
                    + ",fecha text"
                    + ",fechaHora text"
                    + ",longitud real"
                    + ",latitud real"
                    + ",hora_sat text"
                    + ",accuracy real"
                    + ",distancia_qr real"
                    + ",updated text"
                    + ",status int"
                    + ",empresa_id int"
                    + ",unidad_produccion_id int"
                    + ",tipo_visita_id int"
                    + ",num_observaciones int)";
    /**
     * Each detail row points to its parent visit through visita_id.
     */
    public static final String CreateQryVisitasDetalle =
            "CREATE TABLE IF NOT EXISTS " + Constants.tableVisitasDetalle + "("
                    + "id integer primary key autoincrement"
                    + ",visita_id int"
                    + ",fecha text"
                    + ",fechaHora text"
                    + ",longitud real"
                    + ",latitud real"
                    + ",hora_sat text"
                    + ",imei text"
                    + ",accuracy real"
                    + ",distancia_qr real"
                    + ",modulo_id int"
                    + ",verificacion_id int"
                    + ",observacion text"
                    + ",recomendacion text"
                    + ",tipo_observacion_id int"
                    + ",tipo_cuestion_id int"
                    + ",status int);";

    public static final String CreateQryHistorial =
            "CREATE TABLE IF NOT EXISTS visitas_detalle_historial (id integer primary key ,up_id text ,visita_id int,visita_detalle_id int,verificacion_id int,fecha_inicio text,fecha_final text,imei text,observacion text,recomendacion text,status int)";

//******************** NOMBRE DE LA DB Y TABLAS ****************************//
public static final int SQLITE_DB_VERSION = 2;
/**
 * This gives "db_Inocuidad Modulos", space included.
 */
public static final String SQLITE_DB_NAME = "db_"+SYS_APP_NAME;
    /**
     * These counts size catalogos, DB_CATALOGOS and DB_TABLES, so changing them changes the array
     * lengths.
     */
    public static final int numeroDeCatalogos = 3;
public static final int numeroDeTablasTotales = 9;
public static LocationManager mlocManager;
public static LocationListener mlocListener;
public static long mTimeInterval = 10000;
//******************* FIN DE NOMBRE DE LA DB Y TABLAS ***********************//

    public static final String HOST="agromovil.example";

    /**
     * These maps stay null until assigned, so reading them first throws NullPointerException.
     */
    public static Map<Integer, String> MAP_ID;
    public static Map<Integer, String> MAP_OBSERVACIONES;
    public static Map<Integer, String> MAP_ID_OBSERVACIONES;
    public static Map<Integer, String> MAP_RECOMENDACIONES;
    public static Map<Integer, String> MAP_ID_RECOMENDACIONES;

    public static Map<String,String> MAP_CAMBIA_NOMBRE;

    public static Map<Integer, Integer> MAP_VERIFICACIONES; //Map de verificaciones con id de verificaciones y ids de modulos (cuestion) correspondientes

    public static Map<Integer, Map<String, String> > MAP_SEGUIMIENTO; //map con los datos generales de cada unidad de produccion

    public static Map<String,String> mapCatalogosID;

    public static final String MAIN_CONTROLLER_URL  = "http://agromovil.example/mobile.php/";
    public static String[] catalogos = new String[Constants.numeroDeCatalogos];

    public static HashSet<String> HASH_OMITIR_DETALLE;


/**
 * The arrays are final but their slots are not; every slot starts null.
 */
public static final String[] DB_CATALOGOS = new String[numeroDeCatalogos];
public static final String[] DB_TABLES= new String[numeroDeTablasTotales];





    /**
     * The private constructor prevents instantiation; all members are static.
     */
    private Constants()
    { }

    public static int table_id=0;

}
