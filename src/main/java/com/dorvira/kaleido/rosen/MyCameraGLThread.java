package com.dorvira.kaleido.rosen;

import android.app.Activity;

import java.io.IOException;

/**
 * Class that runs CameraFavor in non openGL thread.
 */
class MyCameraGLThread implements Runnable {
	private int action;
	private Activity activity;
	private String path;
	private int mqtt_id;
	private String mqtt_topic;
	
    /**
     * @param action Kind of action to execute.
     * @param activity Context of activity in which Camera will be used.
     */
    public MyCameraGLThread(int action, Activity activity, String path, int mqtt_id, String mqtt_topic) {
        this.action = action;
        this.activity = activity;
        this.path = path;
        this.mqtt_id = mqtt_id;
        this.mqtt_topic = mqtt_topic;
    }
    
    /**
     * Function that allow to run camera non OpenGL Thread.
     */
    @Override
    public void run() {
		// Only ACTION_TAKE_PICTURE takes a picture; other values do nothing. An IOException is printed and
		// not rethrown.
		if(action == CameraFavor.ACTION_TAKE_PICTURE) {
			try {
				new CameraFavor(activity, path, mqtt_id, mqtt_topic).takePicture();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
}
