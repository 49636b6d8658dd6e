package com.dorvira.kaleido.rosen.interfaces;

import android.graphics.Point;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * RosenIF.
 * 
 * This interface defines the methods giving access to the ROSEN machine and its GMMI layer.
 */
public interface RosenIF {
	
	/**
	 * Key values
	 */
	public static final int HARD_KEY_POWER = 0x0100;
	/**
	 * Device keys use the 0x01xx block, continuing from HARD_KEY_POWER at 0x0100.
	 */
	public static final int HARD_KEY_OPEN = 0x0101;
	public static final int HARD_KEY_CLOSE = 0x0102;

	/**
	 * Key states are small values from 1 to 3, so they never collide with key codes, which start
	 * at 0x0100.
	 */
	public final static int HARD_KEY_PRESSED  = 0x0001;
	public final static int HARD_KEY_RELEASED  = 0x0002;
	public final static int HARD_KEY_REPEATED  = 0x0003;
	
	/**
	 * Colour and control keys use the 0x03xx block, one block above the digit keys declared below.
	 */
	public static final int HARD_KEY_RED = 0x0300;
	public static final int HARD_KEY_GREEN = 0x0301;
	public static final int HARD_KEY_YELLOW = 0x0302;
	public static final int HARD_KEY_BLUE = 0x0303;
	public static final int HARD_KEY_VALID = 0x0304;
	public static final int HARD_KEY_CANCEL = 0x0305;
	public static final int HARD_KEY_DELETE = 0x0306;
	/**
	 * Digit keys use the 0x02xx block with the digit in the low byte, for example HARD_KEY_7 =
	 * 0x0200 + 7 = 0x0207.
	 */
	public static final int HARD_KEY_0 = 0x0200;
	public static final int HARD_KEY_1 = 0x0201;
	public static final int HARD_KEY_2 = 0x0202;
	public static final int HARD_KEY_3 = 0x0203;
	public static final int HARD_KEY_4 = 0x0204;
	public static final int HARD_KEY_5 = 0x0205;
	public static final int HARD_KEY_6 = 0x0206;
	public static final int HARD_KEY_7 = 0x0207;
	public static final int HARD_KEY_8 = 0x0208;
	public static final int HARD_KEY_9 = 0x0209;
	/**
	 * The digit block continues past 9, so star and pound take 0x020A and 0x020B right after
	 * HARD_KEY_9.
	 */
	public static final int HARD_KEY_STAR = 0x020A;	// '*'
	public static final int HARD_KEY_POUND = 0x020B;	// '#'

	/**
	 * Both keys sit in the 0x08xx block; BACK is 0x0800 and IDLE is 0x0801, declared here in
	 * reverse order.
	 */
	public final static int HARD_KEY_IDLE  = 0x0801;
	public final static int HARD_KEY_BACK  = 0x0800;

	/**
	 * Touch events use the 0x10xx block. 0x1000 is also the value of MSG_USER, so a bare value
	 * cannot tell the two apart.
	 */
	public static final int HARD_TOUCH_DOWN = 0x1000;
	public static final int HARD_TOUCH_UP = 0x1001;
	public static final int HARD_TOUCH_MOVE = 0x1002;
	public static final int HARD_TOUCH_CLICK = 0x1003;
	public static final int HARD_TOUCH_ZOOM = 0x1004;
	public static final int HARD_TOUCH_UNZOOM = 0x1005;
	
	/**
	 * Use the OpenGL pipeline for 3D rendering
	 */
	public static final boolean USE_OPENGL = true;
	
	/**
	 * This flag allows for the use of the default GMMI handle
	 */
	public static final long USE_DEFAULT_HANDLE = -1;
	
	/**
	 * Base value for user-defined messages.
	 */
	public static final int MSG_USER = 0x1000;

	/**
	 * Following messages are for miscellaneous management
	 * Verbose = for printing
	 */
	public static final int MSG_DELETEOBJECT = 0x0003;
	
	// Write to Kaleido Console
	public static final int MSG_VERBOSE = 0x0002;
	
	/**
	 * Rosen's messages
	 */
	public static final int MSG_REPAINT = 513;
	/**
	 * These messages run in sequence from 256 to 262. MSG_REPAINT (513) lies outside that run, so
	 * a check over 256..262 does not include it.
	 */
	public static final int MSG_LOADLAYOUT = 256;
	public static final int MSG_BACKLAYOUT = 257;
	public static final int MSG_ACTION = 258;
	public static final int MSG_ACCEPT = 259;
	public static final int MSG_CANCEL = 260;
	public static final int MSG_RENDER = 261;
	public static final int MSG_ACTIVATE = 262;
	
