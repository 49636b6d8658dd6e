/*
 * Shows the camera preview in a SurfaceView and links it to the MMI data store through the
 * activity's RosenIF methods. The constructor picks picture and preview sizes, reads the requested
 * action and file name, and registers surface callbacks only for a start or take-picture action.
 * While the preview runs, each frame is written to the store with its size. A camStop action, a
 * failure or a finished picture each go through surfaceDestroyed, which releases the camera and
 * wakes the MMI. A touch-up arms a capture: autofocus, then takePicture, then the JPEG is saved
 * and reported as a message.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.rosen.interfaces.RosenOnTouchProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

class Preview 
	extends SurfaceView 
	implements SurfaceHolder.Callback, Camera.PreviewCallback, RosenOnTouchProxy, Camera.AutoFocusCallback 
{
	private static String   TAG = "CAMERA_FAVOR";
	
	private byte[]          rgb;
	private Bitmap          bm;
	private Activity  fActivity;
	private Camera.Size     previewSize;
	/**
	 * Static handle from getGMMIHandle, shared by all instances and re-read on every published
	 * frame. The picture callback uses whatever value it holds last.
	 */
	private static long     gMMI;
	
	private int             count = 0; // debug
	public SurfaceHolder    mHolder;
	public Camera           mCamera;
	
	private String           actionToDo;
	/**
	 * Static file name read in the constructor and joined to /sdcard/ when the picture is saved. A
	 * null value selects picture.jpeg instead.
	 */
	private static String    FILE_PATH;
	/**
	 * Set only by onTouchUp. It gates both the capture in onAutoFocus and restoring initialView in
	 * surfaceDestroyed.
	 */
	private boolean          can_take_picture;
	
	public View initialView;
	
	/**
	 * Width cap applied to both the picture size and the preview size.
	 */
	private int picture_max_width = 1280;
	
	Preview(Activity theActivity, Camera camera)
	{
		super(theActivity.getBaseContext());
		this.fActivity = theActivity;
		this.mCamera = camera;
		
		this.can_take_picture = false;
		Camera.Parameters parameters = this.mCamera.getParameters();
		
	    //Picture
		Camera.Size sizePicture = null;
		List<Camera.Size> allSizesPicture = parameters.getSupportedPictureSizes();
		// Keeps the widest supported size not above the cap. Because the test is >=, a later size
		// of equal width replaces an earlier one. Example: widths 1920, 1280 and 640 give 1280.
		for (int i = 0; i < allSizesPicture.size(); i++) {
			if (allSizesPicture.get(i).width <= this.picture_max_width)
				if (sizePicture == null || (sizePicture != null && allSizesPicture.get(i).width >= sizePicture.width ))
					sizePicture = allSizesPicture.get(i);
		}
		parameters.setPictureSize(sizePicture.width, sizePicture.height);
		
		//Preview
		Camera.Size sizePreview = null;
		List<Camera.Size> allSizesPreview = parameters.getSupportedPreviewSizes();
		for (int i = 0; i < allSizesPreview.size(); i++) {
			if (allSizesPreview.get(i).width <= this.picture_max_width)
				if (sizePreview == null || (sizePreview != null && allSizesPreview.get(i).width >= sizePreview.width ))
					sizePreview = allSizesPreview.get(i);
		}
		parameters.setPreviewSize(sizePreview.width, sizePreview.height);
		
		
		// Both sizes are applied together before any preview starts. surfaceChanged later reads
		// the preview size back from the camera.
		this.mCamera.setParameters(parameters);
		
	    initialView = ((RosenIF)this.fActivity).getKView();
		gMMI = ((RosenIF)fActivity).getGMMIHandle();
		
		this.actionToDo = ((RosenIF)fActivity).findStringData(gMMI, "CAMERA_ACTION_TO_DO");
		FILE_PATH  = ((RosenIF)fActivity).findStringData(gMMI, "CAMERA_FILE_NAME");
		
		// With any other action no surface callback is added, so the preview never starts and
		// mHolder stays null.
		if (actionToDo.compareTo("camStart") == 0 || actionToDo.equals("CAMERA_ACTION_TAKE_PICTURE"))
		{
			//debug
			Log.d(TAG, "PREVIEW CLASS CONSTRUCTOR: initialisation of the SurfaceHolder ...>");
			
			this.mHolder = getHolder();
			this.mHolder.addCallback(this);
			this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		//debug
		Log.d(TAG, "IMPLEMENTED SURFACE_CREATED FUNCION: creation of the object camera ...>");
		
		if (this.mCamera == null) {
			surfaceDestroyed(holder);
			return;
		}
 
		try {
			// Once the display is attached, touches are redirected to this view so that a touch-up
			// can trigger the capture.
			this.mCamera.setPreviewDisplay(holder);
			((RosenIF)this.fActivity).redirectTouch(this);
		} catch (Throwable exception) {
			Log.d(TAG, "EXCEPTION");
			exception.printStackTrace();
			if (this.mCamera != null)
				this.mCamera.release();
			this.mCamera = null;
			// wakes the MMI, which would otherwise wait for frames
			surfaceDestroyed(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		//debug
		Log.d(TAG, "IMPLEMENTED SURFACE_CHANGED FUNCION: the preview start here ...>");
		
		
		if (this.mCamera == null)
			return;
		
		Camera.Parameters parameters = this.mCamera.getParameters();
		this.previewSize = parameters.getPreviewSize();
		
		//debug
		Log.d(TAG, "preview size is " + previewSize.width + "," + previewSize.height + " " + w + "," + h);

        // A preview taller than it is wide, for example 720 by 1280, switches to portrait and asks
        // for the saved JPEG to be rotated by 90 degrees.
        if (previewSize.width < previewSize.height)
        {
            parameters.set("orientation", "portrait");
            parameters.setRotation(90);
        }
		this.mCamera.setParameters(parameters);
		// The frame callback is set before startPreview so the first frames already reach
		// onPreviewFrame. autoFocus(null) focuses once with no callback, so it cannot start a
		// capture.
		this.mCamera.setPreviewCallback(this);
		this.mCamera.startPreview();
		this.mCamera.autoFocus(null);
	}

	/**
	 * Reached from surface teardown, a failed surfaceCreated, a camStop frame and a taken picture,
	 * so it may run more than once. The camera is released only while mCamera is set, but
	 * mmi_wakeup is sent on every call.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		try {
			//debug
			Log.d(TAG, "IMPLEMENTED SURFACE_DESTROYED FUNCION: destruction of the camera's surface ...>");
			
			holder.removeCallback(this);
			
			if (this.mCamera != null)
			{
				// The frame callback is cleared before stop and release so that no frame arrives
				// for a released camera.
				this.mCamera.setPreviewCallback(null);
				this.mCamera.stopPreview();
				this.mCamera.release();
				this.mCamera = null;
			}
	
			((RosenIF)fActivity).mmi_wakeup(gMMI);
			if (can_take_picture)
				fActivity.setContentView(initialView);
		} catch (Exception e) {
			Log.d(TAG, "there was an exception during the surfaceDestroy method.");
			this.mCamera.release();
			this.mCamera = null;
		}
	}
	
	/**
	 * The action is re-read on each frame, which lets the other side stop the preview just by
	 * writing camStop into the store.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		this.actionToDo = ((RosenIF)fActivity).findStringData(gMMI, "CAMERA_ACTION_TO_DO");
		
		if (this.actionToDo == null) return;

		if (actionToDo.compareTo("camStart") == 0 || actionToDo.equals("CAMERA_ACTION_TAKE_PICTURE"))
		{			
			count++;
			
			// Each frame writes its bytes and length together with the previewSize dimensions
			// captured in surfaceChanged.
			gMMI = ((RosenIF)fActivity).getGMMIHandle();
			((RosenIF)fActivity).mmi_byte_create(gMMI, "KEY_CAMERA_BUFFER_BODY", data);
			((RosenIF)fActivity).mmi_int_create(gMMI, "KEY_CAMERA_BUFFER_LENGTH", data.length);
			((RosenIF)fActivity).mmi_int_create(gMMI, "KEY_CAMERA_BUFFER_WIDTH", previewSize.width);
			((RosenIF)fActivity).mmi_int_create(gMMI, "KEY_CAMERA_BUFFER_HEIGHT", previewSize.height);
		}
		else if (actionToDo.compareTo("camStop") == 0)
		{
			surfaceDestroyed(mHolder);
		}
	}
	
	/**
	 * Fits the preview's aspect ratio into the space offered and centres it by translation.
	 * Example: with 1920 by 1080 offered and a 640 by 480 preview, the ratio is 1.333. Height 1080
	 * exceeds 480, so width becomes 1440 and height 1080, and translationX is (1920 - 1440) / 2 =
	 * 240.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// a stopped preview has no camera to size itself by
		if (mCamera == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size size             = parameters.getPreviewSize();
		
		int width = 0;
		int height = 0;
		
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (availableWidth >= availableHeight) {
			float ratio = (float) size.width / size.height;
		
			if (availableHeight > size.height) {
				width = (int) (availableHeight * ratio);
				height = availableHeight;
			} else if (availableHeight < size.height) {
				width = (int) (availableHeight * ratio);
				height = availableHeight;
			} else {
				width = availableWidth;
				height = availableHeight;
			}
		}
		else
		{
			// Portrait space uses the inverse ratio. With 1080 by 1920 offered and a 640 by 480
			// preview, the ratio is 0.75, giving width 1080 and height 1080 / 0.75 = 1440, then
			// translationY 240.
			float ratio = (float) size.height / size.width;
			
			if (availableWidth > size.width) {
				width = availableWidth;
				height = (int) (availableWidth / ratio);
			} else if (availableWidth < size.width) {
				width = availableWidth;
				height = (int) (availableWidth * ratio);
			} else {
				width = availableWidth;
				height = availableHeight;
			}
		}
		// track the center
		if (width < availableWidth)
			setTranslationX((availableWidth - width)/2);
		if (height < availableHeight)
			setTranslationY((availableHeight - height)/2);
	
		//debug
		Log.d(TAG, "onMeasure size width >>" + width + " - height >> " + height);
		// set the measure dimension
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Only touch-up has an effect; down and move are accepted and ignored.
	 */
	public void onTouchDown() {
	}
	public void onTouchMove() {
	}
	/**
	 * Arms the capture and starts autofocus with this view as the callback. It then ends the touch
	 * redirect so further touches cannot start a second capture.
	 */
	public void onTouchUp() {
		can_take_picture = true;
		if (mCamera != null)
			mCamera.autoFocus(this);
		((RosenIF)fActivity).redirectTouch(null);
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		//debug
		Log.d(TAG, "onAutoFocus...." + success);
		// The focus result is only logged, so a picture is taken whether or not focus succeeded.
		if (can_take_picture)
		{
			Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					//debug
					Log.d(TAG, "onPictureTaken...." + data.length);
					
					// Teardown runs first, releasing the camera, waking the MMI and restoring
					// initialView, before the bytes are saved.
					surfaceDestroyed(mHolder);
					if (data != null)
					try {
						File file;
						if (FILE_PATH != null) {
							file = new File("/sdcard/" + FILE_PATH);
						} else {
							file = new File("/sdcard/picture.jpeg");
						}
						// createNewFile leaves an existing file in place, and the stream then
						// overwrites it from the start.
						file.createNewFile();
						try (FileOutputStream fos = new FileOutputStream(file)) {
							fos.write(data, 0, data.length);
						}
	
						((RosenIF)fActivity).mmi_replaceMemDataWithoutLock(gMMI, "sender_1452", "Camera");
						((RosenIF)fActivity).mmi_replaceMemDataWithoutLock(gMMI, "body_1452", "<ohm a='takePicture_result' i='" + file.getAbsolutePath() + "'>");
						((RosenIF)fActivity).mmi_replaceMemDataWithoutLock(gMMI, "sms_1452", "0");
						((RosenIF)fActivity).mmi_inMessage(gMMI, RosenIF.MSG_ACTION, RosenIF.Model__kAction_InMsg, 1452L);
						((RosenIF)fActivity).mmi_wakeup(gMMI);
					} catch (Throwable exception) {
						// A failed save is only logged, and no result message is posted.
						Log.d(TAG, "error while saving picture ..." + exception);
					}
				}
			};
			// Only the JPEG callback is given; the shutter and raw callbacks are null.
			mCamera.takePicture(null, null, pictureCallback);
		}
	}
}
