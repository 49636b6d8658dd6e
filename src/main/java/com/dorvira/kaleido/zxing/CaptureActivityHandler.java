/*
 * Decodes camera preview frames one at a time, handing each frame between two threads. The
 * constructor runs on any thread but binds this handler to the main looper. It starts a decode
 * HandlerThread, starts the preview and asks for one frame. That frame reaches decodeHandler as
 * DECODE, and decode() runs on the decode thread, then posts DECODE_SUCCEEDED or DECODE_FAILED
 * back here. On failure handleMessage asks for the next frame, so only one frame is ever in
 * flight. On success the loop stops, and quitSynchronously ends it from outside.
 */
package com.dorvira.kaleido.zxing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dorvira.kaleido.rosen.BarCodeScannerFavor;
import com.dorvira.kaleido.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan: starts the preview, decodes preview frames on a thread of its own until one
 * holds a code, and gives that result to the favor (message 1) on the UI thread.
 */
public final class CaptureActivityHandler extends Handler {

  /**
   * Sent from the decode thread to this handler, so they are handled on the main thread. DECODE
   * goes only to decodeHandler.
   */
  public static final int DECODE_SUCCEEDED = 1;
  public static final int DECODE_FAILED = 2;
  private static final int DECODE = 3;

  private final BarCodeScannerFavor favor;
  private final CameraManager cameraManager;
  /**
   * Used only on the decode thread, one frame at a time, and reset after every frame.
   */
  private final MultiFormatReader reader = new MultiFormatReader();
  private final HandlerThread decodeThread = new HandlerThread("BarCodeDecode");
  private final Handler decodeHandler;
  /**
   * Cleared on the first success or on quit. Once false, every later message is dropped, so the
   * favor gets at most one result.
   */
  private boolean running = true;

  public CaptureActivityHandler(BarCodeScannerFavor favor, Collection<BarcodeFormat> decodeFormats,
      Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
    // Binding to the main looper puts handleMessage, and with it every favor callback, on the UI
    // thread whichever thread builds this object.
    super(Looper.getMainLooper());
    this.favor = favor;
    this.cameraManager = cameraManager;

    // A fresh EnumMap leaves the caller's map untouched. Puts made after putAll override base
    // hints with the same key: a base POSSIBLE_FORMATS is replaced by a non-empty decodeFormats.
    Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    if (baseHints != null) {
      hints.putAll(baseHints);
    }
    if (decodeFormats != null && !decodeFormats.isEmpty()) {
      hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    }
    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }
    reader.setHints(hints);

    // The thread must be started first, because HandlerThread.getLooper returns null for a thread
    // that is not alive.
    decodeThread.start();
    decodeHandler = new Handler(decodeThread.getLooper()) {
      @Override
      public void handleMessage(Message message) {
        if (message.what == DECODE) {
          decode((byte[]) message.obj, message.arg1, message.arg2);
        }
      }
    };
    // The preview has to be running before the request, since requestPreviewFrame does nothing
    // while the camera is not previewing.
    cameraManager.startPreview();
    cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    favor.drawViewfinder();
  }

  /**
   * Runs on the decode thread. Whether the frame holds a code or not, exactly one result message
   * is posted for it.
   */
  private void decode(byte[] data, int width, int height) {
    Result result = null;
    try {
      result = reader.decodeWithState(
          new BinaryBitmap(new HybridBinarizer(cameraManager.buildLuminanceSource(data, width, height))));
    } catch (ReaderException re) {
      // no code in this frame
    } finally {
      // Reset in finally, so the next frame starts clean even after a ReaderException.
      reader.reset();
    }
    if (result != null) {
      obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
    } else {
      obtainMessage(DECODE_FAILED).sendToTarget();
    }
  }

  @Override
  public void handleMessage(Message message) {
    // Drops results that were queued before a success or a quit.
    if (!running) {
      return;
    }
    if (message.what == DECODE_SUCCEEDED) {
      // Cleared before the favor is called, so any result still in the queue is ignored.
      running = false;
      favor.handleDecode((Result) message.obj, null, 1.0f);
    } else if (message.what == DECODE_FAILED) {
      // Re-arms the one-shot preview callback. Without it no further frame would arrive and
      // scanning would stall.
      cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }
  }

  /**
   * The order matters. Clearing running first makes messages handled during shutdown no-ops.
   * Stopping the preview clears the one-shot callback, so no new frame arrives. The join waits at
   * most 500 ms for a decode in progress. Only then are results removed that such a decode may
   * have posted.
   */
  public void quitSynchronously() {
    running = false;
    cameraManager.stopPreview();
    decodeThread.quit();
    try {
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the caught exception cleared.
      Thread.currentThread().interrupt();
    }
    removeMessages(DECODE_SUCCEEDED);
    removeMessages(DECODE_FAILED);
  }
}
