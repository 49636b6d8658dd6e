/*
 * Joins the Java side to the native library "skale". load() binds the library, and most native
 * methods then take a long handle first, followed by keys, names and values. The static k2a
 * methods and getAssetAddr pass calls from this class on to KAndroid and its current activity. The
 * three reflective helpers load a class by name, call its static main or kaleidoCall with the
 * current activity, and record that class for getCurrentWrappedClass. Every member is static, so
 * fBuffer, the cached parameter types and the last wrapped class are shared by all callers.
 */
package com.dorvira.kaleido.rosen.skale;

import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * This class holds the jni calls to the native lib "skale" and a few static helpers.
 *
 * @see KAndroid
 */
public final class KaleidoWrapper {

	/** tag for any log traces */
	public static final String VERBOSE_PREFIX = "KREB::";

	/** Loads the C library "skale" */
	public static void load() {
		// A failed load is only logged and startup goes on; calling any native method of this
		// class before the library is bound throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("skale");
			k2aVerbose((String)null+"libskale.so loaded!");
		} catch (UnsatisfiedLinkError e) {
			Log.e("ERROR","Could not load lib");
			e.printStackTrace();
		}
	}

	/**
	 * Shared screen buffer. KandroidView.makeBitmap0 replaces it with a direct buffer of
	 * width*height*4 bytes, four bytes per ARGB_8888 pixel, so 480x800 gives 1,536,000 bytes.
	 */
	public static ByteBuffer fBuffer;

	/**
	 * Forwards the destruction to the current activity
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	public final static void k2aOnDestroy() {
		// Calls onDestroy as a plain method on the activity that KAndroid.getActivity returns;
		// this runs the activity's own teardown code but does not make the framework finish the
		// activity.
		KAndroid.getActivity().onDestroy();
	}

	public final static void k2aVerbose(final String pText) {
		Log.i(VERBOSE_PREFIX, pText);
	}

	/**
	 * The body is empty, so calls return at once and all six arguments are dropped.
	 */
	public final static void k2aUpdateFreshScreen(int x,int[]y, int z, int n, int u,int w){}

	/**
	 * This method and the next three keep no state here; each passes its arguments unchanged to a
	 * static KAndroid method and returns its result where there is one.
	 */
	public final static long getAssetAddr(){
		return KAndroid.getAssetAddr();
	}

	public final  static void k2aMmiWakeUp(){
		KAndroid.mmiWakeUp();
	}

	public final static void k2aShellAppSetTagletResolution(final int pWidth,final int pHeight,final float pRatio,final int pPanelW,final int pPanelH){
		KAndroid.shellAppSetTagletResolution(pWidth, pHeight, pRatio, pPanelW, pPanelH);
	}

	public final static void k2aShellAppForceOrientation(final String pDesiredOrientation){
		KAndroid.shellAppForceOrientation(pDesiredOrientation);
	}

	public static native long jinit(final int pScreenWidth,final int pScreenHeight,final long pZoneAddr);

	/** Invokes the static main(Activity) of the given class and returns its result as an int, -999 on failure */
	public final static int javaCall(final String pActivityClassName){
		Object aRet=null;
		try {
			// Set before the method lookup, so getCurrentWrappedClass reports this class even when
			// main turns out to be missing; if Class.forName itself fails, the field keeps the
			// previous class.
			fCurrentWrapedClass=Class.forName(pActivityClassName);
			// Built once and shared with javaCallForObject: the one-element array {Activity},
			// found by name, is the parameter list used for the lookup.
			if(fActivityParameterTypes==null) fActivityParameterTypes=new Class<?>[]{Class.forName("android.app.Activity")};
			// getMethod finds only public methods, inherited ones included, with exactly one
			// Activity parameter; a missing one throws NoSuchMethodException, which the catch
			// handles.
			final Method aMethod=fCurrentWrapedClass.getMethod("main", fActivityParameterTypes);
			// The null receiver means main has to be static, since for an instance method invoke
			// throws NullPointerException. An exception thrown inside main arrives wrapped in
			// InvocationTargetException. Both end in the catch.
			aRet=aMethod.invoke(null,KAndroid.getActivity());
		} catch (final Exception e) {
			e.printStackTrace();
			// The string "-999" parses to -999, so every caught exception returns the same value
			// as a non-numeric result.
			aRet="-999";
		}
		// Any return value goes through its string form: Integer 42 becomes "42" and then 42. A
		// null, void or non-numeric result is a failure too.
		try {
			return Integer.parseInt(aRet+"");//trick to avoid silly cast as always needed
		} catch (final NumberFormatException e) {
			// Also reached for numbers that are not plain ints: a Long result of 3000000000
			// becomes "3000000000", which parseInt rejects, and a Double 4.0 becomes "4.0"; both
			// return -999.
			return -999;
		}
	}

	/** parameter types of the reflective calls, built lazily */
	private static Class<?>[] fActivityParameterTypes;
	/**
	 * Last class loaded by any of the three reflective helpers. Each call overwrites it, so with
	 * several callers it holds whichever call ran Class.forName last.
	 */
	private static Class<?> fCurrentWrapedClass;
	static{
		// Explicit null, matching the default, so the lazy build in javaCall and javaCallForObject
		// happens on first use.
		fActivityParameterTypes=null;
	}

	/**
	 * Same lookup as javaCall but for a static kaleidoCall(Activity), and the result comes back
	 * unconverted: a void method yields null and any failure yields the String "-999", not an
	 * Integer, so callers must test for that string.
	 */
	public final static Object javaCallForObject(final String pClassName){
		Object aRet=null;
		try {
			fCurrentWrapedClass=Class.forName(pClassName);
			if(fActivityParameterTypes==null) fActivityParameterTypes=new Class<?>[]{Class.forName("android.app.Activity")};
			final Method aMethod=fCurrentWrapedClass.getMethod("kaleidoCall", fActivityParameterTypes);
			aRet=aMethod.invoke(null,KAndroid.getActivity());
		} catch (final Exception e) {
			e.printStackTrace();
			aRet="-999";
		}
		return aRet;
	}

	/**
	 * Calls a static kaleidoCall(Activity, String[]) and casts its result to String. A non-String
	 * result throws ClassCastException inside the try and so also returns "-999", and the declared
	 * Object always holds a String or null.
	 */
	public final static Object javaCallForStringWithParameters(final String pClassName, final String [] pParameters){
		String aRet=null;
		try {
			// Does not touch the fActivityParameterTypes cache, because this overload needs (Activity,
			// String[]).
			fCurrentWrapedClass=Class.forName(pClassName);
			// invoke receives the activity and pParameters as two separate arguments, so the array
			// reaches the String[] parameter as given, null or empty included.
			aRet=((String)fCurrentWrapedClass.getMethod("kaleidoCall", Class.forName("android.app.Activity"),String[].class).invoke(null,KAndroid.getActivity(),pParameters));
		} catch (final Exception e) {
			e.printStackTrace();
			aRet="-999";
		}
		return aRet;
	}

	/**
	 * @return fCurrentWrapedClass
	 */
	public final static Class<?> getCurrentWrappedClass() {
		// Null until one of the reflective helpers has loaded a class by name.
		return fCurrentWrapedClass;
	}

	/**
	 * The natives from here on need load() first; most take a long handle as their first argument.
	 */
	public static native void clearList(final long pMMIPointer, String pName);

	public static native void createData(final long pMMIPointer, final String pName, String pData);

	/** Create a list of data of the given 'name' */
	public static native long createList(final long pMMIPointer, String pName);

	/** check for a string of the given name
	 *
	 * @return value of found string
	 */
	public static native String findStringData(final long pMMIPointer, String pName);

	/**a call to mmi
	 * @param pEventId id of event in {@link KAndroid} class - like mmi_event stuff
	 * @return value
	 */
	public static native int  mmi_event(long pMMIPointer,final int pEventId,final long pReserved);

	/**a call to mmi
	 * @param pEventId id of event in {@link KAndroid} class - like mmi_event_stringArg stuff
	 * @return value
	 */
	public static native int  mmi_event_stringArg(long pMMIPointer,final int pEventId,final String pReserved);

	public static native int mmi_flushData(final long pMMIPointer, final int pFlushMode);
	/**
	 * Flushes images cache.
	 * @param pMMIPointer
	 */
	public static native int mmi_flushImagesCache(final long pMMIPointer);

	/**
	 * Unlike most natives here it takes no handle, only a memory size and a screen width.
	 */
	public static native void mmi_initMemory(final int pStaticRamSize, final int pScreenWidth);

	public static native int mmi_repaint(final long pMMIPointer);

	public static native int mmi_wakeup(final long pMMIPointer);
	
	/**
	 * @return new call ID
	 * @param pMMIPointer
	 */
	public static native int mmi_getNewCallID(final long pMMIPointer);

	public static native int mmi_key_event(final long pMMIPointer, final int pKey, final  int pFlags);

	public static native int mmi_touch_event(final long pMMIPointer, final int pX ,final int pY ,final  int pEventType,final int  pFlags);

	/** push target into list */
	public static native void pushList(final long pMMIPointer, String pListName, String pTarget);

	/** pull element i in list */
	public static native String pullList(final long pMMIPointer, String pListName, int pIdxToPull);

	public static native int  mmi_getOwner(final long pMMIPointer);

	public static native void mmi_setOwner(final long pMMIPointer,final long pValue);

	public static native void mmi_start(final long pMMIPointer,final int pValue);

	public static native int  mmi_has_to_be_painted(final long pMMIPointer,final long pValue);

	public static native String mmi_string_getFieldAsString(final long pMMIPointer,
			final String pNameKey,final String pFieldName, final int pDefault);

	public static native String mmi_smallarraylist_getFieldInStringAsString(final long pMMIPointer,
			final String pNameKey,final int idx, final String pFieldName,final int pDefault);

	public static native int mmi_smallarraylist_getFieldInStringAsInt(final long pMMIPointer,
			final String pNameKey,final int idx, final String pFieldName);

	public static native int  mmi_string_getFieldInStringAsInt(final long pMMIPointer,
			final String pNameKey, String pFieldName);

	public static native int  mmi_smallarraylist_size(final long pMMIPointer,
			final String pNameKey);

	public static native int  mmi_smallarraylist_freeString(final long pMMIPointer,
			final String pNameKey, final int pIdx);

	public static native int  mmi_smallarraylist_freeSmallArrayList(final long pMMIPointer,
			final String pNameKey);

	public static native int  mmi_smallarraylist_getFirstMatchIndex(final long pMMIPointer,
                                                                    final String pNameKey,
			final String pValueToSearch, final String pExtraValueToSearch);

	public static native void mmi_main_setJumplink(final long pMMIPointer, int pValue, String pName);

	public static native int  mmi_string_free(final long pMMIPointer, String pFieldName);

	public static native int mmi_GetCurrentGraphics(final long pMMIPointer); 

	public static native int mmi_createGraphics(final long pMMIPointer, final int pWidth, final int pHeight);

	public static native int mmi_testTAPIManager(final long pMMIPointer,final String pName);

	public static native int mmi_get_reserved_area(final long pMMIPointer,final int pX,final int pY,final int pWidth,final int pHeight);

	public static native int mmi_pollTAPIManager(final long pMMIPointer, final boolean pSelect, final String pName, final int pTimeOutInMicroSeconds);

	public static native int mmi_createTAPIManager(final long pMMIPointer, final String pName,final String pHost,final int pUdpPort);

	public static native void mmi_begProfiling(final long pMMIPointer, int pFuncId);
	public static native void mmi_endProfiling(final long pMMIPointer, int pFuncId);
	public static native void mmi_dumpProfilingStamps(final long pMMIPointer);
	public static native void mmi_rstProfilingStamps(final long pMMIPointer);


	/**
	 * fBuffer, as built by makeBitmap0, holds width*height*4 bytes, so its capacity matches this
	 * call when it is given the same width and height.
	 */
	public static native int  mmi_set_screen_buffer(final long pMMIPointer,final ByteBuffer pZeBuffer, final int pScreenWidth, final int pScreenHeight);
	public static native int  mmi_set_current_screen_buffer(final long pMMIPointer,final long pCurrentGraphicsPointer);

	public static native void mmi_screenUpdated(final long pMMIPointer);
	public static native int  mmi_isScreenToUpdate(final long pMMIPointer);
	public static native void mmi_setXYRatio(final long pMMIPointer,final int pRatioA,final int pRatioB,final int pScreenWidth, final int pScreenHeight);
	public static native void mmi_replaceIntData(final long pMMIPointer, final String pDataKey, final long pData);
	public static native void mmi_setCurrentTime(final long pMMIPointer,final long pCurrent);
	public static native void mmi_pack(final long pMMIPointer,final int pNewSize);
	public static native void mmi_release(final long pMMIPointer);
	public static native void mmi_setAutoResize(final long pMMIPointer,final boolean pMustAutoResizeToo,final boolean pDisplayAutoResize);
	public static native void mmi_autoResize(final long pMMIPointer);

	public static native void mmi_start_main(final long pMMIPointer,final String pStartupLayout,final String pCustomerUrl,final String pBinahroomIp, final String pBinahroomUdpPort);

	public static native void mmi_setFsPrefix(final long pMMIPointer,final String pOps);

	public static native void mmi_scheduleSlicer(final long pMMIPointer,final long pZeSlicer,final long pUen,final long pDeux, final int pTrois, final int pQuatre, final long pCinq);

	public static native int  mmi_byte_create(final long pMMIPointer,final String pName, final byte[] pDatas);
	public static native byte[]  mmi_byte_read(final long pMMIPointer,final String pKey, final int pLength);
	public static native int  mmi_byte_createWithLock(final long pMMIPointer,final String pName, final byte[] pDatas);

	public static native void mmi_replaceIntDataWithoutLock(final long pMMIPointer,String pDesiredName, final long pDesiredValue);

	public static native void mmi_replaceMemDataWithoutLock(final long pMMIPointer,String pKey, String pData);
	public static native void mmi_replaceMemData(final long pMMIPointer,String pKey, String pData);

	public static native void mmi_setOuterContext(final long pMMIPointer,final long pOpsOuterContext);

	public static native int  mmi_getOuterContext(final long pMMIPointer);

	public static native int  mmi_getPrimaryContext(final long pMMIPointer);

	public static native int  mmi_setMustOptimizeRepaintDefault(final long pMMIPointer,final boolean pMustOptimizeRepaint_);
	public static native int  mmi_setMustPersistGroupAutoreset(final long pMMIPointer,final boolean pOnOff);

	public static native int  mmi_setMustMultistack(final long pMMIPointer, boolean pOnOff);


	public static native int  mmi_setMustOptimizeRepaint(final long pMMIPointer,final boolean pValue);

	/**
	 * The Java char arrives in native code as a 16-bit unsigned jchar, here and in the next
	 * method.
	 */
	public static native int  mmi_setMustClearZoneBeforeRepaintDefault(final long pMMIPointer,final char pValue);

	public static native int  mmi_setMustClearZoneBeforeRepaint(final long pMMIPointer,final char pValue);

	public static native int  mmi_setMustDeletePreviousLayout(final long pMMIPointer,final boolean pMustDeletePreviousLayout);

	public static native int  mmi_int_read(final long pMMIPointer,final String pKey);

	public static native int  mmi_int_create(final long pMMIPointer, final String pKey, final int pValue);

	public static native int  mmi_setGraphicsContent(final long pMMIPointer, final String pKey, final ByteBuffer pBuffer, int dw, int dh, int sw);

	public static native String mmi_getCurrentLayout(final long pMMIPointer);
	public static native String mmi_xstrdup(final long pMMIPointer, final String pKey);

	public static native String mmi_translate(final long pMMIPointer,final String pKey);

	public static native int mmi_inMessageWithLock(final long pMMIPointer,final int pReceiverId,final int pMessageId,final long pDataPtr);
	public static native int mmi_inMessage(final long pMMIPointer,final int pReceiverId,final int pMessageId,final long pDataPtr);
	public static native int mmi_inclick(final long pMMIPointer,final int pX, final int pY);
	public static native int mmi_addMessageWithoutLock(final long pMMIPointer,final int pReceiverId,final int pMessageId,final String pData);
	public static native int mmi_addMessage(final long pMMIPointer,final int pReceiverId,final int pMessageId,final String pData);
	public static native int mmi_updateMessage(final long pMMIPointer,final int pReceiverId,final int pMessageId,final long pDataPtr);
	/**
	 * onDrawFrame calls this each frame with RosenIF.MSG_REPAINT, message id 2 and zero for the
	 * data, date and mode, before processMmi runs.
	 */
	public static native int mmi_updateScheduledMessage(final long pMMIPointer,final int pReceiverId,final int pMessageId,final long pDataPtr,final long pDateToSchedule,final int pScheduleMode);
	/**
	 * Takes the current time in milliseconds. processMmi treats the returned long as the delay
	 * before the next render, with -1 meaning it posts no further render.
	 */
	public static native long mmi_process(final long pMMI, final long pTime);

	public static native long mmi_newGContext(final int x,final int y,final long pParent,boolean pParentName);
	public static native long mmi_newChildGContext(final int x,final int y,final long pParent,boolean pParentName, long pOwner);

	public static native int mmi_getSurfaceBufferFromGraphics(final long pMMIPointer);
	public static native int mmi_getOuterContextFromGraphics(final long pMMIPointer);

	/**
	 * Like mmi_byte_read, it hands bytes back as a Java byte[] rather than through fBuffer.
	 */
	public static native byte[] mmi_getEmbeddedResource(final long pMMIPointer, final String pZeKey);
}
