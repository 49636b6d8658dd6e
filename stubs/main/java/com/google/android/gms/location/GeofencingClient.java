/*
 * Stand-in for Google Play services' geofencing client: see LocationServices. It keeps the
 * registered circular fences, watches the fixes of Android's LocationManager and sends the given
 * PendingIntent on entering, leaving or staying past the loitering delay.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fences live only in this process's memory in this stub and are gone when it ends, whereas Play
 * services keeps them registered for the app.
 */
public class GeofencingClient implements LocationListener {
    private static GeofencingClient instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Fence> fences = new LinkedHashMap<>();

    static final class Fence implements Geofence {
        final String requestId;
        final double latitude, longitude;
        final float radius;
        final int transitionTypes, loiteringDelay;
        PendingIntent intent;
        int initialTrigger;
        Boolean inside;
        Runnable dwell;

        Fence(String requestId, double latitude, double longitude, float radius, int transitionTypes, int loiteringDelay) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
            this.loiteringDelay = loiteringDelay;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }

    private GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized GeofencingClient get(Context context) {
        if (instance == null) instance = new GeofencingClient(context);
        return instance;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Providers are asked for fixes only when the first fence is added, and only those enabled
        // then; the 100-fence limit per app that Play services enforces is not checked.
        if (fences.isEmpty()) {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
        }
        for (Geofence geofence : request.geofences) {
            Fence fence = (Fence) geofence;
            fence.intent = pendingIntent;
            fence.initialTrigger = request.initialTrigger;
            Fence old = fences.put(fence.requestId, fence);
            if (old != null && old.dwell != null) handler.removeCallbacks(old.dwell);
        }
        // The Task is complete at once, while Play services completes or fails it after
        // registering the fences.
        return Tasks.forResult(null);
    }

    @Override
    public void onLocationChanged(Location location) {
        for (Fence fence : fences.values()) {
            float[] distance = new float[1];
            Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance);
            boolean inside = distance[0] <= fence.radius;
            if (fence.inside != null && fence.inside == inside) continue;
            // a fence's first state is reported only as the request's initial triggers ask
            int mask = fence.inside == null ? fence.initialTrigger : fence.transitionTypes;
            fence.inside = inside;
            if (fence.dwell != null) handler.removeCallbacks(fence.dwell);
            fence.dwell = null;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((mask & transition) != 0) send(fence, transition);
            if (inside && (mask & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                fence.dwell = () -> send(fence, Geofence.GEOFENCE_TRANSITION_DWELL);
                handler.postDelayed(fence.dwell, fence.loiteringDelay);
            }
        }
    }

    private void send(Fence fence, int transition) {
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_FENCES, new ArrayList<>(Collections.singletonList(fence.requestId)));
        try {
            fence.intent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // a cancelled intent has no receiver left: nothing to tell
        }
    }
}
