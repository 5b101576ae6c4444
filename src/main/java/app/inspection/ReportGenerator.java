/*
 * Builds the filled-in HTML report for one inspection visit. The constructor runs seven queries in
 * a fixed order and stores each result in sections under a section name. It then reads the first
 * entry of each section into values, a map from template placeholder tokens to display text.
 * loadTemplate must run after construction: it reads the template asset, swaps every token for its
 * value, and appends the observations table from buildObservationsHtml when the header flagged
 * observations. valueToString is the common formatter, turning absent values into the dash shown
 * for empty fields.
 */
package app.inspection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReportGenerator {

    /**
     * Used to open the template asset in loadTemplate and to create the database and helper in the
     * constructor.
     */
    public Context context;
    public String visitId;
    public VisitDatabase database;
    /**
     * Section name, then the helper's row key, then column name to text. Each section is first
     * stored as an empty map, so the lookups after the queries always find a map even when a query
     * yields no rows.
     */
    public Map<String, Map<String, Map<String, String>>> sections;
    public InspectionHelper cursorReader;
    /**
     * Placeholder token to replacement text; filled only by the constructor and read by
     * loadTemplate.
     */
    public Map<String, String> values;

    public String templateName = "report.html";
    /**
     * Set true only when the header's tiene_observaciones is a positive integer; loadTemplate then
     * appends the observations table.
     */
    public boolean hasObservations;

    /**
     * Returned by valueToString for null or the text "null", and used as the starting text of
     * fields that may stay unfilled.
     */
    public String emptyValue = "-";
    public String blankValue = "  ";
    /**
     * The three markers are HTML character references, so they only render as boxes inside the
     * HTML template.
     */
    public String uncheckedBox = "&#9744;";
    public String xMark = "X";
    public String checkedBox = "&#9746;";

    /**
     * Besides the declared ParseException from the created date, the constructor lets
     * NumberFormatException out of the percentage and observation parsing, so those header columns
     * must hold numbers or empty text.
     */
    public ReportGenerator(Context context, String visitId) throws ParseException {
        /*inicializar variables*/
        this.context = context;
        this.visitId = visitId;
        sections = new HashMap<>();
        this.database = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
        this.cursorReader = new InspectionHelper(context);
        hasObservations = false;

        // seccion 1
        // desc: informacion local                                             -> datos_locales
        sections.put("datos_locales", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> localInfo = new HashMap<>();
        Cursor cursor;
        cursor = null;
        // Only this section tolerates a failing query: any exception, or a result with no rows,
        // leaves cursor null.
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT * FROM datos_locales", null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        // Java skips close for a null resource, so a null cursor here simply leaves the section
        // empty; moveToFirst is called again because the cursor was already positioned in the
        // block above.
        try (Cursor rows = cursor) {
            if (rows != null && rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, localInfo);
                sections.put("datos_locales", InspectionHelper.copyMap(localInfo));
            }
        }

        // seccion 2
        // desc: datos del encabezado y parte altas del reporte                 -> fields_report
        sections.put("fields_report", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> fieldsReport = new HashMap<String, Map<String, String>>();
        // This summary row supplies every header field read below (created, pct_implementacion,
        // tipo_visita_id and others), so a visit without it cannot produce a report.
        cursor = database.getVisitSummary(this.visitId);
        try (Cursor rows = cursor) {
            if (rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, fieldsReport);
                sections.put("fields_report", InspectionHelper.copyMap(fieldsReport));
            }
        }

        // seccion 3
        // desc: datos de las unidad de produccion involucradas en la visita    -> up_info
        sections.put("up_info", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> upInfo = new HashMap<String, Map<String, String>>();
        // Derives labels in SQL: registro NULL becomes 'SIN REGISTRO', and percentages become a
        // band name plus the value cut to an integer, e.g. 0 gives 'Adhesión [0]', 30.5 gives
        // 'Revisar [30]', 80 gives 'Defender [80]', NULL gives 'N/A'.
        String query = "SELECT cup.*, " +
                " CASE WHEN cup.registro is null THEN 'SIN REGISTRO' ELSE cup.registro END as registro, " +
                " CASE WHEN cup.porcentaje_implementacion is null THEN 'N/A' " +
                "WHEN cup.porcentaje_implementacion BETWEEN 0 AND 25 THEN 'Adhesión [' || cast(porcentaje_implementacion as int) || ']' " +
                "WHEN cup.porcentaje_implementacion BETWEEN 25.0001 AND 50 THEN 'Revisar [' || cast(porcentaje_implementacion as int) || ']' " +
                "WHEN cup.porcentaje_implementacion BETWEEN 50.0001 AND 75 THEN 'Mantener [' || cast(porcentaje_implementacion as int) || ']' " +
                "WHEN cup.porcentaje_implementacion BETWEEN 75.0001 AND 100 THEN 'Defender [' || cast(porcentaje_implementacion as int) || ']' " +
                "ELSE cup.porcentaje_implementacion END as pct_implementacion_name " +
                " FROM " +
                " cat_unidad_produccion cup " +
                " INNER JOIN visitas_nueva vis on vis.unidad_produccion_id = cup.id " +
                " WHERE vis.id = ?";

        cursor = null;
        try {
            // A SQLiteException is printed and leaves cursor null for the block below.
            cursor = database.getWritableDatabase().rawQuery(query, new String[]{visitId});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        try (Cursor rows = cursor) {
            if (rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, upInfo);
                sections.put("up_info", InspectionHelper.copyMap(upInfo));
            }
        }

        // seccion 4
        // desc: cultivos de la visita
        sections.put("cultivos", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> visitCultivos = new HashMap<String, Map<String, String>>();
        // An aggregate with no GROUP BY always returns exactly one row, so the section always gets
        // an entry; active crop rows A, A, B join as "A,B", and no matching rows give NULL.
        query = "SELECT        " +
                "group_concat(DISTINCT cc.name) as cultivos " +//calculo de los cultivos de la visita
                " FROM cultivos_visitas cv " +
                " INNER JOIN cat_cultivos cc on cv.cultivo_id = cc.id " +
                " WHERE cv.status > 0 AND cv.visita_id = ?";

        cursor = null;
        try {
            cursor = database.getWritableDatabase().rawQuery(query, new String[]{visitId});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        try (Cursor rows = cursor) {
            if (rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, visitCultivos);
                sections.put("cultivos", InspectionHelper.copyMap(visitCultivos));
            }
        }

        // seccion 5
        // desc: temas de capacitacion
        sections.put("capacitacion", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> temasCapacit = new HashMap<String, Map<String, String>>();
        // Same single-row aggregate as the crops query, joining the distinct names of active
        // training topics for the visit.
        query = "SELECT        " +
                "group_concat(DISTINCT tcap.name) as temas " +
                " FROM capacitacion cap " +
                " INNER JOIN temas_capacitacion tcap on cap.tema_id = tcap.id " +
                " WHERE cap.status > 0 AND cap.visita_id = ?";

        cursor = null;
        try {
            cursor = database.getWritableDatabase().rawQuery(query, new String[]{visitId});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try (Cursor rows = cursor) {
            if (rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, temasCapacit);
                sections.put("capacitacion", InspectionHelper.copyMap(temasCapacit));
            }
        }

        // seccion 6
        // desc: entregas de apoyos
        sections.put("entregas", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> entregas = new HashMap<String, Map<String, String>>();
        // The inner query sums quantities per support type and sorts by name, and the outer one
        // joins those rows, e.g. Malla 3 and 2 plus Cal 1 give apoyo "Cal,Malla" and cantidad
        // "1,5".
        query = "SELECT "+
                " group_concat(a.name) as apoyo, group_concat(a.cant) as cantidad, group_concat(distinct a.nota) as nota " +
                " FROM "+
                "         ( "+
                "                 SELECT "+
                "                 ta.name, sum(ci.cantidad) as cant, group_concat(distinct nota) as nota "+
                "                 FROM "+
                "                 complemento_infraestructura ci "+
                "                 INNER JOIN tipo_apoyos ta on ci.apoyo_id = ta.id "+
                "                 WHERE "+
                "                 ci.visita_id = ? " +
                "                 GROUP BY 1 "+
                "                 ORDER BY 1 "+
                "         )a ";
        cursor = null;
        try {
            cursor = database.getWritableDatabase().rawQuery(query, new String[]{visitId});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        try (Cursor rows = cursor) {
            if (rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, entregas);
                sections.put("entregas", InspectionHelper.copyMap(entregas));
            }
        }

        // seccion 7
        // desc: entregas de muestras
        sections.put("muestras", new HashMap<String, Map<String, String>>());

        HashMap<String, Map<String, String>> muestras = new HashMap<String, Map<String, String>>();
        // Sums quantities per sample type into six columns, e.g. type 1 rows of 2 and 3 plus a
        // type 5 row of 1 give microbiologia_agua 5, inerte 1 and 0 elsewhere; with GROUP BY, a
        // visit with no active samples returns no row and the section stays empty.
        query = "SELECT " +
                " IFNULL(SUM(CASE WHEN mv.tipo_muestra_id = 1 THEN mv.cantidad ELSE 0 END), '') as microbiologia_agua, " +
                " IFNULL(SUM(CASE WHEN mv.tipo_muestra_id = 2 THEN mv.cantidad ELSE 0 END), '') as plaguicidas, " +
                " IFNULL(SUM(CASE WHEN mv.tipo_muestra_id = 3 THEN mv.cantidad ELSE 0 END), '') as viva, " +
                " IFNULL(SUM(CASE WHEN mv.tipo_muestra_id = 4 THEN mv.cantidad ELSE 0 END), '') as mat_pesados, " +
                " IFNULL(SUM(CASE WHEN mv.tipo_muestra_id = 5 THEN mv.cantidad ELSE 0 END), '') as inerte, " +
                " IFNULL(SUM(CASE WHEN mv.tipo_muestra_id = 6 THEN mv.cantidad ELSE 0 END), '') as microbiologia_producto " +
                " FROM " +
                " muestras_visitas mv " +
                " WHERE status > 0 AND visita_id = ?" +
                " GROUP BY visita_id";
        cursor = null;
        try {
            cursor = database.getWritableDatabase().rawQuery(query, new String[]{visitId});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        try (Cursor rows = cursor) {
            if (rows.moveToFirst()) {
                cursorReader.fillMapOfMaps(rows, muestras);
                sections.put("muestras", InspectionHelper.copyMap(muestras));
            }
        }

        // Built only after all queries, so every section already holds either its rows or an empty
        // map.
        values = new HashMap<String, String>();

        // Only the entry under key "1" of each section is read. Without local data, its values show
        // as "-". Every other map below is used without a null check except sMuestras.
        Map<String, String> sLocalData = this.sections.get("datos_locales").getOrDefault("1", new HashMap<String, String>());
        Map<String, String> sHeader = this.sections.get("fields_report").get("1");
        Map<String, String> sUPInfo = this.sections.get("up_info").get("1");
        Map<String, String> sVisitCult = this.sections.get("cultivos").get("1");
        Map<String, String> sCapacit = this.sections.get("capacitacion").get("1");
        Map<String, String> sEntregas = this.sections.get("entregas").get("1");
        Map<String, String> sMuestras = this.sections.get("muestras").get("1");

        // Lista de ítems...
        values.put("VAR_DOC_NAME", cursorReader.getCurrentDateTime());
        values.put("VAR_TITULO_COMITE", valueToString(sLocalData.get("titulo_comite")));     //titulo comite = datos_locales.titulo_comite
        values.put("VAR_LOGO_COMITE", valueToString(sLocalData.get("logo_comite")));

        values.put("VAR_INFO_EMPRESA_PRODUCTOR", valueToString(sUPInfo.get("razon_social")));
        values.put("VAR_INFO_EMPAQUE_SI_NO", blankValue);
        values.put("VAR_INFO_CAMPO_SI_NO", blankValue);
        // valueToString never returns null, so the switch always runs: "1" marks the field box,
        // and any other value, including "-" for a missing id, marks the packing box.
        if (valueToString(sUPInfo.get("tipo_up_id")) != null) {
            switch (valueToString(sUPInfo.get("tipo_up_id"))) {     //tipo_up_id
                case "1":
                    values.put("VAR_INFO_CAMPO_SI_NO", xMark);
                    break;
                default:
                    values.put("VAR_INFO_EMPAQUE_SI_NO", xMark);
                    break;
            }
        }
        values.put("VAR_FECHA_CERTIFICADO", valueToString(sUPInfo.get("fecha_reconocimiento")));     //fecha_reconocimiento
        values.put("VAR_INFO_CURP", valueToString(sUPInfo.get("curp")));                     //curp
        values.put("VAR_INFO_MUNICIPIO", valueToString(sUPInfo.get("municipio")));           //municipio
        values.put("VAR_INFO_LOCALIDAD", valueToString(sUPInfo.get("localidad")));           //localidad
        values.put("VAR_INFO_NOMBRE_UNIDAD", valueToString(sUPInfo.get("name")));            // name
        values.put("VAR_INFO_REGISTRO", valueToString(sUPInfo.get("registro")));             // registro

        // pct_implementacion must be empty or numeric, since Float.valueOf throws on anything
        // else. An empty or negative percentage shows as "-".
        values.put("VAR_PCT_IMPLEMENTACION", emptyValue);
        if (sHeader.get("pct_implementacion").compareTo("") != 0) {
            if (Float.valueOf(sHeader.get("pct_implementacion")).floatValue() >= 0) {
                float pct = Float.valueOf(sHeader.get("pct_implementacion"));
                // etiqueta segun el rango del porcentaje de implementacion
                String pctLabel = pct > 0.0F && pct <= 25.0F ? "Adhesión"
                        : pct > 25.0F && pct <= 50.0F ? "Revisar"
                        : pct > 50.0F && pct <= 75.0F ? "Mantener"
                        : pct > 75.0F && pct <= 100.0F ? "Defender" : "";
                values.put("VAR_PCT_IMPLEMENTACION", valueToString(pctLabel + " [" + String.valueOf(pct) + "]"));
            }
        }
        // Diagnostico stays unchecked in every case, since no branch below marks it.
        values.put("VAR_INFO_DIAGNOSTICO", uncheckedBox);
        values.put("VAR_INFO_SEGUIMIENTO", uncheckedBox);
        values.put("VAR_INFO_MANTENIMIENTO", uncheckedBox);
        values.put("VAR_INFO_PREAUDITORIA", uncheckedBox);
        values.put("VAR_INFO_OTRO", uncheckedBox);
        // The switch always runs for the same reason as the UP type one: "2", "6" and "7" check
        // their own box, and every other value, including "-" for a missing id, checks Otro.
        if (valueToString(sHeader.get("tipo_visita_id")) != null) {
            switch (valueToString(sHeader.get("tipo_visita_id"))) {
                case "2":
                    values.put("VAR_INFO_MANTENIMIENTO", checkedBox);
                    break;
                case "6": //Seguimiento
                    values.put("VAR_INFO_SEGUIMIENTO", checkedBox);
                    break;
                case "7":
                    values.put("VAR_INFO_PREAUDITORIA", checkedBox);
                    break;
                default:
                    values.put("VAR_INFO_OTRO", checkedBox);
                    break;
            }
        }

        String folio;
        // The helper's generated value is kept only when the header folio is exactly empty text; a
        // null folio becomes "-" through valueToString and so replaces it.
        folio = valueToString(cursorReader.buildPhotoPath(true));     //folio
        if (valueToString(sHeader.get("folio")) != null) {
            if (valueToString(sHeader.get("folio")).compareTo("") != 0) {
                folio = valueToString(sHeader.get("folio"));     //folio
            }
        }
        values.put("VAR_INFO_NUM_FOLIO", folio);     //folio

        values.put("VAR_INFO_CULTIVO", valueToString(sVisitCult.get("cultivos")));           //cultivos

        // inicializar recomendaciones atendidas sin marcar

        values.put("VAR_INFO_ATENDIO_RECOMENDACIONES_SI", uncheckedBox);
        values.put("VAR_INFO_ATENDIO_RECOMENDACIONES_NO", uncheckedBox);

        //Setear dependiendo de la informacion capturada en db
        if (valueToString(sHeader.get("atendio_recomendaciones")) != null) {
            values.put("VAR_INFO_ATENDIO_RECOMENDACIONES_NO", checkedBox);
            if (valueToString(sHeader.get("atendio_recomendaciones")).compareTo("1") == 0) {
                values.put("VAR_INFO_ATENDIO_RECOMENDACIONES_SI", checkedBox);
                values.put("VAR_INFO_ATENDIO_RECOMENDACIONES_NO", uncheckedBox);
            }
        }

        values.put("VAR_INFO_VISITA_ANTERIOR_FECHA", valueToString(sHeader.get("fecha_visita_anterior")));             //fecha_visita_anterior
        // created must match yyyy-MM-dd kk:mm:ss; the lenient parse reads hour 00 as well as 24.
        // Otherwise ParseException leaves the constructor.
        values.put("VAR_INFO_FECHA", valueToString(new SimpleDateFormat("yyyy-MM-dd")
                .format(new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse(sHeader.get("created")))));                   //created
        values.put("VAR_FECHA_PROX_VISITA", valueToString(sHeader.get("fecha_visita_proxima")));             //fecha_visita_proxima
        values.put("VAR_INFO_HORA_ENTRADA", valueToString(cursorReader.formatTime(sHeader.get("fechahora_inicio")))); //fechahora_inicio
        values.put("VAR_INFO_HORA_SALIDA", valueToString(cursorReader.formatTime(sHeader.get("fechahora_fin"))));      //fechahora_fin

        values.put("VAR_INFO_COMENTARIOS", valueToString(sHeader.get("comentario_compromiso_name")));                  // comentarios

        values.put("VAR_MOD_1_TOT", valueToString(sHeader.get("mod_1")));                   //totales de los modulos
        values.put("VAR_MOD_2_TOT", valueToString(sHeader.get("mod_2")));                   //totales de los modulos
        values.put("VAR_MOD_3_TOT", valueToString(sHeader.get("mod_3")));                   //totales de los modulos
        values.put("VAR_MOD_4_TOT", valueToString(sHeader.get("mod_4")));                   //totales de los modulos
        values.put("VAR_MOD_5_TOT", valueToString(sHeader.get("mod_5")));                   //totales de los modulos
        values.put("VAR_MOD_6_TOT", valueToString(sHeader.get("mod_6")));                   //totales de los modulos
        values.put("VAR_MOD_7_TOT", valueToString(sHeader.get("mod_7")));                   //totales de los modulos
        values.put("VAR_MOD_8_TOT", valueToString(sHeader.get("mod_8")));                   //totales de los modulos
        values.put("VAR_MOD_9_TOT", valueToString(sHeader.get("mod_9")));                   //totales de los modulos
        values.put("VAR_MOD_10_TOT", valueToString(sHeader.get("mod_10")));                   //totales de los modulos
        values.put("VAR_MOD_11_TOT", valueToString(sHeader.get("mod_11")));                   //totales de los modulos
        values.put("VAR_MOD_12_TOT", valueToString(sHeader.get("mod_12")));                   //totales de los modulos
        values.put("VAR_MOD_13_TOT", valueToString(sHeader.get("mod_13")));                   //totales de los modulos
        values.put("VAR_MOD_14_TOT", valueToString(sHeader.get("mod_14")));                   //totales de los modulos
        values.put("VAR_MOD_15_TOT", valueToString(sHeader.get("mod_15")));                   //totales de los modulos

        values.put("VAR_RECOMENDACIONES_COMENTARIOS", valueToString(sHeader.get("comentario")));

        // Example: comentario "" and tiene_observaciones "2" set the flag and replace the empty
        // comment with the annex note; a missing comment is "-" and so is not replaced.
        if (sHeader.containsKey("tiene_observaciones")) {
            String observationsFlag = sHeader.get("tiene_observaciones");
            if (observationsFlag != null && 
                observationsFlag.compareTo("") != 0 && 
                Integer.valueOf(sHeader.get("tiene_observaciones")) > 0) {
                hasObservations = true;
                if (values.get("VAR_RECOMENDACIONES_COMENTARIOS").compareTo("") == 0) {
                    values.put("VAR_RECOMENDACIONES_COMENTARIOS", (values.get("VAR_RECOMENDACIONES_COMENTARIOS"))
                            .concat("Se anexa reporte de observaciones...<br>"));   //comentarios (concatenar observacion)
                }
            }
        }

        values.put("VAR_APOYO_SI_NO", valueToString(sHeader.get("apoyo")));

        // This is the comma list of per-type sums from the deliveries query, e.g. "1,5", not a
        // single total.
        values.put("VAR_APOYO_CANTIDAD_TOTAL", valueToString(sEntregas.get("cantidad")));
        values.put("VAR_INFO_APOYO_DETALLE", valueToString(sEntregas.get("apoyo")));
        values.put("VAR_INFO_APOYO_NOTAS", valueToString(sHeader.get("nota_infraestructura")));                // notas de las entregas

        values.put("VAR_INFO_CAPACIT", uncheckedBox);                                // capacitacion
        values.put("VAR_INFO_TALLER", uncheckedBox);                                // taller
        values.put("VAR_CAPACIT_NUM_ASISTENTES", emptyValue);                                // numero de asistentes
        values.put("VAR_TALLER_NUM_ASISTENTES", emptyValue);                                // numero de asistentes
        values.put("VAR_INFO_TEMAS", emptyValue);                                // temas

        // Only a capacitacion value of "1" fills these fields; a tipo_capacitacion other than "1"
        // or "2" leaves both boxes unchecked but still fills the topics.
        if (valueToString(sHeader.get("capacitacion")) != null && valueToString(sHeader.get("capacitacion")).compareTo("1") == 0) {
            switch (valueToString(sHeader.get("tipo_capacitacion"))) {
                case "1":
                    values.put("VAR_INFO_CAPACIT", checkedBox);                           // capacitacion
                    values.put("VAR_CAPACIT_NUM_ASISTENTES", valueToString(sHeader.get("no_asistentes_capacitacion")));                // numero de asistentes
                    break;
                case "2":
                    values.put("VAR_INFO_TALLER", checkedBox);                           // taller
                    values.put("VAR_TALLER_NUM_ASISTENTES", valueToString(sHeader.get("no_asistentes_capacitacion")));                // numero de asistentes
                    break;
            }
            values.put("VAR_INFO_TEMAS", valueToString(sCapacit.get("temas")));         // temas
        }
        values.put("VAR_INFO_SRRC", uncheckedBox);
        values.put("VAR_INFO_BUMA", uncheckedBox);
        values.put("VAR_INFO_AREA_SRRC", uncheckedBox);
        values.put("VAR_INFO_AREA_BUMA", uncheckedBox);
        // valueToString never yields empty text, so the switch always runs; ids "1" to "4" check
        // one box and any other value checks none.
        if (valueToString(sHeader.get("objetivo_muestreo_id")).compareTo("") != 0) {
            switch (valueToString(sHeader.get("objetivo_muestreo_id"))) {
                case "1":   //SRRC
                    values.put("VAR_INFO_SRRC", checkedBox);
                    break;
                case "2":   //BUMA
                    values.put("VAR_INFO_BUMA", checkedBox);
                    break;
                case "3":
                    values.put("VAR_INFO_AREA_SRRC", checkedBox);
                    break;
                case "4":
                    values.put("VAR_INFO_AREA_BUMA", checkedBox);
                    break;
            }
        }
        values.put("VAR_INFO_OBJETIVO_OTRO", valueToString(sHeader.get("otro_objetivo")));

        values.put("VAR_INFO_MUESTRA_FECHA_ENTREGA", valueToString(sHeader.get("fecha_entrega")));
        values.put("VAR_INFO_MUESTRA_FECHA_MUESTREO", valueToString(sHeader.get("fecha_muestreo")));
        values.put("VAR_INTERPRETACION_RESULTADOS", valueToString(sHeader.get("interpretacion")));

        // sMuestras is null when the visit has no active samples, so the ternary passes null and
        // every sample field shows "-".
        values.put("VAR_MUESTRA_MICRO", valueToString((sMuestras == null) ? sMuestras : sMuestras.get("microbiologia_agua")));
        values.put("VAR_MUESTRA_PESADOS", valueToString((sMuestras == null) ? sMuestras : sMuestras.get("mat_pesados")));
        values.put("VAR_MUESTRA_PLAGUICIDAS", valueToString((sMuestras == null) ? sMuestras : sMuestras.get("plaguicidas")));
        values.put("VAR_MUESTRA_2MICRO", valueToString((sMuestras == null) ? sMuestras : sMuestras.get("microbiologia_producto")));
        values.put("VAR_MUESTRA_VIVA", valueToString((sMuestras == null) ? sMuestras : sMuestras.get("viva")));
        values.put("VAR_MUESTRA_INERTE", valueToString((sMuestras == null) ? sMuestras : sMuestras.get("inerte")));

        values.put("VAR_MUESTRA_NOTA", valueToString(sHeader.get("notas_muestra")));
        values.put("VAR_INFO_TECNICO_CLAVE", valueToString(sLocalData.get("clave_autorizacion")));
        values.put("VAR_INFO_TECNICO_NOMBRE", valueToString(sLocalData.get("nombre_tecnico")));
        values.put("VAR_FIRMA_PROFESIONAL", valueToString(sHeader.get("firma_cesave")));
        values.put("VAR_FIRMA_RESPONSABLE", valueToString(sHeader.get("firma_productor")));
        values.put("VAR_INFO_RESPONSABLE_NOMBRE", valueToString(sHeader.get("nombre_responsable")));
    }

    /**
     * Returns the value's own text unless it is null or exactly "null", both shown as emptyValue;
     * an exception from toString also yields emptyValue, so the result is never null, e.g. Integer
     * 5 gives "5".
     */
    public final String valueToString(Object value) {
        try {
            if (value != null) {
                if (!value.toString().equals("null")) {
                    return value.toString();
                }
                return emptyValue;
            }
            return emptyValue;
        } catch (Exception e) {
            e.printStackTrace();
            return emptyValue;
        }
    }

    /**
     * Returns the filled HTML, or null when the asset cannot be read or any step throws.
     */
    public String loadTemplate() {
        String key = "";
        try {
            StringBuilder sb = new StringBuilder();
            InputStream is = null;
            is = context.getAssets().open(templateName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = "";
            // readLine drops line terminators, so the template lines are joined with no separator
            // between them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String replacedHtml = sb.toString();
            reader.close();
            // Tokens are replaced in HashMap order, which is unspecified, so no token may occur
            // inside another token or inside a replacement value, or the result would depend on
            // that order.
            Iterator<String> i = values.keySet().iterator();
            while (i.hasNext()) {
                key = i.next();
                // A token whose value is null stays in the output text unchanged.
                if (values.get(key) != null) {
                    replacedHtml = replacedHtml.replace(key, values.get(key));
                }
            }
            // Appended after all replacements, so text in the observations table is never scanned
            // for tokens.
            if (hasObservations) {
                 replacedHtml += buildObservationsHtml();
             }
            return replacedHtml;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The leading div forces the table onto a new printed page; an empty observations result or
     * any exception yields empty text, so loadTemplate appends nothing.
     */
    public final String buildObservationsHtml() {
        String html = "";
        try {
            try (Cursor observations = database.getObservationsReport(String.valueOf(visitId))) {
                if (observations.moveToFirst()) {
                    html = "<div style='page-break-after:always;'></div>"
                        + cursorReader.buildStripedTable(observations, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }
}
