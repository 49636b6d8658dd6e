/*
 * Wraps one Eclipse Paho asynchronous MQTT client per numeric id and drives it from the static
 * main. main reads an action code and its arguments from the activity's store through RosenIF.
 * Live instances sit in the static INSTANCES list and are found by id. While the client is not
 * connected, subscriptions and publishes are queued, and connectComplete replays them after
 * resubscribing every recorded topic. Arrived messages and lost connections are posted to the UI
 * thread as MyMQTTGLThread runnables, and connect attempts report back through onSuccess or
 * onFailure, which retries.
 */
package com.pridaren.kutils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;

import java.util.Vector;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Mqtt implements MqttCallbackExtended,IMqttActionListener {
	private static final String KEY_ACTION_TO_DO="KEY_ACTION_TO_DO";
	private static final String KEY_MQTT_RETAIN="KEY_MQTT_RETAIN";
	private static final String KEY_MQTT_QOS="KEY_MQTT_QOS";
	private static final String KEY_MQTT_MSG_LEN="KEY_MQTT_MSG_LEN";
	private static final String KEY_MQTT_MSG="KEY_MQTT_MSG";
	private static final String KEY_MQTT_TOPIC="KEY_MQTT_TOPIC";
	private static final String KEY_MQTT_ID="KEY_MQTT_ID";
	private static final String KEY_MQTT_PORT="KEY_MQTT_PORT";
	private static final String KEY_MQTT_HOST="KEY_MQTT_HOST";
	/**
	 * Action codes compared with the KEY_ACTION_TO_DO value in main; any other value makes main
	 * return 0.
	 */
	private static final int ACTION_PUBLISH=5;
	private static final int ACTION_UNSUBSCRIBE=4;
	private static final int ACTION_SUBSCRIBE=3;
	private static final int ACTION_CLEAN=2;
	private static final int ACTION_INIT=1;
	private static final int ACTION_DISCONNECT=6;
	
	/**
	 * current_operation holds OPERATION_CONNECT while a connect is pending, so connect will not
	 * start a second one and onSuccess knows to set the buffer options.
	 */
	private static final int OPERATION_UNKNOWN=0;
	private static final int OPERATION_CONNECT=1;
	private static final long CONNECT_RETRY_DELAY=1000;
	
	/**
	 * Registry shared by all instances; an instance counts as live only while it is in here, which
	 * is what the retry in onFailure checks.
	 */
	private static Vector<Mqtt> INSTANCES=new Vector<Mqtt>();
	private Activity fActivity;
	private MqttAsyncClient client;
	protected static final String TAG = "KMQTT";
	private String callbackId;
	private String clientHandle;
	/**
	 * Flat list of topic and Integer qos pairs, so topics sit at even indexes and each qos follows
	 * its topic.
	 */
	private Vector subscribed;
	private String host;
	private int port;
	private int id;
	private int current_operation;
	/**
	 * Topic and qos pairs asked for while disconnected; connectComplete drains them once, then
	 * sets this to null.
	 */
	private Vector toSubscribe;
	/**
	 * Five entries per queued message: topic, body bytes, Integer length, Integer qos, Integer
	 * retain.
	 */
	private Vector toPublish;
	private int messageId;
	/**
	 * The constructor does not register the instance; main adds it to INSTANCES only if a client
	 * was created.
	 */
	public Mqtt(Activity activity, int id, String host, int port) {
		fActivity=activity;
		this.id=id;
		this.port=port;
		this.host=host;
		current_operation=OPERATION_UNKNOWN;
		
		try {
			String clientId="kmqttClientId";
			// Id 0 gets the fixed client id, and any other id gets the id followed by the current
			// millis mod 100000; e.g. id 7 at a time ending in 12345 ms gives "712345".
			if(id!=0) {
				clientId=""+id+(System.currentTimeMillis()%100000);
			}
	        client = new MqttAsyncClient("tcp://"+this.host+":"+this.port, clientId,null);
		} catch(Throwable t) {
			Log.d(TAG,"There was an error instanciating mqtt class "+t);
			t.printStackTrace();
		}
		connect();
	}

	private void connect() {
		// Once set, the flag is cleared only by onSuccess or onFailure.
		if(current_operation==OPERATION_CONNECT) return;
		try {
			current_operation=OPERATION_CONNECT;
			MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
			// With a clean session the broker keeps no subscriptions between connections, so
			// connectComplete sends them all again. Keep-alive 0 turns MQTT keep-alive off, and
			// automatic reconnect makes Paho call connectComplete again after a lost connection.
			mqttConnectOptions.setCleanSession(true);
			mqttConnectOptions.setConnectionTimeout(10);
			mqttConnectOptions.setKeepAliveInterval(0);
			mqttConnectOptions.setAutomaticReconnect(true);
			// The callback is set before connect, so connectComplete and messageArrived also fire
			// for the first connection; connect's result comes back through onSuccess or
			// onFailure.
			client.setCallback(this);
			client.connect(mqttConnectOptions, null, this);
		} catch(Throwable t) {
			Log.d(TAG,"there was an error connecting : "+t);
		}
	}
	
	
	
	/**
	 * Skips a topic already in subscribed, and unsubscribes before subscribing so the broker takes
	 * the new qos.
	 */
	private void internal_subscribe(String topic,int qos) {
		if(subscribed==null) subscribed=new Vector();
		if(subscribed.contains(topic)) return;
		Log.d(TAG, "internal_subscribe to "+topic+" with qos="+qos);
		try {
			client.unsubscribe(topic);
			client.subscribe(topic,qos);
		} catch(Throwable t) {
			Log.d(TAG,"there was an error subscribing :"+t);
		}
		// The topic is recorded even if the calls threw, so it is not tried again before the next
		// connectComplete.
		subscribed.addElement(topic);
		subscribed.addElement(qos);
	}
	/**
	 * subscribed is emptied before the loop because internal_subscribe skips topics already
	 * listed. For example, [a,1,b,0] is copied, cleared, and rebuilt as [a,1,b,0] by two fresh
	 * subscribe calls.
	 */
	private void internal_resubscribeAll() {
		Vector newV=new Vector();
		if(subscribed!=null) {
			for(int i=0;i<subscribed.size();i+=2) {
				String topic=(String)subscribed.elementAt(i);
				Integer qos=(Integer)subscribed.elementAt(i+1);
				newV.addElement(topic);
				newV.addElement(qos);
			}
			subscribed.clear();
			for(int i=0;i<newV.size();i+=2) {
				String topic=(String)newV.elementAt(i);
				Integer qos=(Integer)newV.elementAt(i+1);
				internal_subscribe(topic,qos);
			}
		}
	}
	/**
	 * Queued duplicates are not filtered here; internal_subscribe drops them on replay. The method
	 * is synchronized with connectComplete, so a request cannot slip into a queue mid-drain.
	 */
	public synchronized void subscribe(String topic, int qos) {
		Log.d(TAG, "subscribe to "+topic+" >"+client.isConnected());
		if(client.isConnected()) {
			internal_subscribe(topic,qos);
		} else {
			if(toSubscribe==null) toSubscribe=new Vector();
			toSubscribe.addElement(topic);
			toSubscribe.addElement(qos);
		}
	}
	/**
	 * The topic and its qos are forgotten, so a later subscribe works again and connectComplete
	 * does not bring it back. The broker is told only while connected.
	 */
	public synchronized void unsubscribe(String topic) {
		// Removing i+1 before i keeps index i valid. For example, with [a,1,b,0] and topic b, i=2,
		// so index 3 goes and then index 2, leaving [a,1].
		int i=(subscribed==null) ? -1 : subscribed.indexOf(topic);
		if(i!=-1) {
			subscribed.removeElementAt(i+1);
			subscribed.removeElementAt(i);
		}
		if(client.isConnected()) {
			Log.d(TAG, "unsubscribe from "+topic);
			try {
				client.unsubscribe(topic);
			} catch(Throwable t) {
				Log.d(TAG,"there was an errorun subscribing :"+t);
			}
		}
	}
	/**
	 * The live call sends the whole body, and len is only kept in the queue. retain 1 means
	 * retained; any other value means not retained.
	 */
	public synchronized void publish(String topic,byte[] body, int len,int retain,int qos) {
		 if(client.isConnected()) {
			 try {
				 client.publish(topic,body,qos,(retain==1));
			 } catch(Throwable t) {
				 Log.d(TAG,"There was an error publishing on "+topic+" "+t);
			 }
		 } else {
			 Log.d(TAG,"cannot publish because mqttService is not yet connected");
			 if(toPublish==null) toPublish=new Vector();
			 toPublish.addElement(topic);
			 // The body bytes are kept as they are, so any payload goes out unchanged.
			 toPublish.addElement(body);
			 toPublish.addElement(len);
			 toPublish.addElement(qos);
			 toPublish.addElement(retain);
			 // Each publish made while disconnected posts its own connection-lost notice.
			 fActivity.runOnUiThread(new MyMQTTGLThread(MyMQTTGLThread.ACTION_CONNECTION_LOST,fActivity,null,null,0));
		 }
	}
	
	/**
	 * Linear search that returns the first instance with this id, or null.
	 */
	public static Mqtt findInstance(int id) {
		if(INSTANCES!=null) {
			for(int i=0;i<INSTANCES.size();i++) {
				Mqtt r=INSTANCES.elementAt(i);
				if(r.id==id) return r;
			}
		}
		return null;
	}
	/**
	 * Disconnects every client but leaves all of them in INSTANCES, and ignores each failure.
	 */
	public static void disconnectAll() {
		if(INSTANCES!=null) {
			for(int i=0;i<INSTANCES.size();i++) {
				Mqtt r=INSTANCES.elementAt(i);
				try {
					r.client.disconnect();
				} catch(Throwable t) {}
			}
		}
	}
	/**
	 * Removes only the first match and does not disconnect it.
	 */
	public static void removeInstance(int id) {
		if(INSTANCES!=null) {
			for(int i=0;i<INSTANCES.size();i++) {
				Mqtt r=INSTANCES.elementAt(i);
				if(r.id==id) {
					INSTANCES.removeElementAt(i);
					return;
				}
			}
		}
	}
	/**
	 * Returns 1 when the action was done, or INIT found an existing instance. Returns 0 when no
	 * instance has the id, the client could not be built, or the action code is unknown.
	 */
	public static int main(Activity activity) {
		RosenIF act=(RosenIF)activity;
		
		long handle=act.getGMMIHandle();
		int action=act.mmi_int_read(handle,KEY_ACTION_TO_DO);
		int id=act.mmi_int_read(handle,KEY_MQTT_ID);
		Mqtt instance=findInstance(id);
		
		if(action==ACTION_INIT) {
			if(instance==null) {
				String host=act.findStringData(handle,KEY_MQTT_HOST);
				int port=act.mmi_int_read(handle,KEY_MQTT_PORT);
				Mqtt created=new Mqtt(activity, id, host, port);
				// A client that could not be made, e.g. for a malformed host, is not kept.
				if(created.client==null) return 0;
				INSTANCES.addElement(created);
			} else {
				Log.d(TAG,"There is already an instance running !");
			}
			return 1;
		}
		if(action==ACTION_DISCONNECT) {
			try {
				instance.client.disconnect();
			} catch(Throwable t) {}
			// Leaving the registry stops any pending connect retry, because onFailure's check no
			// longer finds the instance.
			removeInstance(id);
			return 1;
		}
		// Disconnects the instance with this id and removes it; the others stay connected.
		if(action==ACTION_CLEAN) {
			if(instance!=null) {
				for(int i=0;i<INSTANCES.size();i++) {
					Mqtt r=INSTANCES.elementAt(i);
					if(r.id==id) {
						try {
							r.client.disconnect();
						} catch(Throwable t) {}
						INSTANCES.removeElementAt(i);
						return 1;
					}
				}
			}
			return 1;
		}
		if(action==ACTION_SUBSCRIBE) {
			if(instance==null) {
				Log.d(TAG, "Cannot subscribe if no connection is available");
				return 0;
			} else {
				String topic=act.findStringData(handle,KEY_MQTT_TOPIC);
				int qos=act.mmi_int_read(handle,KEY_MQTT_QOS);
				instance.subscribe(topic,qos);
				return 1;
			}
		}
		if(action==ACTION_UNSUBSCRIBE) {
			if(instance==null) {
				Log.d(TAG, "Cannot unsubscribe if no connection is available");
				return 0;
			} else {
				String topic=act.findStringData(handle,KEY_MQTT_TOPIC);
				instance.unsubscribe(topic);
				return 1;
			}
		}
		if(action==ACTION_PUBLISH) {
			if(instance==null) {
				Log.d(TAG,"Cannot publish if no connection is available");
				return 0;
			} else {
				String topic=act.findStringData(handle,KEY_MQTT_TOPIC);
				int msgLength=act.mmi_int_read(handle,KEY_MQTT_MSG_LEN);
				// The length read just before is the byte count passed to mmi_byte_read.
				byte[] body=act.mmi_byte_read(handle,KEY_MQTT_MSG,msgLength);
				int retain=act.mmi_int_read(handle,KEY_MQTT_RETAIN);
				int qos=act.mmi_int_read(handle,KEY_MQTT_QOS);
				instance.publish(topic,body,msgLength,retain,qos);
				return 1;
			}
		}
		return 0;
	}

	@Override
	public synchronized void connectComplete(boolean reconnect, String serverURI) {
		if(subscribed!=null) {
			internal_resubscribeAll();
		}
		if(toSubscribe!=null) {
			for(int i=0;i<toSubscribe.size();i+=2) {
				String topic=(String)toSubscribe.elementAt(i);
				Integer qos=(Integer)toSubscribe.elementAt(i+1);
				// Pending topics already in subscribed are skipped by internal_subscribe.
				internal_subscribe(topic,qos.intValue());
			}
			toSubscribe.clear();
			toSubscribe=null;
		}
		if(toPublish!=null) {
			Log.d(TAG, "Need to publish (size) "+toPublish.size());
			
			// entries are queued as topic, body, length, qos, retain
			for(int i=0;i<toPublish.size();i+=5) {
				String topic=(String)toPublish.elementAt(i);
				byte[] body=(byte[])toPublish.elementAt(i+1);
				int qos=((Integer)toPublish.elementAt(i+3)).intValue();
				int retain=((Integer)toPublish.elementAt(i+4)).intValue();
				try {
					// The length entry at i+2 is not read.
					client.publish(topic, body, qos, (retain==1));
				} catch(Throwable t) {
					Log.d(TAG,"There was an error publishing on "+topic+" "+t);
				}
			}
			// Setting the queue to null makes the next disconnected publish start a new Vector.
			toPublish.clear();
			toPublish=null;
		}
	}
	/**
	 * Compared by reference in messageArrived, so only the same MqttMessage object delivered twice
	 * in a row is dropped, not a repeat of equal content.
	 */
	private MqttMessage lastReceivedMessage=null;

	@Override
	public void connectionLost(Throwable cause) {
		Log.d(TAG,"connectionLost");
		// Paho calls this off the UI thread, so the notice is posted to run where the activity is
		// called.
		fActivity.runOnUiThread(new MyMQTTGLThread(MyMQTTGLThread.ACTION_CONNECTION_LOST,fActivity,null,null,0));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if(message==lastReceivedMessage) {
			Log.d(TAG, "already received message >"+topic);
			return;
		}
		lastReceivedMessage=message;
		// The payload array is passed on as it is, together with its length.
		fActivity.runOnUiThread(new MyMQTTGLThread(MyMQTTGLThread.ACTION_DISPATCH_MSG,fActivity,topic,message.getPayload(),message.getPayload().length));
	}

	/**
	 * Each trace method logs only the message under TAG; the source and any exception are ignored.
	 */
	public void traceDebug(String source, String message) {
		Log.d(TAG,message);
		
	}

	public void traceError(String source, String message) {
		Log.d(TAG,message);
		
	}

	public void traceException(String source, String message, Exception e) {
		Log.d(TAG,message);
	}
	
	
	@Override
	public void onFailure(IMqttToken token, Throwable cause) {
		// Only connect registers this listener, so every failure here is a failed connect.
		Log.d(TAG, "Failure : "+cause);
		current_operation=OPERATION_UNKNOWN;
		// Automatic reconnect covers only a client that connected once: a first connect that
		// failed is tried again while the instance is kept.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// Inside the lambda, this is the Mqtt instance, so an instance removed by DISCONNECT
			// or CLEAN stops retrying.
			if(INSTANCES.contains(this)) connect();
		}, CONNECT_RETRY_DELAY);
	}

	@Override
	public void onSuccess(IMqttToken token) {
		Log.d(TAG,"onSuccess >"+current_operation);
		// The operation is read before the reset, so the check below sees the operation that just
		// finished.
		int op=current_operation;
		current_operation=OPERATION_UNKNOWN;
		if(op==OPERATION_CONNECT) {
			// Lets Paho hold up to 1000 messages published while disconnected, persisted, dropping
			// the oldest once full.
			DisconnectedBufferOptions buffOpts=new DisconnectedBufferOptions();
			buffOpts.setBufferEnabled(true);
			buffOpts.setBufferSize(1000);
			buffOpts.setPersistBuffer(true);
			buffOpts.setDeleteOldestMessages(true);
			client.setBufferOpts(buffOpts);
		}
	}
}