	/**
	 *  Actions constants used by ROSEN
	 */
	public final static int Model__kAction_All				= 0;
	public final static int Model__kAction_Accept			= 1;
	public final static int Model__kAction_Cancel			= 2;
	/**
	 * A digit action is 10 plus the digit, for example Key7 = 10 + 7 = 17.
	 */
	public final static int Model__kAction_Key0			= 10;
	public final static int Model__kAction_Key1			= 11;
	public final static int Model__kAction_Key2			= 12;
	public final static int Model__kAction_Key3			= 13;
	public final static int Model__kAction_Key4			= 14;
	public final static int Model__kAction_Key5			= 15;
	public final static int Model__kAction_Key6			= 16;
	public final static int Model__kAction_Key7			= 17;
	public final static int Model__kAction_Key8			= 18;
	public final static int Model__kAction_Key9			= 19;
	/**
	 * Sharp (24) is declared before Star (23). The soft keys take 20 to 22, between Key9 and Star.
	 */
	public final static int Model__kAction_Sharp			= 24;
	public final static int Model__kAction_Star			= 23;
	public final static int Model__kAction_SoftKey1			= 20;
	public final static int Model__kAction_SoftKey2			= 21;
	public final static int Model__kAction_SoftKey3			= 22;
	//<Kandroid inout>
	public final static int Model__kAction_Escape			= 25;
	/**
	 * Values 25 to 29 follow directly after Sharp and fill the gap before Model__kAction_A at 30.
	 */
	public final static int Model__kAction_Right			= 26;
	public final static int Model__kAction_Left				= 27;
	public final static int Model__kAction_Up				= 28;
	public final static int Model__kAction_Down				= 29;
	//</Kandroid inout>
	public final static int Model__kAction_A				= 30;
	/**
	 * Letter actions run from A = 30 to H = 37, one value per letter.
	 */
	public final static int Model__kAction_B				= 31;
	public final static int Model__kAction_C				= 32;
	public final static int Model__kAction_D				= 33;
	public final static int Model__kAction_E				= 34;
	public final static int Model__kAction_F				= 35;
	public final static int Model__kAction_G				= 36;
	public final static int Model__kAction_H				= 37;
	/**
	 * Values 38 to 46 are call, message and level actions. No constant here uses 47 to 49.
	 */
	public final static int Model__kAction_GreenKey				= 38;
	public final static int Model__kAction_RedKey				= 39;
	public final static int Model__kAction_InCall				= 40;
	public final static int Model__kAction_EndCall				= 41;
	public final static int Model__kAction_CallEstablished		= 42;
	public final static int Model__kAction_InMsg				= 43;
	public final static int Model__kAction_OutMsg				= 44;
	public final static int Model__kAction_BatLevel				= 45;
	public final static int Model__kAction_NetLevel				= 46;
	/**
	 * Input and touch actions resume at 50 and end at 56.
	 */
	public final static int Model__kAction_InChar				= 50;
	public final static int Model__kAction_InString				= 51;
	public final static int Model__kAction_KeyEvent				= 52;
	public final static int Model__kAction_KeyRelease			= 53;
	public final static int Model__kAction_TouchDown			= 54;
	public final static int Model__kAction_TouchMove			= 55;
	public final static int Model__kAction_TouchUp				= 56;
	
	/**
	 * Keys uses to create/destroy data from intermediate and cache lists
	 */
	public static final String KEY_LANDSCAPE_SCREEN = "KEY_LANDSCAPE_SCREEN";
	public static final String KEY_PORTRAIT_SCREEN = "KEY_PORTRAIT_SCREEN";
	public static final String KEY_SCREEN_ORIENTATION = "KEY_SCREEN_ORIENTATION";
	
