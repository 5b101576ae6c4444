/*
 * Sets up the screen where a unit is picked from the cat_unidad_produccion catalog. It inflates
 * the layout, registers itself as screen 0 in AppState and starts GPS updates handled by a
 * LocationTracker, which receives the screen's text views and point list. It then fills the unit
 * spinner from the catalog and shows how many catalog rows exist. The registered listener is kept
 * both in AppState.locationListener and in tracker, and onDestroyView removes it from
 * AppState.locationManager. Errors during setup are logged and leave the remaining steps undone.
 */
package app.inspection;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ixvilor.movil.inocuidad2.R;

public class SelectionFragment extends Fragment {
    /** The GPS listener this screen registered; it stops when the screen's view goes. */
    public android.location.LocationListener tracker;

    public View rootView;

    /**
     * Column name passed with the catalog query that fills unitSpinner.
     */
    public String nameColumn = "name";
    public android.widget.Spinner unitSpinner;
    public ListView pointsList;
    public InspectionHelper dataManager;

    public TextView latView;
    public TextView lonView;
    public TextView accuracyView;
    public TextView pointsInfoView;
    public VisitDatabase dbHelper;
    public Context context;

    public void loadUnits() {
        try {
            // loadUnits needs rootView and context set first, as onCreateView does before calling
            // it.
            dataManager = new InspectionHelper(context);
            dataManager.initSessionMaps();

            dbHelper = new VisitDatabase(context, "db_Inocuidad Modulos", null, 105);
            // Each field takes the view with the id shown, whatever its name; lonView, for
            // instance, holds txtAcc_inc. The tracker receives them in the argument order below.
            latView = rootView.findViewById(R.id.txtLat_inc);
            pointsInfoView = rootView.findViewById(R.id.txtLon_inc);
            lonView = rootView.findViewById(R.id.txtAcc_inc);
            accuracyView = rootView.findViewById(R.id.lblInfoGPS_inc);
            pointsList = rootView.findViewById(R.id.listPoints);

            AppState.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // One object goes into both AppState and tracker, so onDestroyView can remove it even
            // if AppState.locationListener is replaced later.
            tracker = AppState.locationListener = new LocationTracker(context, latView, pointsInfoView, lonView, null, pointsList, true, AppState.formValues, accuracyView);

            // Zero minimum time and zero minimum distance ask for every fix the GPS provider
            // delivers.
            AppState.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,  // minTime in milliseconds
                    0,  // minDistance in meters
                    AppState.locationListener); // location listener

            // Recorded after the listener is registered. The registration happens whether the
            // provider is on or off.
            AppState.gpsEnabled = AppState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            unitSpinner = null;
            unitSpinner = rootView.findViewById(R.id.spin_list);
            // try-with-resources closes the cursor even when fillSpinner throws. That failure is
            // only logged, and setup goes on with whatever the spinner holds.
            try (Cursor cursor = dbHelper.getCatalogWithColumn("cat_unidad_produccion", nameColumn)) {
                dataManager.fillSpinner(unitSpinner, cursor, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The selection is set, without animation, before the listener is attached.
            unitSpinner.setSelection(0, false);
            unitSpinner.setOnItemSelectedListener(new ProductionUnitSelectedListener(SelectionFragment.this));

            dataManager.loadColumnNames("visitas_nueva", AppState.formValues);
            // With false, it only builds a VisitFragment and shows nothing.
            refreshVisits(false);
            Button readQrButton = rootView.findViewById(R.id.btnLeerQR);
            readQrButton.setOnClickListener(new ActivityActionClickListener(this));

            Button listAllButton = rootView.findViewById(R.id.btnListAll);
            listAllButton.setOnClickListener(new SpinnerOpenClickListener(this));

            updateLocationInfo();
            dataManager.hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.seleccion, container, false);
            ListView listView = (ListView) rootView.findViewById(R.id.listPoints);

            // context must be set before loadUnits, which passes it to the helper, the database
            // and the tracker.
            context = getActivity();
            AppState.screensById.put(0, this);
            AppState.currentScreen = 0;
            loadUnits();

            // Set even when loadUnits failed, since its own catch swallows the error.
            AppState.hasQrCode = true;
            return rootView;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Reached only if inflating or registering throws. The fragment then has no view.
        return null;
    }

    public void refreshVisits(boolean showFragment) {

        VisitFragment visitFragment = new VisitFragment();
        if (showFragment) {
            dataManager.showDrawerFragment(visitFragment);
        }
    }
    public final void updateLocationInfo() {
        TextView lblUbicInfo = rootView.findViewById(R.id.lblUbicInfo);
        TextView lblTitleUbic = rootView.findViewById(R.id.lblTitleUbic);

        try {
            // The first column of the first row holds the count. For example, 3 shows the list and
            // a text built from 3, while 0 hides the list and the title.
            Cursor cursor = dbHelper.countRows("cat_unidad_produccion", true);
            if (cursor.moveToFirst()) {
                int idx = 0;
                int rowCount;
                rowCount = cursor.getInt(idx);
                int color;
                if (rowCount > 0) {

                    pointsList.setVisibility(View.VISIBLE);
                    lblTitleUbic.setVisibility(View.VISIBLE);
                    lblUbicInfo.setText(getString(R.string.lblUbicInfo, rowCount));
                    color = getResources().getColor(R.color.info_text);
                } else {
                    // GONE also frees the layout space of both views.
                    pointsList.setVisibility(View.GONE);
                    lblTitleUbic.setVisibility(View.GONE);
                    lblUbicInfo.setText(getString(R.string.msg_no_ubicaciones));
                    color = getResources().getColor(R.color.error_color);
                }
                lblUbicInfo.setTextColor(color);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A query failure is shown in the label itself, in the error color.
            lblUbicInfo.setText(e.getMessage());
            lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    @Override
    public void onDestroyView() {
        // tracker is null when loadUnits failed before creating it, so nothing is removed in that
        // case.
        if (tracker != null) AppState.locationManager.removeUpdates(tracker);
        super.onDestroyView();
    }
}
