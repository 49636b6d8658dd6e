/*
 * Starts geofence monitoring when asked by the hosting activity. The activity must implement
 * RosenIF. main creates one shared instance, which registers itself for permission results, and
 * posts process to the UI thread. process reads an action name and a JSON config from the host's
 * data store under the GMMI handle, builds circular geofences and passes them to startMonitoring.
 * If location permissions are missing, the geofences are held and a permission request is raised.
 * onKandroidRequestPermissionsResult then resumes the start. Transitions reach
 * GeofenceBroadcastReceiver through a cached broadcast PendingIntent, which carries the config's
 * action object as an extra.
 */
package com.dorvira.kaleido.rosen;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.rosen.receivers.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingFavor implements RequestPermissionsCallbackIF {
    private static final int PENDING_ACTION_START = 0;
    private static final int GEOFENCING_PERMISSION_REQUEST = Constants.GEOFENCE_PERMISSION_REQUEST_ID;
    /**
     * Created on the first main call and bound to that activity's GeofencingClient and permission
     * callbacks; later calls reuse it even with another activity.
     */
    private static GeofencingFavor theInstance = null;//singleton
    private final GeofencingClient geofencingClient;
    /**
     * Null until first needed, and reset to null whenever a new start config is parsed.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Set together with pendingAction just before a permission request; -1 means no start is
     * waiting.
     */
    private List<Geofence> pendingGeofences = null;
    private int pendingAction = -1;
    /**
     * JSON text of the config's "action" object; stays null until a start config has been parsed
     * up to that point.
     */
    private String extraForIntent = null;

    private GeofencingFavor(final Activity activity) {
        this.geofencingClient = LocationServices.getGeofencingClient(activity);
        final RosenIF rosen = (RosenIF) activity;
        rosen.addRequestPermissionsCallback(this);
    }

    private PendingIntent getGeofencePendingIntent(final Activity activity) {
        // Cached after the first build; a new action object drops it, so the next build hands the
        // new extra on.
        if (null != this.geofencePendingIntent) {
            return this.geofencePendingIntent;
        } else {
            final Intent intent = new Intent(activity, GeofenceBroadcastReceiver.class);
            if(null!=this.extraForIntent){
                intent.putExtra(Constants.GEOFENCING_INTENT_EXTRA_KEY, this.extraForIntent);
            }
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent (same request code 0 and
            // same receiver) take this intent's extras, so deliveries carry the latest action
            // object.
            this.geofencePendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return this.geofencePendingIntent;
        }
    }

    /**
     * Returns an empty list when every needed permission is granted. Background location is
     * checked only on API 29 and up, where it is a separate permission. Example: on API 28 with
     * only coarse granted, the result is [ACCESS_FINE_LOCATION].
     */
    private List<String> getMissingPermissions(final Activity activity) {
        final List<String> missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!(PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                missingPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }
        if (!(PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!(PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return missingPermissions;
    }

    private void startMonitoring(final Activity activity, final List<Geofence> geofences) {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        // Asks for an alert at registration that matches the device's current state, not only on
        // later boundary crossings.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        final GeofencingRequest geofencingRequest = builder.build();

        // The request built above is used only when no permission is missing; on the waiting path
        // it is discarded and rebuilt when startMonitoring runs again.
        final List<String> missingPermissions = getMissingPermissions(activity);
        if (missingPermissions.size() > 0) {
            this.pendingGeofences = geofences;
            this.pendingAction = PENDING_ACTION_START;
            // The fixed request code lets onKandroidRequestPermissionsResult pick out the answer
            // to this request.
            ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), GEOFENCING_PERMISSION_REQUEST);
        } else {
            // Registration is asynchronous. The listeners are tied to the activity, so they are
            // removed if it stops before the result arrives.
            geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent(activity))
                    .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                        public void onSuccess(final Void aVoid) {
                            Log.d(Constants.GEOFENCING_LOG_TAG, "Geofences successfully added");
                        }
                    }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull final Exception e) {
                    Log.d(Constants.GEOFENCING_LOG_TAG, "Failed to add geofences");
                    e.printStackTrace();
                }
            });
        }
    }

    private void process(final Activity activity) {
        final RosenIF rosen = (RosenIF) activity;
        final long gmmiHandle = rosen.getGMMIHandle();
        final String action = rosen.findStringData(gmmiHandle, Constants.GEOFENCING_ACTION_TO_DO);
        // Only GEOFENCING_ACTION_START is handled; any other action name does nothing.
        switch (action) {
            case Constants.GEOFENCING_ACTION_START: {
                final List<Geofence> geofences = new ArrayList<>();
                // Expected shape: {"geofences":[{"key","lat","lng","radius"},...],"action":{...}}.
                final String actionConfig = rosen.findStringData(gmmiHandle, Constants.GEOFENCING_PARAM_GEOFENCES);
                try {
                    //action object is passed to the receiver as the skaleGeofencingExtra
                    final JSONObject configJO = new JSONObject(actionConfig);
                    final JSONArray configJA = configJO.getJSONArray("geofences");
                    // A missing "action" object throws here, before any geofence is read, so
                    // nothing is started.
                    this.extraForIntent = configJO.getJSONObject("action").toString();
                    this.geofencePendingIntent = null;

                    for (int i = 0; i < configJA.length(); i++) {
                        final JSONObject jobjItem = configJA.getJSONObject(i);
                        // An entry that lacks any of the four fields is skipped without a log.
                        // Example: an item with no "radius" is left out while the others still
                        // load.
                        if (jobjItem.has("key") && jobjItem.has("lat") && jobjItem.has("lng") && jobjItem.has("radius")) {
                            // DWELL fires after the loitering delay inside. An expiration of -1
                            // keeps the geofence until it is removed.
                            geofences.add(new Geofence.Builder().setRequestId(jobjItem.getString("key")).setCircularRegion(jobjItem.getDouble("lat"), jobjItem.getDouble("lng"), (float) (jobjItem.getDouble("radius"))).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT).setLoiteringDelay(Constants.GEOFENCING_LOITERING_DELAY_MS).setExpirationDuration(-1).build());
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse error, with whatever geofences were read before it;
                // with none there is nothing to monitor.
                if (!geofences.isEmpty())
                    startMonitoring(activity, geofences);
                break;
            }
        }
    }

    /**
     * Always returns 1. The work runs later on the UI thread, so the return value says nothing
     * about whether monitoring started.
     */
    public static int main(final Activity activity) {
        if (null == GeofencingFavor.theInstance) {
            GeofencingFavor.theInstance = new GeofencingFavor(activity);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeofencingFavor.theInstance.process(activity);
            }
        });
        return 1;
    }

    @Override
    public void onKandroidRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        // Permissions are re-checked here instead of reading grantResults, so a partial grant
        // leaves the held geofences waiting.
        if (requestCode == GEOFENCING_PERMISSION_REQUEST && getMissingPermissions(activity).size() == 0) {
            switch (this.pendingAction) {
                case PENDING_ACTION_START:
                    startMonitoring(activity, this.pendingGeofences);
                    break;
            }
        }
    }
}