	/**
	 * Notification sent to the layout (and the machine) through the {@code int mmi_event(
	 * long remote_handle, int msg, long msg_param)} method.
	 * 
	 * To use these messages, just add the following constant to RosenMessagesID on the layout:
	 * - ORIENTATION_CHANGED: a follow the {@code msg_param} value to distinct between landscape or portrait orientation
	 * - LOADED_FROM_URI_SCHEME
	 */
	public static final int KEY_ORIENTATION_CHANGED_ID		= 0x79C8;
	public static final String KEY_ORIENTATION_CHANGED_MESSAGE	= "ORIENTATION_CHANGED";
	/**
	 * The two notification IDs are consecutive: 0x79C9 is the orientation ID plus one. Each ID is
	 * paired with the message name declared beside it.
	 */
	public static final int KEY_LOADED_FROM_URI_SCHEME_ID	= 0x79C9;
	public static final String KEY_LOADED_FROM_URI_SCHEME_MESSAGE	= "LOADED_FROM_URI_SCHEME";
	
	 /**
	  * Managed Flags
	  */
	 public final static int MFG_DYNARG  = 0x10000;
	 // implements the threaded uncaluped interface programing model
	 public final static int MFG_UNFLUSHABLE	= 0x20000;
	 // Used by a behavior to ask ANav proxy thread to create a local MMI_Msg and set the requested flags
	 // before relaunching the new message
	 public final static int MFG_TOKEYPROXY		= 0x40000;
	
	
	
	String getBundleId();

	/**
	 * This method will start the application. This call depends on the kMain function. For that, this method
	 * must be called once code resources are loaded by the VM.
	 *
	 * @param handle
	 * 				The instance of the {@link com.dorvira.kaleido.rsnUnix.GMMI#GMMI GMMI} proxy.
	 * @param tedDirectory
	 * 				The name of the ted file to load on the model. If we use the default handle, this parameter is useless
	 * @param tediDirectory
	 * 				The name of the tedi directory to use on the model. If we use the default handle, this parameter is useless.
	 * @param currentDirectory
	 * 				The current path of the application. If we use the default handle, this parameter is useless.
	 */
	void mmi_start_main(long handle, String tedDirectory, String tediDirectory, String currentDirectory, String userDir);
	
	/**
	 * Gets the outer context from the given ROSEN graphics.
	 * @param p_remote_handle 
	 * @return The outer context.
	 */
	int mmi_getOuterContextFromGraphics(long p_remote_handle, int graphics);
	
	/**
	 * Sets the outer context for a given ROSEN layout. It will be available inside the layout trough a call to mmi_getOuterContext.
	 * @param p_remote_handle
	 * @param o 
	 */
	void mmi_setOuterContext(long p_remote_handle, int o);
	
	int mmi_getSurfaceBufferFromGraphics(long p_remote_handle, int graphics);

	int mmi_GetCurrentGraphics(long p_remote_handle);

	int mmi_getPrimaryContext(long p_remote_handle);

	/**
	 * Replaces an int data by another value : the former will be safely erazed while the second entered.
	 * @param namespace
	 * 				the namespace of the data
	 * @param value
	 * 				the new value
	 */
	void mmi_replaceIntData(long remote_handle, String namespace, long value);
	
	/**
	 * Checks if the rendering is finished for the current layout
	 * @return the value of the isScreenToUpdate variable
	 */
	int mmi_isScreenToUpdate(long remote_handle);
	
	/**
	 * Sets the current screen buffer
	 */
	public int	mmi_set_current_screen_buffer(long p_rosendevice, int	gc);

	/**
	 * Iterace for small array list
	 * @param p_remote_handle
	 * @param listname
	 */
	public int mmi_smallarraylist_freeSmallArrayList(long p_remote_handle, String listname);

	public int mmi_smallarraylist_getFirstMatchIndex(long p_remote_handle, String listname, String fieldname, String fieldValue);

	/**
	 * Used in a small array list to read a string and get an int
	 * @param p_remote_handle
	 * @param listName
	 * @param index
	 * @param fieldStartsWith
	 */
	public int mmi_smallarraylist_getFieldInStringAsInt(long p_remote_handle, String listName, int index, String fieldStartsWith); 

	public String mmi_smallarraylist_getFieldInStringAsString(long p_remote_handle, String listName, int index, String fieldStartsWith, int lengthofstartwith); 
	
	public int mmi_smallarraylist_size(long p_remote_handle, String listname);
	
	public int mmi_smallarraylist_freeString(long p_remote_handle, String listname, int index);
	
	/**
	 * This is a setter taking a single handler, unlike the add/remove pairs used for the other
	 * callbacks.
	 */
	public void setRosenActivityResultHandler(RosenActivityResultHandlerIF callback);
	
