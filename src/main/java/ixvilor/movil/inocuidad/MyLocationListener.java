/*
 * Turns location provider callbacks into on-screen coordinates, GPS flags in Constants, and
 * coordinate and satellite-time entries in the map passed to the constructor. Each fix updates the
 * text views and compares accuracy with Constants.MIN_ACCURACY to enable or disable input on the
 * Registro fragment. When searching, it also fills the list with nearby points from DBHelper, and
 * when a location is selected it shows the distance and direction to it. The constructor starts in
 * the no-GPS state, so the flags read false until the first fix arrives.
 */
package ixvilor.movil.inocuidad;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationProvider;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class MyLocationListener implements LocationListener {

    Context cntxt;
    FuncionesGenerales func;
    TextView txtLon,txtLat,txtPrec,txtDist,txtInfo;
    Map<String,String> map;
    String[][] arr;
    String[][][] arr2;
    DBHelper dbH;
    Method  fn;
    /**
     * Starts far above MIN_ACCURACY so the accuracy check fails until a real fix replaces it.
     */
    float accuracy = 10000;
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
    boolean buscar=false;
    ListView mList;
    Location mLastLocation;
    long mLastLocationMillis;



    /**
     * txtDist and list may be null and are checked before use; buscar decides whether each fix
     * runs the nearby-point search.
     */
    public MyLocationListener(Context c,TextView lat,TextView lon,TextView acc,TextView dist, ListView list,boolean buscar,Map<String,String> map,TextView txtInfo){
        this.cntxt=c;
        func= new FuncionesGenerales(cntxt);
        dbH =new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        txtLat=lat;
        txtLon=lon;
        txtPrec=acc;
        txtDist=dist;
        this.txtInfo=txtInfo;
        this.buscar=buscar;
        this.map=map;//map que contiene los datos anteriores
        mList=list;
        noGPS(c.getString(R.string.msg_esperando_posicion));
    }

    @Override
    public void onLocationChanged(Location loc) {


        if(loc!=null){
            try {
                Constants.hasGPS = true;
                Constants.hasFix = true;
                // Saved so onStatusChanged can tell whether the last fix is less than 3 seconds
                // old.
                mLastLocationMillis = SystemClock.elapsedRealtime();
                mLastLocation = loc;
                txtLat.setText(String.valueOf(format.format(loc.getLatitude())));
                txtLon.setText(String.valueOf(format.format(loc.getLongitude())));
                txtPrec.setText(String.valueOf(format.format(loc.getAccuracy())));
                accuracy = loc.getAccuracy();
                // Runs on the value just stored: for example 12.5 m is at or under 16 and enables
                // input, while 20 m disables it and shows the precision message.
                checkAccuracy();

                Date fechaSat = new Date(loc.getTime());
                // Satellite time is formatted in GMT, not the device zone, before it is stored
                // under hora_sat.
                formatFecha.setTimeZone(TimeZone.getTimeZone("GMT"));
                // These keys match the latitud, longitud, accuracy and hora_sat columns of the
                // visit tables.
                map.put(Constants.nomLatitud, String.valueOf(loc.getLatitude()).replace(",", "."));
                map.put(Constants.nomLongitud, String.valueOf(loc.getLongitude()).replace(",", "."));
                map.put(Constants.nomPrecision, String.valueOf(loc.getAccuracy()).replace(",", "."));
                map.put(Constants.nomHoraSat, String.valueOf(formatFecha.format(fechaSat)));
            }catch(Exception ex){ ex.printStackTrace(); return;}

            if(buscar && mList!=null){
                Cursor c=null;
                try {
                    // The cursor is closed in the finally block whether the search succeeds or
                    // fails.
                    c = dbH.getNearlyPoints(loc.getLatitude(), loc.getLongitude());
                    if (c.moveToFirst()) {
                        arr=null;
                        // The click listener below reads arr by list position, so arr must stay in
                        // the same order as the rows fillList shows; each fix replaces it, and the
                        // listener uses the latest array.
                        arr =func.fillList(c, mList, loc.getLongitude(),loc.getLatitude());

                        mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                                try{
                                    // The chosen row's first column becomes the selected location
                                    // id, and the Seleccion fragment stored under key 0 resets its
                                    // record.
                                    Constants.ubicacion_id=Integer.valueOf(arr[i][0]);
                                    Constants.method=1;
                                    ((Seleccion)Constants.MAP_FR.get(0)).resetRegistro(true);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        });

                    } else {
                        // With no nearby points the list is emptied instead of keeping stale rows.
                        mList.setAdapter(null);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }finally {
                    if(c!=null){
                        c.close();
                    }
                }
            }
            try {
                // The -1 checks skip the distance while the selected location still has its
                // initial coordinates.
                if(txtDist!=null && Constants.ubicacion_id>0 && Constants.ubicacion_lat!=(float)-1 && Constants.ubicacion_lon!=(float)-1){
                    getDistance(txtDist);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the GPS position from Constants.MAP_REG rather than from the fix. A missing entry
     * makes Double.valueOf throw, which is caught and leaves the text unchanged. Output looks like
     * "1,234.57 m. | Dir: " plus the direction that getOrien gives for the bearing.
     */
    private void getDistance(View v){
        try {
            Location loc_qr = new Location("QR");
            loc_qr.setLongitude(Constants.ubicacion_lon);
            loc_qr.setLatitude(Constants.ubicacion_lat);

            Location loc_gps = new Location("GPS");
            loc_gps.setLongitude(Double.valueOf(Constants.MAP_REG.get(Constants.nomLongitud)));
            loc_gps.setLatitude(Double.valueOf(Constants.MAP_REG.get(Constants.nomLatitud)));
            TextView txt = (TextView) v;
            float bear = loc_gps.bearingTo(loc_qr);
            String orien = func.getOrien(bear);
            txt.setText(format3.format(loc_gps.distanceTo(loc_qr))+ " m. | Dir: "+orien);

            Constants.MAP_REG.put(Constants.nomDistancia,String.valueOf(loc_gps.distanceTo(loc_qr)));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Acts only when the Registro tab is active and its fragment is visible; every other tab is
     * ignored.
     */
    private void habilitar(boolean status){
        switch (Constants.tab_active){
            case Constants.tab_registro:
                Registro fr_reg = (Registro)Constants.MAP_FR.get(Constants.tab_registro);
                if(fr_reg!=null && fr_reg.isVisible()){
                    fr_reg.habilitar(status);
                }
                break;
        }
    }

    /**
     * Setting accuracy to 100000 makes the next accuracy check fail until a fresh fix arrives.
     */
    private void noGPS(String msg){
        try {
            Constants.hasGPS = false;
            Constants.hasAccuracy = false;
            Constants.hasFix = false;
            accuracy = 100000;
            txtLon.setText("");
            txtLat.setText("");
            txtPrec.setText("");
            if (txtDist != null) {
                txtDist.setText("");
            }
            if (mList != null) {
                mList.setAdapter(null);
            }
            txtInfo.setText(msg);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void checkAccuracy(){
        try {
            if (accuracy <= Constants.MIN_ACCURACY) {
                Constants.hasAccuracy = true;
                func.setMsg("", txtInfo);
                habilitar(true);
            } else {
                Constants.hasAccuracy = false;
                func.setMsg(cntxt.getString(R.string.msg_precision), txtInfo);
                habilitar(false);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        func.alert(cntxt.getString(R.string.msg_habilitar_GPS));
        func.setMsg(cntxt.getString(R.string.msg_habilitar_GPS),txtInfo);
        habilitar(false);
        noGPS(cntxt.getString(R.string.msg_habilitar_GPS));
    }

    @Override
    public void onProviderEnabled(String provider) {
        // hasGPS turns true, but hasFix and hasAccuracy stay false until onLocationChanged
        // delivers a fix.
        Constants.hasAccuracy=false;
        Constants.hasFix=false;
        Constants.hasGPS=true;
        func.alert(cntxt.getString(R.string.msg_GPS_activado));
        func.setMsg(cntxt.getString(R.string.msg_GPS_activado),txtInfo);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // For the two unavailable states, hasFix stays true only if the last fix is under 3000 ms
        // old: 2500 ms keeps it, 4000 ms clears it and shows the waiting message. With no fix yet,
        // hasFix is left as it was.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                if (mLastLocation != null) {
                    Constants.hasFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
                }
                if (!Constants.hasFix) {
                    func.setMsg(cntxt.getString(R.string.msg_esperando_posicion),txtInfo);
                }
                break;
            case LocationProvider.AVAILABLE:
                Constants.hasFix = true;
                Constants.hasGPS = true;
                break;
        }
    }
};
