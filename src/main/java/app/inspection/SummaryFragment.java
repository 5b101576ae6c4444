/*
 * Shows the closing summary of the current visit as an HTML report in a WebView. Its buttons
 * capture two signatures, the responsible person's name, the next visit date and a technical
 * assistance choice. Each choice is saved into AppState.formValues and the visitas_nueva table
 * before the report is reloaded. onCreateView registers the fragment as screen 5 and runs
 * initialize, which builds the helpers, binds the buttons, fills a missing signature and renders
 * the report. The save button confirms through SaveConfirmListener, which calls saveVisit and then
 * setButtonStates to leave only printing enabled.
 */
package app.inspection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ixvilor.movil.inocuidad.DateDisplayPicker;
import ixvilor.movil.inocuidad2.R;

public class SummaryFragment extends Fragment {

	public View rootView;
	public WebView reportView;
	public Context context;
	public InspectionHelper helper;
	public VisitDatabase dbHelper;

	public SummaryFragment() {
		new DecimalFormat("#.#####");
		new DecimalFormat("#.##");
		new DecimalFormat("#,###,###.##");
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		try {
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.resumen, container, false);
			context = getActivity();
			// Registers under key 5 and marks the screen current before initialize runs, since
			// initialize needs rootView and context; a failure returns no view.
			AppState.screensById.put(5, this);
			// Filters selected on earlier screens are discarded each time the view is created.
			AppState.selectedFilters = new HashMap<>();
			AppState.currentScreen = 5;
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rootView;
	}

	/**
	 * Habilita el boton de imprimir y deshabilita los de edicion
	 * **/
	public void setButtonStates(){
		// Se habilita el boton de imprimir
		Button btnPrint = (Button) rootView.findViewById(R.id.btnPrint);
		btnPrint.setEnabled(true);
		btnPrint.setClickable(true);
		// Se deshabilitan los botones
		Button btnFechaProxima = (Button) rootView.findViewById(R.id.btnFechaProxima);
		btnFechaProxima.setEnabled(false);
		btnFechaProxima.setClickable(false);

		Button btnAsistencia = (Button) rootView.findViewById(R.id.btnAsistencia);
		btnAsistencia.setEnabled(false);
		btnAsistencia.setClickable(false);

		Button btnNombreResponsable = (Button) rootView.findViewById(R.id.btnNombreResponsable);
		btnNombreResponsable.setEnabled(false);
		btnNombreResponsable.setClickable(false);

		Button btnFirma1 = (Button) rootView.findViewById(R.id.btnFirma1);
		btnFirma1.setEnabled(false);
		btnFirma1.setClickable(false);

		Button btnFirma2 = (Button) rootView.findViewById(R.id.btnFirma2);
		btnFirma2.setEnabled(false);
		btnFirma2.setClickable(false);

		// Disabling the save button keeps a closed visit from being saved a second time from this
		// view.
		Button btnGuardar = (Button) rootView.findViewById(R.id.btnGlobal);
		btnGuardar.setEnabled(false);
		btnGuardar.setClickable(false);
	}

