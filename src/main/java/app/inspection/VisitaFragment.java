package app.inspection;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import androidx.fragment.app.Fragment;
import ixvilor.movil.inocuidad2.R;

/**
 * Fragment principal para realizar el registro/inspección de una visita a una unidad de producción.
 *
 * Esta clase contiene la interfaz de usuario principal donde se capturan:
 * - Datos de la unidad de producción y de la visita.
 * - GPS y Ubicación (Latitud, Longitud, Precisión).
 * - Tablas dinámicas de preguntas (Observaciones, Recomendaciones).
 * - Navegación a Resumen o Reporte.
 *
 * @see InspectionHelper
 * @see VisitDatabase
 */
public class VisitaFragment extends Fragment {
	/** The GPS listener this screen registered; it stops when the screen's view goes. */
	public android.location.LocationListener tracker;


	//Variables Globales
	public View v;
	public Context cx;

	public InspectionHelper helper;
	public VisitDatabase dbHelper;

	public TextView txtLatView;
	public TextView txtLonView;
	public TextView txtAccView;
	public TextView txtVal4View;

	public TextView txtVal1View;
	public TextView txtVal2View;
	public TextView txtVal3View;
	public TextView lblInfoGPSView;

	public Spinner cboModulos;

	DecimalFormat decimalDOS = new DecimalFormat("#.##");
	DecimalFormat formatterDecimal = new DecimalFormat("#,###,###.##");
	public DecimalFormat decimalCINCO = new DecimalFormat("#.#####");
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Infla el layout del fragmento (registro.xml) y registra este fragmento en las constantes globales.
	 *
	 * @param inflater El inflador de layout.
	 * @param container El contenedor padre al que se adjuntará la UI.
	 * @param savedInstanceState Estado guardado anterior (si existe).
	 * @return La vista raíz inflada, o null si ocurre un error.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			v = inflater.inflate(R.layout.registro, container, false);
			cx = getActivity();
			//Para poder manejar el fragmento from java
			AppState.screensById.put(1, this);
			AppState.currentScreen = 1;