	/**
	 * Clears the content of the list first.
	 * @param gmmi_handle
	 * @param namespace
	 * @param cdata
	 */
	public void createData(long gmmi_handle, String namespace, String cdata);

	/**
	 * Create an empty string list
	 * @param gmmi_handle
	 * @param associated_namespace the namespace to be used on gmmi
	 */
	public long createList(long gmmi_handle, String associated_namespace);
	
	/**
	 * Push a <code>String</code> object into the list.
	 * @param gmmi_handle
	 * @param namespace
	 * @param cdata
	 */
	public void pushList(long gmmi_handle, String namespace, String cdata);
	
	/**
	 * Pull (and remove) a string object from a list.
	 * @param gmmi_handle
	 * @param namespace
	 * @param position
	 */
	public String pullList(long gmmi_handle, String namespace, int position);

	/**
	 * Empties the whole list
	 */
	public void clearList(long gmmi_handle, String namespace);

	/**
	 * Get the handle of its GMMI instance. This can be used to instantiate a new MMI in KObject subclasses, in any
	 * of the Kaleido components.
	 */
	public long getGMMIHandle();
	
	/**
	 * GMMI umbrella method for performing low level graphic manipulations.
	 */
	public int mmi_createGraphics(long p_remote_handle, int width, int height);

	/**
	 * GMMI method for creating a context.
	 */
	public long mmi_newGContext(int x, int y, long parent, boolean visible);
	
	/**
	 * GMMI method for creating a child context.
	 */
	public long mmi_newChildGContext(int x, int y, long root, boolean visible, int depth);
	
	/*
	 * Generic RSN direct read. 
	 * @param namespace Name of the parameter resolution. Can be a fully specified name or an augmented one.
	 */
  	public int 		mmi_int_read(long p_remote_handle, String namespace);
  	public String 	mmi_xstrdup(long p_remote_handle, String namespace);
  	
	/*
	 * Similar to the mmi_*_read methods (see above) these are write methods that 
	 * 		take param as value and set the ROSEN parameter.
	 */
  	public int mmi_int_create(long p_remote_handle, String namespace, int value); 
  	public int mmi_setGraphicsContent(long p_remote_handle, String asChar, ByteBuffer buffer, int from, int length, int idx);
  	
	/**
	 * Release the underlying GMMI object. Must be set inside the delete method of the object.
	 *
	 * @param handle
	 * 				The instance of the {@link com.dorvira.kaleido.rsnUnix.GMMI#GMMI GMMI} proxy.
	 */
	void mmi_release(long handle);

	/**
	 * Flush (clear) the currently process message. Must be called at the end of the process method by
	 * Machine
	 *
	 * @param p_remoteHandle
	 * 				The instance of the {@link com.dorvira.kaleido.rsnUnix.GMMI#GMMI GMMI} proxy.
	 * @param info
	 */
	int mmi_flushData(long p_remoteHandle, int info);
	
	void mmi_setXYRatio(int internalwidth, int internalheight, int externalwidth, int externalheight);
  	
  	public void mmi_screenUpdated(long p_remote_handle);

    // Key management
	public int mmi_key_event(long p_remote_handle, int keypress, int keypress_state);
	/**
	 * The touch_event and event_type values are passed as separate ints. The HARD_TOUCH_* codes
	 * above span 0x1000 to 0x1005.
	 */
	public int mmi_touch_event(long p_remote_handle, int touch_event, int event_type, int x, int y);

	/**
	 * Sets the content of a String data.
	 * @param handle
	 * @param namespace the namespace corresponding to the resolution path
	 * @param data the data object encased in a byte array
	 * @return <b>BITFIELD</b>
 * <ul><li>bit 0 to bit 7 identify the action performed by the method:
 * <ul><li>MMI_DATA_READ</li>
 * <li>MMI_DATA_WRITE</li>
 * <li>MMI_DATA_DELETE</li></ul>
 * </li>
 * <li>bit 8, indicating the success of the previous call:
 * <ul><li>0 means failure</li>
 * <li>1 means success</li></ul>
 * </li>
 * <li>bit 9, indicating if the kaleido namespace has just been created:
 * <ul><li>0 means that the component should do something (like copy default data), because the is newly created</li>
 * <li>1 means that the data was already alive: nothing special should be done</li></ul>
 * </li>
 * <li>bit 16 to bit 31 containing the currently selected namespace.</li></ul>
	 */
	public int mmi_byte_create(long handle, String namespace, byte[] data);
	public int mmi_byte_createWithLock(long handle, String namespace, byte[] data);
	public byte[] mmi_byte_read(long handle, String namespace, int length);
	
