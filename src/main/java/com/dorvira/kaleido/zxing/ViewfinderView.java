/*
 * Draws a translucent stroked rectangle over the scanner view, at the rectangle that the camera
 * manager reports. drawViewfinder only schedules a redraw, so it can be called from any thread.
 */
package com.dorvira.kaleido.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorvira.kaleido.zxing.camera.CameraManager;

/**
 * Drawn over the camera preview: the frame of the area where codes are looked for.
 */
public class ViewfinderView extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private CameraManager cameraManager;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4.0f);
    paint.setColor(0xC099CC00);
  }

  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }

  public void drawViewfinder() {
    // postInvalidate, unlike invalidate, may be called off the UI thread.
    postInvalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Until setCameraManager is called, or while the owner has no viewfinder, nothing is drawn.
    Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
    if (frame != null) {
      canvas.drawRect(frame, paint);
    }
  }
}
