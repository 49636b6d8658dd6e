/* Stand-in for Google Play services' LocationRequest: see LocationServices. */
package com.google.android.gms.location;

public class LocationRequest {
    float smallestDisplacement;
    /** Play services' default interval is an hour */
    long interval = 3600000, fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * No request reads this value in this stub, unlike Play services, where it bounds how often
     * updates arrive.
     */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }
}