	/**
	 * The summary body shows only when a unit id is set and hasQrCode is false; otherwise it is
	 * hidden and the message panel shows edo_no_ubicacion. Because initialize sets hasQrCode from
	 * offlineMode first, reopening after a save shows the message.
	 */
	public final void updateInfoMessage() {
		try {
			String infoMessage;
			boolean visible = false;
			if (AppState.productionUnitId > 0L && !AppState.hasQrCode) {
				infoMessage = "";
			} else {
				infoMessage = getString(R.string.edo_no_ubicacion);
				visible = true;
			}
			((LinearLayout) rootView.findViewById(R.id.llAllResumen)).setVisibility(visible ? View.GONE : View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.incDivMsgs)).setVisibility(visible ? View.VISIBLE : View.GONE);
			TextView label = (TextView) rootView.findViewById(R.id.lblInfoBottom_inc);
			label.setVisibility(visible ? View.VISIBLE : View.GONE);
			label.setText(infoMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guarda los datos de la visita en visitas_nueva
	 *
	 * @return true si se guardo correctamente
	 */
	public boolean saveVisit() {
		try {
			// These three timestamps come from the device clock in local time; fechahora_fin comes
			// from the helper instead.
			AppState.formValues.put("fecha", DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString());
			AppState.formValues.put("fechaHora", DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString());
			AppState.formValues.put("updated", DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString());
			AppState.formValues.put("fechahora_fin", helper.getCurrentDateTime());
			// Fixed codes written with every save, together with the visit id, device id and
			// company.
			AppState.formValues.put("status", "2");
			AppState.formValues.put("id", String.valueOf(AppState.visitId));
			AppState.formValues.put("imei", helper.getImei());
			AppState.formValues.put("method", "1");
			AppState.formValues.put("empresa_id", String.valueOf(AppState.companyId));

			dbHelper.getPersonalCode();
			// A non-numeric year throws here, before anything is written to the database, and the
			// method returns false, though the values put above stay in formValues.
			int year = Integer.valueOf(helper.getCurrentYear());
			// The folio counter is requested for the current year and stored as secuencial next to
			// ano.
			int consecutive = dbHelper.nextFolio(helper.getCurrentYear());

			AppState.formValues.put("secuencial", String.valueOf(consecutive));
			AppState.formValues.put("ano", String.valueOf(year));
			AppState.formValues.put("folio", helper.buildPhotoPath(false));

			String table = "visitas_nueva";
			// The value returned by insertAndGetId for the visit id and a tipo_observacion_id of 2
			// is stored as num_observaciones.
			HashMap<String, String> observationMap = new HashMap<>();
			observationMap.put("tipo_observacion_id", "2");
			String columnName = String.valueOf(AppState.visitId);
			String observationCount = String.valueOf(helper.insertAndGetId(dbHelper, columnName, observationMap));
			AppState.formValues.put("num_observaciones", observationCount);

			// Writes the whole formValues map to the visitas_nueva row of visitId; the cast keeps
			// only the low 32 bits of a larger id. Any exception returns false, which makes
			// SaveConfirmListener show the error toast.
			dbHelper.updateRowById(table, (int) AppState.visitId, AppState.formValues);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Attaches click handlers to all seven buttons; the handlers read reportView, helper and
	 * dbHelper when clicked, not when bound.
	 */
	public void bindButtonListeners() {
		// Se activa la firma para la visita
		Button buttonFirma1 = (Button) rootView.findViewById(R.id.btnFirma1);
		buttonFirma1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// reportView is still null when initialize binds this, but refreshReport runs
				// right after binding and sets it, so the click sees the report view.
				helper.showSignatureDialog(context, AppState.formValues, "firma_cesave", reportView);
			}
		});

		// Se activa la firma para el productor
		Button buttonFirma2 = (Button) rootView.findViewById(R.id.btnFirma2);
		buttonFirma2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				helper.showSignatureDialog(context, AppState.formValues, "firma_productor", reportView);
			}
		});

		Button btnGuardar = (Button) rootView.findViewById(R.id.btnGlobal);
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
				builder.setTitle(getString(R.string.msg_cerrando));
				builder.setMessage(getString(R.string.msg_cerrando_seguro));
				// Yes delegates to SaveConfirmListener; No has no listener and only closes the
				// dialog.
				builder.setPositiveButton(getString(R.string.lbl_si), new SaveConfirmListener(SummaryFragment.this));
				builder.setNegativeButton(getString(R.string.lbl_no), null);
				builder.show();
			}
		});

		Button btnNombreResponsable = rootView.findViewById(R.id.btnNombreResponsable);
		btnNombreResponsable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String title = context.getString(R.string.tit_nombre_responsable);
				builder.setTitle(title);
				final EditText input;
				input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setSingleLine(true);
				input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				// This second setInputType replaces the first and asks for capital letters.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				// Existing filters are kept and AllCaps is appended, so typed text such as abc is
				// stored as ABC whatever the keyboard sends.
				InputFilter[] oldFilters = input.getFilters();
				InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
				System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
				newFilters[oldFilters.length] = new InputFilter.AllCaps();
				input.setFilters(newFilters);
				input.setText("");
				if (AppState.formValues.containsKey("nombre_responsable")) {
					input.setText(AppState.formValues.get("nombre_responsable"));
				}
				builder.setView(input);
				builder.setPositiveButton(context.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is saved to the map and to the database at once, independent of
						// the final save.
						AppState.formValues.put("nombre_responsable", input.getText().toString());
						dbHelper.updateVisitField(String.valueOf(AppState.visitId), "nombre_responsable", AppState.formValues.get("nombre_responsable"));
						refreshReport();
					}
				});
				builder.setNegativeButton(context.getString(R.string.lbl_cancelar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});

		Button btnFechaProxima = (Button) rootView.findViewById(R.id.btnFechaProxima);
		btnFechaProxima.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String title = context.getString(R.string.fecha_prox);
				builder.setTitle(title);
				final DateDisplayPicker picker = new DateDisplayPicker(context, null, R.attr.dateDisplayPickerStyle);
				// Defaults to today and is replaced by a stored next-visit date when that value is
				// non-empty; a missing key keeps today.
				picker.setText(helper.getCurrentDate());
				if (AppState.formValues.containsKey("fecha_visita_proxima") && AppState.formValues.get("fecha_visita_proxima").compareTo("") != 0) {
					picker.setText(AppState.formValues.get("fecha_visita_proxima"));
				}
				builder.setView(picker);
				builder.setPositiveButton(context.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppState.formValues.put("fecha_visita_proxima", picker.getText().toString());
						// Only a one-entry map is passed, so this write carries just the
						// next-visit date rather than all form values.
						HashMap<String, String> formValuesMap = new HashMap<>();
						formValuesMap.put("fecha_visita_proxima", AppState.formValues.get("fecha_visita_proxima"));
						dbHelper.updateRowById("visitas_nueva", (int) AppState.visitId, formValuesMap);
						refreshReport();
					}
				});
				builder.setNegativeButton(context.getString(R.string.lbl_cancelar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});

		Button btnAsistencia = (Button) rootView.findViewById(R.id.btnAsistencia);
		btnAsistencia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String title = context.getString(R.string.sel_recomendacion);
				builder.setTitle(title);
				final Spinner spinner = new Spinner(context);
				// The previous comentario is preselected by looking its text up in the adapter, so
				// it must match a catalogue label exactly.
				helper.fillSpinnerFromTable(dbHelper, "cat_asistencia_tecnica", spinner, true);
				if (AppState.formValues.containsKey("comentario") && AppState.formValues.get("comentario") != null && !AppState.formValues.get("comentario").toString().equals("")) {
					@SuppressWarnings("unchecked")
					int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(AppState.formValues.get("comentario"));
					spinner.setSelection(position, false);
				}
				builder.setView(spinner);
				builder.setPositiveButton(context.getString(R.string.lbl_guardar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The label text of the chosen entry is stored, not an id, matching the
						// lookup above.
						AppState.formValues.put("comentario", spinner.getSelectedItem().toString());
						HashMap<String, String> formValuesMap = new HashMap<>();
						formValuesMap.put("comentario", AppState.formValues.get("comentario"));
						dbHelper.updateRowById("visitas_nueva", (int) AppState.visitId, formValuesMap);
						refreshReport();
					}
				});
				builder.setNegativeButton(context.getString(R.string.lbl_cancelar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});

		Button btnPrint = (Button) rootView.findViewById(R.id.btnPrint);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helper.printWebView(context, reportView);
			}
		});
	}

	/**
	 * Configura eventos de interfaz
	 */
	public void initialize() {
		try {
			// helper and dbHelper are created here, so every other method relies on initialize
			// having run first.
			helper = new InspectionHelper(context);
			dbHelper = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
			// hasQrCode starts false on each view creation and turns true here only when
			// offlineMode was set by an earlier save.
			AppState.hasQrCode = false;

			if(AppState.offlineMode){
				AppState.hasQrCode = true;
			}

			updateInfoMessage();
			bindButtonListeners();

			// A missing or empty visit signature is filled from the open visit's stored signature,
			// with null stored as an empty string.
			if (AppState.formValues.get("firma_cesave") == null || AppState.formValues.get("firma_cesave").toString().equals("")) {
				String signature = dbHelper.getOpenVisitSignature();
				AppState.formValues.put("firma_cesave", signature != null ? signature : "");
			}

			// The report is loaded whatever hasQrCode is; setButtonStates then leaves only
			// printing enabled for a saved visit.
			refreshReport();

			if(AppState.hasQrCode){
				setButtonStates();
			}

			helper.hideKeyboard();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refresca vista de plantilla con los datos registrados en el formulario
	 */
	public final void refreshReport() {
		// Looked up again on every call so the signature dialogs and printing get the current
		// WebView.
		reportView = rootView.findViewById(R.id.resumen_rpt);
		String html;
		try {
			// Without a visit id, or when template loading throws ParseException, the WebView gets
			// an empty page.
			html = AppState.visitId > 0L ? new ReportGenerator(context, String.valueOf(AppState.visitId)).loadTemplate() : "";
		} catch (java.text.ParseException e) {
			e.printStackTrace();
			html = "";
		}
		helper.loadHtml(reportView, html);
	}

}
