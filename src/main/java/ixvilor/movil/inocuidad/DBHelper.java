/*
 * Keeps the SQLite database for visits, their detail rows and the catalog tables, and is the
 * single place the rest of the program reads and writes that data. The constructor records the
 * nine managed table names, and onCreate creates those tables and loads each from a pipe-separated
 * asset file through fillTable. onUpgrade drops the same tables and runs onCreate again. The
 * remaining methods build SQL strings, some with bound arguments and some with quotes doubled by
 * hand, and return open cursors, ids, counts or success flags. Most of them turn SQLite errors
 * into a null cursor, -1, "-1" or false.
 */
package ixvilor.movil.inocuidad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Kept so fillTable can open the asset files named after each table.
	 */
	Context context;
	static String[] DB_CATALOGOS = new String[3];
	/**
	 * The order here sets the order in which onCreate loads tables and onUpgrade drops them. It is
	 * static, so each new helper rewrites the same nine slots.
	 */
	static String[] DB_TABLES = new String[9];
	
	/**
	 * Records the table names before any database access. This order matters because
	 * SQLiteOpenHelper only calls onCreate or onUpgrade later, when a database is first opened,
	 * and both loop over DB_TABLES.
	 */
	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, nombre, factory, version);
		this.context = context;
		// The instance field initializers, including i = 0, run before this body, so the counter
		// starts at zero for both lists anyway.
		i = 0;
		Constants.catalogos[i] = "cat_empresas";
		i++;
		Constants.catalogos[i] = "cat_verificaciones_nueva";
		i++;
		Constants.catalogos[i] = "cat_tipo_visita";
		i++;
		i = 0;
		DB_TABLES[i] = "cat_verificaciones_nueva";
		i++;
		DB_TABLES[i] = "cat_empresas";
		i++;
		DB_TABLES[i] = "cat_unidad_produccion";
		i++;
		DB_TABLES[i] = "cat_modulos_nueva";
		i++;
		DB_TABLES[i] = "cat_tipo_cuestion_nueva";
		i++;
		DB_TABLES[i] = "cat_tipo_visita";
		i++;
		DB_TABLES[i] = "visitas_detalle_historial";
		i++;
		DB_TABLES[i] = "visitas_nueva";
		i++;
		DB_TABLES[i] = "visitas_detalle_nueva";
		i++;
	}
	
	/**
	 * Counter used only while the constructor fills the name arrays.
	 */
	int i = 0;
	/**
	 * Scratch SQL text that is reused by onCreate, selectDetalles and both selectFromTable
	 * overloads, so each of them resets it before building its statement.
	 */
	String qry = "";
	/**
	 * Column that getIDFechaCampo compares with the field id it is given.
	 */
	String fldId = Constants.nomIdentif;
	
	/**
	 * Creates all nine tables with IF NOT EXISTS, then fills each one listed in DB_TABLES from its
	 * asset. Every exception is caught here, so one failing statement skips the rest, and the
	 * helper still finishes the open and keeps the partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			qry = "CREATE TABLE IF NOT EXISTS visitas_nueva(id integer primary key autoincrement,"
                    + "imei text,fecha text,fechaHora text,longitud real,latitud real,hora_sat text,"
                    + "accuracy real,distancia_qr real,updated text,status int,"
                    + "empresa_id int,unidad_produccion_id int,tipo_visita_id int,num_observaciones int)";
			db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS visitas_detalle_nueva(id integer primary key autoincrement,"
                    + "visita_id int,fecha text,fechaHora text,longitud real,latitud real,hora_sat text,imei text,accuracy real,"
                    + "distancia_qr real,modulo_id int,verificacion_id int,observacion text,recomendacion text,tipo_observacion_id int,"
                    + "tipo_cuestion_id int,status int);";
			db.execSQL(qry);
			// Catálogos
			qry = "CREATE TABLE IF NOT EXISTS cat_verificaciones_nueva ("
                    + "id integer primary key ,name text,modulo_id int,tipo_cuestion_id int,punto text,status int)";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS cat_empresas ("
					+ "id integer primary key ,name text ,status int)";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS cat_unidad_produccion ("
					+ "id integer primary key ,name text ,tipo_up_id int ,empresa_id int ,latitud real ,longitud real ,status int)";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS cat_modulos_nueva ("
					+ "id integer primary key ,name text ,punto int,status int)";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS cat_tipo_cuestion_nueva ("
					+ "id integer primary key ,name text ,punto int,status int)";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS visitas_detalle_historial ("
					+ "id integer primary key ,up_id text ,visita_id int,visita_detalle_id int,verificacion_id int,"
                    + "fecha_inicio text,fecha_final text,imei text,observacion text,recomendacion text,status int)";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS cat_tipo_visita ("
					+ "id integer primary key ,name text ,status int)";
			db.execSQL(qry);
			// Tables whose asset file cannot be opened make fillTable return false and stay empty,
			// and the loop goes on to the next name.
			for(String tbl : DB_TABLES){
				fillTable(db, tbl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every managed table, including the stored visits and their details, and rebuilds and
	 * reloads them from the assets, whatever the old and new versions are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
		try {
			for(String tbl : DB_TABLES){
				db.execSQL("drop table if exists " + tbl + ";");
			}
			onCreate(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one visitas_nueva row from name/value pairs, stored as text, and closes the database
	 * afterwards. It returns the new row id, or -1 when insert reports a failure or any exception
	 * is thrown.
	 */
	public long insertar(List<NameValuePair> params) {
		long id = -1;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (int i = 0; i < params.size(); i++) {
				rec.put(params.get(i).getName().toString(), params.get(i)
						.getValue().toString());
			}
			// The id column is autoincrement, so SQLite assigns it, and that id is what the method
			// returns.
			id = bd.insert("visitas_nueva", null, rec);//ID es autonúmerico
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
		
	}
	
	/**
	 * Inserts a map into any table and returns the new row id. insertOrThrow turns a constraint
	 * failure into an exception, which this method maps to -1 like any other error.
	 */
	public long insertar(String tbl, Map<String,String> params) {
		long id = -1;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (String key : params.keySet()) {
				// The key "id" is left out so that SQLite assigns the primary key. The match is
				// exact and case-sensitive, so a key such as "ID" is still inserted.
				if(key.compareTo("id") != 0){
					rec.put(key, params.get(key));
				}
			}
			id = bd.insertOrThrow(tbl, null, rec);
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}
	
	/**
	 * Overwrites the given columns of one visit. It returns true only when exactly one row
	 * changed, so an id that matches nothing gives false.
	 */
	public boolean modificar(int id, List<NameValuePair> params) {
		boolean ok = false;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (int i = 0; i < params.size(); i++) {
				rec.put(params.get(i).getName().toString(), params.get(i)
						.getValue().toString());
			}
			ok = bd.update("visitas_nueva", rec, " id=" + id, null) == 1;
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Does the same as the list overload but takes a map. Unlike the map insert, it keeps an "id"
	 * key, so such a key is written as well.
	 */
	public boolean modificar(int id, Map<String,String> params) {
		boolean ok = false;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (String key : params.keySet()) {
				rec.put(key, params.get(key));
			}
			ok = bd.update("visitas_nueva", rec, " id=" + id, null) == 1;
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Sets status 2 on every visit. selectDetalles shows status 2 as "Por Enviar", the label for
	 * records waiting to be sent. The method returns true whenever the statement runs, even when
	 * the table is empty.
	 */
	public boolean regresarTodos() {
		boolean ok = false;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			bd.execSQL("UPDATE visitas_nueva SET status = 2 ");
			bd.close();
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	
	/**
	 * Loads table t from assets/db/<t>.txt, where the first line names the columns and each
	 * following line is one row, all fields split on "|". It returns false when the file cannot be
	 * read or an insert fails, and true otherwise, including for an empty file.
	 */
	public boolean fillTable(SQLiteDatabase db, String t) {
		boolean ok;
		try {
			String query = "";
			String line = "";
			boolean first = true;
			String firstLine = "";
			// Los INSERT se agrupan en bloques de "chunks" registros
			Map<Integer,String> querys = new HashMap<>();
			int counter = 0;
			// A file with 450 data rows becomes three statements holding 200, 200 and 50 rows.
			int chunks = 200;
			try {
				InputStream qry = context.getAssets().open("db/" + t + ".txt");
				// A stream reporting nothing available skips parsing, so no insert runs and the
				// result is still true.
				if (qry.available() > 0) {
					BufferedReader in = new BufferedReader(new InputStreamReader(qry,
							"UTF-8"));
					String buf;
					String[] split;
					while ((buf = in.readLine()) != null) {
						// The limit -1 keeps trailing empty fields, so every row has as many
						// values as the header has columns.
						split = buf.split("\\|", -1);
						// La primera línea trae los nombres de las columnas
						if (first == true) {
							// A header "id|name|status" gives "INSERT INTO cat_empresas (
							// id,name,status)  VALUES ".
							firstLine = "INSERT INTO " + t + " ( ";
							for (int i = 0; i < split.length; i++) {
								firstLine += split[i] + ",";
							}
							firstLine = firstLine.substring(0,
									firstLine.length() - 1);
							firstLine += ")  VALUES ";
							query = firstLine;
							first = false;
							continue;
						}
						line = "(";
						for (int i = 0; i < split.length; i++) {
							// Every value is inserted as a quoted text literal, so the column
							// affinity decides its stored type. The literal three-character
							// sequence \*n becomes a real line break, and each single quote is
							// doubled so that O'Brien is stored as written.
							line += "'" + (split[i]).replace("\\*n", "\n").replace("'", "''")
									+ "',";
						}
						line = line.substring(0, line.length() - 1);
						line += "),";
						query += line;
						counter++;
						// When a block is full, the trailing comma after the last row becomes a
						// semicolon, the statement is saved under the next key (1, 2, 3 …), and a
						// fresh statement starts from the header.
						if (counter == chunks) {
							query = query.substring(0, query.length() - 1);
							query += ";";
							querys.put(querys.size()+1, query);
							query = firstLine;
							counter = 0;
						}
					}
					// Saves the last partial block. A file with only a header adds no statement
					// here.
					if (counter > 0) {
						query = query.substring(0, query.length() - 1);
						query += ";";
						querys.put(querys.size()+1, query);
					}
				}
				qry.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// Only SQLiteException is caught around the inserts, so other runtime errors reach the
			// caller, which is onCreate.
			for (int i : querys.keySet()) {
				db.execSQL(querys.get(i));
			}
			ok = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	/**
	 * Deletes one visit by id and returns true only when exactly one row went away.
	 */
	public boolean eliminar(int id) {
		boolean ok = false;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			ok = bd.delete("visitas_nueva", " id=" + id, null) == 1;
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	/**
	 * Returns id and name sorted by name, as column 2, for filling selection lists. The cursor
	 * stays open for the caller to close, and it is null if the query fails.
	 */
	public Cursor selectFromTabla(String t) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT id, name from " + t + " order by 2",
					null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Finds a location by its pair of id and table_id in the table named by
	 * Constants.cat_ubicaciones_name.
	 */
	public Cursor selectRecordFromUbicaciones(String id, String tbl_id) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getReadableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + Constants.cat_ubicaciones_name +
                    " WHERE id = ? AND table_id = ?", new String[]{id, tbl_id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Finds a location by id together with its company name. The inner join drops any location
	 * whose empresa_id has no row in cat_empresas, and then the cursor is empty.
	 */
	public Cursor selectRecordFromUbicaciones(String id) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT T.*, E.name as empresa_name FROM "
					+ " " + Constants.cat_ubicaciones_name + " as T " +
                    " INNER JOIN cat_empresas as E on T.empresa_id = E.id " +
                    "   WHERE T.id = ?", new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Searches visitas_nueva by the clave column. Quotes in the key are doubled before it is
	 * placed in the literal, and a null key is matched as the text "null".
	 */
	public Cursor selectRecordFromClave(String key) {
		String t = "visitas_nueva";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + t + " WHERE clave = '"
					+ String.valueOf(key).replace("'", "''") + "'",
					null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Reads one visit with all columns, with the id passed as a bound argument.
	 */
	public Cursor selectRecordFromID(String key) {
		String t = "visitas_nueva";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + t + " WHERE id = ?",
					new String[]{key});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Reads one row of any table whose key column is named id.
	 */
	public Cursor selectRecordFromID(String table, String id) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + table + " WHERE id = ?",
					new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Picks a display query by table name, ignoring case. For RECORDS and LOCATIONS, the columns
	 * get readable aliases, and any other name returns every column of the row with that id.
	 */
	public Cursor selectDetalles(String tbl, String id) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			qry = "";
			// The matching uses the upper-cased name, so "records" and "Records" take the same
			// branch.
			switch(tbl.toUpperCase()){
			case "RECORDS":
				// The left join keeps the record when no location matches and shows "(id) "
				// followed by the raw location value instead. The inner joins to actions and
				// phenology drop the record when either of those is missing. Status 1, 2 and 3 map
				// to Enviado, Por Enviar and Pendiente, and any other value maps to Otro.
				qry = "SELECT "
						+ "t.datetime_cel as Fecha_Hora, t.datetime_satellite as Hora_Sat, "
						+ "CASE WHEN u. name IS NOT NULL THEN u. name ELSE '(id) ' || t." + Constants.fld_ubicacion_id 
                        + "  END as Ubicacion, "
						+ " t.longitude as Longitud, t.latitude as Latitud, "
						+ "t.accuracy as Precisión, t.distance_location as Distancia_a_Trampa, "
						+ "CASE WHEN t.status = 1 THEN 'Enviado' "
						+ "WHEN t.status = 2 THEN 'Por Enviar' "
						+ "WHEN t.status = 3 THEN 'Pendiente' "
						+ "ELSE 'Otro' END as Status, act.description as Actividad, "
						+ "fen.description as Fenologia, t.table_id, t.capture as Captura "
						+ "FROM visitas_nueva as t "
						+ "LEFT JOIN " + Constants.cat_ubicaciones_name + " as u ON "
						+ "t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id "
						+ "INNER JOIN actions as act on act.action_id = t.action_id "
						+ "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id "
						+ "WHERE t.id = ?";
				break;
			case "LOCATIONS":
				qry = "SELECT  id,  name as 'Código',  program_id as 'Programa ID',  program_name as 'Programa',  "
						+ "fld_city_name as 'Campo/Comunidad',  trap_type_id as 'Tipo Trampa ID',  "
						+ "trap_type_name as 'Tipo Trampa',  lure_id as 'Atrayente ID',  lure_name as 'Atrayente',  "
						+ "problem_id as 'Problema ID',  problem_name as 'Problema',  latitude as 'Latitud',  "
						+ "longitude as 'Longitud',  table_id as 'Tabla ID',  "
						+ "status  FROM locations  WHERE id = ?";
				break;
			// Tables without a special branch return their raw row.
			default:
				qry = " SELECT * FROM " + tbl + " as t WHERE id = ? " ;
				break;
			}
			crs = bd.rawQuery(qry,
					new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Same as the two-argument version, except that LOCATIONS is also filtered by table_id and the
	 * RECORDS columns leave out t.table_id.
	 */
	public Cursor selectDetalles(String tbl, String id, String tbl_id) {
		Cursor crs = null;
		String[] args = new String[]{id};
		try {
			SQLiteDatabase bd = getWritableDatabase();
			qry = "";
			switch(tbl.toUpperCase()){
			case "RECORDS":
				qry = "SELECT "
						+ "t.datetime_cel as Fecha_Hora, t.datetime_satellite as Hora_Sat, "
						+ "CASE WHEN u. name IS NOT NULL THEN u. name ELSE '(id) ' || t." + Constants.fld_ubicacion_id 
                        + "  END as Ubicacion, "
						+ " t.longitude as Longitud, t.latitude as Latitud, "
						+ "t.accuracy as Precisión, t.distance_location as Distancia_a_Trampa, "
						+ "CASE WHEN t.status = 1 THEN 'Enviado' "
						+ "WHEN t.status = 2 THEN 'Por Enviar' "
						+ "WHEN t.status = 3 THEN 'Pendiente' "
						+ "ELSE 'Otro' END as Status, act.description as Actividad, "
						+ "fen.description as Fenologia, t.capture as Captura "
						+ "FROM visitas_nueva as t "
						+ "LEFT JOIN " + Constants.cat_ubicaciones_name + " as u ON "
						+ "t." + Constants.fld_ubicacion_id + " = u.id AND t.table_id = u.table_id "
						+ "INNER JOIN actions as act on act.action_id = t.action_id "
						+ "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id "
						+ "WHERE t.id = ?";
				break;
			case "LOCATIONS":
				qry = "SELECT  id,  name as 'Código',  program_id as 'Programa ID',  program_name as 'Programa',  "
						+ "fld_city_name as 'Campo/Comunidad',  trap_type_id as 'Tipo Trampa ID',  "
						+ "trap_type_name as 'Tipo Trampa',  lure_id as 'Atrayente ID',  lure_name as 'Atrayente',  "
						+ "problem_id as 'Problema ID',  problem_name as 'Problema',  latitude as 'Latitud',  "
						+ "longitude as 'Longitud',  table_id as 'Tabla ID',  "
						+ "status  FROM locations  WHERE id = ? AND table_id = ?";
				// Only the LOCATIONS query has a second placeholder, so every other branch keeps
				// the single id argument.
				args = new String[]{id, tbl_id};
				break;
			default:
				qry = " SELECT * FROM " + tbl + " as t WHERE id = ? " ;
				break;
			}
			crs = bd.rawQuery(qry,
					args);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Selects only the named columns of one row. A HashSet has no fixed order, so callers should
	 * read values by column name and not by position.
	 */
	public Cursor selectRecordFromID(HashSet<String> fields, String table, String id) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			String select = " SELECT ";
			for(String s : fields){
				select += s + ",";
			}
			// Removes the trailing comma. With an empty set, this removes the space after SELECT
			// instead, SQLite rejects the statement, and the method returns null.
			select = select.substring(0, select.length()-1);
			select += " FROM " + table + " WHERE id = ?";
			crs = bd.rawQuery(select,
					new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Returns full visit rows that have the given status, for example 2 for rows still to be sent.
	 */
	public Cursor selectClavesPorStatus(int status) {
		String t = "visitas_nueva";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + t + " WHERE status = " + status,
					null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Returns the ids of visits on a date for the value in the fldId column. The date is placed in
	 * the literal with its quotes doubled, and the field id is bound as an argument.
	 */
	public Cursor getIDFechaCampo(String Fecha, String IDCampo) {
		String t = "visitas_nueva";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT id from " + t + " WHERE fecha = '"
					+ String.valueOf(Fecha).replace("'", "''") + "' AND " + fldId + " = ?", new String[]{IDCampo});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Adds a status filter and keeps only the newest match, since ORDER BY 1 DESC sorts by id. The
	 * cursor holds at most one row.
	 */
	public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status) {
		String t = "visitas_nueva";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT id from " + t + " WHERE fecha = '"
					+ String.valueOf(Fecha).replace("'", "''") + "' AND " + fldId + " = ? AND status = ?" 
					+ " ORDER BY 1 DESC LIMIT 1 ", new String[]{IDCampo, Status});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Returns the detail ids of one visit, narrowed by optional column filters.
	 */
	public Cursor getIDDetalleVerif(String id_reg, Map<String,String> filtros) {
		String t = "visitas_detalle_nueva";
		// The visit id is compared as quoted text, but visita_id has integer affinity, so SQLite
		// converts '5' and it matches 5.
		String qry = " SELECT id from " + t + " WHERE visita_id = '" +
				String.valueOf(id_reg).replace("'", "''") + "' ";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			// A null filter map raises an exception that is not a SQLiteException, so it is not
			// caught here.
			qry += getFiltrosFromMap(filtros);
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Returns the key of the first row whose name equals Valor. The key column comes from
	 * Constants.mapCatalogosID for that table and falls back to "id". The result is "" when
	 * nothing matches and "-1" on a SQL error.
	 */
	public String getIDPorValor(String Tabla, String Valor) {
		String ret = "";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			String id_fld = "id";
			// A lookup that fails or finds no entry leaves id_fld as "id" through the null check
			// below.
			try {
				id_fld = Constants.mapCatalogosID.get(Tabla);
			} catch (Exception e) {
			}
			if(id_fld == null)
				id_fld = "id";
			Cursor crs = bd.rawQuery("SELECT "+id_fld+" FROM "
					+ Tabla + " WHERE name = '" + String.valueOf(Valor).replace("'", "''") + "' LIMIT 1 ", null);
			// With LIMIT 1, the loop reads at most one value.
			if (crs.moveToFirst()) {
				do {
					ret = crs.getString(0);
				} while (crs.moveToNext());
			}
			crs.close();
			bd.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = "-1";
		}
		return ret;
	}
	
	/**
	 * Does the same as the two-argument lookup but filters on the column fld and always returns
	 * the id column.
	 */
	public String getIDPorValor(String Tabla, String Valor, String fld) {
		String ret = "";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			Cursor crs = bd.rawQuery("SELECT id from "
					+ Tabla + " WHERE " + fld + " = '" + String.valueOf(Valor).replace("'", "''") + "' LIMIT 1 ", null);
			if (crs.moveToFirst()) {
				do {
					ret = crs.getString(0);
				} while (crs.moveToNext());
			}
			crs.close();
			bd.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = "-1";
		}
		return ret;
	}
	
	/**
	 * Returns the columns listed in flds from the first row whose name equals Valor. flds is used
	 * as given, for example "id, status".
	 */
	public Cursor getCursorByName(String Tabla, String Valor, String flds) {
		Cursor crs = null;
		String fld = "name";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT " + flds + " from "
					+ Tabla + " WHERE " + fld + " = '" + String.valueOf(Valor).replace("'", "''") + "' LIMIT 1 ", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Returns the name for an id, "" when no row has that id, and "-1" on a SQL error.
	 */
	public String getValorPorID(String Tabla, String Valor) {
		String ret = "";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			Cursor crs = bd.rawQuery("SELECT name from "
					+ Tabla + " WHERE id = ? LIMIT 1 ", new String[]{Valor});
			if (crs.moveToFirst()) {
				do {
					ret = crs.getString(0);
				} while (crs.moveToNext());
			}
			crs.close();
			bd.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = "-1";
		}
		return ret;
	}

	/**
	 * Resolves a production unit to the name of its company through empresa_id. It returns "" when
	 * the unit or its company is missing, and "-1" on a SQL error.
	 */
	public String getEmpresaFromUP(String Valor) {
		try {
            String ret = "";
			SQLiteDatabase bd = getWritableDatabase();
			Cursor crs = bd.rawQuery("SELECT cat_empresas.name FROM cat_empresas INNER JOIN " +
                    "cat_unidad_produccion ON cat_unidad_produccion.empresa_id = cat_empresas.id " +
                    "WHERE cat_unidad_produccion.id = ? LIMIT 1 ", new String[]{Valor});
			if (crs.moveToFirst()) {
				do {
					ret = crs.getString(0);
				} while (crs.moveToNext());
			}
			crs.close();
			bd.close();
		    return ret;
		} catch (SQLiteException e) {
			e.printStackTrace();
			return "-1";
		}
	}

	/**
	 * Runs any statement that returns no rows. True only means no SQLiteException was thrown, not
	 * that any row changed.
	 */
	public boolean execute(String qry) {
		boolean ok;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			bd.execSQL(qry);
			bd.close();
			ok = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	/**
	 * Returns the same result as selectFromTabla: id and name sorted by name.
	 */
	public Cursor selectFromTable(String t) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			crs = bd.rawQuery("SELECT id, name from " + t + " order by 2",
					null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * The boolean is not read. Only the choice of table changes the query.
	 */
	public Cursor selectFromTable(String t, boolean tr) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			qry = "";
			switch(t.toUpperCase()){
			// Modules are listed with the label "punto - name", for example punto 3 and "Riego"
			// give "3 - Riego", and they are sorted by their numeric punto and then by that label.
			case "CAT_MODULOS_NUEVA":
				qry = "SELECT id, punto || ' - ' || name as name, status FROM " + t + " ORDER BY punto,2 ";
				break;
			default:
				qry = "SELECT id, name from " + t + " order by 2";
				break;
			}
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Returns the key as id plus the columns in fields.
	 */
	public Cursor selectFromTable(String t, String fields) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getReadableDatabase();
			qry = "";
			switch(t.toUpperCase()){
			// PHENOLOGY and ACTIONS keep their keys in phenology_id and action_id, as
			// getCreateQryCatalogos defines them, so the key is aliased to id and callers can read
			// every catalog the same way.
			case "PHENOLOGY":
				qry = "SELECT phenology_id as id, " + fields + " FROM " + t;
				break;
			case "ACTIONS":
				qry = "SELECT action_id as id, " + fields + " FROM " + t;
				break;
			default:
				qry = "SELECT id, " + fields + " FROM " + t;
				break;
			}
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Returns a one-row cursor with the column Cuenta. With status set to true, only rows with
	 * status 1 are counted.
	 */
	public Cursor getCountFromTable(String t, boolean status) {
		Cursor crs = null;
		String filter = "";
		// WHERE 1 = 1 lets the optional filter always start with AND.
		if(status)
			filter = " AND status = 1 ";
		try {
			SQLiteDatabase bd = getReadableDatabase();
			crs = bd.rawQuery("SELECT COUNT(1) AS Cuenta FROM " + t + " WHERE 1 = 1 " + filter, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Finds locations inside a box around a position. Constants.distLat and distLon, in meters,
	 * are divided by 111000, about the meters in one degree, so 500 becomes a margin of about
	 * 0.0045 degrees on each side.
	 */
	public Cursor getNearlyPoints(Double Lat, Double Lon) {
		Double distLat = Constants.distLat/111000.0; 
		Double distLon = Constants.distLon/111000.0; 
		String table_ubic = Constants.cat_ubicaciones_name; 
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			String qry = "SELECT id, name, longitud, latitud FROM " 
					+ table_ubic + " WHERE "
					+ " longitud BETWEEN (" + Lon + " - "
					+ distLon + " ) AND (" + Lon + " + "
					+ distLon + " ) "
					+ " AND  latitud BETWEEN (" + Lat + " - "
					+ distLat + " ) AND (" + Lat + " + "
					+ distLat + " ) ";
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Runs the same box search and also returns table_id. The notInclude flag is not read, and
	 * locations already visited today are always left out.
	 */
	public Cursor getNearlyPoints(Double Lat, Double Lon, boolean notInclude) {
		Double distLat = Constants.distLat/111000.0; 
		Double distLon = Constants.distLon/111000.0; 
		String table_ubic = Constants.cat_ubicaciones_name; 
		Cursor crs = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			// Locations are matched by the text key id-table_id, so id 12 with table 3 is "12-3".
			// Visits count when their date equals today's device date as yyyy-MM-dd and their
			// status is 1 or 2.
			String qry = "SELECT id, name, longitud, latitud, table_id FROM " 
					+ table_ubic + " WHERE "
					+ " longitud BETWEEN (" + Lon + " - "
					+ distLon + " ) AND (" + Lon + " + "
					+ distLon + " ) "
					+ " AND  latitud BETWEEN (" + Lat + " - "
					+ distLat + " ) AND (" + Lat + " + "
					+ distLat + " ) "
					+ " AND id || '-' || table_id NOT IN ( "
					+ "SELECT DISTINCT location_id || '-' || table_id FROM "
					+ " visitas_nueva WHERE "
					+ " fecha = '" + DateFormat.format("yyyy-MM-dd", new Date()).toString() + "' "
					+ " AND status BETWEEN 1 AND 2) ";
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	/**
	 * Builds a generic select, and a null or empty campos becomes "*". filtro is appended after
	 * WHERE 1 = 1 without changes, so it must be empty or begin with AND.
	 */
	public Cursor SelectFromTabla(String tabla, String campos, String filtro) {
		Cursor c = null;
		String qry = "SELECT " + (campos == null || campos.compareTo("") == 0 ? "*" : campos)
                + " FROM " + tabla + " WHERE 1 = 1 " + filtro;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}

	public Cursor getColumns() {
		Cursor c = null;
		String qry = " PRAGMA table_info('visitas_nueva')";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Counts the detail rows of a visit. The visit id is bound as an argument, and the filters are
	 * added as quoted AND terms.
	 */
	public Cursor getCountDetalle(String id, Map<String,String> filtros) {
		Cursor c = null;
		String qry = " SELECT count(1) FROM visitas_detalle_nueva " +
                    "WHERE visita_id = ?";
		qry += getFiltrosFromMap(filtros);
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	public Cursor getColumns(String tbl) {
		Cursor c = null;
		String qry = " PRAGMA table_info('" + tbl + "')";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Joins the column names of a table into one string, each with a leading space, for example "
	 * id, name, status". The flag is not read, and a table with no columns or no such table gives
	 * "".
	 */
	public String getColumns(String tbl, boolean s) {
		String r = "";
		String qry = " PRAGMA table_info('" + tbl + "')";
		try {
			Cursor c = getReadableDatabase().rawQuery(qry, null);
			if (c.moveToFirst()) {
				do {
					r += " " + c.getString(c.getColumnIndex("name")) + ",";
				} while (c.moveToNext());
				// Removes only the final comma, and this only runs when at least one column was
				// read.
				r = r.substring(0, r.length()-1);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Runs any SELECT text exactly as given, with no bound arguments.
	 */
	public Cursor getCursorFromQuery(String qry) {
		Cursor c = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Lists the table names recorded in sqlite_master of the schema named my_db.
	 */
	private Cursor getTablesFromDatabase(){
		Cursor c = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			String qry = "SELECT name FROM my_db.sqlite_master WHERE type='table'";
			c = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Returns the verification points for a production-unit type, sorted by name, with the name
	 * column aliased to Nombre.
	 */
	public Cursor getPuntosVerificacion(String tipo_up_id) {
		Cursor c = null;
		String qry = "SELECT id, name as Nombre FROM cat_puntos_verif "
				+ "WHERE tipo_up_id = ? ORDER BY name ";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, new String[]{tipo_up_id});

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Returns the verifications of one verification point, sorted by name.
	 */
	public Cursor getVerificaciones(String punto_verif_id) {
		Cursor c = null;
		String qry = "SELECT id, name FROM cat_verificaciones "
				+ "WHERE punto_verif_id = ? ORDER BY name ";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, new String[]{punto_verif_id});

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}

    /**
     * Returns the verifications for a module and question type. Each is labelled "punto - name"
     * and sorted by punto, then by that label.
     */
    public Cursor getVerificacionesPorModuloYTipo(String modulo_id, String tipo_id) {
        Cursor c = null;
        String qry = "SELECT id, punto || ' - ' || name  as name FROM cat_verificaciones_nueva WHERE modulo_id = ?"
                + " AND tipo_cuestion_id = ? ORDER BY punto ASC, 2";
        try {
            SQLiteDatabase bd = getWritableDatabase();
            c = bd.rawQuery(qry, new String[]{modulo_id, tipo_id});

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

	/**
	 * Returns the observations stored for one verification, with the observacion column aliased to
	 * Nombre.
	 */
	public Cursor getObservaciones(String verificacion_id) {
		Cursor c = null;
		String qry = "SELECT id, observacion as Nombre FROM cat_observaciones "
				+ "WHERE verificacion_id = ? ORDER BY name ";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, new String[]{verificacion_id});

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Returns every row of a catalog as id and Nombre, without sorting.
	 */
	public Cursor getCursorCatalogo(String tbl) {
		Cursor c = null;
		String qry = "SELECT id, name as Nombre FROM " + tbl;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			c = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * maxmin is placed in the SQL as the aggregate function, for example "MAX" or "MIN", to get
	 * the latest or earliest visit date.
	 */
	public String getDateLimit(String maxmin) {
		String s = null;
		String qry = "SELECT " + maxmin + "(fecha) as Fecha FROM visitas_nueva";
		try {
			SQLiteDatabase bd = getWritableDatabase();
			Cursor c = bd.rawQuery(qry, null);
			// An aggregate without GROUP BY always gives one row. For an empty table its value is
			// NULL, so the method returns null.
			if (c.moveToFirst()){
				s = c.getString(0);
			} else {
				String mydate;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				mydate = java.text.DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
				s = sdf.format(mydate).toString(); 
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Turns each map entry into " AND col = 'value' ", with quotes in the value doubled, so
	 * {status=1} gives " AND status = '1' ". An empty map gives "".
	 */
	public String getFiltrosFromMap(Map<String,String> filtros){
		String fil = "";
		if(filtros.size() > 0){
			for(String col  : filtros.keySet()){
				fil += " AND " + col + " = '" + String.valueOf(filtros.get(col)).replace("'", "''") + "' ";
			}
		}
		return fil;
	}
	
	/**
	 * Lists the findings of a visit with readable Spanish column labels. Only details with
	 * tipo_observacion_id 2 are returned, and the inner joins drop any detail whose verification,
	 * module or production unit is missing.
	 */
	public Cursor getDetallesFromVisita(String visita_id) {
		Cursor c = null;
		String qry = "SELECT " +
				"VD.fechaHora as Fecha," +
				"CM.name as 'Módulo'," +
				"CV.name as 'Verificación'," +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'OK' ELSE VD.observacion END as 'Observación', " +
                "CASE WHEN VD.tipo_observacion_id = 1 THEN 'N/A' ELSE VD.recomendacion END as 'Recomendación' " +
                " FROM visitas_nueva AS V " +
				"INNER JOIN visitas_detalle_nueva AS VD ON VD.visita_id = V.id " +
				"INNER JOIN cat_verificaciones_nueva AS CV ON VD.verificacion_id = CV.id " +
				"INNER JOIN cat_unidad_produccion AS CUP ON V.unidad_produccion_id = CUP.id " +

				"INNER JOIN cat_modulos_nueva AS CM ON VD.modulo_id = CM.id " +
				"WHERE V.id = ? " +
                "AND VD.tipo_observacion_id = 2 ";
		try {
			c = getReadableDatabase().rawQuery(qry, new String[]{visita_id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Counts the rows of a table that have the given status. Nothing is caught here, so SQL errors
	 * reach the caller, and the database is closed afterwards.
	 */
	public int getNumRegistrosPorStatus(String tbl, int status) {
		String qry = "SELECT COUNT(id) from " + tbl + " Where Status = " + String.valueOf(status);
		SQLiteDatabase bd = getReadableDatabase();
		Cursor c = bd.rawQuery(qry, null);
		int num = 0;
		if (c.moveToFirst())
		{
			num = c.getInt(0);
		}
		bd.close();
		return num;
	}
	
	/**
	 * Builds a CREATE TABLE statement for a catalog. "cat_x" gives " CREATE TABLE IF NOT EXISTS
	 * cat_x ( id integer primary key, name text,order_by int,status int)", while PHENOLOGY and
	 * ACTIONS name their keys phenology_id and action_id.
	 */
	public String getCreateQryCatalogos(String tbl) {
		String qry = " CREATE TABLE IF NOT EXISTS " + tbl + " ( ";
		switch(tbl.toUpperCase()){
		case "PHENOLOGY":
			qry += "phenology_id integer primary key, description text,order_by int,status int";
			break;
		case "ACTIONS":
			qry += "action_id integer primary key, description text,order_by int,status int";
			break;
		default:
			qry += "id integer primary key, name text,order_by int,status int";
			break;
		}
		
		return qry + ")";
	}
	
	/**
	 * Always returns true and does not touch the database.
	 */
	public boolean updateMainWithDetail(String main_id) {
		return true;
	}
	
	/**
	 * Returns every column of every detail row that belongs to one visit.
	 */
	public Cursor getAllDetallesWithMainId(String main_id) {
		Cursor c = null;
		String qry = "SELECT * FROM visitas_detalle_nueva WHERE visita_id = ?";
		try {
			c = getReadableDatabase().rawQuery(qry, new String[]{main_id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Reads a row by id from any table.
	 */
	public Cursor getWithId(String tbl, String id) {
		Cursor c = null;
		String qry = " SELECT * FROM " + tbl + " WHERE id = ?";
		try {
			c = getWritableDatabase().rawQuery(qry, new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Returns the number of detail rows for a visit, or 0 when the query fails.
	 */
	public int getCuentaDetallesFromMain(String main_id) {
		int i = 0;
		String qry = "SELECT count(1) as cuenta FROM visitas_detalle_nueva WHERE visita_id = ?";
		try {
			Cursor c = getReadableDatabase().rawQuery(qry, new String[]{main_id});
			if (c.moveToFirst())
				i = c.getInt(c.getColumnIndex("cuenta"));
		} catch (SQLiteException e) {
			e.printStackTrace();
			i = 0;
		}
		return i;
	}
	
	/**
	 * Sets the given columns on every row that matches the filters, and writes each value as
	 * quoted text with its quotes doubled. An empty filter map updates the whole table.
	 */
	public boolean updateFromMap(String tbl, Map<String,String> datos, Map<String,String> filters) {
		boolean ok = false;
		try {
			SQLiteDatabase bd = getWritableDatabase();
			String qry = "UPDATE " + tbl + " SET ";
			for(String i : datos.keySet())
				qry += " " + i + " = '" + String.valueOf(datos.get(i)).replace("'", "''") + "',";
			// Removes the final comma. With an empty data map, the statement becomes invalid, and
			// the method returns false.
			qry = qry.substring(0, qry.length()-1);
			qry += " WHERE 1 = 1 ";
			qry += getFiltrosFromMap(filters);
			bd.execSQL(qry);
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Performs the same lookup by id as getWithId, through the readable database.
	 */
	public Cursor getAllWithId(String tbl, String id) {
		Cursor c = null;
		String qry = "SELECT * FROM " + tbl + " WHERE id = ?";
		try {
			c = getReadableDatabase().rawQuery(qry, new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Returns the fld value of the first row that matches every filter, and "" when no row
	 * matches.
	 */
	public String getColumnValueFromTable(String tbl, String fld, Map<String,String> fltr) {
		String qry = " SELECT " + fld + " FROM " + tbl + " WHERE 1 = 1 ";
		for(String key : fltr.keySet()){
			qry += " AND " + key + " = '" + String.valueOf(fltr.get(key)).replace("'", "''") + "'";
		}
		Cursor c = getReadableDatabase().rawQuery(qry, null);
		String valor = "";
		// The value is read by the column name fld, so fld should be a plain column name that
		// matches the result header.
		if (c.moveToFirst())
		{
			valor = c.getString(c.getColumnIndex(fld));
		}
		return valor;
	}

    /**
     * Lists the open follow-ups for a production unit, meaning rows whose fecha_final is NULL or
     * empty. They are joined to their verification point and module for display.
     */
    public Cursor checkSeguimiento(String up_id) {
        Cursor cursor = null;
        try {
            String qry = " SELECT vdh.id, vdh.fecha_inicio as 'Fecha Inicio', cm.name as 'Módulo', cv.punto as 'Punto', " +
                    "vdh.observacion as 'Observación', vdh.recomendacion as 'Recomendación' " +
                    "FROM visitas_detalle_historial vdh " +
                    "INNER JOIN cat_verificaciones_nueva cv " +
                    "ON vdh.verificacion_id = cv.id " +
                    "INNER JOIN cat_modulos_nueva cm " +
                    "ON cv.modulo_id = cm.id " +
                    "WHERE vdh.up_id = ? AND " +
                    "(vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR " +
                    "vdh.fecha_final = null) ";
            cursor = getReadableDatabase().rawQuery(qry, new String[]{up_id});
            // An empty result gives null. Otherwise the cursor is already on its first row, so a
            // caller should read before calling moveToNext, or it skips that row.
            if (!cursor.moveToFirst())
                cursor = null;
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the same open follow-ups as checkSeguimiento, as raw verification ids with their
     * text. It also returns null when there are none, or a cursor already placed on its first row.
     */
    public Cursor getSeguimiento(String up_id) {
        Cursor cursor = null;
        try {
            String qry = " SELECT vdh.verificacion_id, vdh.observacion, vdh.recomendacion " +
                    "FROM visitas_detalle_historial vdh " +
                    "WHERE vdh.up_id = ? AND " +
                    "(vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR " +
                    "vdh.fecha_final = null) ";
            cursor = getReadableDatabase().rawQuery(qry, new String[]{up_id});
            if (!cursor.moveToFirst())
                cursor = null;
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

}
