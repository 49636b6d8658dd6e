/* Stand-in for Google Play services' LocationResult: see LocationServices. */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    /**
     * Holds one fix only, while Play services' result can hold a batch.
     */
    private final Location last;

    LocationResult(Location last) {
        this.last = last;
    }

    public Location getLastLocation() {
        return last;
    }
}
