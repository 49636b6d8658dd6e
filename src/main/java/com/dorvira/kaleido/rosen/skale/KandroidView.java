package com.dorvira.kaleido.rosen.skale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.nio.ByteBuffer;

/** View drawing the screen bitmap from fSrc into fDst */
public final class KandroidView extends View {
	/** Screen bitmap - default is a 1 dot dummy bitmap, which wont cause trouble to draw anyway */
	public static Bitmap fBitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	//---
	private final Paint fPaint;

	private Rect fSrc,fDst;

	public KandroidView(final Context pCtx,final int pCurrentWidth,final int pCurrentHeight){
		super(pCtx);
		// The bitmap is static, so the previous one is recycled before makeBitmap0 replaces it. A
		// recycled bitmap must not be drawn in between.
		fBitmap.recycle();
		//--
		fSrc=new Rect(0, 0, 1, 1);
		fDst=new Rect(0, 0, 1, 1);
		//--
		fPaint=new Paint();
		fPaint.setFilterBitmap(true);

		makeBitmap0(pCurrentWidth, pCurrentHeight);
		invalidate();
	}
	//---
	/** size step in pixels used when searching a ratio */
	private final static int STEPS=5;
	private final static int ORIENTATION_W=1, ORIENTATION_H=2;
	/** precision used when comparing ratios */
	private final static int PRECISION=25;
	/**
	 * Shrinks the current size in the given orientation until its ratio matches the source one.
	 * 
	 * @param pOrientation position in array
	 * @param pSourceWidth
	 * @param pSourceHeight
	 * @param pCurrentWidth
	 * @param pCurrentHeight
	 * @param pStepsPassed recursive param
	 * @return pixels removed to reach the needed ratio, -1 if none found
	 */
	private final static int adjustSize(final int pOrientation,final int pSourceWidth,final int pSourceHeight, final int pCurrentWidth, final int pCurrentHeight, final int pStepsPassed){
		// Recursion ends with -1 once the shrinking side reaches 0. Each level removes STEPS
		// pixels, so a long search can overflow the stack, which setResize catches.
		if(pOrientation==ORIENTATION_W&&(pCurrentWidth<=0)) return -1;
		else if(pOrientation==ORIENTATION_H&&(pCurrentHeight<=0)) return -1;
		else if(((pSourceWidth*PRECISION)/(pSourceHeight))==((pCurrentWidth*PRECISION)/pCurrentHeight)) return (pStepsPassed*STEPS);
		else return adjustSize(pOrientation,pSourceWidth, pSourceHeight,  pOrientation==ORIENTATION_W?pCurrentWidth-STEPS:pCurrentWidth,  pOrientation==ORIENTATION_H?pCurrentHeight- STEPS:pCurrentHeight, pStepsPassed+1);
	}
	/** to keep it simple if not same ratio we will center the bitmap on Screen, keeping its ratio.
	 *
	 * @param pCurrentWidth
	 * @param pCurrentHeight
	 * @param pReadWidth
	 * @param pReadHeight
	 * @return int[] width and height margins found, or the current size when no size is to be set
	 */
	protected final int[] setResize(final int pCurrentWidth,final int pCurrentHeight, final int pReadWidth,final int pReadHeight){
		final int aRet[]=new int[2];
		// A real target size is present only when the sum is positive. Otherwise the current size
		// is returned unchanged.
		if(pReadWidth+pReadHeight>0) {//size to set ?
			KaleidoWrapper.k2aVerbose("KVIEW SET RESIZE FROM w="+pCurrentWidth+", h="+pCurrentHeight+", to w="+pReadWidth+", h="+pReadHeight);
			int cww=0,chh=0;
			try {
				// The current size supplies the ratio to keep, and the read size is the one being
				// shrunk.
				cww=adjustSize(ORIENTATION_W, pCurrentWidth, pCurrentHeight, pReadWidth, pReadHeight, 0);
				chh=adjustSize(ORIENTATION_H, pCurrentWidth, pCurrentHeight, pReadWidth, pReadHeight, 0);
			} catch (final StackOverflowError soe) {
				KaleidoWrapper.k2aVerbose("KVIEW SET RESIZE CANNOT FIND RATIO");
			}
			KaleidoWrapper.k2aVerbose("KVIEW cww="+cww+", chh="+chh);
			// A width margin takes precedence. Half goes on each side: cww=90 on a 600-wide target
			// gives a destination from 45 to 555.
			if(cww>0) {
				fSrc=new Rect(0, 0, pCurrentWidth, pCurrentHeight);
				fDst=new Rect(cww/2, 0, pReadWidth-(cww/2), pReadHeight);
			}
			else if(chh>0) {
				fSrc=new Rect(0, 0, pCurrentWidth, pCurrentHeight);
				fDst=new Rect(0, chh/2, pReadWidth, pReadHeight-(chh/2));
			}
			else {
				fSrc=new Rect(0, 0, pCurrentWidth, pCurrentHeight);
				fDst=new Rect(0, 0, pReadWidth, pReadHeight);
			}
			//---
			aRet[0]=cww;
			aRet[1]=chh;
		} else {
			aRet[0]=pCurrentWidth;
			aRet[1]=pCurrentHeight;
		}
		return aRet;
	}

	@Override
	protected void onDraw(final Canvas c) {
		if(fBitmap==null) return;//should not happen
		c.drawBitmap(fBitmap, fSrc, fDst, fPaint);
	}

	/** creates the screen bitmap and the matching direct buffer */
	private final void makeBitmap0(final int pScreenWidth,final int pScreenHeight){
		fBitmap=Bitmap.createBitmap(pScreenWidth, pScreenHeight, Bitmap.Config.ARGB_8888);
		// ARGB_8888 uses 4 bytes per pixel. For example, 480x800 needs 1,536,000 bytes.
		final int aSize=pScreenWidth*pScreenHeight*4;
		KaleidoWrapper.fBuffer = ByteBuffer.allocateDirect(aSize);
	}


}
