/*
 * An Android activity that hosts a native engine, reached through KaleidoWrapper, inside a
 * GLSurfaceView, and feeds it lifecycle changes, touches, launch intents, link query parameters
 * and push-launch extras. Most RosenIF methods forward one call to KaleidoWrapper and swap a
 * handle of -1 for the static gMMI, which stays -1 until doInit creates it and goes back to -1 in
 * _destroy. Touch and wake-up requests go through do_handler: it stores five-int records in
 * pendingEvents and posts a fixed runnable on OpenGLRenderer.HANDLER, and postPendingEvents turns
 * the records into key and touch calls. Screen geometry lives in static fields filled by
 * shellAppSetTagletResolution and by orientation changes. These fields map native pixels to design
 * coordinates and back.
 */
package com.dorvira.kaleido.rosen.skale;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorvira.kaleido.rosen.FirebaseCloudMessagingFavor;
import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenActivityOnResumeHandlerIF;
import com.dorvira.kaleido.rosen.interfaces.RosenActivityResultHandlerIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.rosen.interfaces.RosenOnTouchProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public final class KAndroid extends AppCompatActivity implements RosenIF, ActivityCompat.OnRequestPermissionsResultCallback 
{
    /**
     * States kept in mouseState by onTouchEvent. UP means no press is in progress, DOWN means a
     * press that has not moved yet, and DOWN_MOVED means a press that has moved at least once.
     */
    private static final int POINTER_STATE_UP = 0;
    private static final int POINTER_STATE_DOWN = 1;
    private static final int POINTER_STATE_DOWN_MOVED = 2;
    
    /**
     * Only one handler is held at a time, and a new call to setRosenActivityResultHandler replaces
     * the old one. onActivityResult forwards to it only while it is non-null.
     */
    private RosenActivityResultHandlerIF onRosenActivityResultHandler;

    /**
     * The design-space size for the current orientation, always copied from the LARGEST/SMALLEST
     * pair with the sides swapped for portrait. Both stay 0 until that pair is set, and
     * onTouchEvent scales only when their sum is positive.
     */
    protected static int               DESIGN_WIDTH;
    protected static int               DESIGN_HEIGHT;
    /**
     * Filled only by shellAppSetTagletResolution. Every orientation branch in this class reads
     * them to rebuild DESIGN_WIDTH and DESIGN_HEIGHT.
     */
    protected static int               SMALLEST_RESOLUSTION_SIDE;
    protected static int               LARGEST_RESOLUSTION_SIDE;
    /**
     * Native-pixel margins. onTouchEvent subtracts them before scaling down, and
     * convertDesignCoordinateToNativeCoordinate adds them after scaling up. Which margin goes on x
     * and which on y depends on orientation.
     */
    protected static int               SMALLEST_SIDE_OFFSET = 0;
    protected static int               LARGEST_SIDE_OFFSET = 0;
    /**
     * Native pixels per design unit. Design lengths are multiplied by it and native lengths
     * divided by it, with the result truncated to int.
     */
    protected static float             COMPUTED_RESOLUTION_RATIO;
    /**
     * Static, so it outlives one activity instance. onPause sets it in landscape and onResume
     * clears it, so it stays true only when no resume follows the pause. onCreate of a fresh
     * instance then requests landscape.
     */
    protected static boolean           SCREEN_DESIGN_LAST_ORT_LAND = false;

    /**
     * The only two strings that shellAppForceOrientation matches exactly. Any other value leaves
     * the orientation to the sensor.
     */
    protected static final String ORIENTATION_LANDSCAPE = "landscape";
    protected static final String ORIENTATION_PORTRAIT = "portrait";

    private static final boolean RELEASE_MODE = true;
    
    private static final String TAG = "KALEIDO";
    /**
     * Set from the package name at the start of onCreate. doInit and _destroy build their
     * /data/data paths from it, so they must not run before onCreate.
     */
    private static String K_BUNDLE_ID;
    /**
     * Handle of the running engine. It is -1 until doInit calls jinit and is reset to -1 on the GL
     * thread after release in _destroy. Forwarders called with -1 resolve to whatever value it
     * holds at that moment.
     */
    public static long gMMI = -1;
    /**
     * Cache for getAssetAddr. It stays -1 if the field is missing or unreadable, so each later
     * call searches the fields again.
     */
    private static long fAssetAddress = -1;
    
    @Override
    public final long getGMMIHandle() {
        return gMMI; 
    }
    
    public KandroidView       fView_buff;
    /**
     * Created in onCreate and made the content view. Touch mapping, posted link tasks, the delayed
     * push check and the release in _destroy all go through this view.
     */
    public MEGGLSurfaceView        fView_openGL;
    protected OpenGLRenderer      oglRenderer = null;
    protected boolean pause_waiting = false;

    /**
     * Set in onCreate. The static helpers (mmiWakeUp, shellAppSetTagletResolution,
     * shellAppForceOrientation, getAssetAddr) dereference it and throw NullPointerException if
     * called before that.
     */
    public static KAndroid fActivity ;

    /**
     * The first intent seen by onNewIntent. Later intents are compared to it by identity, so a
     * redelivery of that same object is skipped.
     */
    private static Intent initial_intent ;

    /**
     * Holds Configuration.ORIENTATION_* values. onCreate derives it from the real display size,
     * and onConfigurationChanged updates it only while rotation is allowed.
     */
    private int current_orientation;
    
    private String application_directory;
    private int application_name;
    private String application_package;
    public static long tosleep = 0;
    public static final boolean RENDER_WHEN_DIRTY = true;

    /**
     * Measured once in onCreate: the real display size, with the top cutout inset taken off the
     * height. They stay -1 until then.
     */
    protected static int      fWindowWidth       = -1;
    protected static int      fWindowHeight    = -1;
    /**
     * Starts at 0, which equals POINTER_STATE_UP, so a MOVE arriving before any DOWN is ignored.
     */
    private int mouseState;



    /**
	 * To bind to an activity result (onResult()).
	 * @param onRosenActivityResultHandler
	 */
	// Management of onActivityResult.
	@Override
	public void setRosenActivityResultHandler(RosenActivityResultHandlerIF onRosenActivityResultHandler) {
		this.onRosenActivityResultHandler = onRosenActivityResultHandler;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The superclass call runs first so fragments and other components get the result. The
		// Rosen handler then sees the same three values.
		if (this.onRosenActivityResultHandler != null) {
			this.onRosenActivityResultHandler.onRosenActivityResult(requestCode, resultCode, data);
		}
	}

	// A handle of -1 stands for the main gMMI handle.
	@Override
	public final long createList(long handle, String list_name) {

		return KaleidoWrapper.createList((handle == -1) ? gMMI : handle, list_name) ;
	}

	@Override
	public final void createData(long handle,String data_key, String data_value) {

		KaleidoWrapper.createData((handle == -1) ? gMMI : handle, data_key, data_value);
	}

	@Override
	public final void pushList(long handle, String list_name, String value) {

		KaleidoWrapper.pushList((handle == -1) ? gMMI : handle, list_name, value);
	}

	@Override
	public final String pullList(long handle, String list_name, int index) {

		return KaleidoWrapper.pullList((handle == -1) ? gMMI : handle, list_name, index);
	}

	@Override
	public final void clearList(long handle, String list_name) {

		KaleidoWrapper.clearList((handle == -1) ? gMMI : handle, list_name);
	}

	@Override
	public final int mmi_int_read(long handle,String key) {

		return KaleidoWrapper.mmi_int_read((handle == -1) ? gMMI : handle, key) ;
	}

    @Override
    public final String findStringData(long handle,String key) {

        return KaleidoWrapper.findStringData((handle == -1) ? gMMI : handle,key) ;
    }

	@Override
	public final long mmi_newChildGContext(int w, int h , long parentG, boolean bitmapMode, int clearColor) {

		// No handle substitution happens here. parentG goes to the native call as given, so a -1
		// parent is not turned into gMMI.
		return KaleidoWrapper.mmi_newChildGContext(w,h,parentG,bitmapMode,clearColor) ;
	}
	
	@Override
	public final long mmi_newGContext(int w, int h, long id, boolean bitmapMode) {

		// The id argument is passed as is. It is not treated as an engine handle and never
		// replaced by gMMI.
		return KaleidoWrapper.mmi_newGContext(w, h, id, bitmapMode) ;
	}

	@Override
	public final void mmi_setXYRatio(int rx_num,int rx_den,int ry_num ,int ry_den) {

		// Takes no handle and always targets gMMI. Each axis ratio is given as numerator and
		// denominator, so 3/2 on x and 1/1 on y means x scaled by 1.5 and y unchanged.
		KaleidoWrapper.mmi_setXYRatio(gMMI,rx_num,rx_den,ry_num,ry_den);
	}
	
	@Override
	public final void mmi_setAutoResize(long handle, boolean forPE, boolean forQS) {
		KaleidoWrapper.mmi_setAutoResize((handle == -1) ? gMMI : handle, forPE, forQS);
	}
	
	@Override
	public final void mmi_autoResize(long handle) {
		KaleidoWrapper.mmi_autoResize((handle == -1) ? gMMI : handle) ;
	}
	
    /**
     * Set the file system prefix path.
     * @param handle
     * @param prefix_path
     */
    @Override
    public final void mmi_setFsPrefix(long handle,String prefix_path) {
		KaleidoWrapper.mmi_setFsPrefix((handle == -1) ? gMMI : handle, prefix_path) ;
	}
	
	@Override
	public final int mmi_inMessage(long handle, int messageCode, int actionCode, long actionArg) {
		return  KaleidoWrapper.mmi_inMessage((handle == -1) ? gMMI : handle, messageCode, actionCode, actionArg) ;
	}
	
	@Override
	public final int mmi_inMessageWithLock(long handle, int messageCode, int actionCode, long actionArg) {
		return KaleidoWrapper.mmi_inMessageWithLock((handle == -1) ? gMMI : handle, messageCode, actionCode, actionArg);
	}

	@Override
	public final int mmi_addMessage(long handle, int messageCode, int actionCode, String actionArg) {
		return  KaleidoWrapper.mmi_addMessage((handle == -1) ? gMMI : handle, messageCode, actionCode, actionArg) ;
	}

	@Override
	public final int mmi_addMessageWithoutLock(long handle, int messageCode, int actionCode, String actionArg){
		return KaleidoWrapper.mmi_addMessageWithoutLock((handle == -1) ? gMMI : handle, messageCode, actionCode, actionArg);
	}


    /**
     * Release all memory.
     */
    @Override
    public final void mmi_release(long handle) {
		KaleidoWrapper.mmi_release((handle == -1) ? gMMI : handle) ;
	}
	
	@Override
	public final int mmi_event_stringArg(long handle, int eventCode, String str) {
		return KaleidoWrapper.mmi_event_stringArg((handle == -1) ? gMMI : handle, eventCode, str) ;
	}
	
	@Override
	public final int mmi_event(long handle, int eventCode, long intValue) {
		return KaleidoWrapper.mmi_event((handle == -1) ? gMMI : handle, eventCode, intValue) ;
	}
	
	@Override
	public final int  mmi_touch_event(long handle, int what, int x, int y, int device) {
	    return KaleidoWrapper.mmi_touch_event((handle == -1) ? gMMI : handle, what, x, y, device) ;
	}
	
	@Override
	public final int mmi_repaint(long handle) {
	    return KaleidoWrapper.mmi_repaint((handle == -1) ? gMMI : handle) ;
	}
	
	@Override
	public final int mmi_inclick(long handle, int x, int y) {
	    return KaleidoWrapper.mmi_inclick((handle == -1) ? gMMI : handle, x, y) ;
	}
	
	@Override
	public final int mmi_key_event(long handle, int code, int value) {
	    return KaleidoWrapper.mmi_key_event((handle == -1) ? gMMI : handle, code, value) ;
	}
		
    @Override
    public final int mmi_isScreenToUpdate(long handle) {return KaleidoWrapper.mmi_isScreenToUpdate((handle == -1) ? gMMI : handle) ;}
    
    @Override
    public final void mmi_screenUpdated(long handle) {KaleidoWrapper.mmi_screenUpdated((handle == -1) ? gMMI : handle) ;}

    @Override
    public final void mmi_main_setJumplink(long handle, int context, String qsText) {
	    KaleidoWrapper.mmi_main_setJumplink((handle == -1) ? gMMI : handle, context, qsText) ;
	}

	@Override
	public final void mmi_scheduleSlicer(long handle, long aTime, int qCmd, int qCntx, int qSFuncId, int qItemId, long qNow) {
		KaleidoWrapper.mmi_scheduleSlicer((handle == -1) ? gMMI : handle, aTime, qCmd, qCntx, qSFuncId, qItemId, qNow) ;
	}
	
	@Override
	public final void mmi_start_main(long handle, String packa, String model, String version, String relative_path) {
		KaleidoWrapper.mmi_start_main((handle == -1) ? gMMI : handle, packa, model, version, relative_path) ;
	}
	
	@Override
	public final void mmi_setCurrentTime(long handle, long millis) {
	    KaleidoWrapper.mmi_setCurrentTime((handle == -1) ? gMMI : handle, millis) ;
	}
	
	@Override
	public final long mmi_process(long handle, long last_processed) {
		return KaleidoWrapper.mmi_process((handle == -1) ? gMMI : handle, last_processed) ;
	}
	
	@Override
	public final void mmi_replaceIntData(long handle, String data_key, long data_int_value) {
		KaleidoWrapper.mmi_replaceIntData((handle == -1) ? gMMI : handle, data_key, data_int_value) ;
	}

	@Override
	public final void mmi_replaceIntDataWithoutLock(long handle, String data_key, long data_int_value) {
		KaleidoWrapper.mmi_replaceIntDataWithoutLock((handle == -1) ? gMMI : handle, data_key, data_int_value) ;
	}

	@Override
	public final void mmi_replaceMemData(long handle, String data_key, String data_value) {
		KaleidoWrapper.mmi_replaceMemData((handle == -1) ? gMMI : handle, data_key, data_value) ;
	}

	@Override
	public final void mmi_replaceMemDataWithoutLock(long handle, String data_key, String data_value) {
		KaleidoWrapper.mmi_replaceMemDataWithoutLock((handle == -1) ? gMMI : handle, data_key, data_value) ;
	}

    @Override
    public final String mmi_xstrdup(long handle, String src) {
    	return KaleidoWrapper.mmi_xstrdup((handle == -1) ? gMMI : handle, src) ;
    }
    
	@Override
	public final int mmi_getPrimaryContext(long handle) {
		return KaleidoWrapper.mmi_getPrimaryContext((handle == -1) ? gMMI : handle) ;
	}
	
	/**
	 * 
	 * Get surface context to draw on current active screen.
 	 */
	@Override
	public final int mmi_GetCurrentGraphics(long handle) {return KaleidoWrapper.mmi_GetCurrentGraphics((handle == -1) ? gMMI : handle) ;}
	
	@Override
	public final void mmi_setOuterContext(long handle, int handleIOCTX) {
		KaleidoWrapper.mmi_setOuterContext((handle == -1) ? gMMI : handle, handleIOCTX) ;
	}
	
	@Override
	public final int mmi_getOuterContext(long handle) {
		return KaleidoWrapper.mmi_getOuterContext((handle == -1) ? gMMI : handle) ;
	}

	@Override
	public final int mmi_getOuterContextFromGraphics(long handle, int handleGraphics) {
		// The handle argument is not forwarded. The native lookup is keyed by the graphics handle
		// alone.
		return KaleidoWrapper.mmi_getOuterContextFromGraphics(handleGraphics) ;
	}
	
	@Override
	public final int mmi_getSurfaceBufferFromGraphics(long handle, int handleGraphics) {
		// Like the outer-context lookup above, only the graphics handle reaches the native call.
		return KaleidoWrapper.mmi_getSurfaceBufferFromGraphics(handleGraphics) ;
	}
	
	@Override
	public final String mmi_getCurrentLayout(long handle) {
	    return KaleidoWrapper.mmi_getCurrentLayout((handle == -1) ? gMMI : handle) ;
	}
	
    /**
     * Create a Engine device graphics context.
     * @param handle
     * @param qHeight
     * @param qWidth
     */
    @Override
    public final int mmi_createGraphics(long handle, int qHeight,int qWidth) {
    	return KaleidoWrapper.mmi_createGraphics((handle == -1) ? gMMI : handle, qHeight, qWidth) ;
    }
    
    @Override
    public final String mmi_translate(long handle,String s) {
    	return KaleidoWrapper.mmi_translate((handle == -1) ? gMMI : handle,s);
    }
    
    /**
     * create shell tapi manager
     */
    @Override
    public final int mmi_createTAPIManager(long handle, String account_number,String proto_key,int proto) {
		return KaleidoWrapper.mmi_createTAPIManager((handle == -1) ? gMMI : handle, account_number, proto_key, proto) ;
	}
    
    @Override
    public final int mmi_pollTAPIManager(long handle, boolean a, String b, int c) {
		return  KaleidoWrapper.mmi_pollTAPIManager((handle == -1) ? gMMI : handle, a, b, c) ;
	}
    
    @Override
    public final int mmi_testTAPIManager(long handle, String telnum) {
		return  KaleidoWrapper.mmi_testTAPIManager((handle == -1) ? gMMI : handle, telnum) ;
	}
    
    
    
	/**
	 * Clear all profiling stamps, ready to receive next ones.
	 */
	@Override
	public final void mmi_rstProfilingStamps(long handle) {
		// VPROF
		KaleidoWrapper.mmi_rstProfilingStamps((handle == -1) ? gMMI : handle) ;
	}
	
	/**
	 * Feed the profiler with beginning charges
	 */
	@Override
	public final void mmi_begProfiling(long handle, int charges) {
		// VPROF
		KaleidoWrapper.mmi_begProfiling((handle == -1) ? gMMI : handle, charges) ;
	}
	
	/**
	 * Feed the profiler with ending charges
	 */
	@Override
	public final void mmi_endProfiling(long handle, int stamps) {
		// VPROF
		KaleidoWrapper.mmi_endProfiling((handle == -1) ? gMMI : handle, stamps) ;
	}
		
	/**
	 * dump all collected profiling stamps.
	 */
	@Override
	public final void mmi_dumpProfilingStamps(long handle) {
		// VPROF
		KaleidoWrapper.mmi_dumpProfilingStamps((handle == -1) ? gMMI : handle) ;
	}
	
	@Override
	public final int mmi_set_current_screen_buffer(long handle, int hSurface) {
		return KaleidoWrapper.mmi_set_current_screen_buffer((handle == -1) ? gMMI : handle, hSurface) ;
	}
	
	/**
	 * Put a bloc of memory at the key 'user_key'
	 * @param handle
	 * @param user_key
	 * @param byte_data
	 */
	@Override
	public final int mmi_byte_create(long handle, String user_key, byte[] byte_data) {
		return KaleidoWrapper.mmi_byte_create((handle == -1) ? gMMI : handle, user_key, byte_data) ;
	}
	
	@Override
	public final int mmi_byte_createWithLock(long handle, String user_key, byte[] byte_data) {
		return KaleidoWrapper.mmi_byte_createWithLock((handle == -1) ? gMMI : handle,  user_key, byte_data) ;
	}
	
	@Override
	public final int mmi_setGraphicsContent(long handle, String mmi_key, ByteBuffer pixels, int format, int width, int height) {
		return KaleidoWrapper.mmi_setGraphicsContent((handle == -1) ? gMMI : handle, mmi_key, pixels, format, width, height) ;
	}
	  
	@Override
	public final byte[] mmi_byte_read(long handle, String id, int rawsize) {
		return KaleidoWrapper.mmi_byte_read((handle == -1) ? gMMI : handle, id, rawsize) ;
	}
	
	
	@Override
	public final int mmi_int_create(long handle, String data_id, int value) {
		return KaleidoWrapper.mmi_int_create((handle == -1) ? gMMI : handle, data_id, value) ;
	}
	
	@Override
	public final int mmi_string_getFieldInStringAsInt(long handle, String value, String fieldName){
	    return KaleidoWrapper.mmi_string_getFieldInStringAsInt((handle == -1) ? gMMI : handle, value, fieldName) ;
	}
	
	@Override
	public final String mmi_string_getFieldAsString(long handle, String value, String fieldName, int desiredLen){
	    return KaleidoWrapper.mmi_string_getFieldAsString((handle == -1) ? gMMI : handle, value, fieldName, desiredLen) ;
	}
	
	@Override
	public final int mmi_string_free(long handle, String stringId) {
		return KaleidoWrapper.mmi_string_free((handle == -1) ? gMMI : handle, stringId) ;
	}
    
    @Override
    public final int mmi_smallarraylist_size(long handle, String smallArrayListName){
	    return KaleidoWrapper.mmi_smallarraylist_size((handle == -1) ? gMMI : handle, smallArrayListName) ;
	}
	    
    @Override
    public final int mmi_smallarraylist_getFirstMatchIndex(long handle, String txtTable, String key, String value) {
	    return KaleidoWrapper.mmi_smallarraylist_getFirstMatchIndex((handle == -1) ? gMMI : handle, txtTable, key, value) ;
	}
	
    @Override
    public final int mmi_smallarraylist_getFieldInStringAsInt(long handle, String table, int linePos, String fieldName) {
	    return KaleidoWrapper.mmi_smallarraylist_getFieldInStringAsInt((handle == -1) ? gMMI : handle, table, linePos, fieldName) ;
	}
	
    @Override
    public final String mmi_smallarraylist_getFieldInStringAsString(long handle, String table, int linePos, String fieldName, int requiredLen) {
	    return KaleidoWrapper.mmi_smallarraylist_getFieldInStringAsString((handle == -1) ? gMMI : handle, table, linePos, fieldName, requiredLen) ;
	}
	
	@Override
	public final int mmi_smallarraylist_freeString(long handle, String table, int linePos) {
	    return KaleidoWrapper.mmi_smallarraylist_freeString((handle == -1) ? gMMI : handle, table, linePos) ;
	}
	
	@Override
	public final int mmi_smallarraylist_freeSmallArrayList(long handle, String table) {
	    return KaleidoWrapper.mmi_smallarraylist_freeSmallArrayList((handle == -1) ? gMMI : handle, table) ;
	}
	
	@Override
	public final int mmi_getNewCallID(long handle) {
	    return KaleidoWrapper.mmi_getNewCallID((handle == -1) ? gMMI : handle) ;
	}
	
	@Override
	public final int mmi_flushData(long handle, int cmd) {
	    return KaleidoWrapper.mmi_flushData((handle == -1) ? gMMI : handle, cmd) ;
	}
	
	@Override
	public final int mmi_setMustPersistGroupAutoreset(long handle, boolean value) {
	    return KaleidoWrapper.mmi_setMustPersistGroupAutoreset((handle == -1) ? gMMI : handle, value) ;
	}
	
	@Override
	public final int mmi_setMustMultistack(long handle, boolean value) {
	    return KaleidoWrapper.mmi_setMustMultistack((handle == -1) ? gMMI : handle, value) ;
	}
	
	@Override
	public final int mmi_setMustDeletePreviousLayout(long handle, boolean value) {
	    return KaleidoWrapper.mmi_setMustDeletePreviousLayout((handle == -1) ? gMMI : handle, value) ;
	}
	
	@Override
	public final int mmi_setMustOptimizeRepaint(long handle, boolean value) {
	    return KaleidoWrapper.mmi_setMustOptimizeRepaint((handle == -1) ? gMMI : handle, value) ;
	}
	
	@Override
	public final int mmi_setMustOptimizeRepaintDefault(long handle, boolean value) {
	    return KaleidoWrapper.mmi_setMustOptimizeRepaintDefault((handle == -1) ? gMMI : handle, value) ;
	}

	@Override
	public void onBackPressed() {
		// A cancel action is queued straight into the engine. The activity does not call super, so
		// the system back behaviour does not run here.
		KaleidoWrapper.mmi_inMessage(gMMI, MSG_ACTION, Model__kAction_Cancel, 0L);
		// All-zero arguments are dropped by addPendingEvents, so this only posts the renderer
		// runnable that lets the engine process the message just queued. The same wake-up idiom
		// appears in onPause, onResume and mmi_wakeup.
		do_handler(0,0,0,0,0);
	}

	@Override
	public final View getKView() {
		// The GL view is returned; fView_buff is never assigned in this class.
		return fView_openGL;
	}

	@Override
	public int mmi_updateMessage(long handle, int messageCode, int actionCode, long actionArg) {
		return KaleidoWrapper.mmi_updateMessage((handle == -1) ? gMMI : handle, messageCode, actionCode, actionArg) ;
	}

	@Override
	public int mmi_updateScheduledMessage(long handle, int messageCode, int actionCode, long actionArg, long time, int repeat) {
		return KaleidoWrapper.mmi_updateScheduledMessage((handle == -1) ? gMMI : handle, messageCode, actionCode, actionArg, time, repeat) ;
	}

	// -----------------------------------------
    public static void mmiWakeUp() {
			
		// Wakes the engine through the live activity instance. It therefore requires onCreate to
		// have run.
		fActivity.mmi_wakeup(gMMI) ;
	}
    
    // ----------------------------------------------------------------------------

	/**
	 * @return asset address for Mermaid initialization.
	 */
	public static long getAssetAddr() {
    	AssetManager mgr;
    	
    	// Returns the cached address once it has been read successfully. Only a failed or missing
    	// read leads to another search.
    	if(fAssetAddress != -1) return fAssetAddress;
		
		mgr = getActivity().getAssets();

    	// Polls every 100 ms with no upper limit until the activity returns an AssetManager. An
    	// interrupted sleep is logged and the loop goes on.
    	while(mgr == null) {
    		try {
    			Thread.sleep(100);
    		} catch (Throwable t) {
				KaleidoWrapper.k2aVerbose("Sleep Error.");
			}
    		mgr = getActivity().getAssets();
    	}
    	
    	// The native address is read from the private "mObject" field of the AssetManager.
    	Field [] fields=AssetManager.class.getDeclaredFields();
    	
    	// Stops at the first field named mObject, whether or not its value could be read.
    	for(Field f:fields) {
    		if("mObject".equals(f.getName())) {
    			f.setAccessible(true);
    			try {
    				// The value is boxed, turned to text and parsed, which works whether the field
    				// is an int or a long. A parse failure lands in the catch and leaves the cache
    				// at -1.
    				KAndroid.fAssetAddress = Long.parseLong(f.get(mgr)+"");
    				KaleidoWrapper.k2aVerbose("FOUND mObject address >" + fAssetAddress);
    			}
    			catch(Throwable th) {
    				KaleidoWrapper.k2aVerbose("CANNOT READ mObject address.");
    			}    			
    			break;
    		}
    	}
    	
		return KAndroid.fAssetAddress;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "--- NEW INTENT ---");
		// A new intent's link is handled once, by the next onResume. The launch intent that
		// onCreate passes here was handled there already.
		if (intent != getIntent()) URI_SCHEME_HANDLED = false;
		// Replacing the activity intent means that getIntent() in onResume and checkForNotifLaunch
		// sees the newest intent, including its data URI and extras.
		this.setIntent(intent);
		// Ignore the intent when the activity is launched from history.
		if (intent != initial_intent && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			if (initial_intent == null) initial_intent = intent;
			// Before doInit has run, intents are recorded but reach no callback. doInit later
			// hands the current intent to the callbacks itself.
			if (gMMI != -1) {

				verbose(intent.getAction());
	            
				if (this.kandroidcallbacks != null)
					for (KandroidCallbackIF kcif : this.kandroidcallbacks) kcif.onKandroidNewIntent(this, intent);
			}
		}
	}
	
	private List<KandroidCallbackIF> kandroidcallbacks = null;
	@Override
	public void addKandroidCallback(KandroidCallbackIF kcif) {
	   // The list is created on first use. Duplicates are rejected through equals, so each
	   // callback is notified at most once per event.
	   if (kandroidcallbacks == null) kandroidcallbacks = new ArrayList<KandroidCallbackIF>();
	   if (!kandroidcallbacks.contains(kcif)) kandroidcallbacks.add(kcif);
	}
	@Override
	public void removeKandroidCallback(KandroidCallbackIF kcif) {
		if (kandroidcallbacks == null) return;
		// Removing a callback that was never added, or removing one before any was added, does
		// nothing.
		kandroidcallbacks.remove(kcif);
	}
	
	private List<RequestPermissionsCallbackIF> requestPermissionsCallbacks = null;
	@Override
	public void addRequestPermissionsCallback(RequestPermissionsCallbackIF kcif) {
	   if (requestPermissionsCallbacks == null) requestPermissionsCallbacks = new ArrayList<RequestPermissionsCallbackIF>();
	   if (!requestPermissionsCallbacks.contains(kcif)) requestPermissionsCallbacks.add(kcif);
	}
	@Override
	public void removeRequestPermissionsCallbackIF(RequestPermissionsCallbackIF kcif) {
		if (requestPermissionsCallbacks == null) return;
		requestPermissionsCallbacks.remove(kcif);
	}

	/**
	 * Set once per onCreate to one calendar day later. onResume ends the process as soon as the
	 * current time is past it.
	 */
	public static Date REBOOT_DATE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Reboot le service après un jour.
		Calendar c = Calendar.getInstance(); 
		// Example: an onCreate at 10:00 gives a REBOOT_DATE of 10:00 the next day, so the first
		// resume after that exits.
		c.setTime(new Date()); 
		c.add(Calendar.DATE, 1);
		REBOOT_DATE = c.getTime();
		
	    // This must come before anything that builds paths from K_BUNDLE_ID, which includes doInit
	    // and _destroy.
	    K_BUNDLE_ID = getApplicationContext().getPackageName();
		
		// The label is stored as its string resource id, an int, not as resolved text.
		this.setApplicationName(getApplicationContext().getApplicationInfo().labelRes);
		// This value is provisional; it is overwritten below from the measured display size.
		current_orientation = this.getResources().getConfiguration().orientation;
	    
		// mkdirs returns false both when the folder already exists and when it cannot be created,
		// which is why the log wording is hedged.
		File lAppDirExist = new File("/sdcard/exec/export/kaleido/resources/android/");
		boolean lResourceFolderHasBeenMade = lAppDirExist.mkdirs();
		if (lResourceFolderHasBeenMade == false) verbose("Resources folder creation failed, already exists?");
		
		// If the shared-storage folder is not writable, the same relative tree is created under
		// the app's private files directory. Only the log records which one was used.
		if (!lAppDirExist.canWrite()) {
			// Seems no SDCard present, going to writee KAleido ressources in :
			String lAppDir = this.getFileStreamPath("").getAbsolutePath() + "/sdcard/exec/export/kaleido/resources/android/";
			lResourceFolderHasBeenMade = new File(lAppDir).mkdirs();
			if (lResourceFolderHasBeenMade == false) verbose("Resources folder 2 creation failed, already exists?");
			verbose("Seems no SDCard present, going to write KAleido resources in :"); verbose(lAppDir);
		}
		

		
		// The window feature and flags are set before super.onCreate and setContentView, because
		// requestWindowFeature throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		super.onCreate(savedInstanceState);

		

	    // getRealSize includes the areas of the system bars, so the full physical screen is
	    // measured.
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getRealSize(size);
	    int topInset = 0;
	    // Display.getCutout exists only from API 29. On older devices the inset stays 0 and the
	    // whole height is used.
	    if (Build.VERSION.SDK_INT >= 29) {
	    	if (display.getCutout() != null) {
	    	    topInset = display.getCutout().getSafeInsetTop();
	    	}
	    }

	    // Example: a 1080x2400 panel with an 80-pixel top cutout gives 1080x2320, which counts as
	    // portrait.
	    KAndroid.fWindowWidth = size.x;
	    KAndroid.fWindowHeight = size.y-topInset;
	    
	    // Orientation comes from the measured size rather than the configuration, and a square
	    // display counts as portrait.
	    if (KAndroid.fWindowWidth > KAndroid.fWindowHeight) current_orientation =  Configuration.ORIENTATION_LANDSCAPE;
		else current_orientation = Configuration.ORIENTATION_PORTRAIT;
	    
	    Log.d(TAG, "The siz is W - H ===>" + KAndroid.fWindowWidth + " " + KAndroid.fWindowHeight);
	    
	    
		// The window size is handed to the view at construction. The overrides pick the design
		// pair on resize and force on-demand rendering on resume.
		fView_openGL = new MEGGLSurfaceView(this, KAndroid.fWindowWidth, KAndroid.fWindowHeight) {
		    @Override
		    protected void onAttachedToWindow() {
		    	super.onAttachedToWindow();
		    }
		    @Override
		    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		    	Log.d(TAG, "onSizeChanged ..." + w + " "  + oldw);
		    	// A view wider than tall takes the landscape pair (largest side as width); anything
		    	// else takes the portrait pair.
		    	if (w > h) {
		    		DESIGN_WIDTH = LARGEST_RESOLUSTION_SIDE;
		    		DESIGN_HEIGHT = SMALLEST_RESOLUSTION_SIDE;
		    	}
		    	else {
		    		DESIGN_WIDTH = SMALLEST_RESOLUSTION_SIDE;
		    		DESIGN_HEIGHT = LARGEST_RESOLUSTION_SIDE;		    		
		    	}
		    }
		    @Override
		    public void onPause(){
		    	super.onPause();
		    }
		    @Override
		    public void onResume(){
		    	super.onResume();
		    	// Render-when-dirty is set again and one frame is requested, so the surface shows
		    	// content after a resume without continuous rendering.
		    	setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				requestRender();
		    }
	
		    @Override
		    public void onDraw(Canvas canvas) {}
		};
		oglRenderer = new OpenGLRenderer(this);
		fView_openGL.setRenderer(oglRenderer);
		// The EGL context is kept across pause where the device allows it, so GL resources do not
		// need rebuilding on every resume.
		fView_openGL.setPreserveEGLContextOnPause(true);
		fView_openGL.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setContentView(fView_openGL);
		fView_openGL.post(() -> {
            Rect visibleBounds = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleBounds);              
		});


		// The static instance is published before the push helper's getInstance(this) and the link
		// handling that follow, because those may reach this activity through getActivity().
		fActivity = this;
		// a tap on a push notification while the app runs comes back through onNewIntent
		addKandroidCallback(FirebaseCloudMessagingFavor.getInstance(this));
		Uri caught_intent_uri = getIntent().getData();
		if (caught_intent_uri != null) {
			handleURIScheme(caught_intent_uri);
		}
		// Running onNewIntent on the launch intent records it as initial_intent. Callbacks fire
		// only once gMMI exists, so doInit hands the launch intent on.
		onNewIntent(getIntent());
		
		// This restores landscape when the previous instance was paused in landscape and never
		// resumed.
		if (SCREEN_DESIGN_LAST_ORT_LAND) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
	} // ---- ends onCreate ----
	
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The immersive flags are applied again each time the window regains focus, because the
        // system can reset them while dialogs or system UI take focus.
        if (hasFocus) {
        	setDefaultSystemUiVisibility();
        }
    }
	
	public void setDefaultSystemUiVisibility() {

		// Plain IMMERSIVE, not STICKY: after the user swipes the bars in, they stay visible until
		// these flags are applied again.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE;

		this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	 }
	
	/**
	 * Maps a Configuration orientation to a requested orientation. Any other value, such as
	 * ORIENTATION_UNDEFINED, hands rotation back to the sensor.
	 */
	private void lockScreenRotation(int or) {
		switch (or) {
		case Configuration.ORIENTATION_PORTRAIT:
			verbose("************ Bypass Process ********* PORT");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			verbose("************ Bypass Process ********* LAND");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		verbose( "onConfigurationChanged  java :::::::");
		super.onConfigurationChanged(newConfig);
		
		// The flag is created as 1 in doInit. With rotation off (0), the remembered orientation is
		// requested back and nothing else changes. Any value other than 0 or 1 leaves only the
		// superclass handling.
		int currentValue = mmi_int_read(gMMI, "KEY_ALLOW_SCREEN_DEVICE_ROTATION");
		
		if (currentValue == 0) {
			KaleidoWrapper.k2aVerbose("--- Bypass the switch orientation process ---");
			// current_orientation is not updated here, so the next configuration change still
			// compares against the locked orientation.
			lockScreenRotation(this.current_orientation);
		}
			
		if (currentValue == 1) {
			// Vérification du changement d'orientation.
			// Deux cas de figure au niveau des screen size :
			// 1- On change d'application, donc il faut remettre le "bon" desdign size.
			// 2- On change d'orientation, donc il faut définir le nouveau design avec evenement
			//    au niveau des datas.

			int new_orientation = newConfig.orientation;

			// The orientation string is rewritten on every configuration change, even when the
			// orientation itself did not change.
			String orientation = ((new_orientation == Configuration.ORIENTATION_LANDSCAPE) ? KEY_LANDSCAPE_SCREEN : KEY_PORTRAIT_SCREEN) ;
			createData(gMMI, KEY_SCREEN_ORIENTATION, orientation);	

			// Only a real orientation change does the following: clears the bitmap-loaded flag,
			// swaps the design size and sends the engine its message.
			if (this.current_orientation != new_orientation) {

				//on clear le bitmap globaux cache
				mmi_replaceIntData(gMMI, "KEY_BITMAP_LOADED", 0);

				if (new_orientation == Configuration.ORIENTATION_LANDSCAPE) {
					KAndroid.DESIGN_WIDTH = KAndroid.LARGEST_RESOLUSTION_SIDE;
					KAndroid.DESIGN_HEIGHT = KAndroid.SMALLEST_RESOLUSTION_SIDE;
				} else {
					KAndroid.DESIGN_WIDTH = KAndroid.SMALLEST_RESOLUSTION_SIDE;
					KAndroid.DESIGN_HEIGHT = KAndroid.LARGEST_RESOLUSTION_SIDE;
				}

				Log.d(TAG, "ORIENTATION_CHANGED trigger");
				// The text goes into the body keyed by the id that the message below carries.
				mmi_replaceMemData(gMMI, "body_" + KEY_ORIENTATION_CHANGED_ID, KEY_ORIENTATION_CHANGED_MESSAGE);
				mmi_inMessage(gMMI, MSG_ACTION, Model__kAction_InMsg, KEY_ORIENTATION_CHANGED_ID);
			}
			// The new orientation is stored even when it matched the old one, which keeps the
			// stored value equal to the configuration while rotation is allowed.
			this.current_orientation  = new_orientation;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		this._destroy();
	}
	// Indique que l'on détruit l'application
	private void _destroy() {
		
	    // Iterating over a copy lets a callback remove itself in onKandroidDestroy without a
	    // ConcurrentModificationException on the live list.
	    if (this.kandroidcallbacks != null)
	    	for (KandroidCallbackIF kcif : new ArrayList<>(this.kandroidcallbacks)) kcif.onKandroidDestroy();
				
		// The release runs on the GL thread through queueEvent, in order with other queued GL
		// work. gMMI is reset there, so a second destroy does not release twice.
		fView_openGL.queueEvent(() -> {
            if (gMMI != -1){
                Log.d(TAG, "--- RELEASE... ---");
                KaleidoWrapper.mmi_release(gMMI);
                Log.d(TAG, "--- RELEASED... ---");
                gMMI = -1;
            }
            
            // A library file under the app files directory is deleted. When it is absent, delete
            // returns false and only the log records it.
            File f = new File("/data/data/" + K_BUNDLE_ID + "/files" + "/" + "libSkale" + ".so");
        	boolean isDeleted = f.delete();
        	if (isDeleted == false) KAndroid.verbose("Delete failed?");
            
            System.gc();
        });
	}
	
	@Override
	protected void onStop() 
	{
		Log.d(TAG, "--- ON STOP ---");
		super.onStop();
		
	    // The live list is iterated here and in onPause and onResume, so callbacks must not add or
	    // remove callbacks during these notifications.
	    if (this.kandroidcallbacks != null)
	    	for (KandroidCallbackIF kcif : this.kandroidcallbacks) kcif.onKandroidStop();
		
	}
	
	@Override
	protected void onPause() {

		Log.d(TAG, "--- PAUSE ---");
		// Only landscape sets the flag here; onResume clears it.
		if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) SCREEN_DESIGN_LAST_ORT_LAND = true;
		super.onPause();
		
		// The pause message is queued and then the renderer runnable is posted, so the engine sees
		// the pause through its normal processing.
		this.mmi_inMessage(gMMI, MSG_ACTION, 0xEF24, 0);
		do_handler(0,0,0,0,0);
		
	    if (this.kandroidcallbacks != null)
	    	for (KandroidCallbackIF kcif : this.kandroidcallbacks) kcif.onKandroidPause();

	    // Runs 500 ms later, so an intent that came with the pause is checked once it has settled.
	    fView_openGL.postDelayed(this::checkForNotifLaunch, 500);
	}

	Vector <RosenActivityOnResumeHandlerIF> onResumeSubscriptions;
	
	@Override
	protected void onResume() {

		Log.d(TAG, "--- RESUME ---");
		
		Date date_now = new Date();
		
		// Quitte l'application une fois la date de reboot passée.
		if (date_now.after(KAndroid.REBOOT_DATE)) {
			Log.d(TAG, "--- PAF ---");
			System.exit(0);
		}
		
		// Clearing the flag here means only a pause with no following resume leaves landscape
		// pending for the next onCreate.
		SCREEN_DESIGN_LAST_ORT_LAND = false;
		super.onResume();
		
		this.mmi_inMessage(gMMI, MSG_ACTION, 0xEF1A, 0);
		do_handler(0,0,0,0,0);
		
		if (this.onResumeSubscriptions != null) {
			// On informe que l'on a resume, les android plugins qui pourrait avoir besoin de faire quelque chose.
			int k_size = this.onResumeSubscriptions.size();
			// The size is read once before the loop, so handlers added during a notification are
			// not called on this resume.
			for (int k = 0; k < k_size; k++) {
				this.onResumeSubscriptions.elementAt(k).onRosenActivityResume(this);
			}
		}

		// handleURIScheme acts once per link: onNewIntent clears URI_SCHEME_HANDLED for a new one.
		Uri caught_intent_uri = getIntent().getData();
		if (caught_intent_uri != null) {
			handleURIScheme(caught_intent_uri);
		}

		if (this.kandroidcallbacks != null)
			for (KandroidCallbackIF kcif : this.kandroidcallbacks) kcif.onKandroidResume();

	}

	@Override
	public void addOnResumeHandler(RosenActivityOnResumeHandlerIF raorhif) {
		if (this.onResumeSubscriptions == null) this.onResumeSubscriptions = new Vector<RosenActivityOnResumeHandlerIF>();
		this.onResumeSubscriptions.addElement(raorhif);
	}
	
	@Override
	public void removeOnResumeHandler(RosenActivityOnResumeHandlerIF raorhif) {
		if (this.onResumeSubscriptions == null) return;
		this.onResumeSubscriptions.removeElement(raorhif);
	}

	@Override
	public boolean redirectTouch(RosenOnTouchProxy rotpif) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// The default is for portrait. x loses the smallest-side offset and y the largest-side
		// offset; landscape swaps them.
		int heightOffset = KAndroid.SMALLEST_SIDE_OFFSET;
		int widthOffset = KAndroid.LARGEST_SIDE_OFFSET;
		if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
			heightOffset = KAndroid.LARGEST_SIDE_OFFSET;
			widthOffset = KAndroid.SMALLEST_SIDE_OFFSET;
		}
		
		int                ex = (int) (ev.getX());
		int                ey = (int) (ev.getY());
		
		int[] offsets = new int[2];
		// Event coordinates are relative to the view. Adding the view's window position puts them
		// in window pixels before scaling.
		fView_openGL.getLocationInWindow(offsets);
		
		ex = ex + offsets[0];
		ey = ey + offsets[1];     
				
		// Traitement sur la taille actuelle de l'ecran.
		if ((KAndroid.DESIGN_WIDTH + KAndroid.DESIGN_HEIGHT) > 0) {
			// Example: landscape, ratio 2.0, LARGEST_SIDE_OFFSET 40, SMALLEST_SIDE_OFFSET 0, view
			// at the window origin. A touch at (440, 200) gives x = (440-40)/2 = 200 and y = 200/2
			// = 100.
			ex = (int) ((ex - heightOffset) / COMPUTED_RESOLUTION_RATIO);
			ey = (int) ((ey - widthOffset) / COMPUTED_RESOLUTION_RATIO);			
		}
		
		int action = ev.getAction();
		
		// getAction keeps the pointer-index bits, so secondary-pointer actions match no case and
		// send nothing. The switch reads mouseState before the second switch updates it.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Touch records have kevy 0 and carry 1 followed by the mapped x and y.
			// postPendingEvents passes them to mmi_touch_event in that order.
			do_handler(0, HARD_TOUCH_DOWN, 1, ex, ey);
			break;
		case MotionEvent.ACTION_UP:
	        // mouseState still holds the state from before this event here, so a click is sent only
	        // when a press was in progress.
	        if ((this.mouseState == POINTER_STATE_DOWN) || (this.mouseState == POINTER_STATE_DOWN_MOVED)) do_handler(0, HARD_TOUCH_CLICK, 1, ex, ey); 
	        do_handler(0, HARD_TOUCH_UP, 1, ex, ey);
			break;
		case MotionEvent.ACTION_MOVE:
	        if (this.mouseState != POINTER_STATE_UP) do_handler(0, HARD_TOUCH_MOVE, 1, ex, ey);
		}
		
        // The state update comes after dispatch, so the ACTION_UP case above still sees whether a
        // press was active.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            this.mouseState =        POINTER_STATE_DOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            if (this.mouseState != POINTER_STATE_UP) this.mouseState =        POINTER_STATE_DOWN_MOVED;
            break;
        case MotionEvent.ACTION_UP:
            this.mouseState =   POINTER_STATE_UP;
        }
        
		// The return value comes from the superclass, so this method does not mark the event as
		// consumed itself.
		return super.onTouchEvent(ev);
	}

	// -----------------------------------------------------------------------
	
	Vector<Integer> pendingEvents = new Vector<Integer>();
	public void postPendingEvents() {
		// Records are five ints long (kevy, hnum, code0, code1, code2), read in steps of five.
		for (int k=0; k<pendingEvents.size(); k+=5) {
			try {
				int kevy = pendingEvents.elementAt(k + 0);
				int hnum = pendingEvents.elementAt(k + 1);
				int code0 = pendingEvents.elementAt(k + 2);
				int code1 = pendingEvents.elementAt(k + 3);
				int code2 = pendingEvents.elementAt(k + 4);

				// A negative kevy sends the key code -kevy with value 1, and a positive kevy sends
				// kevy with value 2. Records from do_handler's touch paths have kevy 0, so they
				// reach only the hnum branch.
				if (kevy < 0)
					mmi_key_event(gMMI, -kevy, 1);
				if (kevy > 0)
					mmi_key_event(gMMI, kevy, 2);
				else if (hnum > 0)
					mmi_touch_event(gMMI, hnum, code0, code1, code2);
			} catch (Throwable t) {}
		}
		// The whole queue is emptied after one pass. A failing record is skipped silently by the
		// catch and is not retried.
		pendingEvents.removeAllElements();
	}
	
	public void addPendingEvents(int kevy, int hnum, int code0, int code1, int code2) {
		
		// The all-zero wake-up calls used throughout this class never enqueue anything.
		if(kevy==0 && hnum==0)
			return;
		
		// Drop an older event of the same kind, only the latest one is kept.
		for (int k=0; k<this.pendingEvents.size(); k+=5) {
			try {
				int kevy2=this.pendingEvents.elementAt(k + 0);
				int hnum2=this.pendingEvents.elementAt(k + 1);
				
				// Matching is on (kevy, hnum) only, so three moves in a row leave one record,
				// carrying the coordinates of the last one.
				if(kevy2 == kevy && hnum2 == hnum) {
					// The five removals go from the highest index down, so each index stays valid.
					// Stepping k back by five rechecks the record that moved into this slot.
					this.pendingEvents.removeElementAt(k + 4);
					this.pendingEvents.removeElementAt(k + 3);
					this.pendingEvents.removeElementAt(k + 2);
					this.pendingEvents.removeElementAt(k + 1);
					this.pendingEvents.removeElementAt(k);
					k-=5;
				}

			} catch (Throwable t) {}
		}
		
		// The new record always goes to the end, so a repeated kind moves to the back. Example: a
		// queue of DOWN, MOVE, UP receiving another DOWN becomes MOVE, UP, DOWN.
		this.pendingEvents.addElement(kevy);
		this.pendingEvents.addElement(hnum);
		this.pendingEvents.addElement(code0);
		this.pendingEvents.addElement(code1);
		this.pendingEvents.addElement(code2);
	}
	
	// -----------------------------------------------------------------------
	
    public final void do_handler(int kevy, int hnum, int code0, int code1, int code2) {

    	// Enqueuing comes first, so the record is already stored when the posted runnable runs.
    	this.addPendingEvents(kevy, hnum, code0, code1, code2);
    	
    		// The runnable is posted on every call, including the all-zero wake-ups that queued
    		// nothing.
    		OpenGLRenderer.HANDLER.post(OpenGLRenderer.RUNNABLE);
    }
	
	// -----------------------------------------------------------------------

	private void setApplicationDirectory(String application_directory) {
		this.application_directory = application_directory;
	}

	@Override
	public String getApplicationDirectory() {
		return application_directory;
	}

	private void setApplicationPackage(String application_package) {
		this.application_package = application_package;
	}

	@Override
	public String getApplicationPackage() {
		return application_package;
	}

	private void setApplicationName(int application_name) {
		this.application_name = application_name;
	}

	@Override
	public int getApplicationName() {
		return application_name;
	}

	protected final void doInit(int width, int height) {
		Log.d(TAG, "DO INIT...........");
		// The native library has to be loaded before jinit creates the engine handle.
		KaleidoWrapper.load();
		// The engine gets the size passed in and the current wall-clock time in milliseconds.
		gMMI = KaleidoWrapper.jinit(width, height, k2aGetHighperfTime());
		// Rotation is allowed by default, which is what onConfigurationChanged expects when it
		// reads this key.
		mmi_int_create(gMMI, "KEY_ALLOW_SCREEN_DEVICE_ROTATION", 1);
		// The file-system prefix points at a folder under the package's private data directory.
		// The prefix has to be set before start_main.
		setApplicationDirectory("/data/data/" + K_BUNDLE_ID + "/files/channels/export/");
		setApplicationPackage(K_BUNDLE_ID);
		KaleidoWrapper.mmi_setFsPrefix(gMMI, getApplicationDirectory());
		KaleidoWrapper.mmi_start_main(gMMI, "", "", "com.pridaren.IoBaseUserContext", "idle.bin");
		// The initial orientation string uses the orientation measured in onCreate.
		// onConfigurationChanged keeps it current afterwards.
		if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
			createData(gMMI, KEY_SCREEN_ORIENTATION, KEY_LANDSCAPE_SCREEN);
		} else {
			createData(gMMI, KEY_SCREEN_ORIENTATION, KEY_PORTRAIT_SCREEN);
		}
		try {
			// The app's version name is stored for the engine. If the lookup fails, an empty
			// string is stored instead.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mmi_replaceMemData(gMMI, "SHELLAPP_VERSION", packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			mmi_replaceMemData(gMMI, "SHELLAPP_VERSION", "");
		}
		// The engine runs: the launch intent (a push, the app's own notification) reaches it now.
		runOnUiThread(() -> {
			if (this.kandroidcallbacks != null)
				for (KandroidCallbackIF kcif : this.kandroidcallbacks) kcif.onKandroidNewIntent(this, getIntent());
			checkForNotifLaunch();
		});
	}

	public static long k2aGetHighperfTime() {
		// Wall-clock time, so it can jump when the device clock is changed.
		return System.currentTimeMillis();
	}

	// -----------------------------------------------------------------------

	@Override
	public int mmi_wakeup(long handle) {

		// The handle argument is ignored. The method only wakes the renderer queue and always
		// returns 0.
		verbose("mmi_wakeup java :::::::");
		do_handler(0,0,0,0,0);
		return 0;
	}

	// -----------------------------------------------------------------------

	@Override
	public final int[] getDeadZone() {
		return null;
	}

	@Override
	public final int getResRawId(String name) {
		return -1;
	}

	public static void shellAppSetTagletResolution(
			final int large, final int small, final float ratio, final int largeOffset, final int smallOffset)
	{
		// Static entry point. fActivity must already be set, because the design size below reads
		// its current orientation.
		verbose("shellAppSetTagletResolution large>" + large + "< small>" + small);
		KAndroid.LARGEST_RESOLUSTION_SIDE = large;
		KAndroid.SMALLEST_RESOLUSTION_SIDE = small;
		KAndroid.COMPUTED_RESOLUTION_RATIO = ratio;
		KAndroid.LARGEST_SIDE_OFFSET = largeOffset;
		KAndroid.SMALLEST_SIDE_OFFSET = smallOffset;

		// Example: large 1920 and small 1080 give a design size of 1920x1080 in landscape and
		// 1080x1920 in portrait.
		if (fActivity.current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
			KAndroid.DESIGN_WIDTH = large;
			KAndroid.DESIGN_HEIGHT = small;
		}
		else {
			KAndroid.DESIGN_WIDTH = small;
			KAndroid.DESIGN_HEIGHT = large;
		}
	}

	public static void shellAppForceOrientation(String requestedOrientation) {

		// Matching is exact and case-sensitive, any other string selects sensor orientation, and a
		// null argument throws NullPointerException.
		if (requestedOrientation.equals(KAndroid.ORIENTATION_PORTRAIT)) {
			fActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (requestedOrientation.equals(KAndroid.ORIENTATION_LANDSCAPE)) {
			fActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			fActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
    /*
    * Catch the uri scheme and pass its query parameters to the engine
    * */
	public void handleURIScheme(Uri uri) {

        // The flag is set before any work, so later resumes do not hand the same link over again;
        // onNewIntent clears it for a new link.
        if (URI_SCHEME_HANDLED) return;
        URI_SCHEME_HANDLED = true;

        Set<String> paras = uri.getQueryParameterNames();
        String scheme = uri.getScheme();

        // A link without query parameters still gets the loaded-from-link body and message below.
        if (paras.size() > 0) {
            for (String k : paras) {
                // Each task reads gMMI when it runs, not when it is posted, so the five-second
                // delay gives doInit time to create the engine.
                fView_openGL.postDelayed(new MMIReplaceTask(scheme + "_" + k, uri.getQueryParameter(k)), 5000);
            }
        }

        // All tasks share the same 5000 ms delay on one handler, so they run in posting order:
        // data first, then the message. The body is keyed by the id that the message carries.
        fView_openGL.postDelayed(new MMIReplaceTask("body_" + KEY_LOADED_FROM_URI_SCHEME_ID, KEY_LOADED_FROM_URI_SCHEME_MESSAGE), 5000);
        fView_openGL.postDelayed(new MMIInMessageTask(MSG_ACTION, Model__kAction_InMsg, KEY_LOADED_FROM_URI_SCHEME_ID), 5000);
    }

	/**
	 * Holds one key/value pair for a delayed mmi_replaceMemData call on the main engine.
	 */
	static class MMIReplaceTask implements Runnable {
			
	        String key, value;
	        MMIReplaceTask(String key, String value) {
	            this.key = key;
	            this.value = value;
	        }
	        @Override public void run() {
	        	// Goes straight to KaleidoWrapper with the current gMMI and uses no handle
	        	// substitution.
	        	KaleidoWrapper.mmi_replaceMemData(gMMI, key, value);
	        }
	    }

		static class MMIInMessageTask implements Runnable {
	        int messageCode, actionCode;
	        long actionArg;
	        MMIInMessageTask(int messageCode, int actionCode, long actionArg) {
	            this.messageCode = messageCode;
	            this.actionCode = actionCode;
	            this.actionArg = actionArg;
	        }
	        @Override public void run() {
	            KaleidoWrapper.mmi_inMessage(gMMI, messageCode, actionCode, actionArg);
	        }
	    }

	@Override
	public Point convertDesignCoordinateToNativeCoordinate(int qX, int qY) {
		// This is the inverse of the onTouchEvent mapping, but orientation here is read from the
		// design size rather than current_orientation.
		int hoff = KAndroid.SMALLEST_SIDE_OFFSET;
		int woff = KAndroid.LARGEST_SIDE_OFFSET;
		// Example: landscape design, ratio 2.0, LARGEST_SIDE_OFFSET 40, SMALLEST_SIDE_OFFSET 0.
		// The point (200, 100) maps to (440, 200), which is the touch example in reverse.
		if (KAndroid.DESIGN_WIDTH > KAndroid.DESIGN_HEIGHT) {
			hoff = KAndroid.LARGEST_SIDE_OFFSET;
			woff = KAndroid.SMALLEST_SIDE_OFFSET;
		}
		return new Point((int) (qX * COMPUTED_RESOLUTION_RATIO + hoff),
				(int) (qY * COMPUTED_RESOLUTION_RATIO + woff));
	}

	@Override
	public int convertDesignLengthToNativeLength(int qX) {
		// The result is truncated toward zero. Example: ratio 1.5 turns 3 into 4, and converting 4
		// back gives 2, so a round trip can lose a unit.
		return (int) (qX* COMPUTED_RESOLUTION_RATIO);
	}

	public int convertNativeLengthToDesignLength(int qX) {
		// Division by the same ratio with truncation; it mirrors the scaling that onTouchEvent
		// applies.
		return (int) (qX / COMPUTED_RESOLUTION_RATIO);
	}

	public int getHeightOffset() {
		// Returns the same offset that onTouchEvent subtracts from y: the largest-side offset in
		// portrait and the smallest-side offset in landscape.
		int hoff = KAndroid.LARGEST_SIDE_OFFSET;
			if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
				hoff = KAndroid.SMALLEST_SIDE_OFFSET;
			}
		return hoff;
	}

	@Override
	public int getDesignWidth() {
		return KAndroid.DESIGN_WIDTH;
	}

	@Override
	public int getDesignHeight() {
		return KAndroid.DESIGN_HEIGHT;
	}

	@Override
	public String getBundleId() {
		return K_BUNDLE_ID;
	}

	public static boolean URI_SCHEME_HANDLED = false;
	/*
	* Entry point for Rosen activity singleton
	* */
	public static KAndroid getActivity()
	{
		// A null instance is only reported through verbose, and null is still returned to the
		// caller.
		if (fActivity == null) {
			verbose("Error, fActivity is null.");
		}
		return fActivity;
	}

    /*
     * Check if the app has been launched from the Google notification system
     * */
    protected void checkForNotifLaunch() {

        // Only an intent with extras is inspected. The current intent is read, so onNewIntent's
        // setIntent decides which intent is checked.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // A push launch is recognised by google.sent_time and google.message_id in the extras.
            // alreadyTreated, also set by FirebaseCloudMessagingFavor once it handed the intent
            // over, keeps the same intent from being handled again.
            if (extras.getLong("google.sent_time", -1) != -1 &&
                    (!extras.getString("google.message_id", "__default").equals("__default")) &&
                    (!extras.getBoolean("alreadyTreated", false))) {
                // The marker is written into the activity's intent before the data is forwarded,
                // so the delayed check from onPause and the call from doInit do not forward the
                // same push twice.
                getIntent().putExtra("alreadyTreated", true);
            } else {
                return;
            }

            Map<String, String> data = new HashMap<>();

            // Transport keys and the marker are filtered out. Every other extra goes to the map as
            // text, and a null value becomes "null".
            for (String key : extras.keySet()) {
                if ((!key.equals("from")) && (!key.equals("google.sent_time")) 
                		&& (!key.equals("google.message_id")) && (!key.equals("alreadyTreated")) && (!key.equals("collapse_key"))) {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }

            // The map is wrapped as a JSON object whose values are all strings.
            JSONObject dataJson = new JSONObject(data);

            // The push helper is reached through the static activity, so this works only after
            // onCreate has set it.
            FirebaseCloudMessagingFavor.getInstance(KAndroid.getActivity()).onMessage(dataJson);
        }
    }

	@Override
	public int mmi_getOwner(long handle) {
		return 0;
	}

	@Override
	public void mmi_setOwner(long handle, int owner) {

	}

	@Override
	public final void mmi_pack(long handle, int layout_policy) {

	}

	@Override
	public int mmi_setMustClearZoneBeforeRepaint(long handle, char must_clear_copy_from_memory) {

		return -1;
	}

	@Override
	public int mmi_setMustClearZoneBeforeRepaintDefault(long handle, char must_clear_copy_from_memory) {

		return -1;
	}

	@Override
	public void kAndroidRequestPermissions(String[] pp, int c) {
		// A request code already awaiting its result is dropped, even when it asks for different
		// permissions.
		if (!pendingRequests.contains(c)) {
			this.pendingRequests.add(c);
			ActivityCompat.requestPermissions(this, pp, c);
		}
	}
	
	/**
	 * Request codes waiting for a result. Each entry is removed when its result arrives.
	 */
	List<Integer> pendingRequests = new ArrayList<Integer>();

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The cast picks remove(Object), which removes the code itself. Without it, remove(int)
		// would treat the code as a list index.
		this.pendingRequests.remove((Integer) requestCode);
		if (this.requestPermissionsCallbacks != null)
	    	for (RequestPermissionsCallbackIF kcif : this.requestPermissionsCallbacks) kcif.onKandroidRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	public static void verbose(String qS) {
	}

}
