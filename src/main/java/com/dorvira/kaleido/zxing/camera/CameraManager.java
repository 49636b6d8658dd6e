/*
 * Owns the single Camera instance and its previewing state. The expected order is openDriver,
 * startPreview, repeated requestPreviewFrame, stopPreview and closeDriver. All state-changing
 * methods are synchronized because they are called from the UI thread and from the decoding loop.
 * Each frame request registers a one-shot callback that forwards exactly one frame, with its size,
 * to the given handler.
 */
package com.dorvira.kaleido.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the camera on the scanner's surface, runs its preview and hands single preview frames to
 * the decoding handler.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

  private final BarCodeScannerFavor owner;
  private Camera camera;
  private boolean previewing;

  public CameraManager(Context context, BarCodeScannerFavor owner) {
    this.owner = owner;
  }

  public synchronized boolean isOpen() {
    return camera != null;
  }

  /**
   * A camera that is already open is reused and only bound to the new surface.
   */
  public synchronized void openDriver(SurfaceHolder holder) throws IOException {
    Camera theCamera = camera;
    if (theCamera == null) {
      // Camera.open returns null when the device has no back-facing camera, which is turned into
      // an IOException here.
      theCamera = Camera.open();
      if (theCamera == null) {
        throw new IOException("No camera");
      }
      camera = theCamera;
    }
    theCamera.setPreviewDisplay(holder);
  }

  public synchronized void closeDriver() {
    if (camera != null) {
      // The preview is stopped before release, which also clears any pending one-shot callback.
      stopPreview();
      camera.release();
      camera = null;
    }
  }

  public synchronized void startPreview() {
    // The previewing flag makes repeated start and stop calls no-ops.
    if (camera != null && !previewing) {
      camera.startPreview();
      previewing = true;
    }
  }

  public synchronized void stopPreview() {
    if (camera != null && previewing) {
      // Clearing the callback ensures that no frame is delivered after the stop.
      camera.setOneShotPreviewCallback(null);
      camera.stopPreview();
      previewing = false;
    }
  }

  /**
   * The next preview frame goes to the handler as message 'what', with the frame's width and
   * height as arguments and its NV21 bytes as object.
   */
  public synchronized void requestPreviewFrame(final Handler handler, final int what) {
    // When the camera is closed or not previewing the request is silently dropped, and the decode
    // loop ends there.
    if (camera != null && previewing) {
      camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera theCamera) {
          // The size is read when the frame arrives, so it always matches the current preview
          // parameters.
          Camera.Size size = theCamera.getParameters().getPreviewSize();
          // The message is handled on the handler's own looper, which for decoding is the decode
          // thread.
          handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
        }
      });
    }
  }

  /** The area of the viewfinder, in its own coordinates. */
  public Rect getFramingRect() {
    // The rectangle is the whole viewfinder view from its origin, and null when there is no view.
    View view = owner.getViewfinderView();
    return view == null ? null : new Rect(0, 0, view.getWidth(), view.getHeight());
  }

  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
    // The crop covers the whole frame and is not mirrored, so decoding searches the entire
    // preview, not only the viewfinder area.
    return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
  }
}
