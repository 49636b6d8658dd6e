/*
 * Scales an ARGB_8888 image for the host activity. It reads the source and target sizes and the
 * raw pixel bytes through RosenIF, scales without filtering, and writes the result back under
 * KEY_RESIZE_IMAGE_G. The result's direct buffer is kept in LAST_BUFFER until the next call
 * replaces it.
 */
package com.pridaren.kutils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ResizeImage {

	private static final String TAG = "RESIZEIMAGE";
	/**
	 * Holds the result buffer so it stays reachable after main returns.
	 */
	private static ByteBuffer LAST_BUFFER;

	public static int main(Activity ac) {
		RosenIF act=(RosenIF)ac;
		long handle=act.getGMMIHandle();
		
		int srcWidth=act.mmi_int_read(handle,"KEY_RESIZE_SRC_WIDTH");
		int srcHeight=act.mmi_int_read(handle,"KEY_RESIZE_SRC_HEIGHT");
		int newWidth=act.mmi_int_read(handle,"KEY_RESIZE_WIDTH");
		int newHeight=act.mmi_int_read(handle,"KEY_RESIZE_HEIGHT");
		
		Bitmap b=Bitmap.createBitmap(srcWidth,srcHeight,Bitmap.Config.ARGB_8888);
		
		// Four bytes per pixel; e.g. a 100×50 source needs 20000 bytes.
		int len=srcWidth*srcHeight*4;
		ByteBuffer buff=ByteBuffer.allocateDirect(len);
		((Buffer)buff).position(0);
		// The position is reset after the put because copyPixelsFromBuffer reads from the current
		// position.
		buff.put(act.mmi_byte_read(handle,"KEY_RESIZE_IMAGE_G_PTR",len));
		((Buffer)buff).position(0);
		b.copyPixelsFromBuffer(buff);
		Bitmap newBitmap=Bitmap.createScaledBitmap(b,newWidth,newHeight,false);
		
		// releases old graphics ptr
		LAST_BUFFER=null;
		System.gc();System.gc();System.gc();
		
		ByteBuffer buff2=ByteBuffer.allocateDirect(newWidth*newHeight*4);
		((Buffer)buff2).position(0);
		LAST_BUFFER=buff2;
		newBitmap.copyPixelsToBuffer(buff2);
		act.mmi_setGraphicsContent(handle,"KEY_RESIZE_IMAGE_G",buff2,newWidth,newHeight,0);
		
		return 1;
	}
}
