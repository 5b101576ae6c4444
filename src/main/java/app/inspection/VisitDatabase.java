/*
 * Keeps the on-device SQLite store for field inspection visits: catalogs, visits, visit details,
 * samples, training and local settings. The constructor fills the static tableNames list, and the
 * helper then uses it in onCreate to seed each table from a text asset and in onUpgrade to drop
 * every table before rebuilding. The remaining methods are query helpers that build SQL, run it
 * and return a Cursor, a single string or number, or a success flag. Returned cursors belong to
 * the caller, who must close them. Several helpers close the database after use, so the next call
 * reopens it. Several methods also overwrite the shared lastSql field.
 */
package app.inspection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps a single database file named by the constructor argument. Each helper obtains a connection
 * through getWritableDatabase or getReadableDatabase, so the first such call is what triggers
 * onCreate or onUpgrade.
 */
public class VisitDatabase extends SQLiteOpenHelper {
  /**
   * Static and sized for 26 names, so every new instance rewrites the same shared slots. Its order
   * sets the seeding order in onCreate and the drop order in onUpgrade.
   */
  public static String[] tableNames = new String[26];
  public Context context;
  /**
   * Holds the most recent SQL built by the detail and catalog helpers and by each CREATE statement
   * in onCreate. Because every instance shares this one field, reading it after another call
   * returns that later call's SQL.
   */
  public String lastSql = "";
  public int step = 0;
  /**
   * The initializer value is replaced in the constructor by "unidad_produccion_id". findVisitId
   * splices this column name into its WHERE clause.
   */
  public String unitIdColumn = AppState.unitIdKey;
  public VisitDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    // A null cursor factory is always passed, whatever the factory argument holds. The version
    // number decides when SQLiteOpenHelper calls onUpgrade.
    super(context, name, (SQLiteDatabase.CursorFactory)null, version);
    this.unitIdColumn = "unidad_produccion_id";
    this.context = context;
    this.step = 0;

    // Writes table names into slots 0 to 5 of the shared AppState.fieldNames array, which any code
    // reading that array will then see. The array therefore needs at least six slots, or these
    // assignments throw.
    String[] unidadKey = AppState.fieldNames;
    unidadKey[0] = "cat_empresas";
    this.step = 1;

    unidadKey = AppState.fieldNames;
    unidadKey[1] = "cat_verificaciones_nueva";
    this.step = 2;

    unidadKey = AppState.fieldNames;
    unidadKey[2] = "cat_tipo_visita";
    this.step = 3;

    unidadKey = AppState.fieldNames;
    unidadKey[3] = "tipo_apoyos";
    this.step = 4;

    unidadKey = AppState.fieldNames;
    unidadKey[4] = "tipo_capacitacion";
    this.step = 5;

    unidadKey = AppState.fieldNames;
    unidadKey[5] = "datos_locales";
    this.step = 6;
    this.step = 0;

    // From here unidadKey aliases the static tableNames array, so each assignment below fills the
    // list that onCreate seeds and onUpgrade drops. Only tables with an asset file under db/
    // receive rows.
    unidadKey = tableNames;
    unidadKey[0] = "cat_verificaciones_nueva";
    this.step = 1;

    unidadKey[1] = "cat_empresas";
    this.step = 2;

    unidadKey[2] = "cat_unidad_produccion";
    this.step = 3;

    unidadKey[3] = "cat_modulos_nueva";
    this.step = 4;

    unidadKey[4] = "cat_tipo_cuestion_nueva";
    this.step = 5;

    unidadKey[5] = "cat_tipo_visita";
    this.step = 6;

    unidadKey[6] = "cat_cultivos";
    this.step = 7;

    unidadKey[7] = "muestras_historial";
    this.step = 8;

    unidadKey[8] = "visitas_detalle_historial";
    this.step = 9;

    unidadKey[9] = "capacitacion";
    this.step = 10;

    unidadKey[10] = "tipo_capacitacion";
    this.step = 11;

    unidadKey[11] = "temas_capacitacion";
    this.step = 12;

    unidadKey[12] = "muestras";
    this.step = 13;

    unidadKey[13] = "muestras_visitas";
    this.step = 14;

    unidadKey[14] = "muestras_visitas_historial";
    this.step = 15;

    unidadKey[15] = "muestras_descripcion";
    this.step = 16;

    unidadKey[16] = "tipo_apoyos";
    this.step = 17;

    unidadKey[17] = "datos_locales";
    this.step = 18;

    unidadKey[18] = "complemento_infraestructura";
    this.step = 19;

    unidadKey[19] = "muestra_visita_nueva";
    this.step = 20;

    unidadKey[20] = "cultivos_visitas";
    this.step = 21;

    unidadKey[21] = "comentarios_compromisos";
    this.step = 22;

    unidadKey[22] = "cat_asistencia_tecnica";
    this.step = 23;

    unidadKey[23] = "rel_up_cultivos_local";
    this.step = 24;

    unidadKey[24] = "visitas_nueva";
    this.step =25;

