/*
 * Drives the native engine once per GL frame. onSurfaceCreated posts a render and calls doInit
 * while KAndroid.gMMI is still -1L, and onDrawFrame sets the viewport, schedules a repaint, posts
 * pending events and runs processMmi. processMmi repeats mmi_process while it returns 1 or less,
 * then posts a requestRender after the returned delay, capped at 500 ms. Static flags polled every
 * 10 ms keep frames from overlapping, and the constructor loads the native library.
 */
package com.dorvira.kaleido.rosen.skale;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements  GLSurfaceView.Renderer{
	
	private static final String TAG = "KOpenGLRenderer";
	
    /**
     * Static, so RUNNABLE and every instance use the activity of the most recently constructed
     * renderer.
     */
    private static KAndroid fActivity;
    
    
    
    public OpenGLRenderer(KAndroid view) {
        // initialize the activity
        fActivity = view;
        
        // initialize is_processing for action handling
        is_processing = false;
        
        // load the c library
		KaleidoWrapper.load();
    }
    
    /**
     * new Handler() binds to the Looper of the thread that initialises this class, and RUNNABLE
     * runs on that thread.
     */
    public static Handler HANDLER = new Handler();
    
    public static Runnable RUNNABLE = () -> {
        if(fActivity!=null && fActivity.fView_openGL != null){
            fActivity.fView_openGL.requestRender();
        }   
    };
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		// request a render once the surface is created
        HANDLER.postDelayed(RUNNABLE,0);

        // -1L marks an engine not yet created, so a surface recreated later keeps the existing
        // engine instead of calling doInit again.
        if(KAndroid.gMMI==-1L) {
        	fActivity.doInit(KAndroid.fWindowWidth,KAndroid.fWindowHeight);
        }
        
        fActivity.mmi_int_read(KAndroid.gMMI,"KEY_OPENGLES2_CONTEXT");
	}

	protected static void processMmi() throws Throwable {
		while(is_processing) Thread.sleep(10);
        is_processing = true;
        
        long now = System.currentTimeMillis();
		KAndroid.tosleep = KaleidoWrapper.mmi_process(KAndroid.gMMI,now);
		HANDLER.removeCallbacks(RUNNABLE);
		
		// -1 means no further render is posted from here; the next frame may still process.
		if(KAndroid.tosleep==-1) {
			is_processing = false;
			return;
		}

        int passes = 0;
		// Example: a return of 0 or 1 runs mmi_process again, up to 25 extra times, while a return
		// of 40 ends the loop at once.
		while(KAndroid.tosleep<=1 && ++passes <= MAX_MESSAGES_TO_PROCESS){
			now = System.currentTimeMillis();
			KAndroid.tosleep = KaleidoWrapper.mmi_process(KAndroid.gMMI,now);
		}

		// 2000 becomes a 500 ms wait, while 40 stays 40 ms.
		HANDLER.postDelayed(RUNNABLE, KAndroid.tosleep>500?500:KAndroid.tosleep);
        
		is_processing = false;
		Thread.sleep(10);           

    }

    private static boolean is_drawing = false;
    private static boolean is_processing = false;
	private static final int MAX_MESSAGES_TO_PROCESS = 25;

	@Override 
    public void onDrawFrame(GL10 gl) {

        // The offsets swap for a design taller than wide. Example: a 480x800 design with ratio 1.5
        // gives a 720x1200 viewport.
        int x = KAndroid.LARGEST_SIDE_OFFSET , y = KAndroid.SMALLEST_SIDE_OFFSET;
        if(KAndroid.DESIGN_WIDTH<KAndroid.DESIGN_HEIGHT){
            x = KAndroid.SMALLEST_SIDE_OFFSET;
            y = KAndroid.LARGEST_SIDE_OFFSET;
        }
        
        // Redraw background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        // Set the OpenGL viewport to the design size scaled by the computed ratio
    	GLES20.glViewport(x, y, (int)(KAndroid.DESIGN_WIDTH*KAndroid.COMPUTED_RESOLUTION_RATIO), (int)(KAndroid.DESIGN_HEIGHT*KAndroid.COMPUTED_RESOLUTION_RATIO));
        
		if(KAndroid.gMMI != -1L) KaleidoWrapper.mmi_updateScheduledMessage(KAndroid.gMMI, RosenIF.MSG_REPAINT, 2, 0L, 0L, 0);
        try {
			while(is_drawing) Thread.sleep(10);
			is_drawing = true;
			
			fActivity.postPendingEvents();
			processMmi();
			fActivity.pause_waiting = false;
			is_drawing = false;
		} catch (Throwable t) {
			// the frame is lost, but the next one must not wait on it
			is_processing = false;
			is_drawing = false;
			Log.e(TAG, "frame failed", t);
		}
    }

    private final float[] mProjectionMatrix = new float[16];
	
	@Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try{
            // Projection matrix from the design aspect ratio
        	final float ratio = ((float)KAndroid.DESIGN_WIDTH)/KAndroid.DESIGN_HEIGHT;
            // A 480x800 design gives ratio 0.6, so the frustum spans -0.6 to 0.6 across and -1 to
            // 1 down, with near 1 and far 10.
            Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 1, 10);
        } catch (Throwable t) {
            Log.d(TAG,  "onSurfaceChanged err");
        }}

}
