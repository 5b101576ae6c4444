/*
 * Drives the production-unit visit screen. onCreateView registers the fragment as screen 10 in
 * AppState and calls initialize. initialize builds the helper and database and starts GPS updates
 * through a LocationTracker bound to the coordinate labels. It then loads the form, the unit and
 * the section visibility before wiring the save button. The unit comes from a database row or a QR
 * payload depending on AppState.mode, and a positive visit lookup reloads that visit's values into
 * the form. Each loading method catches and prints its own exceptions, so a failure in one step
 * does not stop the next.
 */
package app.inspection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EmptyStackException;
import java.util.Map;

import ixvilor.movil.inocuidad.DateDisplayPicker;
import ixvilor.movil.inocuidad.MultiSpinner;
import ixvilor.movil.inocuidad2.R;

/**
 * Fragment showing the selected production unit, its GPS readings and the visit capture form. All
 * unit and visit state lives in static AppState fields, so every method here reads and writes
 * shared state.
 */
public class VisitFragment extends Fragment
{
    /** The GPS listener this screen registered; it stops when the screen's view goes. */
    public android.location.LocationListener tracker;

    public View rootView;
    public TextView unitNameText;
    public TextView companyText;
    public TextView coordsText;
    public TextView latText;
    public TextView lonText;
    public TextView accText;
    public TextView valueText;
    public TextView gpsInfoText;
    /**
     * Created in initialize and null before it runs; the loading methods below all use it together
     * with manager.
     */
    public VisitDatabase database;
    public InspectionHelper manager;
    public Context context;
    public Spinner spinner;
    
