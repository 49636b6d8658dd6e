/* Stand-in for Google Play services' GeofencingEvent: see LocationServices. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_FENCES = "com.google.android.location.intent.extra.geofence_list";

    private final int transition;
    private final List<Geofence> fences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_FENCES);
        if (ids != null) for (String id : ids) fences.add(() -> id);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /**
     * Only a missing transition extra counts as an error here, whereas Play services reports error
     * codes, such as geofences becoming unavailable.
     */
    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return fences;
    }
}
