/*
 * Shared keys, log tag, client id, request code and delay used by the geofencing code.
 */
package com.dorvira.kaleido.rosen;

public class Constants {
  public static final String GEOFENCING_LOG_TAG = "GEOFENCING_FAVOR";
  public static final String GEOFENCING_ACTION_TO_DO = "GEOFENCING_ACTION_TO_DO";
  public static final String GEOFENCING_ACTION_START = "GEOFENCING_ACTION_START";
  public static final String GEOFENCING_ACTION_REMOVE_ALL = "GEOFENCING_ACTION_REMOVE_ALL";
  public static final String GEOFENCING_PARAM_GEOFENCES = "GEOFENCING_PARAM_GEOFENCES";
  public static final String GEOFENCING_TRANSITION_ENTER_KEY =
      "GEOFENCING_TRANSITION_ENTER";
  public static final String GEOFENCING_TRANSITION_EXIT_KEY =
      "GEOFENCING_TRANSITION_EXIT";
  public static final String GEOFENCING_TRANSITION_DWELL_KEY =
      "GEOFENCING_TRANSITION_DWELL";
  public static final String GEOFENCING_RECEIVER_MQTT_CLIENT_ID =
      "skale_geofencing_receiver";
  public static final String GEOFENCING_INTENT_EXTRA_KEY =
      "skaleGeofencingExtra";
  /**
   * Request code passed with geofence permission requests.
   */
  public static final int GEOFENCE_PERMISSION_REQUEST_ID = 894;
  /**
   * 1 * 3 * 60 * 1000 = 180000 ms, three minutes.
   */
  public static final int GEOFENCING_LOITERING_DELAY_MS = 1 * 3 * 60 * 1000;
}
