/*
 * Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
 * the Play services app on the device. Only the members the app calls, handing on to Android's
 * own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /**
     * Always the same shared client here, whereas Play services returns a new one for each call.
     */
    public static GeofencingClient getGeofencingClient(Context context) {
        return GeofencingClient.get(context);
    }
}