    DecimalFormat accFormat = new DecimalFormat("#,###,###.##");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Gives up to five decimals with no grouping, so 20.6736812 prints as 20.67368 and 20.5 as
     * 20.5. The decimal separator follows the default locale.
     */
    public DecimalFormat coordFormat = new DecimalFormat("#.#####");
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		try
		{
	        // attachToRoot is false because the fragment manager adds the returned view to the
	        // container itself.
	        rootView = inflater.inflate( R.layout.general, container, false);
	
	        context = getActivity();
	        AppState.screensById.put(10, this);
	        
	        AppState.currentScreen = 10;
	        initialize();
	        return rootView;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// On any exception the fragment gets no view.
			return null;
		}
    }

	/**
	 * Fills the AppState unit fields by mode: 1 and 3 read the unit row by productionUnitId, 2
	 * parses the pending QR text, 0 clears the selection. Any other mode leaves the fields as they
	 * were.
	 */
	public void loadUnitState()
	{
		try
		{
			switch(AppState.mode)
			{
				case 1:
					// Cases 1 and 3 read the same joined unit and company row. When no row
					// matches, the AppState unit fields keep their previous values and only a
					// toast is shown.
					Cursor unidadRs = database.getUnitWithCompany( String.valueOf( AppState.productionUnitId ) );
					
					if(unidadRs.moveToFirst())
					{
						AppState.unitName = unidadRs.getString(unidadRs.getColumnIndex("name"));
						AppState.companyName = unidadRs.getString(unidadRs.getColumnIndex("empresa_name"));
						AppState.companyId = unidadRs.getInt(unidadRs.getColumnIndex("empresa_id"));
						AppState.latitude = unidadRs.getFloat(unidadRs.getColumnIndex("latitud"));
						AppState.longitude = unidadRs.getFloat(unidadRs.getColumnIndex("longitud"));
						// The accuracy figure is taken from the porcentaje_implementacion column.
						AppState.accuracyMeters = unidadRs.getFloat(unidadRs.getColumnIndex("porcentaje_implementacion"));
					}
					else
					{
						manager.showToast(getString(R.string.edo_no_ubicacion));
					}

					unidadRs.close();
					break;
				case 2:
					// An empty payload leaves every unit field unchanged.
					if(AppState.pendingQrCode.compareTo("")!=0)
					{
						// QR payload fields are separated by '&'
						String[] parts = AppState.pendingQrCode.split("&");
						// Fields are positional: id, unit name, company id, company name,
						// latitude, longitude, accuracy. For example,
						// 12&UnitA&4&CompanyB&20.5&-103.4&5.0 gives id 12 and company id 4. Fewer
						// than seven fields, or a number that does not parse, throws to the outer
						// catch; fields set before it stay set and the visit lookup is skipped.
						AppState.productionUnitId = Integer.valueOf(parts[0]);
						AppState.unitName = parts[1];
						AppState.companyName = parts[3];
						AppState.companyId = Integer.valueOf(parts[2]);
						AppState.latitude = Float.valueOf(parts[4]);
						AppState.longitude = Float.valueOf(parts[5]);
						AppState.accuracyMeters = Float.valueOf(parts[6]);
					}

					break;
				case 3:
					Cursor rs = database.getUnitWithCompany( String.valueOf( AppState.productionUnitId ) );
					if(rs.moveToFirst())
					{
						AppState.unitName = rs.getString(rs.getColumnIndex("name"));
						AppState.companyName = rs.getString(rs.getColumnIndex("empresa_name"));
						AppState.companyId = rs.getInt(rs.getColumnIndex("empresa_id"));
						AppState.latitude = rs.getFloat(rs.getColumnIndex("latitud"));
						AppState.longitude = rs.getFloat(rs.getColumnIndex("longitud"));
						AppState.accuracyMeters = rs.getFloat(rs.getColumnIndex("porcentaje_implementacion"));
					}
					else
					{
						manager.showToast( getString(R.string.edo_no_ubicacion) );
					}

					rs.close();
					break;
				case 0:
					// Mode 0 clears only the id, while name, company and coordinates stay as they
					// were.
					AppState.productionUnitId = -1;
					break;
			}

			if(AppState.productionUnitId > 0)
			{
				// A positive result is treated as an existing visit id and loaded; anything else
				// starts a fresh form.
				int visitId = manager.queryIntValue(database, manager.getCurrentDate(), String.valueOf(AppState.productionUnitId), "3");
				if(visitId > 0)
				{
					AppState.visitId = visitId;
					// loadVisitValues fills formValues from that row and ends by calling
					// loadVisitForm(true), so the form shows the saved choices.
					loadVisitValues();
				}
				else
				{
					AppState.visitId = -1;
					// The form is loaded again for this unit, so it shows this unit's last visit date.
					loadVisitForm(false);
				}

				// The try-with-resources closes the history cursor even when building the report
				// fails.
				try(Cursor historyRs = database.getVisitDetailHistory(String.valueOf( AppState.productionUnitId ) ))
				{
					if(historyRs!=null)
					{
						String historyTable = manager.buildCursorTable(historyRs);
						String reportTitle = getString(R.string.lbl_necesita_seguimiento);
						
						// The report is shown on the UI thread
						Activity activity = (Activity) context;
						try
						{
							// A failure to post the report is caught here, so the verifications
							// below still load.
							activity.runOnUiThread(new ReportRunnable(manager, historyTable, context, reportTitle));
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
			        	
			        	manager.loadVerifications(database, String.valueOf(AppState.productionUnitId));
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
		}
        catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	@SuppressLint("MissingPermission")
	public void initialize()
	{
		try
		{
			// A new helper and database are made on each call, replacing any earlier ones.
			manager = new InspectionHelper( context );
			database = new VisitDatabase( context, "db_Inocuidad Modulos", null, 105 );
	
	        latText = (TextView) rootView.findViewById( R.id.txtLat_inc );
	        lonText = (TextView) rootView.findViewById( R.id.txtLon_inc );
	        accText = (TextView) rootView.findViewById( R.id.txtAcc_inc );
	        valueText = (TextView) rootView.findViewById( R.id.txtVal4 );
	        
	        TextView bottomInfoText = (TextView) rootView.findViewById( R.id.lblInfoBottom_inc );
	        gpsInfoText = (TextView) rootView.findViewById( R.id.lblInfoGPS_inc );
	
	        
	        AppState.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	        // The tracker of an earlier run of initialize stops before this one starts.
	        if (tracker != null) AppState.locationManager.removeUpdates(tracker);
	        
	        tracker = AppState.locationListener = new LocationTracker(
	        		context, latText, 
	        		lonText, 
	        		accText, 
	        		valueText,
	        		null,
	        		false, 
	        		AppState.formValues,
	        		gpsInfoText);
	        
	        // A zero minimum time and distance asks for every GPS fix. Without location permission
	        // this call throws SecurityException; the catch below takes it, and every later step
	        // of this method is skipped.
	        AppState.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, AppState.locationListener);
	        
	        AppState.gpsEnabled = AppState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
	        
	        // Order matters: loadVisitForm(false) resets visitId to -1 before loadUnitState may
	        // set it to today's visit, applyUnitSelection needs the coordinates loadUnitState
	        // fills, and the sections show or hide for the unit that is then loaded.
	        loadVisitForm(false);

	        loadUnitState();
	        
	        applyUnitSelection();
	        updateLayoutVisibility();
	        
	        ((Button)rootView.findViewById( R.id.btnGlobal )).setOnClickListener(new SaveVisitClickListener(this));
	        
	        manager.hideKeyboard();
	        
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	

	
    public final void updateLayoutVisibility()
    {
    	try
    	{

            // GONE takes the sections out of the layout entirely. For example, productionUnitId -1
            // hides all three sections and shows the no-location message, while 12 shows them and
            // clears the message.
            int maxConstraintVisibility = View.VISIBLE;
            String bottomInfoMsg = "";

            if(AppState.productionUnitId<=0)
            {
            	maxConstraintVisibility = View.GONE;
            	bottomInfoMsg = getString(R.string.edo_no_ubicacion);
            }
            
            ( (LinearLayout) rootView.findViewById( R.id.divInfoGral_inc ) )
	            .setVisibility( maxConstraintVisibility );
            ( (LinearLayout) rootView.findViewById( R.id.divCaptura ) )
            	.setVisibility( maxConstraintVisibility );
            ( (LinearLayout) rootView.findViewById( R.id.divBotonGlobal ) )
            	.setVisibility( maxConstraintVisibility );
            
            ((TextView)rootView.findViewById(R.id.lblInfoBottom_inc)).setText(bottomInfoMsg);
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }	

    
    
    public final void loadVisitForm(boolean useExisting)
    {

    	// visitId is reset only for a fresh form; loadVisitValues passes true to keep the loaded
    	// visit's id.
    	if(!useExisting)
    	{
    		AppState.visitId = -1;
    	}
    	
    	try
    	{
    		String currentDate = manager.getCurrentDate();
        	// With no earlier visit, the date picker falls back to today's date from the helper.
        	AppState.pendingText = database.getLastVisitDate(String.valueOf(AppState.productionUnitId));
    		
        	
            ((DateDisplayPicker)rootView.findViewById( R.id.fecha_visita_anterior ))
            	.setText(AppState.pendingText!=null?AppState.pendingText:currentDate);

            
            
            MultiSpinner cropFilter = ((MultiSpinner)rootView.findViewById(R.id.cbo_cultivo));
            // The crop list is refilled on every call, and only the useExisting branch below
            // selects entries in it.
            manager.fillMultiSpinnerFromTable(database, "cat_cultivos", cropFilter, false, true);
            
            if(useExisting)
            {
 	           String selectedValues = "";
 	           
 	           // pendingImages is keyed by the strings "0", "1" and so on, and each entry's
 	           // cultivo_id is turned into its crop name. Two entries naming crops A and B give
 	           // "A,B,", and the substring below strips the last comma to "A,B". The size check
 	           // keeps substring away from an empty string.
 	           if(AppState.pendingImages.size()>0)
 	           {
 	           	for(int i = 0; i < AppState.pendingImages.size(); i++)
 	           	{
 	           		// A missing key gives a null tag and a NullPointerException. The outer catch
 	           		// takes it, and the spinners below are left unfilled.
 	           		Map<String, String> tag = AppState.pendingImages.get(String.valueOf(i));
 	           		
 	           		selectedValues += database.getNameById("cat_cultivos", tag.get("cultivo_id"));
 	           		selectedValues += ",";
 	           	}
 	           	
 	           	selectedValues = selectedValues.substring(0, selectedValues.length()-1);
 	           	
 	           try (Cursor categoriesRs = database.getCatalogCursor( "cat_cultivos" )) 
 	               { 	            	   
	            	manager.fillFilterSpinner(cropFilter, categoriesRs, false, selectedValues);
 	               }
 	           catch (Exception ex)
 	               {
 	        	   	ex.printStackTrace();
 	               }
 	           }
            }

            
            
            try
            {
                Spinner cmbTipoVisita = ((Spinner)rootView.findViewById(R.id.cbo_tipo_visita));
                manager.fillSpinnerFromTable(database, "cat_tipo_visita", cmbTipoVisita, true);
                
                if(useExisting)
                {
                     if(AppState.formValues.containsKey("tipo_visita_id"))
                     {
                    	 if(AppState.formValues.get("tipo_visita_id")!=null)
                    	 {
                             ArrayAdapter myAdap = (ArrayAdapter)cmbTipoVisita.getAdapter();
                             // The stored id is mapped to its catalog name, then to that name's
                             // position in the adapter. Passing false selects without animation.
                             int spinnerPosition = myAdap.getPosition(database.getNameById("cat_tipo_visita", AppState.formValues.get("tipo_visita_id")));
                             cmbTipoVisita.setSelection(spinnerPosition, false);
                    	 }
                     }
                }
             
             
               ToggleButton atendio = ((ToggleButton)rootView.findViewById(R.id.sw_recomendaciones));
               if(useExisting)
               {
	                   if(AppState.formValues.containsKey("atendio_recomendaciones"))
	                   {
	                	   if(AppState.formValues.get("atendio_recomendaciones")!=null)
	                    	 {
	                    	 	// The toggle is on only when the stored value is exactly "1".
	                    	 	atendio.setChecked( AppState.formValues.get("atendio_recomendaciones").compareTo("1")==0);
	                    	 }
	                   }
               }
                   
               
               Spinner cmbComentarios = ((Spinner)rootView.findViewById(R.id.cbo_comentario_compromiso));
               manager.fillSpinnerFromTable(database, "comentarios_compromisos", cmbComentarios, true);
               
               if(useExisting)
               {
	                   if(AppState.formValues.containsKey("comentario_compromiso_id"))
	                   {
	                	   if(AppState.formValues.get("comentario_compromiso_id")!=null)
	                    	 {
	                   		   ArrayAdapter myAdap = (ArrayAdapter)cmbComentarios.getAdapter();
	                           int spinnerPosition = myAdap.getPosition(database.getNameById("comentarios_compromisos", AppState.formValues.get("comentario_compromiso_id")));
	                           cmbComentarios.setSelection(spinnerPosition,false);
	                    	 }
	                   }
               }

	               // Runs for new and loaded forms alike. A present but null or empty firma_cesave
	               // is filled from the open visit's signature when one exists, and an absent key
	               // stays absent.
	               if(AppState.formValues.containsKey("firma_cesave"))
	               {
		               	if(AppState.formValues.get("firma_cesave") == null || AppState.formValues.get("firma_cesave").compareTo("")==0)
		               	{
		               		String firmaCesave = database.getOpenVisitSignature();
			               
			               if(firmaCesave!=null)
				           {
				               	AppState.formValues.put("firma_cesave", firmaCesave);
				           }
		               	}
	               }
                   
               

                // The save button is left disabled once the form has been filled.
                setGlobalButtonEnabled(false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
   

    
    public void setGlobalButtonEnabled(boolean enabled)
    {
    	try
    	{
    		Button btnGlobal = (Button) (rootView.findViewById( R.id.btnGlobal ));
            btnGlobal.setClickable(enabled);
    		btnGlobal.setEnabled(enabled);
    	}
        catch( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    DecimalFormat stateFormat = new DecimalFormat("#.##");
    
	public final void loadVisitValues()
	{
		try
		{
	    	Cursor visitRS = database.getRowById("visitas_nueva", String.valueOf(AppState.visitId));
	    	
	    	// Only keys already in formValues are filled, and only those matching a column of the
	    	// row. Other keys keep their values, and a missing row leaves them all unchanged.
	    	if(visitRS.moveToFirst())
	    	{
	    		for(String key : AppState.formValues.keySet())
	    		{
	    			int index = visitRS.getColumnIndex(key);
	    			if(index >=0)
	    			{
	    				AppState.formValues.put(key, visitRS.getString( visitRS.getColumnIndex(key) ));
	    			}
	    		}
	    	}
	    	visitRS.close();
	    	
	    	manager.loadVisitSubRecords(String.valueOf(AppState.visitId));
	    	
	    	// loadVisitForm(true) runs last, keeping visitId and restoring selections from the
	    	// values copied above.
	    	loadVisitForm(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	
    public final boolean applyUnitSelection()
    {
    	try
    	{
    		// A zero latitude or longitude counts as no position. Throwing EmptyStackException
    		// jumps to the catch, so the method returns false without running the reset branch
    		// below.
    		if(AppState.latitude == 0 || AppState.longitude == 0)
    		{
    			manager.showToast(getString( R.string.msg_error_no_QRPosicion ));
    			throw new EmptyStackException();
    		}
    		

    		if(AppState.productionUnitId > 0)
    		{
	    		// The unit id is copied into formValues so that the form values carry the selected
	    		// unit.
	    		AppState.formValues.put("unidad_produccion_id", String.valueOf(AppState.productionUnitId));
	    		
	    		unitNameText = (TextView) rootView.findViewById(R.id.txtVal1);
	            companyText = (TextView) rootView.findViewById(R.id.txtVal2);
	            coordsText = (TextView) rootView.findViewById(R.id.txtVal3);
	            TextView accuracyText = (TextView) rootView.findViewById(R.id.txtVal4);
	
	            unitNameText.setText(AppState.unitName);
	            companyText.setText(AppState.companyName);
	            // Longitude is shown before latitude, each through coordFormat, e.g. ( -103.41234,
	            // 20.67368 ).
	            coordsText.setText(
	            		"( " + String.valueOf(coordFormat.format(AppState.longitude)) 
	            			+ ", " 
	            			+ String.valueOf(coordFormat.format(AppState.latitude)) 
	            			+ " )" );
	            
	            return true;
    		}
    		else
    		{
    			// Without a positive id the selection is reset to mode 0, so a later loadUnitState
    			// takes the clear-selection case.
    			AppState.productionUnitId = -1;
    			AppState.pendingQrCode = "";
    			AppState.formValues.put("unidad_produccion_id", String.valueOf(AppState.productionUnitId));
    			
    			AppState.mode = 0;
    		}
        	
        	return false;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    	return false;
    }

    @Override
    public void onDestroyView() {
        // GPS delivery stops before the view goes, since the tracker was built with this view's
        // TextViews.
        if (tracker != null) AppState.locationManager.removeUpdates(tracker);
        super.onDestroyView();
    }
}
