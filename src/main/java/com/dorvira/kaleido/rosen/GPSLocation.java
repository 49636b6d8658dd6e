/*
 * Serves location requests passed through RosenIF host memory. main reads an action: GPS_UPDATE
 * returns at once, the two itinerary actions open a navigation view for coordinates or an address,
 * and any other action, or none, goes on to read the location. That read walks every provider and
 * posts a MyGPSGLThread update request with a listener for each one on the UI thread. It keeps the
 * last known fix with the smallest accuracy value, writes its fields back to host memory and
 * reports the request as answered. getGpsAsCsv instead takes the first last known fix among
 * enabled providers and appends it to a buffer as name,value lines.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

import java.util.List;
import java.util.Vector;

public class GPSLocation {
    private static final String GPS_DATAS = "GPS_DATAS";
    private static final String GPS_ACTION_TO_DO = "GPS_ACTION_TO_DO";
    private static final String GPS_ACTION_ITINERARY_COORDINATES = "GPS_ACTION_ITINERARY_COORDINATES";
    private static final String GPS_ACTION_ITINERARY_ADDRESS = "GPS_ACTION_ITINERARY_ADDRESS";
    private static final String GPS_UPDATE = "GPS_UPDATE";

    private static final String KEY_GPS_TO_LATITUDE = "KEY_GPS_TO_LATITUDE";
    private static final String KEY_GPS_TO_LONGITUDE = "KEY_GPS_TO_LONGITUDE";
    private static final String KEY_GPS_TO_ADDRESS = "KEY_GPS_TO_ADDRESS";
    private static final String KEY_GPS_ACCURACY = "KEY_GPS_ACCURACY";
    private static final String KEY_GPS_ALTITUDE = "KEY_GPS_ALTITUDE";
    private static final String KEY_GPS_LATITUDE = "KEY_GPS_LATITUDE";
    private static final String KEY_GPS_LONGITUDE = "KEY_GPS_LONGITUDE";
    private static final String KEY_GPS_SPEED = "KEY_GPS_SPEED";
    private static final String KEY_GPS_TIME = "KEY_GPS_TIME";
    private static final String TAG = "KD_GPS";

    /**
     * Always returns 1. Location fields are written and the request answered only on the
     * fall-through path, so the update and itinerary actions skip both.
     */
    public static int main(Activity activity) {
        RosenIF rosen = (RosenIF)activity;
        long gmmiHandle=rosen.getGMMIHandle();

        String actionToDo=rosen.findStringData(gmmiHandle, GPS_ACTION_TO_DO);

        PFFavorsUtils.log(TAG,"GPS->"+actionToDo);
        rosen.findStringData(gmmiHandle, GPS_DATAS);


        if (actionToDo != null) {
            if (actionToDo.equals(GPS_UPDATE)) {
                return 1;
            }else if (actionToDo.equals(GPS_ACTION_ITINERARY_COORDINATES)) {
                PFFavorsUtils.log(TAG,"We go to coordinates");
                // Builds "latitude,longitude" from the two host strings; for example, 48.85 and
                // 2.35 give the navigation query 48.85,2.35.
                String sLatLng=rosen.findStringData(gmmiHandle, KEY_GPS_TO_LATITUDE)+","+rosen.findStringData(gmmiHandle, KEY_GPS_TO_LONGITUDE);
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q="+sLatLng)));
                return 1;
            }else if (actionToDo.equals(GPS_ACTION_ITINERARY_ADDRESS)) {
                // The address goes into the navigation query exactly as stored in host memory.
                String sLatLng=rosen.findStringData(gmmiHandle, KEY_GPS_TO_ADDRESS);
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q="+sLatLng)));
                return 1;
            }
            else {
                PFFavorsUtils.log(TAG,"unknwon action to do >"+actionToDo+"<");
            }

        }

        LocationManager locMgr=(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        // Lists all providers, enabled or not. getLastKnownLocation returns null when a provider
        // has no cached fix, and that provider is then skipped when choosing the result.
        List<String> providerList=locMgr.getAllProviders();
        Location result;
        // -1 marks that no fix has been chosen yet. The strings keep their defaults if no provider
        // yields a fix.
        float accuracy=-1;
        String sAccuracy="unknown";
        String sAltitude="unknown";
        String sLatitude="unknown";
        String sLongitude="unknown";
        String sSpeed="0.0";
        String sTime="unknown";
        for (int i=0; i<providerList.size(); i++) {
            String sProvider=providerList.get(i);
            result = locMgr.getLastKnownLocation(sProvider);
            LocationListener listener= new LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onLocationChanged(Location location) {
                }
            };
            // MyGPSGLThread receives the activity, then the provider, then the listener in this
            // order for ACTION_UPDATE_LOCATION. The request is posted even for providers with no
            // cached fix.
            Vector<Object> vector=new Vector<Object>();
            vector.addElement(activity);
            vector.addElement(sProvider);
            vector.addElement(listener);
            MyGPSGLThread updater=new MyGPSGLThread(MyGPSGLThread.ACTION_UPDATE_LOCATION, vector);
            activity.runOnUiThread(updater);

            // Keeps the fix with the smaller accuracy radius, and with >= a tie goes to the later
            // provider. Example: gps at 12.0 m, then network at 30.0 m, keeps gps, because 12.0 >=
            // 30.0 is false.
            if (result!=null && ((accuracy==-1)||(accuracy>=result.getAccuracy()))) {
                accuracy=result.getAccuracy();
                sAccuracy=Float.toString(result.getAccuracy());
                sAltitude=Double.toString(result.getAltitude());
                sLatitude=Double.toString(result.getLatitude());
                sLongitude=Double.toString(result.getLongitude());
                // Resets speed for a fix without one, so the reported speed always belongs to the
                // chosen fix.
                if (result.hasSpeed())
                    sSpeed=Float.toString(result.getSpeed());
                else
                    sSpeed="0.0";
                sTime=Long.toString(result.getTime());
            }
        }

        // Stored under the KEY_GPS_* names. When no fix was found each value is "unknown", except
        // speed, which is "0.0".
        rosen.createData(gmmiHandle, KEY_GPS_ACCURACY, sAccuracy);
        rosen.createData(gmmiHandle, KEY_GPS_ALTITUDE, sAltitude);
        rosen.createData(gmmiHandle, KEY_GPS_LATITUDE, sLatitude);
        rosen.createData(gmmiHandle, KEY_GPS_LONGITUDE, sLongitude);
        rosen.createData(gmmiHandle, KEY_GPS_SPEED, sSpeed);
        rosen.createData(gmmiHandle, KEY_GPS_TIME, sTime);

        // The answer is always OK, even when no fix was found.
        String sRequestId = rosen.findStringData(gmmiHandle, PFFavorsUtils.KEY_REQUEST_ID);
        PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_OK,sRequestId);

        return 1;
    }

    /**
     * Differs from main: it takes only enabled providers and the first non-null fix in provider
     * order, not the most accurate one. It appends to buf without clearing it.
     */
    public static void getGpsAsCsv(final Activity activity, StringBuffer buf) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location l = null;
        for (int i=0; i< providers.size(); i++) {
            l = locationManager.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }
        String sAccuracy="unknown";
        String sAltitude="unknown";
        String sLatitude="unknown";
        String sLongitude="unknown";
        String sSpeed="unknown";
        String sTime="unknown";
        // With no fix every field, speed included, stays "unknown".
        if (l!=null) {
            sAccuracy=Float.toString(l.getAccuracy());
            sAltitude=Double.toString(l.getAltitude());
            sLatitude=Double.toString(l.getLatitude());
            sLongitude=Double.toString(l.getLongitude());
            sSpeed=Float.toString(l.getSpeed());
            sTime=Long.toString(l.getTime());
        }
        PFFavorsUtils.log(TAG, "we have to update the gps location----->"+""+sAccuracy+" "+sAltitude+" "+sLatitude+" "+sLongitude+" "+sSpeed);



        // Each field becomes one name,value line, for example gps_accuracy,12.0 followed by a
        // newline.
        buf.append("gps_accuracy,");
        buf.append(sAccuracy);
        buf.append("\n");

        buf.append("gps_altitude,");
        buf.append(sAltitude);
        buf.append("\n");

        buf.append("gps_latitude,");
        buf.append(sLatitude);
        buf.append("\n");

        buf.append("gps_longitude,");
        buf.append(sLongitude);
        buf.append("\n");

        buf.append("gps_speed,");
        buf.append(sSpeed);
        buf.append("\n");

    }
}
