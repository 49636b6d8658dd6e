/* Stand-in for Google Play services' Geofence: see LocationServices. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            this.loiteringDelay = millis;
            return this;
        }

        /**
         * The duration is ignored in this stub, so fences never expire, while Play services
         * removes a fence once its duration has passed.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Geofence build() {
            return new GeofencingClient.Fence(requestId, latitude, longitude, radius, transitionTypes, loiteringDelay);
        }
    }
}
