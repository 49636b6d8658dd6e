/*
 * Embeds a camera preview with a barcode viewfinder overlay at a given spot in the host activity
 * and reports each decoded text back through the RosenIF data and message interface. main reads an
 * action and a scanner id from the shared data store and posts an init or destroy job to the UI
 * thread. That job builds an instance and keeps it in a static map keyed by id. Each instance adds
 * a SurfaceView and a viewfinder view, registers for lifecycle callbacks, and opens the camera
 * once its surface exists; pause closes the camera and resume builds a new camera manager.
 * handleDecode stores the text under a per-id key, queues an action message and wakes the
 * receiver.
 */
package com.dorvira.kaleido.rosen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.zxing.CaptureActivityHandler;
import com.dorvira.kaleido.zxing.ViewfinderView;
import com.dorvira.kaleido.zxing.camera.CameraManager;
import com.dorvira.kaleido.zxing.result.ResultHandlerFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
* simple barcode scanner with viewfinder
*
*/
public class BarCodeScannerFavor implements SurfaceHolder.Callback, KandroidCallbackIF,
RequestPermissionsCallbackIF {
  // log tag
  private static final String TAG = "BARCODESCANNER_FAVOR";

  private static final int BARCODESCANNER_SCAN_SUCCEEDED = 0;

  /**
   * Values of the BARCODESCANNER_ACTION_TO_DO entry that main recognises; any other value, or no
   * entry, makes main return 0.
   */
  private static final String BARCODESCANNER_INIT = "BARCODESCANNER_INIT";
  private static final String BARCODESCANNER_DESTROY = "BARCODESCANNER_DESTROY";

  // unique data (no other favor should use them)
  private static final String BARCODESCANNER_ACTION_TO_DO = "BARCODESCANNER_ACTION_TO_DO";
  /**
   * Keys read by main; X, Y, WIDTH and HEIGHT hold decimal strings in design units parsed with
   * Integer.parseInt, so a missing or non-numeric value throws inside main before any UI work is
   * posted.
   */
  private static final String BARCODESCANNER_CURRENT_ID = "BARCODESCANNER_CURRENT_ID";
  private static final String BARCODESCANNER_X = "BARCODESCANNER_X";
  private static final String BARCODESCANNER_Y = "BARCODESCANNER_Y";
  private static final String BARCODESCANNER_WIDTH = "BARCODESCANNER_WIDTH";
  private static final String BARCODESCANNER_HEIGHT = "BARCODESCANNER_HEIGHT";
  /**
   * Prefix of the result key written by handleDecode as BARCODESCANNER_ACTION_<id>_0, e.g.
   * BARCODESCANNER_ACTION_3_0 for scanner id 3.
   */
  private static final String BARCODESCANNER_ACTION = "BARCODESCANNER_ACTION";
  /**
   * Event id sent with RosenIF.MSG_ACTION when a barcode has been decoded.
   */
  private static final int BARCODESCANNER_EVENTID = 16591659;

  /**
   * Request code passed to requestPermissions in main and matched again in
   * onKandroidRequestPermissionsResult.
   */
  private static final int SKALE_PERMISSIONS_REQUEST_CAMERA = 1; // TODO: why this UID ?

  private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(
      ResultMetadataType.ISSUE_NUMBER,
      ResultMetadataType.SUGGESTED_PRICE,
      ResultMetadataType.ERROR_CORRECTION_LEVEL,
      ResultMetadataType.POSSIBLE_COUNTRY);

  /**
   * Live scanners keyed by id, created on the first add and touched only from
   * BarCodeScannerGLThread jobs on the UI thread; a second add under the same id replaces the
   * entry, so a later destroy reaches only the newest instance.
   */
  private static Map<Integer, BarCodeScannerFavor> barcodescannerMap = null;

  private Activity factivity;

  /**
   * Created in initCamera and cleared by resume and pause; decode results are sent to it and
   * getHandler exposes it.
   */
  private CaptureActivityHandler handler;
  /**
   * Result that arrived before a handler existed; decodeOrStoreSavedBitmap sends it once the
   * handler is there.
   */
  private Result savedResultToShow;
  private Result lastResult;
  /**
   * True between surfaceCreated and surfaceDestroyed; onKandroidResume uses it to choose between
   * opening the camera at once and waiting for the callback.
   */
  private boolean hasSurface;
  /**
   * Passed unchanged to CaptureActivityHandler; resume resets formats and character set to null,
   * and nothing here assigns decodeHints.
   */
  private Collection<BarcodeFormat> decodeFormats;
  private Map<DecodeHintType, ?> decodeHints;
  private String characterSet;
  private CameraManager cameraManager;
  private BarCodeScannerView barcodescannerView;
  private SurfaceView surfaceView;
  private int id;
  /**
   * Position and size in native pixels, converted from design units in the constructor.
   */
  private int x,y;
  private int width,height;

/*
* interaction part
*
*/

  public static int main(Activity activity) {
    // check permission
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {

      // Permission is requested, even after a refusal, and the action below proceeds whether or
      // not it has been granted yet: the resume after the answer opens the camera.
      ActivityCompat.requestPermissions(activity,
          new String[]{Manifest.permission.CAMERA},
          SKALE_PERMISSIONS_REQUEST_CAMERA);
    }
    
    // The activity must implement RosenIF; otherwise this cast throws ClassCastException.
    RosenIF rosen = (RosenIF) activity;
    long gmmi = rosen.getGMMIHandle();
    String action = rosen.findStringData(gmmi, BARCODESCANNER_ACTION_TO_DO);
    int id = rosen.mmi_int_read(gmmi, BARCODESCANNER_CURRENT_ID);

    // Returns 1 once an init or destroy job is posted, 0 when the action is null or unknown.
    if (action != null) {
      if (action.equals(BARCODESCANNER_INIT)) { // init
        int x = Integer.parseInt(rosen.findStringData(gmmi, BARCODESCANNER_X));
        int y = Integer.parseInt(rosen.findStringData(gmmi, BARCODESCANNER_Y));
        int width = Integer.parseInt(rosen.findStringData(gmmi, BARCODESCANNER_WIDTH));
        int height = Integer.parseInt(rosen.findStringData(gmmi, BARCODESCANNER_HEIGHT));

        // Order is the contract with BarCodeScannerGLThread.run, which reads activity, id, x, y,
        // width, height by index 0 to 5.
        List<Object> params = new ArrayList<Object>(6);
        params.add(activity);
        params.add(id);
        params.add(x);
        params.add(y);
        params.add(width);
        params.add(height);

        // Views can only be created on the UI thread, so construction is deferred; the instance
        // exists after this runnable runs, not when main returns.
        activity.runOnUiThread(new BarCodeScannerGLThread(BarCodeScannerGLThread.ACTION_INIT,
            params));

        return 1;

      } else if (action.equals(BARCODESCANNER_DESTROY) ) { // destroy

        // Destroy needs only the id, read back at index 0.
        List<Object> params = new ArrayList<Object>(1);
        params.add(id);

        activity.runOnUiThread(new BarCodeScannerGLThread(BarCodeScannerGLThread.ACTION_DESTROY,
            params));
        return 1;
      }
    }

    return 0;
  }

  /**
   * Creates the map on first use; put replaces any instance already stored under the id.
   */
  protected static void addBarCodeScannerFavor(int id, BarCodeScannerFavor barcodescannerFavor) {
    if (barcodescannerMap == null) {
      barcodescannerMap = new HashMap<Integer, BarCodeScannerFavor>();
    }

    barcodescannerMap.put(id, barcodescannerFavor);
  }

  /**
   * Returns null both when nothing was ever added and when the id is unknown.
   */
  protected static BarCodeScannerFavor findBarCodeScannerFavor(int id) {
    if (barcodescannerMap == null) {
      return null;
    }

    return barcodescannerMap.get(id);
  }

  /**
   * True only when an entry was actually removed.
   */
  protected static boolean removeBarCodeScannerFavor(int id) {
    if (barcodescannerMap == null) {
      return false;
    }

    if (barcodescannerMap.remove(id) != null) {
      return true;
    }

    return false;
  }

/*
* UI part
*
*/

  public BarCodeScannerFavor(Activity activity, int id, int x, int y, int width, int height) {
    this.factivity = activity;
    this.id = id;

    // transform param
    Point convertedPoint = ((RosenIF) factivity).convertDesignCoordinateToNativeCoordinate(x, y);
    // Both views are placed and sized in native pixels, so the same converted values feed the
    // layout params and setX/setY.
    this.x = convertedPoint.x;
    this.y = convertedPoint.y;
    this.width = ((RosenIF) factivity).convertDesignLengthToNativeLength(width);
    this.height = ((RosenIF) factivity).convertDesignLengthToNativeLength(height);

    // default parameter from ViewFinder and ViewGroup
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(this.width, this.height);

    hasSurface = false;
    // setup preview
    surfaceView = new SurfaceView(this.factivity);
    surfaceView.setLayoutParams(lp);
    // addContentView puts the view over the existing content; the layout params carry only size,
    // so the offset comes from setX and setY.
    factivity.addContentView(surfaceView, lp);
    surfaceView.setVisibility(View.VISIBLE);
    surfaceView.setX(this.x);
    surfaceView.setY(this.y);

    // setup ViewFinder
    surfaceView.setZOrderMediaOverlay(true);
    // Added after the SurfaceView with the same size and offset, so the viewfinder lies exactly
    // over the preview.
    barcodescannerView = new BarCodeScannerView(this);
    barcodescannerView.setLayoutParams(lp);
    factivity.addContentView(barcodescannerView, lp);
    barcodescannerView.setVisibility(View.VISIBLE);
    barcodescannerView.setX(this.x);
    barcodescannerView.setY(this.y);

    // register this
    ((RosenIF) factivity).addKandroidCallback(this);
    // Must come after both views exist, because resume hands the camera manager to
    // barcodescannerView and reads the holder of surfaceView.
    onKandroidResume();
  }

  public class BarCodeScannerView extends ViewfinderView {
    private BarCodeScannerFavor owner;
    private Bitmap bitmap;
    private ByteBuffer framebuffer;

    public BarCodeScannerView(BarCodeScannerFavor owner) {
      super(owner.factivity, null);

      Log.d(TAG, "MASKE View Created");
      this.owner = owner;
      this.bitmap = null;
      this.framebuffer = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
    }
  }

  public void surfaceCreated(SurfaceHolder holder) {
    // Only the first surfaceCreated after a destroy opens the camera; repeated callbacks are
    // ignored.
    if (!hasSurface) {
      hasSurface = true;
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      initCamera(holder);
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    // With the flag cleared, the next resume installs the callback and waits for a new surface.
    hasSurface = false;
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /**
   * A valid barcode has been found, so give an indication of success and show the results.
   *
   * @param rawResult   The contents of the barcode.
   * @param scaleFactor amount by which thumbnail was scaled
   * @param barcode     A greyscale bitmap of the camera data which was decoded.
   */
  public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    lastResult = rawResult;

    ResultHandlerFactory.makeResultHandler(this, rawResult);

    if (barcode != null) {
      drawResultPoints(barcode, scaleFactor, rawResult);
    }

    // The text is written before the message is queued, so the receiver finds it under the per-id
    // key when woken.
    long gmmi = ((RosenIF) factivity).getGMMIHandle();

    // set result
    ((RosenIF) factivity).mmi_replaceMemData(gmmi, BARCODESCANNER_ACTION + '_' + id + "_" + 0,
        lastResult.getText());
    // inMessage
    ((RosenIF) factivity).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, BARCODESCANNER_EVENTID, 0L);
    // wakeup
    ((RosenIF) factivity).mmi_wakeup(gmmi);
  }

  /**
   * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
   *
   * @param barcode      A bitmap of the captured image.
   * @param scaleFactor  amount by which thumbnail was scaled
   * @param rawResult    The decoded results which contains the points to draw.
   */
  private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
    ResultPoint[] points = rawResult.getResultPoints();
    if (points != null && points.length > 0) {
      Canvas canvas = new Canvas(barcode);
      Paint paint = new Paint();
      paint.setColor(0xC099CC00);
      // Two points come from a 1D code and are joined by one 4-pixel line.
      if (points.length == 2) {
        paint.setStrokeWidth(4.0f);
        drawLine(canvas, paint, points[0], points[1], scaleFactor);
      } else if (points.length == 4 &&
          (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
              rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
        // Hacky special case -- draw two lines, for the barcode and metadata
        drawLine(canvas, paint, points[0], points[1], scaleFactor);
        drawLine(canvas, paint, points[2], points[3], scaleFactor);
      } else {
        // Any other count draws each non-null point as a 10-pixel dot; a 4-point UPC-A or EAN-13
        // result takes the branch above with the default stroke width.
        paint.setStrokeWidth(10.0f);
        for (ResultPoint point : points) {
          if (point != null) {
            // Decoder coordinates are scaled into thumbnail space, e.g. x=100 with scaleFactor 0.5
            // lands at 50.
            canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
          }
        }
      }
    }
  }

  private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b,
      float scaleFactor) {
    // A null end point skips the line.
    if (a != null && b != null) {
      canvas.drawLine(scaleFactor * a.getX(),
          scaleFactor * a.getY(),
          scaleFactor * b.getX(),
          scaleFactor * b.getY(),
          paint);
    }
  }

  @SuppressWarnings("deprecation")
  public int getCurrentOrientation() {
    // Returns a Surface.ROTATION_* constant of the default display.
    return factivity.getWindowManager().getDefaultDisplay().getRotation();
  }

  private void initCamera(SurfaceHolder surfaceHolder) {
    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    // Both surfaceCreated and onKandroidResume lead here; a call while the driver is open is
    // logged and ignored.
    if (cameraManager.isOpen()) {
      Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
      return;
    }
    try {
      cameraManager.openDriver(surfaceHolder);
      // Creating the handler starts the preview, which can also throw a RuntimeException.
      if (handler == null) {
        // Created only when absent, which holds after every resume or pause because both clear it.
        handler = new CaptureActivityHandler(this, decodeFormats,
            decodeHints, characterSet, cameraManager);
      }
      // With null arguments this only forwards a result stored before the handler existed.
      decodeOrStoreSavedBitmap(null, null);
    } catch (IOException ioe) {
      // Failures are logged and swallowed; the handler may stay null, and no decoding happens
      // until the next resume.
      Log.w(TAG, ioe);
    } catch (RuntimeException e) {
      Log.w(TAG, "Unexpected error initializing camera", e);
    }
  }

  /**
   * Without a handler, stores the result, or clears the slot when it is null; with one, sends the
   * new or stored result as message code 1 and clears the slot.
   */
  private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
    // Bitmap isn't used yet
    if (handler == null) {
      savedResultToShow = result;
    } else {
      if (result != null) {
        savedResultToShow = result;
      }
      if (savedResultToShow != null) {
        Message message = Message.obtain(handler, 1, savedResultToShow);
        handler.sendMessage(message);
      }
      savedResultToShow = null;
    }
  }

  public ViewfinderView getViewfinderView() {
    return barcodescannerView;
  }

  public void drawViewfinder() {
    barcodescannerView.drawViewfinder();
  }

  public CameraManager getCameraManager() {
    return cameraManager;
  }

  public Handler getHandler() {
    return handler;
  }

  protected void destroy() {
    // Closes the camera first, because pause still reads the holder of surfaceView.
    onKandroidPause();

    // remove views
    ((FrameLayout) barcodescannerView.getParent()).removeView(barcodescannerView);
    barcodescannerView = null;
    ((FrameLayout) surfaceView.getParent()).removeView(surfaceView);
    surfaceView = null;

    ((RosenIF) factivity).removeKandroidCallback(this);
  }

  /**
   * Each resume builds a fresh CameraManager and resets handler, last result, formats and
   * character set, so initCamera starts from scratch.
   */
  @Override
  public void onKandroidResume() {
    // init camera
    cameraManager = new CameraManager(factivity.getApplication(), this);

    barcodescannerView.setCameraManager(cameraManager);
    handler = null;
    lastResult = null;

    decodeFormats = null;
    characterSet = null;

    // surface stuff here, no window offset
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    // surface exist ?
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still exists. Therefore
      // surfaceCreated() won't be called, so init the camera here.
      initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
    }
  }

  @Override
  public void onKandroidPause() {
    // quitSynchronously stops decoding before the driver is closed below.
    if (handler != null) {
      handler.quitSynchronously();
      handler = null;
    }

    cameraManager.closeDriver();

    // Without a surface the callback installed by resume is still registered and is removed, so a
    // surfaceCreated while paused cannot open the camera.
    if (!hasSurface) {
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
  }

  /**
   * Only pause and resume manage the camera; the remaining lifecycle callbacks do nothing.
   */
  @Override
  public void onKandroidDestroy() {
  }

  @Override
  public void onKandroidNewIntent(Context context, Intent intent) {
  }

  @Override
  public void onKandroidRequestPermissionsResult(Activity activity, int requestCode,
      String[] permissions, int[] grantResults) {

    // Only the camera request code is recognised, and a grant takes no action here.
    switch (requestCode) {
      case SKALE_PERMISSIONS_REQUEST_CAMERA:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      }
      break;
    }
  }

  @Override
  public void onKandroidRestart() {
  }

  @Override
  public void onKandroidStart() {
  }

  @Override
  public void onKandroidStop() {
  }

}
