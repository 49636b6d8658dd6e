/*
 * Turns a geofence transition broadcast into a JSON report and sends it to a destination described
 * by a JSON string extra on the same intent. onReceive builds one entry per triggering geofence,
 * then either publishes the array over MQTT inside the call, or starts HttpJob to POST it through
 * Volley. For the HTTP path, onReceive keeps the broadcast alive with goAsync, and the Volley
 * callbacks close it. The static pendingResult field carries that handle from onReceive to those
 * callbacks.
 */
package com.dorvira.kaleido.rosen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorvira.kaleido.rosen.Constants;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set only on the HTTP path and finished by HttpJob's Volley listeners. Because it is static,
     * one receiver call's handle is visible to the callbacks of any HttpJob.
     */
    protected static BroadcastReceiver.PendingResult pendingResult;

    /**
     * Forwards the triggering geofences and their transition either to an MQTT broker
     * or to an HTTP endpoint, as described by the "skaleGeofencingExtra" intent extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event with an error is dropped before anything is built or sent.
        if (geofencingEvent.hasError()) {
            return;
        }

        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
        int transition = geofencingEvent.getGeofenceTransition();
        String transitionTxt = null;

        // Only exit, enter and dwell map to a label; any other transition value returns without
        // sending.
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transitionTxt = Constants.GEOFENCING_TRANSITION_EXIT_KEY;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transitionTxt = Constants.GEOFENCING_TRANSITION_ENTER_KEY;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            transitionTxt = Constants.GEOFENCING_TRANSITION_DWELL_KEY;
        } else {
            return;
        }

        // Every entry shares the same transition label, e.g. two geofences exiting give
        // [{"key":id1,"transition":exit},{"key":id2,"transition":exit}] with the exit constant as
        // the label.
        JSONArray geofencingArray = new JSONArray();
        try {
            for (Geofence geofence : geofences) {
                JSONObject geofencingObj = new JSONObject();
                geofencingObj.put("key", geofence.getRequestId());
                geofencingObj.put("transition", transitionTxt);
                geofencingArray.put(geofencingObj);
            }
            String strExtra = intent.getStringExtra(Constants.GEOFENCING_INTENT_EXTRA_KEY);
            // Without the extra there is no destination, so the built array is discarded.
            if (strExtra == null)
                return;
            JSONObject jsonExtra = new JSONObject(strExtra);
            // A missing "type" or any other missing required field throws JSONException, which the
            // outer catch prints, and nothing is sent. A type other than "mqtt" or "http" also
            // sends nothing.
            String type = jsonExtra.getString("type");
            if (type.equals("mqtt")) {
                try {
                    JSONObject broker = jsonExtra.getJSONObject("broker");
                    String brokerHost = broker.getString("host");
                    int brokerPort = broker.getInt("port");
                    boolean useSSL = broker.getBoolean("useSSL");
                    String topic = jsonExtra.getString("topic");
                    int qos = jsonExtra.getInt("qos");
                    boolean retain = jsonExtra.getBoolean("retain");

                    MqttClient mqttClient = new MqttClient((useSSL? "ssl" : "tcp") + "://" + brokerHost + ":" + brokerPort, Constants.GEOFENCING_RECEIVER_MQTT_CLIENT_ID, new MemoryPersistence());
                    // Connect, publish, disconnect and close all finish before onReceive returns,
                    // so this path needs no goAsync.
                    mqttClient.connect();
                    mqttClient.publish(
                            topic,
                            geofencingArray.toString().getBytes(),
                            qos,
                            retain
                    );
                    mqttClient.disconnect();
                    mqttClient.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("http")) {
                final HashMap<String, String> headers = new HashMap<>();

                // "headers" is optional, and each of its members must be a string value or
                // getString throws.
                if (jsonExtra.has("headers")) {
                    Iterator<String> keys = jsonExtra.getJSONObject("headers").keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        headers.put(key, jsonExtra.getJSONObject("headers").getString(key));
                    }
                }

                // The argument order (url, array, context, headers) must match the positional
                // casts in HttpJob.doInBackground.
                new HttpJob().execute(
                        jsonExtra.getString("url"),
                        geofencingArray,
                        context,
                        headers
                );

                // Holds the broadcast open past onReceive until a Volley listener calls finish.
                pendingResult = goAsync();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh Volley queue per job and POSTs the geofence array as the request body. Each
     * listener finishes the pending broadcast and stops its own queue after one reply or error.
     */
    private static class HttpJob extends AsyncTask<Object, Void, Void> {
        RequestQueue requestQueue;

        @Override
        protected Void doInBackground(Object... objects) {
            String url = (String) objects[0];
            JSONArray geofencingArray = (JSONArray) objects[1];
            Context context = (Context) objects[2];
            HashMap<String, String> headers = (HashMap<String, String>) objects[3];

            requestQueue = Volley.newRequestQueue(context);

            JsonRequest jsonObjectRequest = new JsonRequest(Request.Method.POST, url, geofencingArray.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(Constants.GEOFENCING_LOG_TAG, response.toString());
                    pendingResult.finish();
                    requestQueue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    pendingResult.finish();
                    requestQueue.stop();
                }
            }) {
                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    try {
                        // A body that is not JSON still counts as success with an empty object, so
                        // onResponse runs and finishes the broadcast.
                        return Response.success(
                                new JSONObject(new String(response.data)),
                                HttpHeaderParser.parseCacheHeaders(response)
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                }
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers;
                }
            };
            // With caching off, each geofence report is sent to the server rather than being
            // answered from the cache.
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);

            return null;
        }
    }
}