	/*
	 * Processes a message on the given GMMI context.
	 */
	public long 			mmi_process(long address, long message); 
	
	
	/**
	 * Change an already existing gmmi object with a new value.
	 * @param arg1 The new value
	 */

	public void mmi_replaceIntDataWithoutLock(long remote_handle, String NamespaceInt, long arg1);

	public int mmi_wakeup(long handle);

	/**Processes a translation demand. It allows Kaleido components to use the translation facilities of the
	 * ROSEN framework.
	 * @param handle Instance of the {@link com.dorvira.kaleido.rsnUnix.GMMI#GMMI GMMI} proxy.
	 * @param label The string to translate
	 * @return The translation corresponding to the given string
  	 */
	public String mmi_translate(long handle, String label);

	/**
	 * Replace the data
	 * @param StrData The new string data
	 */

	public void mmi_replaceMemData(long remote_handle, String Namespace, String StrData);

  	
	/**
	 * Takes a point in the design space bounded by getDesignWidth and getDesignHeight and returns
	 * a Point in native units.
	 */
	public Point convertDesignCoordinateToNativeCoordinate(int x, int y);

	public View getKView();

	public int getResRawId(String name);

	public void mmi_replaceMemDataWithoutLock(long remote_handle,
			String Namespace, String StrData);

	public int 		mmi_setMustOptimizeRepaintDefault(long p_remote_handle, boolean enabled);
	public int 		mmi_setMustPersistGroupAutoreset(long p_remote_handle, boolean enabled);
	/**
	 * Here zone is a char, not a boolean like the neighbouring setters; the same holds for
	 * mmi_setMustClearZoneBeforeRepaint.
	 */
	public int 		mmi_setMustClearZoneBeforeRepaintDefault(long p_remote_handle, char zone);
	public int 		mmi_setMustMultistack(long p_remote_handle, boolean enabled);
	public int 		mmi_setMustDeletePreviousLayout(long p_remote_handle, boolean enable);
	public int 		mmi_setMustOptimizeRepaint(long p_remote_handle, boolean enabled);
	public int 		mmi_setMustClearZoneBeforeRepaint(long p_remote_handle, char zone);
	public void 	mmi_setAutoResize(long p_remote_handle, boolean enabled, boolean forceImageRatio);
	
	public void 	mmi_autoResize(long p_remote_handle);
	
	

	/**
	 * Profiling calls are paired by id: mmi_endProfiling takes the same id as the matching
	 * mmi_begProfiling.
	 */
	public void mmi_begProfiling(long p_remote_handle, int id);
	
	/**
	 * Takes no id, so it covers every recorded stamp rather than one pair.
	 */
	public void mmi_dumpProfilingStamps(long p_remote_handle);
	
	public void mmi_endProfiling(long p_remote_handle, int id);
	
	/**
	 * Takes no id, so it resets every stamp at once.
	 */
	public void 	mmi_rstProfilingStamps(long p_remote_handle);

	public String 	findStringData(long handle, String string);

	public int 		mmi_repaint(long handle);

	public int 		mmi_inclick(long handle, int x, int y);

	public int 		mmi_string_getFieldInStringAsInt(long handle, String name, String string);

	public String 	mmi_string_getFieldAsString(long handle, String name, String string, int index);

	public int 		mmi_string_free(long p_remote_handle, String string);

	public void  	mmi_setFsPrefix(long p_remote_handle, String string); 
  	
    public int 		mmi_getOuterContext(long p_remote_handle);
    
    public int 		mmi_getOwner(long p_remote_handle);
    public void  	mmi_setOwner(long p_remote_handle, int owner); 
    
    public void  	mmi_setCurrentTime(long p_remote_handle, long time); 
	
	public int 		mmi_addMessageWithoutLock(long p_remote_handle, int owner, int msgRef, String msgStr);

	public int 		mmi_getNewCallID(long p_remote_handle);

	public int 		mmi_createTAPIManager(long p_remote_handle, String managerName, String eventName, int callParam);

