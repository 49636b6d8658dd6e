/*
 * Connects the fused location provider to the host activity's shared store, writing each location
 * fix as a small JSON object under one key. The static entry point reads a requested action name
 * from the store and runs it on the UI thread against one static instance. The activity must
 * implement RosenIF, because the constructor casts it and registers this object for permission
 * answers and lifecycle events. An action that finds no location permission is queued and replayed
 * when a permission answer grants access. Pausing stops live updates, and resuming restarts them
 * if they were running at the pause.
 */
package com.dorvira.kaleido.rosen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class SkaleGPSLocation extends LocationCallback implements RequestPermissionsCallbackIF, KandroidCallbackIF {

    /**
     * Key whose string value in the shared store names the action main runs; the next three
     * constants are the names it recognises.
     */
    private final static String SKALE_GPS_LOCATION_ACTION_TO_DO = "SKALE_GPS_LOCATION_ACTION_TO_DO";
    private final static String SKALE_GPS_LOCATION_START_LISTEN = "SKALE_GPS_LOCATION_ACTION_START_LISTEN";
    private final static String SKALE_GPS_LOCATION_STOP_LISTEN = "SKALE_GPS_LOCATION_ACTION_STOP_LISTEN";
    private final static String SKALE_GPS_LOCATION_GET_LAST = "SKALE_GPS_LOCATION_GET_LAST";
    /**
     * Key under which a fix is stored as JSON, written both by live updates and by the last known
     * location.
     */
    private final static String SKALE_GPS_LOCATION = "SKALE_GPS_LOCATION";

    private String provider = null;
    /**
     * Sent with RosenIF.MSG_ACTION in the message posted after each live update.
     */
    private final static int SKALE_GPS_UPDATE_ACTION = 16581661;
    /**
     * Request code passed to requestPermissions; the permission callback ignores answers carrying
     * any other code.
     */
    private final static int SKALE_PERMISSIONS_REQUEST_GPS = 695;
    private Activity activity;

    private static final float MINIMUM_UPDATES_DISTANCE = 2F;
    private static final int MINIMUM_UPDATES_INTERVAL = 1000;
    private static final String TAG = "KALEIDO_SKALE_GPS";
    /**
     * Built by the first main call and reused afterwards, so the activity passed on that first
     * call is the one used from then on.
     */
    private static SkaleGPSLocation gpsInstance = null;
    /**
     * Action names that failed the permission check, in the order they failed; drained by the
     * permission callback.
     */
    private ArrayList<String> delayedActions = null;
    /**
     * Set by onKandroidPause when updates were live, so that onKandroidResume knows to restart
     * them.
     */
    private boolean listenBeforePause = false;
    /**
     * True while updates are requested; set only after requestLocationUpdates and cleared only by
     * a stopListen that had permission.
     */
    private boolean listen = false;

    /**
     * Private, so the only instance comes from main; callback registration therefore happens once,
     * when that instance is built.
     */
    private SkaleGPSLocation(final Activity activity) {
        this.activity = activity;
        this.delayedActions = new ArrayList<>();
        ((RosenIF) this.activity).addRequestPermissionsCallback(this);
        ((RosenIF) this.activity).addKandroidCallback(this);
    }

    @Override
    public void onKandroidRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Access counts as granted if index 0 (fine) or index 1 (coarse) is granted, matching the
        // order in which hasNeededPermission builds the request.
        if (requestCode == SKALE_PERMISSIONS_REQUEST_GPS) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Queued actions replay once each, in the order they were queued, on the UI thread.
                // A replayed action checks permission again and, if it still fails, is queued again
                // for the next answer.
                int k_size = this.delayedActions.size();
                // The count is fixed before the loop and index 0 is removed on each pass, so an
                // action that a replay queues again lands at the end and is not taken again in
                // this pass.
                for (int k = 0; k < k_size; k++) {
                    String action = this.delayedActions.remove(0);
                    // build copies the instance and the action into fields of the runnable before
                    // it is posted.
                    this.activity.runOnUiThread(new Runnable() {
                        SkaleGPSLocation gpsInstance;
                        String action;

                        Runnable build(SkaleGPSLocation gpsInstance, String action) {
                            this.gpsInstance = gpsInstance;
                            this.action = action;
                            return this;
                        }
                        @Override
                        public void run() {
                            // Any name other than the three actions does nothing.
                            if (action.equals(SKALE_GPS_LOCATION_START_LISTEN))
                                gpsInstance.startListen();
                            else if (action.equals (SKALE_GPS_LOCATION_STOP_LISTEN))
                                gpsInstance.stopListen();
                            else if (action.equals(SKALE_GPS_LOCATION_GET_LAST))
                                gpsInstance.getLastKnownLocation();
                        }
                    }.build(gpsInstance, action));
                }
            }
        }
    }

    /**
     * Does nothing while already listening, so repeated starts never register the callback twice;
     * without permission the start is queued instead.
     */
    private void startListen () throws SecurityException {
        if (!this.listen) {
            if (this.hasNeededPermission()) {
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient (this.activity);
                LocationRequest mLocationRequest = LocationRequest.create();

                // Updates need at least 2 metres of movement and arrive about once, and no faster
                // than once, per 1000 ms.
                mLocationRequest.setSmallestDisplacement(MINIMUM_UPDATES_DISTANCE);
                mLocationRequest.setInterval(MINIMUM_UPDATES_INTERVAL);
                mLocationRequest.setFastestInterval(MINIMUM_UPDATES_INTERVAL);

                // This object is the LocationCallback; a null Looper asks for callbacks on the
                // calling thread, which is the UI thread here because each call of this method is
                // posted through runOnUiThread.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, this, null /* Looper */);
                // Set only once the request is made, so a start that was queued leaves it false
                // and its later replay can still run.
                this.listen = true;
            } else
                this.delayedActions.add(SKALE_GPS_LOCATION_START_LISTEN);
        }
    }

    /**
     * Has no listen check, so it runs whenever permission is held, whether or not updates are
     * active; without permission the stop is queued.
     */
    private void stopListen () {
        if (this.hasNeededPermission()) {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient (this.activity);
            mFusedLocationClient.removeLocationUpdates (this);
            this.listen = false;
        } else
            this.delayedActions.add (SKALE_GPS_LOCATION_STOP_LISTEN);
    }

    /**
     * Asks once for the cached fix instead of subscribing; the result is written later in the
     * listener, and unlike onLocationResult no message or wakeup follows.
     */
    private void getLastKnownLocation () throws SecurityException {
        if (this.hasNeededPermission()) {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient (this.activity);
            mFusedLocationClient
                    .getLastLocation ()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Location location = task.isSuccessful () ? task.getResult () : null;
                            // A failed task or a null result means no fix is cached yet, and the
                            // stored location is left unchanged.
                            if (location != null)
                                ((RosenIF) SkaleGPSLocation.this.activity).mmi_replaceMemData (
                                        ((RosenIF) SkaleGPSLocation.this.activity).getGMMIHandle(),
                                        SKALE_GPS_LOCATION,
                                        SkaleGPSLocation.this.getJSONLocation(location));
                        }
                    });
        } else
            this.delayedActions.add(SKALE_GPS_LOCATION_GET_LAST);
    }

    /**
     * Built by plain concatenation, e.g. accuracy 5.0, altitude 12.5, latitude 45.1, longitude 7.6
     * give {"accuracy":5.0,"altitude":12.5,"latitude":45.1,"longitude":7.6}.
     */
    private String getJSONLocation (Location location) {
        return "{"
                + "\"accuracy\":" + location.getAccuracy()
                + ",\"altitude\":" + location.getAltitude()
                + ",\"latitude\":" + location.getLatitude()
                + ",\"longitude\":" + location.getLongitude()
                + "}";
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Of a batch of fixes, only the newest is stored, replacing the previous value under the
        // same key.
        super.onLocationResult(locationResult);
        Location location = locationResult.getLastLocation();
        // The value is written before the action message and the wakeup, so a handler of that
        // message reads the new fix.
        long gmmi = ((RosenIF) this.activity).getGMMIHandle();
        ((RosenIF) this.activity).mmi_replaceMemData(gmmi, SKALE_GPS_LOCATION, this.getJSONLocation(location));
        ((RosenIF) this.activity).mmi_updateMessage(gmmi, RosenIF.MSG_ACTION, SKALE_GPS_UPDATE_ACTION, 0L);
        ((RosenIF) this.activity).mmi_wakeup(gmmi);
    }

    /**
     * Returns true if fine or coarse location is granted; live location needs no background
     * location. When the check fails, this may open the system permission dialog as a side effect.
     */
    private boolean hasNeededPermission () {
        // Fails only when fine and coarse are both denied; either grant alone passes.
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            hasPermission = false;
        // The dialog is requested only when no rationale is due for fine location and, on Android
        // 10 and later, none for background location either.
        boolean shouldAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.ACCESS_FINE_LOCATION);
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is a separate permission from Android 10, so its rationale is
        // checked from there on and it is requested only on Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (shouldAsk)
                shouldAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // From Android 11 a request that adds it to the foreground ones is ignored whole
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // When the dialog opens, this still returns false, so the caller queues its action and the
        // answer comes back through onKandroidRequestPermissionsResult.
        if (!hasPermission && shouldAsk)
            ActivityCompat.requestPermissions(
                    this.activity,
                    permissions.toArray(new String[0]),
                    SKALE_PERMISSIONS_REQUEST_GPS);
        return hasPermission;
    }

    /**
     * Called with the host activity; a missing action key does nothing beyond creating the
     * instance on the first call, and the result is 1 in every case.
     */
    public static int main (final Activity activity) {
        if (gpsInstance == null)
            gpsInstance = new SkaleGPSLocation(activity);
        String action = ((RosenIF) activity).findStringData(((RosenIF) activity).getGMMIHandle(), SKALE_GPS_LOCATION_ACTION_TO_DO);
        if (action != null) {
            activity.runOnUiThread(new Runnable() {
                SkaleGPSLocation gpsInstance;
                String action;

                Runnable build(SkaleGPSLocation gpsInstance, String action) {
                    this.gpsInstance = gpsInstance;
                    this.action = action;
                    return this;
                }
                @Override
                public void run() {
                    if (action.equals(SKALE_GPS_LOCATION_START_LISTEN))
                        gpsInstance.startListen();
                    else if (action.equals (SKALE_GPS_LOCATION_STOP_LISTEN))
                        gpsInstance.stopListen();
                    else if (action.equals (SKALE_GPS_LOCATION_GET_LAST))
                        gpsInstance.getLastKnownLocation();
                }

            }.build(gpsInstance, action));
        }
        return 1;
    }



    @Override
    public void onKandroidStart() {
        // do nothing
    }

    /**
     * Restarts updates only if they were live at the last pause; startListen's own check skips the
     * call if they are already running.
     */
    @Override
    public void onKandroidResume() {
        if (this.listenBeforePause)
            this.activity.runOnUiThread(new Runnable() {
                SkaleGPSLocation gpsInstance;

                Runnable build(SkaleGPSLocation gpsInstance) {
                    this.gpsInstance = gpsInstance;
                    return this;
                }

                @Override
                public void run() {
                    gpsInstance.startListen();
                }
            }.build(gpsInstance));
    }

    @Override
    public void onKandroidPause() {
        // The flag records whether updates were live at this pause, so a pause while stopped
        // clears it and the next resume starts nothing.
        if (this.listen) {
            this.listenBeforePause = true;
            // The stop is posted to the UI thread like every other location call, and listen is
            // cleared there rather than here.
            this.activity.runOnUiThread(new Runnable() {
                SkaleGPSLocation gpsInstance;

                Runnable build(SkaleGPSLocation gpsInstance) {
                    this.gpsInstance = gpsInstance;
                    return this;
                }

                @Override
                public void run() {
                    gpsInstance.stopListen();
                }
            }.build(gpsInstance));
        } else
            this.listenBeforePause = false;
    }

    @Override
    public void onKandroidStop() {
        // do nothing
    }

    @Override
    public void onKandroidRestart() {
        // do nothing
    }

    @Override
    public void onKandroidDestroy() {
        // do nothing
    }

    @Override
    public void onKandroidNewIntent(Context context, Intent intent) {
        // do nothing
    }
}
