/*
 * Listens for Android location updates, shows each fix (latitude, longitude, accuracy) in the
 * given text views and copies it into the form map with a UTC satellite time. Each fix is checked
 * against AppState.minimumPrecision. That check sets the shared AppState flags and enables or
 * disables the buttons of whichever known screen is current. When the nearby list is enabled,
 * every fix also queries units near the position and makes their rows selectable; otherwise only
 * the distance and compass direction are refreshed. Provider enable, disable and status callbacks
 * reset or lower the same AppState flags and change the status text.
 */
package app.inspection;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import ixvilor.movil.inocuidad2.R;

public class LocationTracker implements LocationListener {

	public InspectionHelper helper;
	public VisitDatabase dbHelper;
	public Context context;

	public TextView latitudeView;
	public TextView longitudeView;
	public TextView accuracyView;
	public TextView distanceView;
	public TextView statusView;

	public ListView listView;
	public Map<String, String> formData;

	public String[][] nearbyItems;
	/**
	 * Last fix and its elapsedRealtime stamp; onStatusChanged uses them to keep sending allowed
	 * for up to 3000 ms after the provider drops out.
	 */
	public Location lastLocation;
	public long lastFixTime;
	/**
	 * Starts far above any usable accuracy so checkAccuracy fails until a real fix replaces it;
	 * resetDisplay raises it again.
	 */
	public float accuracy = 10000.0f;

	/**
	 * Display only: up to five decimals, so 19.4326077 shows as 19.43261; the form map gets
	 * full-precision strings from String.valueOf instead.
	 */
	public DecimalFormat latLngFormat = new DecimalFormat("#.#####");
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public boolean listEnabled = false;

	public DecimalFormat distanceFormat = new DecimalFormat("#,###,###.##");

	public LocationTracker(Context context, TextView latitudeView, TextView longitudeView, TextView accuracyView, TextView distanceView, ListView listView, boolean listEnabled, Map<String, String> formData, TextView statusView) {
		this.context = context;
		this.helper = new InspectionHelper(this.context);
		this.dbHelper = new VisitDatabase(this.context, "db_Inocuidad Modulos", null, 105);
		this.latitudeView = latitudeView;
		this.longitudeView = longitudeView;
		this.accuracyView = accuracyView;
		this.distanceView = distanceView;
		this.statusView = statusView;
		this.listEnabled = listEnabled;
		this.formData = formData;
		this.listView = listView;
		// Starts every view blank and all three flags false until the first fix; the latitude,
		// longitude, accuracy and status views are used without null checks, while the distance
		// and list views may be null.
		this.resetDisplay(this.context.getString(R.string.msg_esperando_posicion));
	}