	public int 		mmi_pollTAPIManager(long p_remote_handle, boolean hasToNotify,
			String eventName, int callParam);

	public int 		mmi_testTAPIManager(long p_remote_handle, String managerName);

	public int 		mmi_updateMessage(long p_remote_handle, int owner, int new_msg, long msg);
	
	public int 		mmi_inMessage(long p_remote_handle, int owner, int new_msg, long msg);
	
	public int 		mmi_inMessageWithLock(long p_remote_handle, int owner, int new_msg, long msg);
	
	/**
	 * delayInMs is in milliseconds, for example 1500 delays the update by 1.5 seconds. The call
	 * also carries scheduleData alongside it.
	 */
	public int 		mmi_updateScheduledMessage(long p_remote_handle, int owner, int new_msg, long msg, long delayInMs, int scheduleData);
	
	public int 		mmi_addMessage(long p_remote_handle, int owner, int new_msg, String msg);

	/**
	 * The slicer is given a rectangle as x, y, width and height, and a delay in milliseconds.
	 */
	public void 	mmi_scheduleSlicer(long p_remote_handle, long slicer, int x, int y, int width, int height, long delayInMs);
	
  	
	/**
	 * String and long variants of the same event call. The orientation and URI scheme
	 * notifications declared above go through mmi_event with a long argument.
	 */
	public int 		mmi_event_stringArg(long p_remote_handle, int msgRef, String msgStr);
	public int 		mmi_event(long p_remote_handle, int msgRef, long msgArg);
	public String 	mmi_getCurrentLayout(long p_remote_handle);

	public void 	mmi_main_setJumplink(long p_remote_handle, int linkId, String linkAlias);

	public void     mmi_pack(long p_remote_handle, int resource);

	/**
	 * The proxy receives only gesture phases, with no coordinates; the boolean result is returned
	 * to the caller.
	 */
	public boolean 	redirectTouch(RosenOnTouchProxy rosenOnTouchProxy);

	/**
	 * Use this method to add a new callback (implementing the KandroidCallbackIF,
	 *    but also the native GMMI_onSocketEvent method to react on native message)
	 * Once the callback has been added, every time an event like create, pause ...
	 *    is trigger the corresponding method of all callbacks will be called
	 *    
	 * @param callback the callback to be added
	 */
	public void addKandroidCallback(KandroidCallbackIF callback);
	
	/**
	 * Remove an already existing callback from the list. If the list does not contains
	 *    the callback, this method has no effect
	 * 
	 * @param callback the callback to be removed
	 */
	public void removeKandroidCallback(KandroidCallbackIF callback);
	
	/**
	 * Register a handler for onResume event
	 * @param handler
	 */
	public void addOnResumeHandler(RosenActivityOnResumeHandlerIF handler);

	/**
	 * Unregister a handler for onResume event
	 * @param handler
	 */
	public void removeOnResumeHandler(RosenActivityOnResumeHandlerIF handler);
	
	/**
	 * Returns the application directory used by Kandroid core classes and by business applications.
	 * 
	 * @return The absolute path to the application directory.
	 */
	public String getApplicationDirectory();

	/**
	 * Return the android packages name
	 * @return
	 */
  	public String getApplicationPackage();
  	
  	/**
  	 * Return the android name
  	 */
  	public int getApplicationName();
  	
	public void kAndroidRequestPermissions(String[] permissions,
			int permissionCode);
	public void addRequestPermissionsCallback(RequestPermissionsCallbackIF callback);
	/**
	 * Unlike addRequestPermissionsCallback, this name ends in IF, so callers must use it exactly
	 * as spelled.
	 */
	public void removeRequestPermissionsCallbackIF(RequestPermissionsCallbackIF callback);;
	
	// Valid Screen size, for remote screen size
	public int getDesignWidth();
	/**
	 * Design width and height are in design units. Native sizes come from the convert methods.
	 */
	public int getDesignHeight();

	// Dead zones, for remote screen size
	public int[] getDeadZone(); // left = 0, right = 1, top = 2, bottom = 3
	/**
	 * Takes and returns a single int with no axis given, so one scale factor applies to both
	 * directions.
	 */
	public int convertDesignLengthToNativeLength(int length); // Convert a length expressed in the design length unit to the platform length unit

	// Runs the action on the UI thread, as Activity.runOnUiThread does
	public void runOnUiThread(Runnable action);
	

}