			initViews(); //Iniciar controles
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the fragment gets no view.
			return null;
		}
	}

	/**
	 * Obtiene los datos de la unidad de producción según su origen (base de datos o contenido del QR),
	 * busca una visita abierta de la unidad y muestra los puntos que necesitan seguimiento.
	 */
	public void loadUnitData() {
		try {
			switch (AppState.mode) {
				// Source 0 means no unit; unitId -1 skips the visit lookup below.
				case 0:
					AppState.productionUnitId = -1;
					break;
				case 1:
				case 3: {
					Cursor cur = dbHelper.getUnitWithCompany(String.valueOf(AppState.productionUnitId));
					if (cur.moveToFirst()) {
						AppState.unitName = cur.getString(cur.getColumnIndex("name"));
						AppState.companyName = cur.getString(cur.getColumnIndex("empresa_name"));
						AppState.companyId = cur.getInt(cur.getColumnIndex("empresa_id"));
						AppState.latitude = cur.getFloat(cur.getColumnIndex("latitud"));
						AppState.longitude = cur.getFloat(cur.getColumnIndex("longitud"));
					} else {
						helper.showToast(getString(R.string.edo_no_ubicacion));
					}
					cur.close();
					break;
				}
				case 2:
					// An empty QR leaves the unit values from the previous load unchanged.
					if (AppState.pendingQrCode.compareTo("") != 0) {
						// Campos del QR separados por '&'
						String[] campos = AppState.pendingQrCode.split("&");
						// QR fields in order are: unit id, unit name, company id, company name,
						// latitude, longitude. For example, "12&U1&5&E1&25.12345&-108.5". A short
						// or non-numeric field throws; the outer catch then leaves the fields
						// assigned before it in place.
						AppState.productionUnitId = Integer.valueOf(campos[0]);
						AppState.unitName = campos[1];
						AppState.companyName = campos[3];
						AppState.companyId = Integer.valueOf(campos[2]);
						AppState.latitude = Float.valueOf(campos[4]);
						AppState.longitude = Float.valueOf(campos[5]);
					}
					break;
				default:
					break;
			}

			if (AppState.productionUnitId > 0) {
				// Status "3" is the value saveVisita writes, so a visit already saved today for
				// the same unit is reopened instead of a new one being started.
				int idVisita = helper.findVisitaId(dbHelper, helper.getCurrentDate(), String.valueOf(AppState.productionUnitId), "3");
				if (idVisita > 0) {
					AppState.visitId = idVisita;
					loadVisitaFields();
				} else {
					AppState.visitId = -1;
				}

				// Try-with-resources closes the follow-up cursor on every path.
				try (Cursor seguimientos = dbHelper.getVisitDetailHistory(String.valueOf(AppState.productionUnitId))) {
					if (seguimientos != null) {
						String html = helper.buildFollowUpHtml(seguimientos);
						String titulo = getString(R.string.lbl_necesita_seguimiento);
						// The cast requires cx to be an Activity; a failed cast is caught by the
						// outer try.
						Activity activity = (Activity) cx;
						try {
							activity.runOnUiThread(new ReportRunnable(helper, html, cx, titulo));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The follow-up is marked as shown even if posting the runnable failed.
						helper.markFollowUpShown(dbHelper, String.valueOf(AppState.productionUnitId));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copia los datos de ubicación del mapa de la visita (AppState.formValues)
	 * al mapa del detalle (AppState.detailValues).
	 * Se usa al momento de guardar el registro.
	 */
	public final void copyGpsToMap() {

		AppState.detailValues.put("longitud", AppState.formValues.get("longitud"));
		AppState.detailValues.put("latitud", AppState.formValues.get("latitud"));
		AppState.detailValues.put("distancia_qr", AppState.formValues.get("distancia_qr"));
		AppState.detailValues.put("accuracy", AppState.formValues.get("accuracy"));
		AppState.detailValues.put("hora_sat", AppState.formValues.get("hora_sat"));

	}
	/**
	 * Muestra u oculta los paneles de captura según haya una unidad de producción válida;
	 * si no la hay, muestra el mensaje de ubicación faltante.
	 */
	public final void updateVisibility() {

		try {
			int viewStatus = View.GONE;
			String mensajeInic = "";
			// The capture panels are shown only for a positive unit id while capture is not
			// locked.
			if (AppState.productionUnitId > 0 && !AppState.hasQrCode) {
				viewStatus = View.VISIBLE;
			} else {
				mensajeInic = getString(R.string.edo_no_ubicacion);
			}
			LinearLayout divInfo = v.findViewById(R.id.divInfoGral_inc);
			divInfo.setVisibility(viewStatus);

			LinearLayout divCap = v.findViewById(R.id.divCaptura);
			divCap.setVisibility(viewStatus);

			LinearLayout divBotones = v.findViewById(R.id.divBotonGlobal);
			divBotones.setVisibility(viewStatus);

			TextView lblInfoInit = v.findViewById(R.id.lblInfoBottom_inc);
			lblInfoInit.setText(mensajeInic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Carga los datos de la visita existente desde la base de datos si se está editando una.
	 * Recupera cada campo columna por columna y los inyecta en el mapa de campos global.
	 */
	public final void loadVisitaFields() {

		try {
			Cursor cur = dbHelper.getRowById("visitas_nueva", String.valueOf(AppState.visitId));
			if (cur.moveToFirst()) {
				// Only keys already in the visit map are filled. Columns without a key are
				// ignored, and keys without a column keep their current values.
				for (String campo : AppState.formValues.keySet()) {
					if (cur.getColumnIndex(campo) >= 0) {
						AppState.formValues.put(campo, cur.getString(cur.getColumnIndex(campo)));
					}
				}
			}
			cur.close();

			// Passing true keeps the visit id that was just loaded.
			loadSpinners(true);
		}catch(Exception err) {
			err.printStackTrace();
		}
	}
	/**
	 * Actualiza la tabla de captura de preguntas según los filtros de Módulo y Tipo seleccionados.
	 * Primero obtiene los ids desde las tablas del catálogo (cat_modulos_nueva, cat_tipo_cuestion_nueva)
	 * y luego llena una tabla en pantalla con las respuestas guardadas de la visita o las predefinidas.
	 *
	 * @see InspectionHelper#buildVerificationTable
	 * @see InspectionHelper#fillMap
	 */

	public void refreshCaptureTable() {
		try {
			LinearLayout divCaptura = (LinearLayout) v.findViewById(R.id.divCaptura2);
			Cursor queryCursor = null;
			Spinner cboModulosNew = (Spinner) v.findViewById(R.id.cbo_modulos);
			Spinner cboTipoPuntos = (Spinner) v.findViewById(R.id.cbo_tipo_puntos);

			// The table is cleared before the lookups. If either selection has no id, the method
			// returns with an empty table and the previous status maps left as they were.
			divCaptura.removeAllViews();

			// The spinner text must equal the catalogue's "punto - name" text; for example, "3 -
			// Agua" matches punto 3 with name Agua.
			String imoduloSel = dbHelper.getIdByColumn("cat_modulos_nueva", cboModulosNew.getSelectedItem().toString(), "punto || ' - ' || name");
			String itipopuntoSel = dbHelper.getIdByName("cat_tipo_cuestion_nueva", cboTipoPuntos.getSelectedItem().toString());
			if ((imoduloSel.compareTo("") == 0) || (itipopuntoSel.compareTo("") == 0)) {
				return;
			}

			queryCursor = dbHelper.getVerificationsByModule(imoduloSel, itipopuntoSel);

			HashSet<Integer> verificaciones = new HashSet<>();
			if (queryCursor.moveToFirst()) {
				do {
					verificaciones.add(queryCursor.getInt(queryCursor.getColumnIndex("id")));
				} while (queryCursor.moveToNext());
			}

			// Reiniciar Estados del Mapa
			AppState.verificationStatus = new HashMap<>();
			AppState.recommendations = new HashMap<>();
			AppState.observations = new HashMap<>();

			try {

				if (AppState.visitId > 0) {
					VisitDatabase dbHelper = this.dbHelper;
					String visitaId = String.valueOf(AppState.visitId);
					Cursor visitDetalleCursor;

					// The leading space matters because the clause is appended directly after
					// "WHERE".
					String whereClause = " visita_id = " + visitaId;

					String sql = "SELECT * FROM visitas_detalle_nueva WHERE" + whereClause;

					try {
						visitDetalleCursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
					} catch (SQLiteException e) {
						e.printStackTrace();
						visitDetalleCursor = null;
					}

					try {
						Map<Integer, Integer> statusMap = AppState.verificationStatus;
						try {
							if (visitDetalleCursor.moveToFirst()) {
								statusMap.clear();
								do {
									statusMap.put(visitDetalleCursor.getInt(visitDetalleCursor.getColumnIndex("verificacion_id")),
											visitDetalleCursor.getInt(visitDetalleCursor.getColumnIndex("tipo_observacion_id")));
								} while (visitDetalleCursor.moveToNext());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						helper.fillMap(visitDetalleCursor, AppState.recommendations, "verificacion_id", "recomendacion");
						helper.fillMap(visitDetalleCursor, AppState.observations, "verificacion_id", "observacion");
					} finally {
						if (visitDetalleCursor != null) {
							visitDetalleCursor.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Preset observations run after the saved answers are loaded, so they override them.
			// Each verification found both in the current query and in the presets is forced to
			// status 2, with the preset texts.
			if (AppState.presetObservations.size() > 0) {
				HashSet<Integer> verificaQR = new HashSet<>(verificaciones);
				verificaQR.retainAll(AppState.presetObservations.keySet());
				if (verificaQR.size() > 0) {
					for (int vQR : verificaQR) {
						AppState.verificationStatus.put(vQR, 2);
						AppState.recommendations.put(vQR, AppState.presetObservations.get(vQR).get("recomendacion"));
						AppState.observations.put(vQR, AppState.presetObservations.get(vQR).get("observacion"));
					}
				}
			}

			// Construir la tabla con los datos.
			helper.buildVerificationTable(queryCursor, AppState.verificationStatus, divCaptura);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	/**
	 * Habilita o deshabilita los botones principales de la interfaz (Guardar Punto y Ver Resumen).
	 *
	 * @param esta True para habilitar, false para deshabilitar.
	 */
	public void setButtonsEnabled(boolean esta) {
		try {

			Button btnSave = (Button) v.findViewById(R.id.btnSavePoint);
			btnSave.setClickable(esta);
			btnSave.setEnabled(esta);

			Button btnGlobalLoad = (Button) v.findViewById(R.id.btnGlobal);
			btnGlobalLoad.setClickable(esta);
			btnGlobalLoad.setEnabled(esta);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Guarda o actualiza la información general de la visita en la base de datos SQLite.
	 * Registra fecha, estatus e IMEI, y actualiza el número de observaciones y el porcentaje de implementación.
	 */
	public void saveVisita() {
		try {

			AppState.formValues.put("fecha",
					DateFormat.format("yyyy-MM-dd",
							new Date()).toString());
			// HH runs from 00 to 23, so half past midnight is written as "00:30:00".
			AppState.formValues.put("fechaHora",
					DateFormat.format("yyyy-MM-dd HH:mm:ss",
							new Date()).toString());
			AppState.formValues.put("updated",
					DateFormat.format("yyyy-MM-dd HH:mm:ss",
							new Date()).toString());
			// Status "3" is the value loadUnitData looks for when reopening today's visit.
			AppState.formValues.put("status", "3");
			String imei = helper.getImei();
			AppState.formValues.put("imei", imei);

			// A new visit is inserted only when there is no id yet. For an existing visit, the new
			// date and status values reach the database through the whole-map update in
			// updateObservationCount.
			if (AppState.visitId <= 0) {
				// A new visit starts with zero observations until updateObservationCount
				// recalculates them.
				AppState.formValues.put("num_observaciones", "0");
				AppState.visitId = helper.insertRecord(dbHelper, "visitas_nueva", AppState.formValues);
			}

			// Nothing is counted or updated if the insert did not produce a positive id.
			updateObservationCount(AppState.visitId);

			float porcentaje = dbHelper.getVisitGrade(String.valueOf(AppState.visitId));
			dbHelper.updateVisitField(String.valueOf(AppState.visitId), "pct_implementacion", String.valueOf(porcentaje));

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Llena los Spinners principales (Módulos y Tipo de Puntos) con datos de la base de datos.
	 *
	 * @param loadDatos Si es false, reinicia la visita actual.
	 */
	public final void loadSpinners(boolean loadDatos) {

		if (!loadDatos) {
			AppState.visitId = -1;
		}

		Spinner spin = (Spinner) v.findViewById(R.id.cbo_modulos);
		helper.fillSpinnerFromTable(dbHelper, "cat_modulos_nueva", spin, true);
		spin = (Spinner) v.findViewById(R.id.cbo_tipo_puntos);
		helper.fillSpinnerFromTable(dbHelper, "cat_tipo_cuestion_nueva", spin, true);

		// Both buttons are left disabled after every spinner fill.
		setButtonsEnabled(false);
	}
	/**
	 * Configura los listeners (escuchadores de eventos) para los botones y los spinners.
	 * Vincula cada botón con la lógica correspondiente (Guardar Punto, Ver Reporte, Ir al Resumen).
	 */
	public void setListeners() {

		Button withButBtn = (Button) v.findViewById(R.id.btnSavePoint);
		withButBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (validateForm()) {
					try {
						AppState.detailValues.put("fecha", DateFormat.format("yyyy-MM-dd", new Date()).toString());
						AppState.detailValues.put("fechaHora", DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString());
						AppState.detailValues.put("status", "1");
						AppState.detailValues.put("imei", helper.getImei());
						copyGpsToMap();
						saveVisita();
						// This is set only after saveVisita because saveVisita may insert the
						// visit and assign a new AppState.visitId; every detail row saved
						// below points to that id.
						AppState.detailValues.put("visita_id", String.valueOf(AppState.visitId));
						AppState.detailValues.put("fecha", DateFormat.format("yyyy-MM-dd", new Date()).toString());

						TableLayout tabla = (TableLayout) v.findViewById(R.id.divCaptura2);
						int actualizadas = 0;
						// Observation and recommendation are reset for every row, so a row with no
						// matching button does not inherit the texts of the previous row.
						for (int fila = 0; fila < tabla.getChildCount(); fila++) {
							AppState.detailValues.put("observacion", "");
							AppState.detailValues.put("recomendacion", "");
							View hijo = tabla.getChildAt(fila);
							// Each row is looked up again by its own id in the whole fragment
							// view, so every row in the table needs an id that is distinct within
							// that view.
							TableRow row = (TableRow) v.findViewById(hijo.getId());
							boolean contestada = false;
							for (int col = 0; col < row.getChildCount(); col++) {
								View celda = row.getChildAt(col);
								if (celda instanceof RadioGroup) {
									int checkedId = ((RadioGroup) celda).getCheckedRadioButtonId();
									if (checkedId > 0) {
										// The verification id comes from the tag stored for the
										// RadioGroup's own view id.
										AppState.detailValues.put("verificacion_id", AppState.viewTags.get(celda.getId()));
										// OK = 1, NO = 2, NA = 3
										String tipoObservacion = AppState.viewTags.get(Integer.valueOf(checkedId)).compareTo("OK") == 0 ? "1"
												: AppState.viewTags.get(Integer.valueOf(checkedId)).compareTo("NO") == 0 ? "2"
												: AppState.viewTags.get(Integer.valueOf(checkedId)).compareTo("NA") == 0 ? "3" : "-1";
										// Any tag other than OK, NO or NA is stored as "-1".
										AppState.detailValues.put("tipo_observacion_id", tipoObservacion);
										contestada = true;
									}
								} else if (celda instanceof LinearLayout) {
									LinearLayout contenedor = (LinearLayout) celda;
									for (int i = 0; i < contenedor.getChildCount(); i++) {
										View elemento = contenedor.getChildAt(i);
										if (elemento instanceof Button) {
											int id = elemento.getId();
											// A button id present in these maps supplies the row's
											// texts; if several buttons in the cell match, the
											// last one wins.
											if (AppState.buttonObservations.size() > 0 && AppState.buttonObservations.get(id) != null) {
												AppState.detailValues.put("observacion", AppState.buttonObservations.get(id));
											}
											if (AppState.buttonRecommendations.size() > 0 && AppState.buttonRecommendations.get(id) != null) {
												AppState.detailValues.put("recomendacion", AppState.buttonRecommendations.get(id));
											}
										}
									}
								}
							}
							// Only rows with a checked radio button are written; unanswered rows
							// are skipped and are not counted.
							if (contestada) {
								HashMap<String, String> filtro = new HashMap<>();
								filtro.put("verificacion_id", AppState.detailValues.get("verificacion_id"));
								String visitaId = AppState.detailValues.get("visita_id");
								int detalleId = -1;
								try {
									Cursor cur = dbHelper.getVisitDetailIds(visitaId, filtro);
									// When several detail rows match the same visit and
									// verification, the last row returned by the cursor is the one
									// updated.
									if (cur.moveToFirst()) {
										int ultimoId;
										do {
											ultimoId = cur.getInt(0);
										} while (cur.moveToNext());
										detalleId = ultimoId;
									}
									cur.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (detalleId > 0) {
									// Any id left in the map is dropped, so the update targets the
									// existing row only through the id filter and an insert does
									// not reuse an old id.
									AppState.detailValues.remove("id");
									filtro.clear();
									filtro.put("id", String.valueOf(detalleId));
									if (dbHelper.updateRows("visitas_detalle_nueva", AppState.detailValues, filtro)) {
										actualizadas++;
									}
								} else if (helper.insertRecord(dbHelper, "visitas_detalle_nueva", AppState.detailValues) > 0) {
									actualizadas++;
								}
							}
						}
						// The total counts both updated rows and inserted rows.
						helper.showToast(String.valueOf(actualizadas) + " Actualizadas");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		Button btViewButton = (Button) v.findViewById(R.id.btnView);
		btViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String reportHtml = helper.buildReportHtml(String.valueOf(AppState.visitId));
					String visitaId = String.valueOf(AppState.visitId);
					Activity activity = (Activity) cx;
					try {
						activity.runOnUiThread(new ReportDialogRunnable(helper, reportHtml, cx, visitaId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button withoutButBtn = (Button) v.findViewById(R.id.btnGlobal);
		withoutButBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateForm()) {
					SummaryFragment fragment = new SummaryFragment();
					helper.showDrawerFragment(fragment);
				}
			}
		});


		//EVENTO DE COMBO DE MODULO(S)
		Spinner spin = (Spinner) v.findViewById(R.id.cbo_modulos);
		//al crearse carga el spinner
		helper.fillSpinnerFromTable(dbHelper, "cat_modulos_nueva", spin, true);
		// Any selection change in either spinner rebuilds the table. Both spinners need a selected
		// item, or refreshCaptureTable fails and catches the error.
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				refreshCaptureTable();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//EVENTO DE COMBO DE TIPO(S) PUNTO(S)
		spin = (Spinner) v.findViewById(R.id.cbo_tipo_puntos);
		//al crearse carga el spinner
		helper.fillSpinnerFromTable(dbHelper, "cat_tipo_cuestion_nueva", spin, true);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				refreshCaptureTable();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Inicializa las referencias a la base de datos y los componentes visuales (TextViews, LocationManager).
	 * Llamado por el método que crea la vista del fragmento al iniciarlo.
	 */
	public void initViews() {
		try {
			helper = new InspectionHelper(cx);
			dbHelper = new VisitDatabase(cx, "db_Inocuidad Modulos", null, 105);

			txtLatView = (TextView) v.findViewById(R.id.txtLat_inc);
			txtLonView = (TextView) v.findViewById(R.id.txtLon_inc);
			txtAccView = (TextView) v.findViewById(R.id.txtAcc_inc);
			txtVal4View = (TextView) v.findViewById(R.id.txtVal4);
			TextView lblBottomView = (TextView) v.findViewById(R.id.lblInfoBottom_inc);
			lblInfoGPSView = (TextView) v.findViewById(R.id.lblInfoGPS_inc);

			AppState.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// The tracker of an earlier run of initViews stops before this one starts.
			if (tracker != null) AppState.locationManager.removeUpdates(tracker);
			tracker = AppState.locationListener = new LocationTracker(cx,
					txtLatView, txtLonView, txtAccView, txtVal4View,
					null, false, AppState.formValues, lblInfoGPSView);
			// obtener el estatus del provider
			AppState.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, AppState.locationListener);
			// validateForm reads this value to decide whether GPS is enabled.
			AppState.gpsEnabled = AppState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// This resets visitaId to -1 and must run before loadUnitData. A visit found there
			// goes through loadSpinners(true), which keeps the id it has just set.
			loadSpinners(false);

			loadUnitData(); // load unit data
			setUnitInfo();

			// Decided once the unit of this visit is loaded.
			updateVisibility();

			setListeners(); //LISTENERS

			helper.hideKeyboard();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Muestra los datos de la unidad de producción (nombre, empresa y coordenadas) y
	 * registra su id en el mapa de la visita. Si la unidad no tiene posición, muestra un mensaje de error.
	 *
	 * @return true si hay una unidad de producción válida.
	 */

	public final boolean setUnitInfo( ) {
		boolean existUnit = false;
		try {

			// A coordinate of exactly 0 counts as "no position". The exception only jumps to the
			// catch, so the method returns false without touching the unit fields or texts.
			if (AppState.latitude == 0 || AppState.longitude == 0) {
				helper.showToast(getString(R.string.msg_error_no_QRPosicion));
				throw new EmptyStackException();
			}

			if (AppState.productionUnitId > 0) {
				existUnit = true;
				AppState.formValues.put("unidad_produccion_id", String.valueOf(AppState.productionUnitId));

				txtVal1View = (TextView) v.findViewById(R.id.txtVal1);
				txtVal2View = (TextView) v.findViewById(R.id.txtVal2);
				txtVal3View = (TextView) v.findViewById(R.id.txtVal3);
				TextView txtVal4View = (TextView) v.findViewById(R.id.txtVal4);


				txtVal1View.setText(AppState.unitName);///nombre unidad de produccion
				txtVal2View.setText(AppState.companyName);// nombre empresa
				// Longitude is shown first, with at most five decimals and no trailing zeros; for
				// example, 25.10000 is shown as "25.1".
				txtVal3View.setText("( " + decimalCINCO.format(AppState.longitude) + ", "
						+ decimalCINCO.format(AppState.latitude) + " )");

			} else {
				// With no valid unit, the QR and source are cleared, so the next load starts from
				// source 0.
				AppState.productionUnitId = -1;
				AppState.pendingQrCode = "";
				AppState.formValues.put("unidad_produccion_id", String.valueOf(AppState.productionUnitId));
				AppState.mode = 0;

			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		return existUnit;
	}

	/**
	 * Actualiza en la visita el número de observaciones (detalles con tipo de observación 2).
	 */
	public void updateObservationCount(long yaActualizado) {
		if (yaActualizado > 0) {
			try {
				HashMap<String, String> insVal = new HashMap<>();
				HashMap<String, String> whereClause = new HashMap<>();
				Map<String, String> cVal = AppState.formValues;

				insVal.put("tipo_observacion_id", "2");//observaciones

				// The number returned here is what gets stored as num_observaciones.
				String value = String.valueOf(helper.insertAndGetId(dbHelper,
						String.valueOf(AppState.visitId), insVal));

				cVal.put("num_observaciones", value);
				cVal.put("updated",
						helper.getCurrentDateTime());

				AppState.formValues.put("num_observaciones", value);
				whereClause.put("id", String.valueOf(AppState.visitId));
				// The whole visit map is written, not just the count, so any other pending changes
				// in visitValues are saved as well.
				dbHelper.updateRows("visitas_nueva", cVal, whereClause);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Valida los campos obligatorios del formulario antes de permitir guardar un punto.
	 * Verifica GPS, Ubicación, Unidad Productiva, Precisión, Módulo y Tipo de Cuestionario.
	 *
	 * @return true si todas las validaciones son correctas, false si falta algún dato.
	 */
	public final boolean validateForm() {
		boolean valid = true;
		try {
			if (!AppState.gpsEnabled) {
				// gpsEnabled is false on this branch, so valid becomes false.
				valid = AppState.gpsEnabled;
				helper.showToast(getString(R.string.msg_habilitar_GPS));
			} else if (!helper.hasValidLocation()) {
				valid = false;
				helper.showToast(getString(R.string.msg_esperando_posicion));

			} else if (!(AppState.formValues.get("unidad_produccion_id") != null
					&& !"".equals(AppState.formValues.get("unidad_produccion_id")))) {
				valid = false;
				AppState.productionUnitId = -1;
				AppState.pendingQrCode = "";
				AppState.mode = 0;
				// A missing or non-positive unit id clears the unit state and runs initViews
				// again. That re-requests location updates and reattaches all listeners.
				initViews();
				helper.showToast(getString(R.string.msg_error_no_QR));//Falta cargar
			} else if (!((Integer.valueOf(AppState.formValues.get("unidad_produccion_id")) > 0))) {
				valid = false;
				AppState.productionUnitId = -1;
				AppState.pendingQrCode = "";
				AppState.mode = 0;
				initViews();
				helper.showToast(getString(R.string.msg_error_no_QR));//Falta cargar
			} else if (!AppState.accuracyOk) {
				valid = false;
				helper.showToast(getString(R.string.msg_precision));
			} else {

				cboModulos = (Spinner) v.findViewById(R.id.cbo_modulos);

				//Módulo
				String mensaje = getString(R.string.msg_valida_1);
				String selValue = cboModulos.getSelectedItem().toString(); //selected item
				valid = helper.validateNotEmpty(selValue, mensaje);
				if (!valid) {
					helper.showToast(mensaje);
					cboModulos.requestFocus();
				} else {
					valid = helper.validateSelection(selValue, mensaje);
					if (!valid) {
						helper.showToast(mensaje);
						cboModulos.requestFocus();
					} else {
						String imoduloSel = dbHelper.getIdByColumn("cat_modulos_nueva",
								cboModulos.getSelectedItem().toString(), "punto || ' - ' || name");

						// Validation also writes modulo_id into the detail map; the save handler
						// depends on this, because it runs validateForm before building the detail
						// rows.
						AppState.detailValues.put("modulo_id", imoduloSel);
					}
				}

				//Tipo(s) Punto(s)
				if (valid) {
					cboModulos = (Spinner) v.findViewById(R.id.cbo_tipo_puntos);
					mensaje = getString(R.string.msg_valida_2);
					selValue = cboModulos.getSelectedItem().toString(); //selected item
					valid = helper.validateNotEmpty(selValue, mensaje);
					if (!valid) {
						helper.showToast(mensaje);
						cboModulos.requestFocus();
					} else {
						valid = helper.validateSelection(selValue, mensaje);
						if (!valid) {
							helper.showToast(mensaje);
							cboModulos.requestFocus();
						} else {
							String itipopuntoSel =
									dbHelper.getIdByName("cat_tipo_cuestion_nueva",
											cboModulos.getSelectedItem().toString());

							// Same side effect for tipo_cuestion_id. From here on, cboModulos
							// refers to the type spinner, not the module spinner.
							AppState.detailValues.put("tipo_cuestion_id", itipopuntoSel);
						}
					}
				}
			}

		} catch (Exception error) {
			valid = false;
			helper.showToast("Hay un error en las validaciones");
			error.printStackTrace();
		}
		return valid;
	}

	@Override
	public void onDestroyView() {
		if (tracker != null) AppState.locationManager.removeUpdates(tracker);
		super.onDestroyView();
	}
}
