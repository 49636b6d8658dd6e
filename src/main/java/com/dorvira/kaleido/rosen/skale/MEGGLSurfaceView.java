/*
 * GLSurfaceView for OpenGL ES 2 that takes focus in touch mode and reports itself as a text
 * editor, so input methods can attach to it; the creating Context has to be a KAndroid.
 */
package com.dorvira.kaleido.rosen.skale;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/** OpenGL ES 2 surface view of the activity
 * 
 * @see	KAndroid#onCreate
 */
public class MEGGLSurfaceView extends GLSurfaceView {

	public MEGGLSurfaceView(final Context pCtx,final int pScreenWidth, final int pScreenHeight) {

		super(pCtx);
		activity=(KAndroid)pCtx;
		this.setEGLContextClientVersion(2);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	};

	private float mPreviousY;
	private float mPreviousX;
	private float distance=0;
	private KAndroid activity;
	protected final float fingerDist (MotionEvent event) {
		
	   // Needs an event with at least two pointers; pointers at (0,0) and (3,4) give 5.
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float)Math.sqrt(x * x + y * y);
	}

}
