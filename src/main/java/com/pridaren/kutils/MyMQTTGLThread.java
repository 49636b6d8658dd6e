/*
 * Runnable posted on the UI thread by Mqtt to hand one event to the activity through RosenIF. For
 * an arrived message, it stores the body, topic, length and a flag under keys ending in a shared
 * running id, then posts an in-message carrying that id. For a lost connection, it posts a notice
 * with the current id, and both cases end with mmi_wakeup.
 */
package com.pridaren.kutils;

import android.app.Activity;
import android.util.Log;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;

class MyMQTTGLThread implements Runnable {

	private static final String TAG="KMQTT";
	protected static final int ACTION_DISPATCH_MSG = 1;
	protected static final int ACTION_CONNECTION_LOST = 2;
	private int action;
	private Activity fActivity;
	private String topic;
	private byte[] payload;
	private int payloadLength;
	/**
	 * Shared by all instances and changed only in run on the UI thread.
	 */
	private static int messageId=1;
	
	public MyMQTTGLThread(int action,Activity activity,String topic,byte[] body,int len) {
		this.action=action;
		this.fActivity=activity;
		this.topic=topic;
		this.payload=body;
		this.payloadLength=len;
	}
	@Override
	public void run() {
		if(action==ACTION_DISPATCH_MSG) {
			try {
				 
				// The increment comes before use, so the first message gets id 2. Counting
				// continues up to 200000; the next value, 200001, wraps to 0, and the ids go on 0,
				// 1, 2.
				messageId++;
				if(messageId>200000) messageId=0;
				Log.d(TAG,"sending message "+messageId);
				// The four entries keyed by the id are written before the in-message that names
				// this id is posted.
				long handle=((RosenIF)fActivity).getGMMIHandle();
				((RosenIF)fActivity).mmi_byte_createWithLock(handle,"body_"+messageId,payload);
				((RosenIF)fActivity).mmi_replaceMemData(handle, "sender_"+messageId, "_mqtt_topic_"+topic);
				((RosenIF)fActivity).mmi_int_create(handle, "len_"+messageId, payloadLength);
				((RosenIF)fActivity).mmi_replaceMemData(handle,"sms_"+messageId,"0");
				((RosenIF)fActivity).mmi_inMessageWithLock(handle,RosenIF.MSG_ACTION,RosenIF.Model__kAction_InMsg,messageId);
				((RosenIF)fActivity).mmi_wakeup(handle);
			} catch(Throwable t) {
				Log.d(TAG,"Error wile receiving a message "+t);
			}
		}
		if(action==ACTION_CONNECTION_LOST) {
			try {
				// The notice reuses messageId without incrementing it, so it carries the last
				// message's id, or 1 if none arrived.
				long handle=((RosenIF)fActivity).getGMMIHandle();
				((RosenIF)fActivity).mmi_inMessageWithLock(handle,RosenIF.MSG_ACTION,50400,messageId);
				((RosenIF)fActivity).mmi_wakeup(handle);
				
			} catch(Throwable t) {
				Log.d(TAG,"Error wile receiving a message "+t);
			}
		}
	}

}