	/**
	 * Called after each fix stores its accuracy; the outcome both sets the status text and toggles
	 * the current screen's buttons through setFragmentGpsState.
	 */
	public final void checkAccuracy() {
		try {
			// Accuracy is in metres, and a value equal to the minimum passes. A worse fix clears
			// accuracyOk again, as do resetDisplay and onProviderEnabled.
			if (this.accuracy <= AppState.minimumPrecision) {
				AppState.accuracyOk = true;
				this.helper.setTextOnViews("", this.statusView);
				setFragmentGpsState(true);
			} else {
				AppState.accuracyOk = false;
				this.helper.setTextOnViews(this.context.getString(R.string.msg_precision), this.statusView);
				setFragmentGpsState(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showDistance(View v) {
		try {
			// The first point comes from AppState.latitude and AppState.longitude, the second from
			// the latitud and longitud form values; distance and bearing are measured from the
			// second toward the first.
			Location location1 = new Location("QR");
			location1.setLongitude(AppState.longitude);
			location1.setLatitude(AppState.latitude);
			Location location2 = new Location("GPS");

			if (AppState.formValues.get("longitud") != null && AppState.formValues.get("longitud").toString() != "" && AppState.formValues.get("longitud").toString() != null) {
				location2.setLongitude(Double.valueOf(AppState.formValues.get("longitud")));
			}

			if (AppState.formValues.get("latitud") != null && AppState.formValues.get("latitud").toString() != "" && AppState.formValues.get("latitud").toString() != null) {
				location2.setLatitude(Double.valueOf(AppState.formValues.get("latitud")));
			}

			TextView textView = (TextView) v;
			float bearing = location2.bearingTo(location1);
			String direction = this.helper.bearingToCompass(bearing);
			// The distance is in metres, formatted with grouping and up to two decimals, so
			// 1234.567 shows as 1,234.57 under an English locale.
			textView.setText(this.distanceFormat.format(location2.distanceTo(location1)) + " m. | Dir: " + direction);
			AppState.formValues.put("distancia_qr", String.valueOf(location2.distanceTo(location1)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only screens 1, 6 and 10 react; a fragment missing from screensById or not visible is left
	 * as is, and any other currentScreen does nothing.
	 */
	public final void setFragmentGpsState(boolean enabled) {
		switch (AppState.currentScreen) {
			case 1:
				VisitaFragment visitaFragment = (VisitaFragment) AppState.screensById.get(1);
				if (visitaFragment != null && visitaFragment.isVisible()) {
					visitaFragment.setButtonsEnabled(enabled);
				}
				break;
			case 6:
				TrainingFragment trainingFragment = (TrainingFragment) AppState.screensById.get(6);
				if (trainingFragment != null && trainingFragment.isVisible()) {
					trainingFragment.setButtonEnabled(enabled);
				}
				break;
			case 10:
				VisitFragment visitFragment = (VisitFragment) AppState.screensById.get(10);
				if (visitFragment != null && visitFragment.isVisible()) {
					visitFragment.setGlobalButtonEnabled(enabled);
				}
				break;
		}
	}

	/**
	 * Clears the fix views, the list adapter and the gpsEnabled, accuracyOk and sendEnabled flags,
	 * then shows statusMessage; the next onLocationChanged sets them again.
	 */
	public final void resetDisplay(String statusMessage) {
		try {
			AppState.gpsEnabled = false;
			AppState.accuracyOk = false;
			AppState.sendEnabled = false;
			this.accuracy = 100000.0f;
			this.longitudeView.setText("");
			this.latitudeView.setText("");
			this.accuracyView.setText("");
			if (this.distanceView != null) this.distanceView.setText("");
			if (this.listView != null) this.listView.setAdapter(null);
			this.statusView.setText(statusMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) return;
		try {
			// A fix is enough to allow sending, even if checkAccuracy below then marks the
			// accuracy as too low.
			AppState.gpsEnabled = true;
			AppState.sendEnabled = true;
			this.lastFixTime = SystemClock.elapsedRealtime();
			this.lastLocation = location;
			this.latitudeView.setText(String.valueOf(this.latLngFormat.format(location.getLatitude())));
			this.longitudeView.setText(String.valueOf(this.latLngFormat.format(location.getLongitude())));
			this.accuracyView.setText(String.valueOf(this.latLngFormat.format(location.getAccuracy())));
			this.accuracy = location.getAccuracy();
			checkAccuracy();
			Date gpsDate = new Date(location.getTime());
			// location.getTime is in UTC milliseconds, so formatting in GMT writes hora_sat in UTC
			// rather than device local time.
			this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.formData.put("latitud", String.valueOf(location.getLatitude()).replace(",", "."));
			this.formData.put("longitud", String.valueOf(location.getLongitude()).replace(",", "."));
			this.formData.put("accuracy", String.valueOf(location.getAccuracy()).replace(",", "."));
			this.formData.put("hora_sat", String.valueOf(this.dateFormat.format(gpsDate)));
			// Without an enabled list only the distance display is refreshed and the nearby query
			// is skipped; the guard skips the distance while no unit id is set or either stored
			// coordinate equals -1.
			if (!this.listEnabled || this.listView == null) {
				try {
					if (this.distanceView != null && AppState.productionUnitId > 0L && AppState.latitude != -1.0f && AppState.longitude != -1.0f) {
						showDistance(this.distanceView);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			try (Cursor nearbyCursor2 = this.dbHelper.getNearbyUnits(location.getLatitude(), location.getLongitude())) {
				if (nearbyCursor2.moveToFirst()) {
					this.nearbyItems = null;
					// The click handler below reads column 0 of the row at the clicked position as
					// the unit id, so this array's order has to match the rows shown in the list.
					this.nearbyItems = this.helper.sortByDistance(nearbyCursor2, this.listView, location.getLongitude(), location.getLatitude());
					this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								// Choosing a row selects that unit, sets mode 1 and asks the
								// selection screen stored under key 0 to reload its visits.
								AppState.productionUnitId = Integer.valueOf(LocationTracker.this.nearbyItems[position][0]);
								AppState.mode = 1;
								((SelectionFragment) AppState.screensById.get(0)).refreshVisits(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					this.listView.setAdapter(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Same guard as the early-return branch, so the distance display is refreshed
				// whether or not the list is used.
				if (this.distanceView != null && AppState.productionUnitId > 0L && AppState.latitude != -1.0f && AppState.longitude != -1.0f) {
					showDistance(this.distanceView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Disables the current screen's buttons; resetDisplay then clears the fix and writes the
		// same message to the status view again.
		this.helper.showToast(this.context.getString(R.string.msg_habilitar_GPS));
		this.helper.setTextOnViews(this.context.getString(R.string.msg_habilitar_GPS), this.statusView);
		setFragmentGpsState(false);
		resetDisplay(this.context.getString(R.string.msg_habilitar_GPS));
	}

	@Override
	public void onProviderEnabled(String provider) {
		// The provider is on but no fix has arrived, so sending and accuracy stay off until
		// onLocationChanged.
		AppState.accuracyOk = false;
		AppState.sendEnabled = false;
		AppState.gpsEnabled = true;
		this.helper.showToast(this.context.getString(R.string.msg_GPS_activado));
		this.helper.setTextOnViews(this.context.getString(R.string.msg_GPS_activado), this.statusView);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Los estados del proveedor: disponible, o fuera de servicio / no disponible
		switch (status) {
			case LocationProvider.AVAILABLE:
				AppState.sendEnabled = true;
				AppState.gpsEnabled = true;
				break;
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				// Sending stays allowed only if the last fix is under 3000 ms old: a fix at 10000
				// ms keeps it allowed at 12500 but not at 13000. With no fix yet the flag keeps
				// its current value.
				if (this.lastLocation != null) {
					AppState.sendEnabled = SystemClock.elapsedRealtime() - this.lastFixTime < 3000;
				}
				if (!AppState.sendEnabled) {
					this.helper.setTextOnViews(this.context.getString(R.string.msg_esperando_posicion), this.statusView);
				}
				break;
		}
	}
}