    unidadKey[25] = "visitas_detalle_nueva";
    this.step = 26;

  }


  /**
   * Returns one row per user table, with a constant 1 and the table name, ordered by name. Tables
   * whose name matches any of the given LIKE patterns are kept, so % and _ inside a name act as
   * wildcards. An empty set returns every user table. Null is returned on an SQLite error.
   */
  public Cursor findTables(HashSet<String> tables){
    String query = "(";
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      String sqlFormat = "SELECT 1, name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ";
      Iterator<String> iterator = tables.iterator();

      while(iterator.hasNext()){
        String name = (iterator.next());
        // Each pattern adds "name LIKE 'x' OR ". Later, the trailing "OR " is cut by dropping the
        // last three characters.
        query = query +  "name LIKE '" + name + "' OR ";
      }

      if(tables.isEmpty()){
        sqlFormat =sqlFormat+"ORDER BY name";
      }else{
        // Example: {"muestras"} builds "(name LIKE 'muestras' OR ", which becomes "(name LIKE
        // 'muestras' )" and is appended after " AND ". The text "ORDER BY name" follows with no
        // space needed, because of the closing parenthesis.
        query = query.substring(0,  query.length() -3) + ")";
        sqlFormat = sqlFormat + " AND " + query + "ORDER BY name";
      }


      return cursor = db.rawQuery(sqlFormat,(String[]) null);

    } catch (SQLiteException e) {
      e.printStackTrace();
      return cursor;
    }


  }
  /**
   * Returns firma_cesave from the newest visit, by id, whose status is 1 or 2. It returns null
   * when no such visit exists or when any exception occurs. try-with-resources closes the cursor
   * on every path.
   */
  public String getOpenVisitSignature() {
    SQLiteDatabase db = this.getReadableDatabase();

    try (Cursor c = db.rawQuery("SELECT *  FROM visitas_nueva WHERE status IN (1,2)  ORDER BY id DESC LIMIT 1 ",null)) {
      return c.moveToFirst()?c.getString(c.getColumnIndex("firma_cesave")):null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

  /**
   * MAX is an aggregate, so one row always comes back. When the unit has no visit with status 1 or
   * 2, that row's value is NULL and the method returns null. MAX compares fecha as text, so the
   * result is the latest date only while fechas are stored in a sortable form such as yyyy-MM-dd.
   */
  public String getLastVisitDate(String upId) {
    SQLiteDatabase db = this.getReadableDatabase();
    String query = "SELECT  MAX(fecha) as ultima FROM visitas_nueva WHERE  unidad_produccion_id = ? AND status IN (1,2) ";
    try (Cursor c = db.rawQuery(query, new String[]{upId})) {
      return c.moveToFirst()?c.getString(0):null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

  /**
   * Has three outcomes: the name of the row whose id equals rowId, "" when no row matches, or "-1"
   * on an SQLite error. tabla and rowId are pasted into the SQL as given. The database is closed
   * afterwards and reopens on the next call.
   */
  public String getNameById(String tabla, String rowId) {
    String val;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      Cursor c = db.rawQuery("SELECT name from " + tabla + " WHERE id = " + rowId + " LIMIT 1 ", null);
      if (c.moveToFirst()) {
        do {
          val =c.getString(0);
        } while(c.moveToNext());
      } else {
        val = "";
      }

      c.close();
      db.close();
    } catch (SQLiteException e) {
      e.printStackTrace();
      val = "-1";
    }
    return val;

  }


  public Cursor getVerificationsByModule(String idModulo, String idTipoCuestion) {
    // Builds a label of the form "punto - name" and sorts by punto, then by that label. punto is a
    // text column in cat_verificaciones_nueva, so the sort is lexical: "10" comes before "2".
    String query = "SELECT id, punto || ' - ' || name  as name FROM cat_verificaciones_nueva WHERE modulo_id = ? AND tipo_cuestion_id = ? ORDER BY punto ASC, 2";
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery(query, new String[]{idModulo, idTipoCuestion});


    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * idRow is appended unquoted, so it must already be a valid SQL value. The method returns null
   * if the query cannot be prepared.
   */
  public Cursor getRowById(String table, String idRow) {
    String query = " SELECT * FROM " + table + " WHERE id = "+ idRow;
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery(query, (String[])null);


    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * value is appended exactly as given. A text value must arrive with its own quotes, for example
   * "'abc'". Unquoted text is treated as a column name or causes an SQL error, which makes the
   * method return null.
   */
  public Cursor getRowByColumn(String table, String columnName, String value) {
    String query = " SELECT * FROM " + table + " WHERE " + columnName + " = " + value;
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery(query, (String[])null);
    } catch (SQLiteException e) {
      e.printStackTrace();
    }

    return cursor;
  }

  /**
   * Copies every map entry except the key "id" into the new row, so SQLite assigns the primary
   * key. Only the exact lowercase key "id" is dropped, while updateRows drops "ID" too. The method
   * returns the new rowid, or -1 when insertOrThrow fails (for example on a constraint) or any
   * other exception occurs.
   */
  public long insertRow(String table, Map<String, String> row) {
    long rowId = -1L;

    try {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues newRecord = new ContentValues();
      Iterator<String> iterator = row.keySet().iterator();

      while(iterator.hasNext()) {
        String key = iterator.next();
        if (key.compareTo("id") != 0) {
          newRecord.put(key, row.get(key));
        }
      }

      rowId = db.insertOrThrow(table, (String) null, newRecord);
      db.close();
    } catch (Exception e) {
      e.printStackTrace();
      rowId = -1L;
    }

    return rowId;
  }

  /**
   * Returns every visita whose status equals the given integer. The result is null on an SQL
   * error.
   */
  public Cursor getVisitsByStatus(int status) {
    Cursor cursor = null;

    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery("SELECT * FROM visitas_nueva WHERE status = "+status, (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * The table name is matched without regard to case. "LOCATIONS" and "RECORDS" select fixed
   * columns under display labels, and any other name falls back to SELECT * filtered by id. The
   * chosen SQL is left in lastSql.
   */
  public Cursor getDetailQuery(String tablaDetalle, String rowId) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      String capitalDetalle = tablaDetalle.toUpperCase();
      switch (capitalDetalle){
        case "LOCATIONS":
          lastSql = "SELECT  id,  name as 'C\u00f3digo',  program_id as 'Programa ID',  program_name as 'Programa',  fld_city_name as 'Campo/Comunidad',  trap_type_id as 'Tipo Trampa ID',  trap_type_name as 'Tipo Trampa',  lure_id as 'Atrayente ID',  lure_name as 'Atrayente',  problem_id as 'Problema ID',  problem_name as 'Problema',  latitude as 'Latitud',  longitude as 'Longitud',  table_id as 'Tabla ID',  status  FROM locations  WHERE id = "+ rowId;
          break;
        case "RECORDS":
          // The RECORDS query reads visitas_nueva and translates status 1, 2 and 3 into display
          // text. The LEFT JOIN on the unit replaces a missing unit with "(id) N". The INNER JOINs
          // to actions and phenology drop any visit that lacks a matching row in either table.
          lastSql = "SELECT t.datetime_cel as Fecha_Hora, t.datetime_satellite as Hora_Sat, CASE WHEN u. name IS NOT NULL THEN u. name ELSE '(id) ' || t.unidad_produccion_id  END as Ubicacion,  t.longitude as Longitud, t.latitude as Latitud, t.accuracy as Precisi\u00f3n, t.distance_location as Distancia_a_Trampa, CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, act.description as Actividad, fen.description as Fenologia, t.table_id, t.capture as Captura FROM visitas_nueva as t LEFT JOIN cat_unidad_produccion as u ON t.unidad_produccion_id = u.id AND t.table_id = u.table_id INNER JOIN actions as act on act.action_id = t.action_id INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id WHERE t.id = "+rowId;
          break;
        default:
          lastSql = " SELECT * FROM " + tablaDetalle + " as t WHERE id = "+rowId+" ";
      }
      cursor = db.rawQuery(lastSql, (String[])null);
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * Works like getDetailQuery, but tableId narrows only the LOCATIONS case. The RECORDS and
   * default cases ignore it, and the RECORDS projection leaves out t.table_id.
   */
  public Cursor getDetailQueryForTable(String tablaDetalle, String rowId, String tableId) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      String capitalDetalle = tablaDetalle.toUpperCase();
      switch (capitalDetalle){
        case "LOCATIONS":
          lastSql = "SELECT  id,  name as 'C\u00f3digo',  program_id as 'Programa ID',  program_name as 'Programa',  fld_city_name as 'Campo/Comunidad',  trap_type_id as 'Tipo Trampa ID',  trap_type_name as 'Tipo Trampa',  lure_id as 'Atrayente ID',  lure_name as 'Atrayente',  problem_id as 'Problema ID',  problem_name as 'Problema',  latitude as 'Latitud',  longitude as 'Longitud',  table_id as 'Tabla ID',  status  FROM locations  WHERE id = "+ rowId+" AND table_id = "+tableId;
          break;
        case "RECORDS":
          lastSql = "SELECT t.datetime_cel as Fecha_Hora, t.datetime_satellite as Hora_Sat, CASE WHEN u. name IS NOT NULL THEN u. name ELSE '(id) ' || t.unidad_produccion_id  END as Ubicacion,  t.longitude as Longitud, t.latitude as Latitud, t.accuracy as Precisi\u00f3n, t.distance_location as Distancia_a_Trampa, CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status, act.description as Actividad, fen.description as Fenologia, t.capture as Captura FROM visitas_nueva as t LEFT JOIN cat_unidad_produccion as u ON t.unidad_produccion_id = u.id AND t.table_id = u.table_id INNER JOIN actions as act on act.action_id = t.action_id INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id WHERE t.id = "+rowId;
          break;
        default:
          lastSql = " SELECT * FROM " + tablaDetalle + " as t WHERE id = "+rowId+" ";
      }
      cursor = db.rawQuery(lastSql, (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * cat_modulos_nueva, matched without regard to case, returns the label "punto - name" plus
   * status, sorted by the integer punto. Any other table returns id and name sorted by name. The
   * SQL used is kept in lastSql.
   */
  public Cursor getCatalogCursor(String tablaCatalogo) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      String capitalTabla = tablaCatalogo.toUpperCase();
      switch (capitalTabla){
        case "CAT_MODULOS_NUEVA":
          lastSql = "SELECT id, punto || ' - ' || name as name, status FROM " + tablaCatalogo + " ORDER BY punto,2 ";
          break;
        default:
          lastSql = "SELECT id, name from " + tablaCatalogo + " order by 2";
      }
      cursor = db.rawQuery(lastSql, (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }


  /**
   * ACTIONS and PHENOLOGY alias their own key column as id, so callers always read the key from
   * "id". Only CAT_UNIDAD_PRODUCCION is sorted, by the requested column, and other tables come
   * back in storage order.
   */
  public Cursor getCatalogWithColumn(String tablaCatalogo, String columnCatalog) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getReadableDatabase();
      String capitalTabla = tablaCatalogo.toUpperCase();
      switch (capitalTabla){
        case "ACTIONS":
          lastSql = "SELECT action_id as id, "+ columnCatalog +" FROM " + tablaCatalogo;
          break;
        case "PHENOLOGY":
          lastSql = "SELECT phenology_id as id, "+ columnCatalog +" FROM " + tablaCatalogo;
          break;
        case "CAT_UNIDAD_PRODUCCION":
          lastSql = "SELECT id, "+ columnCatalog +" FROM " + tablaCatalogo+" ORDER BY 2 " ;
          break;
        default:
          lastSql = "SELECT id, "+ columnCatalog +" FROM " + tablaCatalogo;
      }
      cursor = db.rawQuery(lastSql, (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }


  /**
   * The INNER JOIN means a unit whose empresa_id matches no company yields an empty cursor.
   * Otherwise the unit's columns come back with the company name added as empresa_name.
   */
  public Cursor getUnitWithCompany(String upId) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery
          ("SELECT T.*, E.name as empresa_name FROM  cat_unidad_produccion as T "
              + " INNER JOIN cat_empresas as E on T.empresa_id = E.id "
              + "   WHERE T.id = ?", new String[]{upId});

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }


  /**
   * visitId is bound as a parameter. Extra column filters come from buildWhereClause as escaped
   * text literals. The cursor holds a single row containing the count.
   */
  public Cursor countVisitDetails(String visitId, Map<String, String> datos) {
    Cursor cursor = null;
    String query = " SELECT count(1) FROM visitas_detalle_nueva WHERE visita_id = ?" + this.buildWhereClause(datos);
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery(query, new String[]{visitId});

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  public Cursor countRows(String table, boolean onlyActives) {
    Cursor cursor = null;
    // The query starts with "WHERE 1 = 1" so that this optional filter can always be attached with
    // AND. The count is exposed under the column name Cuenta.
    String activesOnly =onlyActives ? " AND status = 1 ": "";
    try {
      SQLiteDatabase db = this.getReadableDatabase();
      String query = "SELECT COUNT(1) AS Cuenta FROM "+table+" WHERE 1 = 1 "+activesOnly;
      cursor = db.rawQuery(query, (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * Runs any caller-supplied statement that returns rows. It returns null when SQLite rejects the
   * statement.
   */
  public Cursor rawQuery2(String customQuery) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery(customQuery, (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }
  /**
   * functionName names an SQL aggregate applied to fecha. For example, "MIN" gives the earliest
   * stored visit date and "MAX" the latest. The method returns null only on an SQLite error.
   */
  public String getDateByFunction(String functionName) {
    String query = "SELECT " + functionName + "(fecha) as Fecha FROM visitas_nueva";
    SQLiteDatabase db = null;
    try {
      db = this.getWritableDatabase();
      Cursor c = db.rawQuery(query, (String[])null);
      // Without a date (no visits), today's date is returned instead
      String date = c.moveToFirst() && !c.isNull(0)?c.getString(0):new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
      c.close();
      return date;
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return null;
  }


  public Cursor getObservationsReport(String visitId) {
    // Only rows whose detail has tipo_observacion_id 2 are reported. A detail is reported only
    // when its visit, verification, module and unit rows all exist, because every join is INNER.
    String query = "SELECT VD.fechaHora as Fecha,CM.name as 'M\u00f3dulo',CV.name as 'Verificaci\u00f3n',CASE WHEN VD.tipo_observacion_id = 1 THEN 'OK' ELSE VD.observacion END as 'Observaci\u00f3n', CASE WHEN VD.tipo_observacion_id = 1 THEN 'N/A' ELSE VD.recomendacion END as 'Recomendaci\u00f3n'  FROM visitas_nueva AS V INNER JOIN visitas_detalle_nueva AS VD ON VD.visita_id = V.id INNER JOIN cat_verificaciones_nueva AS CV ON VD.verificacion_id = CV.id INNER JOIN cat_unidad_produccion AS CUP ON V.unidad_produccion_id = CUP.id INNER JOIN cat_modulos_nueva AS CM ON VD.modulo_id = CM.id WHERE V.id = ? AND VD.tipo_observacion_id = 2 ";
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getReadableDatabase();
      cursor = db.rawQuery(query, new String[]{visitId});

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * Uses the unit's empresa_id to find the company name. It returns "" when the unit or company is
   * missing and "-1" on an SQLite error, and it closes the database afterwards.
   */
  public String getCompanyName(String upId) {
    String val;
    try {
      SQLiteDatabase db = this.getWritableDatabase();

      Cursor c = db.rawQuery("SELECT cat_empresas.name FROM cat_empresas INNER JOIN cat_unidad_produccion ON cat_unidad_produccion.empresa_id = cat_empresas.id WHERE cat_unidad_produccion.id = ? LIMIT 1 ", new String[]{upId});
      if (c.moveToFirst()) {
        do {
          val =c.getString(0);
        } while(c.moveToNext());
      } else {
        val = "";
      }

      db.close();
    } catch (SQLiteException e) {
      e.printStackTrace();
      val = "-1";
    }
    return val;

  }

  /**
   * Follows the same path as getCompanyName but returns cat_empresas.id, with the same "" and "-1"
   * outcomes.
   */
  public String getCompanyId(String upId) {
    String val;
    try {
      SQLiteDatabase db = this.getWritableDatabase();

      Cursor c = db.rawQuery("SELECT cat_empresas.id "
          + "FROM cat_empresas "
          + "INNER JOIN cat_unidad_produccion ON cat_unidad_produccion.empresa_id = cat_empresas.id "
          + "WHERE cat_unidad_produccion.id = ? "
          + "LIMIT 1 ", new String[]{upId});
      if (c.moveToFirst()) {
        do {
          val =c.getString(0);
        } while(c.moveToNext());
      } else {
        val = "";
      }

      db.close();
    } catch (SQLiteException e) {
      e.printStackTrace();
      val = "-1";
    }
    return val;

  }

  public Cursor getVisitSummary(String idVisita) {
    // Each mod_N sums 1 for every active finding (tipo_observacion_id 2) and 0 for every active OK
    // answer in module N. The result is therefore the finding count, 0 when only OK answers exist,
    // and NULL when the module has no active answers. Example: module 3 with two active findings
    // and one active OK gives mod_3 = 2. Modules 1 to 15 and 17 get a column. tiene_observaciones
    // applies the same rule across all modules. The LEFT JOINs keep a visit with no details as one
    // row in which every sum is NULL.
    String query = "SELECT visitas_nueva.*,cc.name as comentario_compromiso_name,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 1 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 1 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_1,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 2 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 2 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_2,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 3 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 3 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_3,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 4 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 4 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_4,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 5 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 5 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_5,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 6 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 6 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_6,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 7 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 7 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_7,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 8 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 8 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_8,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 9 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 9 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_9,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 10 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 10 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_10,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 11 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 11 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_11,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 12 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 12 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_12,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 13 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 13 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_13,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 14 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 14 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_14,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 15 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 15 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_15,SUM(CASE WHEN visitas_detalle_nueva.`modulo_id` = 17 AND visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`modulo_id` = 17 AND visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS mod_17, SUM(CASE WHEN visitas_detalle_nueva.`tipo_observacion_id` = 2 AND visitas_detalle_nueva.`status` = 1 THEN 1 WHEN visitas_detalle_nueva.`tipo_observacion_id` = 1 AND visitas_detalle_nueva.`status` = 1 THEN 0 ELSE NULL END) AS tiene_observaciones FROM visitas_nueva LEFT JOIN visitas_detalle_nueva ON visitas_nueva.`id` = visitas_detalle_nueva.`visita_id` LEFT JOIN comentarios_compromisos cc ON visitas_nueva.`comentario_compromiso_id` = cc.`id` WHERE visitas_nueva.id =   "+idVisita+" GROUP BY visitas_nueva.id  ";
    try {
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor cursor = db.rawQuery(query, (String[])null);
      // The cursor is returned already positioned on its single row. null is returned when no
      // visit has this id.
      return cursor.moveToFirst()?cursor:null;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Drops the key "id" and updates the row whose id is given. The method returns true only when
   * exactly one row changed, and false when none matched or an exception occurred.
   */
  public boolean updateRowById(String tableName, int id, Map<String, String> upRow) {
    boolean updated = false;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      Iterator<String> iterator = upRow.keySet().iterator();
      while(iterator.hasNext()) {
        String key = iterator.next();
        if (key.compareTo("id") != 0) {
          cv.put(key, upRow.get(key));
        }
      }
      updated = db.update(tableName, cv, " id="+id,  (String[])null) == 1;
      db.close();
    } catch (Exception e) {
      e.printStackTrace();
      updated = false;
    }
    return updated;
  }

  /**
   * Builds the UPDATE text by hand. Each value passes through sqlEscapeString, which wraps it in
   * single quotes and doubles any quote inside. String.valueOf turns a null map value into the
   * text 'null'. The method returns true whenever execSQL did not throw, whatever the number of
   * rows affected. An empty where map updates every row.
   */
  public boolean updateRows(String table, Map<String, String> values, Map<String, String> where) {
    boolean updated = false;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      String sqlOrig = "UPDATE " + table + " SET ";
      Iterator<String> iterator = values.keySet().iterator();
      while(iterator.hasNext()) {
        String key = iterator.next();
        if (key.toLowerCase().compareTo("id") != 0) {
          sqlOrig = sqlOrig + " " + key + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(values.get(key))) + ",";
        }
      }
      // Strips the trailing comma. Example: values {status:"2"} and where {visita_id:"5"} produce
      // "UPDATE t SET  status = '2' WHERE 1 = 1  AND visita_id = '5' ". If values is empty or
      // holds only id, the SET clause ends up with no assignments, execSQL throws, and the method
      // returns false.
      sqlOrig = sqlOrig.substring(0, sqlOrig.length() - 1) + " WHERE 1 = 1 ";
      sqlOrig+=this.buildWhereClause(where);
      Log.d("UPD",sqlOrig);
      db.execSQL(sqlOrig);
      updated=true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return updated;
  }


  /**
   * Sets a single column of one visit and stamps updated with the current local time as yyyy-MM-dd
   * HH:mm:ss. It returns true only when exactly one visit matched visitId.
   */
  public boolean updateVisitField(String visitId, String nombreCampo, String valorCampo) {
    boolean updated = false;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put(nombreCampo, valorCampo);
      cv.put("updated", DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString());
      updated = db.update("visitas_nueva", cv, "id = ?", new String[]{visitId}) == 1;
      db.close();
    } catch (Exception e) {
      e.printStackTrace();
      updated = false;
    }
    return updated;
  }


  /**
   * Lists the unit's history entries that have no fecha_final, meaning NULL or an empty string.
   * Each entry carries its module and verification point for display. The cursor comes back
   * positioned on the first row, or null when there are none or on error.
   */
  public Cursor getVisitDetailHistory(String upId) {
    try {

      String query = " SELECT vdh.id, vdh.fecha_inicio as 'Fecha Inicio', cm.name as 'M\u00f3dulo', cv.punto as 'Punto', "
          + "vdh.observacion as 'Observaci\u00f3n', vdh.recomendacion as 'Recomendaci\u00f3n' FROM visitas_detalle_historial vdh "
          + "INNER JOIN cat_verificaciones_nueva cv ON vdh.verificacion_id = cv.id "
          + "INNER JOIN cat_modulos_nueva cm ON cv.modulo_id = cm.id "
          + "WHERE vdh.up_id = ? AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";
      Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{upId});
      return cursor.moveToFirst()?cursor:null;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /** Open follow-ups of a unit: verificacion_id, observacion and recomendacion. Null when none. */
  public Cursor getOpenFollowUps(String upId) {
    try {
      String query = " SELECT vdh.verificacion_id, vdh.observacion, vdh.recomendacion FROM visitas_detalle_historial vdh "
          + "WHERE vdh.up_id = ? AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '') ";
      Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{upId});
      return cursor.moveToFirst()?cursor:null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * where is handed to SQLiteDatabase.delete as raw text, and null deletes every row of the table.
   * The method returns true only when at least one row was removed, and it closes the database
   * afterwards.
   */
  public boolean deleteRows(String table, String where) {
    boolean deleted = false;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      int deletedCount = db.delete(table,where,(String[])null);
      db.close();
      deleted = deletedCount > 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return deleted;
  }

  /**
   * Runs a single statement that returns no rows. The method returns true unless SQLite throws,
   * and it closes the database afterwards.
   */
  public boolean execSql(String query) {
    boolean ok = false;

    try {
      SQLiteDatabase db = this.getWritableDatabase();
      db.execSQL(query);
      db.close();
      ok = true;

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return ok;
  }

  public float getVisitGrade(String visitId) {
    try {
      // For tipo_visita_id 6 the grade is 100 minus 0.66 per active finding (status 1,
      // tipo_observacion_id 2). Five findings give 100 - 3.3 = 96.7, and none give 100, because
      // COUNT skips the NULL ids that the LEFT JOIN produces. Other visit types take the unit's
      // porcentaje_implementacion. The INNER JOIN needs the unit to exist.
      String query = " SELECT   CASE WHEN vn.tipo_visita_id IN (6) THEN 100 - (COUNT(vdn.id) * .66)   ELSE cup.porcentaje_implementacion  END as calif   FROM visitas_nueva vn   INNER JOIN cat_unidad_produccion cup on vn.unidad_produccion_id = cup.id  LEFT JOIN visitas_detalle_nueva vdn on vdn.visita_id = vn.id AND vdn.status = 1 AND vdn.tipo_observacion_id = 2  WHERE   vn.id = ?";
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor c = db.rawQuery(query, new String[]{visitId});
      // Yields 0 when no row is returned and -1 when an exception is caught.
      float grade = c.moveToFirst()?c.getFloat(0):0.0F;
      c.close();
      db.close();
      return grade;
    } catch (Exception e) {
      e.printStackTrace();
      return -1.0F;
    }
  }

  /**
   * Returns the named column from the first matching row, or "" when none matches. Keys are pasted
   * in as column names and values are bound as parameters. Every filter starts from WHERE 1 = 1,
   * so an empty map reads the first row. This method has no try block, so SQL errors reach the
   * caller.
   */
  public String getValueWhere(String querySource, String queryColumn, Map<String, String> whereClause) {
    String query = " SELECT " + queryColumn + " FROM " + querySource + " WHERE 1 = 1 ";
    List<String> args = new ArrayList<>();
    Iterator<String> iterator = whereClause.keySet().iterator();
    while(iterator.hasNext()) {
      String key = iterator.next();
      query += " AND " + key + " = ?";
      args.add(String.valueOf(whereClause.get(key)));
    }
    Cursor c = this.getReadableDatabase().rawQuery(query, args.toArray(new String[0]));
    return c.moveToFirst()?c.getString(c.getColumnIndex(queryColumn)):"";

  }

  public String getTableColumns(String tableName) {
    String query = " PRAGMA table_info('" + tableName + "')";
    String columns = "";

    try {
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor c = db.rawQuery(query,null);
      if(c.moveToFirst()){
        do{
          columns = columns + " " + c.getString(c.getColumnIndex("name")) + ",";
        } while(c.moveToNext());

        columns = columns.substring(0, columns.length() - 1);
      }
    } catch (SQLiteException e) {
      e.printStackTrace();
    }

    return columns;
  }

  @Override
  public void onCreate(SQLiteDatabase sqdb) {
    try {
      this.lastSql = "CREATE TABLE IF NOT EXISTS visitas_nueva(id  INTEGER PRIMARY KEY AUTOINCREMENT,  ano  INT ,  fecha  TEXT ,  fechaHora  TEXT ,  hora_sat  TEXT ,  user_id  INT ,  id_bd_cel  INT ,  imei  TEXT ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  empresa_id  INT ,  unidad_produccion_id  INT ,  tipo_visita_id  INT ,  num_observaciones  INT ,  responsable_id  INT ,  status  INT ,  firma_cesave  TEXT ,  firma_productor  TEXT ,  created  TEXT ,  updated  TIMESTAMP DEFAULT CURRENT_TIMESTAMP,  cultivo_id  INT ,  fecha_visita_proxima  TEXT ,  fecha_visita_anterior  TEXT ,  atendio_recomendaciones  INT ,  comentario_compromiso_id  INT ,  capacitacion  INT ,  tipo_capacitacion  INT ,  no_asistentes_capacitacion  INT ,  apoyo  INT ,  muestra  INT ,  method  INT ,  fecha_muestreo  TEXT ,  fecha_entrega  TEXT ,  positivo  INT ,  interpretacion  TEXT ,  folio  TEXT ,  img_uno  TEXT ,  img_dos  TEXT ,  nota_infraestructura  TEXT ,  notas_muestra  TEXT ,  objetivo_muestreo_id  INT ,  otro_objetivo  TEXT , nombre_responsable  TEXT,comentario  TEXT,secuencial int ,pct_implementacion real ,fechahora_inicio  TIMESTAMP,fechahora_fin  TIMESTAMP)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS visitas_detalle_nueva(id integer primary key autoincrement,visita_id int,fecha text,fechaHora text,longitud real,latitud real,hora_sat text,imei text,accuracy real,distancia_qr real,modulo_id int,verificacion_id int,observacion text,recomendacion text,tipo_observacion_id int,tipo_cuestion_id int,status int);";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_verificaciones_nueva (id integer primary key ,name text,modulo_id int,tipo_cuestion_id int,punto text,created text,updated text,status int)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_empresas (id integer primary key ,name text ,direccion text ,created text ,updated text ,short_name text ,status int)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_unidad_produccion (id integer primary key ,name text ,tipo_up_id int ,empresa_id int ,latitud real ,longitud real ,razon_social text ,rfc text ,registro text ,curp text ,localidad text ,municipio text ,porcentaje_implementacion real ,zona_id int ,clave text ,municipio_id int ,fecha_reconocimiento text ,fecha_ultima_visita text ,status int DEFAULT 1,created text ,updated text )";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_modulos_nueva (id integer primary key ,name text ,punto int,created TEXT,updated TEXT,status int)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_tipo_cuestion_nueva (id integer primary key ,name text ,punto int,status int)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_tipo_visita (id integer primary key ,name text ,created text ,updated text ,status int)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_cultivos (id integer primary key ,name text ,status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP )";
      sqdb.execSQL(this.lastSql);


      this.lastSql = "CREATE TABLE IF NOT EXISTS muestras_historial (id  INT ,  visita_id  INT ,  up_id  INT ,  tipo_muestra_id  INT ,  resultado_muestra_id  INT ,  status  INT ,  created  TEXT ,  modified  TEXT ,  laboratorio_id  INT ,  tipo_destino_id  INT ,  ano  INT ,  cantidad  INT ,  user_id  INT ,  folio  TEXT ,  estatus_muestras  INT)  ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS visitas_detalle_historial (id integer primary key ,up_id text ,visita_id int,visita_detalle_id int,verificacion_id int,fecha_inicio text,fecha_final text,imei text,observacion text,recomendacion text,status int)";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS capacitacion (id integer primary key autoincrement,visita_id  INT ,  tema_id  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP )";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS tipo_capacitacion (id  INT primary key,  name  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);
      this.lastSql = "CREATE TABLE IF NOT EXISTS temas_capacitacion (id  INT primary key,  name  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS muestras (id integer primary key autoincrement,  visita_id  INT ,  material_id  INT ,  tipo_analisis_id  INT ,  num_muestras  INT ,  nota_tipo_muestra  TEXT ,  objetivo_muestreo_id  INT ,  fecha_muestreo  TEXT ,  fecha_entrega  TEXT ,  resultado_muestra_id  INT ,  status  INT ,  created  TEXT ,  laboratorio_id  INT ,  tipo_destino_id  INT ,  nota  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP )";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS muestras_visitas (id  INTEGER  PRIMARY KEY ,visita_id  INTEGER ,up_id  INTEGER ,tipo_muestra_id  INTEGER ,resultado_muestra_id  INTEGER ,status  INTEGER ,created  DATETIME ,modified  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP ,laboratorio_id  INTEGER ,tipo_destino_id  INTEGER ,ano  INTEGER ,cantidad  INTEGER ,user_id  INTEGER ,folio  TEXT ,estatus_muestras  INTEGER ,lugar_muestreo  TEXT ,temperatura_muestra  INTEGER ,contenedor  TEXT )";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS muestras_visitas_historial (id  INT ,  visita_id  INT ,  up_id  INT ,  tipo_muestra_id  INT ,  resultado_muestra_id  INT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP,  laboratorio_id  INT ,  tipo_destino_id  INT ,  ano  INT ,  cantidad  INT ,  user_id  INT ,  folio  TEXT ,  estatus_muestras  INT) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS muestras_descripcion (id integer primary key autoincrement,  muestra_id  INT ,  fecha_hora  TEXT ,  descripcion  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ,  resultado_id  INT ,  observaciones_lab  TEXT )  ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS tipo_apoyos (id  INT ,  name  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS datos_locales (id integer primary key autoincrement,  nombre_tecnico  TEXT ,  clave_autorizacion  TEXT ,  titulo_comite  TEXT ,  logo_comite  TEXT ,  iniciales  TEXT ,  personal_id  int,  ultimo_folio  int ,  status  INT DEFAULT 1,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS complemento_infraestructura (id integer primary key autoincrement,  indice int,  visita_id int,  apoyo_id int,  cantidad int,  nota TEXT,  status int,  modified  TEXT DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS muestra_visita_nueva (id integer primary key autoincrement,  visita_id  INT ,  microbiologia_agua  INT ,  metales_agua  INT ,  microbiologia_producto  INT ,  plaguicida_producto  INT ,  viva_superficie  INT ,  inerte_superficie  INT ,  objetivo_muestreo_id  INT ,  notas  TEXT ,  otro_objetivo  TEXT ,  status  INT ,  created  TEXT , modified TEXT DEFAULT CURRENT_TIMESTAMP) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS cultivos_visitas (id integer primary key autoincrement,  visita_id  int,  cultivo_id  int,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);

      this.lastSql = "CREATE TABLE IF NOT EXISTS comentarios_compromisos (id  INT ,  name  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);
      this.lastSql = "CREATE TABLE IF NOT EXISTS cat_asistencia_tecnica (id  INT ,  name  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);
      this.lastSql = "CREATE TABLE IF NOT EXISTS rel_up_cultivos_local (id  INT ,  up_id  INT ,  cultivo_id  INT ,  pct_implementacion  INT ,  fecha_reconocimiento  TEXT ,  status  INT ,  created  TEXT ,  modified  TEXT  DEFAULT CURRENT_TIMESTAMP ) ";
      sqdb.execSQL(this.lastSql);

      // Seeding follows the order of tableNames, so the constructor must have filled it, as it
      // does before any database is opened. A table with no asset file makes loadSeedData return
      // false, and the loop moves on.
      String[] tables = tableNames;
      for(int i = 0; i < tables.length; i++)
      {
        loadSeedData(sqdb, tables[i]);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqdb, int old, int newVersion) {
    try {
      String[] permString = tableNames;
      int executionQty = permString.length;

      for(int e = 0; e < executionQty; e++) {
        String permissionStr = permString[e];
        sqdb.execSQL("drop table if exists " + permissionStr + ";");
      }
      this.onCreate(sqdb);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Turns each entry into " AND key = 'value' ", escaped through sqlEscapeString, and returns ""
   * for an empty map. For example, {status: 1} becomes " AND status = '1' ". Against a numeric
   * column, SQLite applies the column's numeric affinity to the quoted literal, so such a filter
   * still matches. Callers append the result after a WHERE clause that already exists.
   */
  public String buildWhereClause(Map<String, String> values) {
    int mapSize = values.size();
    String whereClause = "";
    if(mapSize>0){
      Iterator<String> iterator = values.keySet().iterator();
      while(iterator.hasNext()) {
        String key = iterator.next();
        whereClause=whereClause+" AND "+ key +" = "+ DatabaseUtils.sqlEscapeString(String.valueOf(values.get(key)))+" ";
      }
    }
    return whereClause;
  }

  public int nextFolio(String nowYear) {
    SQLiteDatabase db = this.getReadableDatabase();
    // Takes the larger of datos_locales.ultimo_folio and the highest secuencial among visits in
    // the given year, then adds one. Example: ultimo_folio 40 and a highest secuencial of 57 give
    // 58. The method returns 0 if the query throws.
    String query = "SELECT MAX(A.sec) From (SELECT (ultimo_folio/1) as sec FROM datos_locales  UNION  SELECT MAX(secuencial/1) as sec FROM visitas_nueva WHERE secuencial IS NOT NULL AND ano = ? ) as A ";
    int maxFolio = 0;
    try {
      Cursor c = db.rawQuery(query, new String[]{nowYear});
      try {
        maxFolio = c.moveToFirst()?(c.getInt(0)+1):1;
      } finally {
        c.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return maxFolio;
  }

  // Seeds a table from assets/db/<table>.txt: the first line holds the column names,
  // the following '|'-separated lines are inserted in batches of 200 rows.
  public boolean loadSeedData(SQLiteDatabase db, String table) {
    // The return value is true once the asset has been read, even when the file is empty or holds
    // only a header. It is false when the asset cannot be opened (IOException) or when a batch
    // fails (SQLiteException). Batches that follow a failed one are not run.
    boolean loaded = false;

    try {
      HashMap<Integer, String> scriptSet = new HashMap<>();
      try {
        InputStream seedStream = context.getAssets().open("db/"+table+".txt");

        // available() of 0 treats the asset as empty, so nothing is inserted.
        if(seedStream.available()>0) {
          BufferedReader seedStreamReader = new BufferedReader(new InputStreamReader(seedStream, "UTF-8"));
          String line;
          String[] vars;
          boolean headers = true;
          String sql = "";
          String sqlHeaders = "";
          int logs = 0;
          while((line = seedStreamReader.readLine()) != null){
            // The limit of -1 keeps trailing empty fields. A line ending in '|' therefore still
            // has one value per header column.
            vars = line.split("\\|", -1);

            if(headers){
              sql = "INSERT INTO "+table+" ( ";
              for (int i = 0; i < vars.length; i++) {
                // Double quotes are removed from each header name. The names are joined into the
                // column list of a shared INSERT prefix, which is kept in sqlHeaders so each new
                // batch can reuse it.
                sql = sql + vars[i].replace("\"", "") + ",";
              }
              sql = sql.substring(0, sql.length()-1) + ")  VALUES ";
              sqlHeaders = sql;
              headers = false;
            }else{
              String values = "(";
              for (int i = 0; i < vars.length; i++) {
                // Every field becomes a quoted literal, so an empty field is stored as '' and
                // never as NULL. The sequence \*n is removed, <BR> becomes the two characters
                // backslash and n, double quotes are dropped, and single quotes are doubled to
                // keep the literal intact.
                values = values+"'" + vars[i].replace("\\*n", "").replace("\"","").replace("<BR>","\\n").replace("'", "''")+ "'"+",";
              }
              values = values.substring(0, values.length()-1);
              values = values + ")" + ",";
              sql = sql + values;
              logs++;
              // At 200 rows the trailing comma becomes a semicolon and the batch is stored.
              // Example: 450 data lines give three INSERT statements, holding 200, 200 and 50
              // rows.
              if(logs == 200){
                sql=sql.substring(0,sql.length()-1)+";";
                scriptSet.put(scriptSet.size() + 1, sql);
                sql = sqlHeaders;
                logs = 0;
              }
            }

          }

          // Flushes the last partial batch. A file with only a header sets no batch.
          if(logs>0){
            sql=sql.substring(0,sql.length()-1)+";";
            scriptSet.put(scriptSet.size() + 1, sql);
          }

          Iterator<Integer> iKeys = scriptSet.keySet().iterator();
          while(iKeys.hasNext()){
            db.execSQL(scriptSet.get(iKeys.next()));
          }

        }
        seedStream.close();


        loaded = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (SQLiteException e) {
      e.printStackTrace();
    }

    return loaded;
  }

  /**
   * Lists the ids of one visit's detail rows. visitId is bound, and the extra filters from
   * buildWhereClause are added as escaped literals.
   */
  public Cursor getVisitDetailIds(String visitId, Map<String, String> where) {
    String query = " SELECT id from visitas_detalle_nueva WHERE visita_id = ? ";
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      query += this.buildWhereClause(where);
      cursor = db.rawQuery(query, new String[]{visitId});

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }


  public Cursor findVisitId(String fecha, String upId, String status) {
    Cursor cursor = null;
    try {
      SQLiteDatabase db = this.getWritableDatabase();
      // Finds the newest visit id for a given date, unit and status, so the cursor holds at most
      // one row. The unit column name comes from unitIdColumn.
      cursor = db.rawQuery("SELECT id from visitas_nueva WHERE fecha = ? AND "+this.unitIdColumn+" = ? AND status = ? ORDER BY 1 DESC LIMIT 1 " , new String[]{fecha, upId, status});
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }
  /**
   * The id column is looked up in AppState.configValues under the table name, with "id" used when
   * the lookup throws or returns null. Names are compared after upper-casing both sides. The
   * method returns "" when no row matches and "-1" on an SQLite error.
   */
  public String getIdByName(String tabla, String name) {
    String val;
    try {
      String idName = "id";
      SQLiteDatabase db = this.getWritableDatabase();
      try{
        idName = AppState.configValues.get(tabla);
      }catch (Exception e){
        // the default "id" column is used
      }
      idName = idName == null ? "id": idName;

      Cursor c = db.rawQuery("SELECT " + idName +" FROM " + tabla + " WHERE upper(name) = ? LIMIT 1 ", new String[]{name.toUpperCase()});
      if (c.moveToFirst()) {
        do {
          val =c.getString(0);
        } while(c.moveToNext());
      } else {
        val = "";
      }

      db.close();
      return val;
    } catch (SQLiteException e) {
      e.printStackTrace();
      return "-1";
    }

  }


  /**
   * Same lookup as getIdByName, but it always returns the id column and matches, case-folded,
   * against the given column.
   */
  public String getIdByColumn(String tabla, String value, String column) {
    String val;
    try {
      SQLiteDatabase db = this.getWritableDatabase();

      Cursor c = db.rawQuery("SELECT id from " + tabla + " WHERE upper("+column+") = ? LIMIT 1 ", new String[]{value.toUpperCase()});
      if (c.moveToFirst()) {
        do {
          val =c.getString(0);
        } while(c.moveToNext());
      } else {
        val = "";
      }

      db.close();
    } catch (SQLiteException e) {
      e.printStackTrace();
      val = "-1";
    }
    return val;

  }


  /**
   * Returns the parent rows whose upColumn equals joinId, that have a matching detail row, and
   * whose status is at least 1. Example: ("7", "cat_unidad_produccion", "visitas_nueva",
   * "unidad_produccion_id") returns the active visits of unit 7. The cursor comes back positioned
   * on the first row, or null when there are none.
   */
  public Cursor joinQuery(String joinId, String detalle, String tablaPadre, String upColumn) {
    String query = "SELECT " + tablaPadre+".* FROM " + tablaPadre + " INNER JOIN " + detalle + " on " + tablaPadre + "." + upColumn +" = " + detalle + ".id  WHERE " + tablaPadre + "." + upColumn + " = " + joinId + " AND "+tablaPadre+".status >= 1 ";
    try {
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor c = db.rawQuery(query, (String[])null);
      return c.moveToFirst()?c:null;
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * value is pasted in unquoted, so text needs its own quotes. Rows with status 0 or lower are
   * skipped. The cursor comes back positioned on the first row, or null when there are none or on
   * error.
   */
  public Cursor getActiveRows(String value, String tabla, String column) {
    String query = "SELECT * FROM "+tabla+" WHERE "+column+" = "+value+" AND status >= 1 ";
    try {
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor c = db.rawQuery(query, (String[])null);
      return c.moveToFirst()?c:null;
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return null;
  }

  public Cursor getNearbyUnits(Double userLatitude, Double userLongitude) {
    Cursor cursor = null;
    // About 5 km expressed in degrees (roughly 111 km per degree)
    Double minDistanceUnit = 111000.0;
    // 5000 / 111000 is about 0.045 degrees on each side. Longitude degrees shrink away from the
    // equator: at 25° latitude, 0.045° of longitude spans about 4.5 km. The box is a rectangle,
    // not a circle, so its corners lie about 7 km away, and rows come back unsorted.
    Double degreesDistance =  5000.0 / minDistanceUnit ;
    Double degreesOffset =  5000.0 / minDistanceUnit ;

    try {
      SQLiteDatabase db = this.getWritableDatabase();
      cursor = db.rawQuery(
          "SELECT id, name, longitud, latitud FROM cat_unidad_produccion WHERE " +
              " longitud BETWEEN (" + userLongitude + " - " + degreesOffset + " ) AND (" + userLongitude + " + " + degreesOffset + " )" +
              " AND " +
              " latitud BETWEEN (" + userLatitude + " - " + degreesDistance + " ) AND (" + userLatitude + " + " + degreesDistance + " ) ", (String[])null);

    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    return cursor;
  }

  /**
   * Returns the number of rows with the given status, or 0 when the query returns no row. There is
   * no try block, so SQL errors reach the caller. The database is closed afterwards.
   */
  public int countByStatus(String table, int status) {
    String query = "SELECT COUNT(id) from " + table + " Where Status = " + String.valueOf(status);
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor c = db.rawQuery(query, (String[])null);
    int count = 0;

    count = c.moveToFirst()? c.getInt(0):0;

    db.close();
    return count;
  }

  /**
   * Zero-pads personal_id to at least four digits: 7 gives "0007", while 12345 stays "12345". The
   * method returns "0000" when datos_locales has no row and "" when the query throws.
   */
  public String getPersonalCode() {
    SQLiteDatabase db = this.getReadableDatabase();
    String query = "SELECT  personal_id as personal FROM datos_locales  LIMIT 1 ";
    String personalCode ="";
    try {
      Cursor c = db.rawQuery(query, (String[])null);
      try {
        // The cursor is closed in finally, so it is released even when reading the value throws.
        personalCode = c.moveToFirst()?String.format("%04d",c.getInt(0)):"0000";
      } finally {
        c.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return personalCode;
  }


}
