/*
 * Captures a photo through the system camera app for a host activity that implements RosenIF, then
 * fixes its rotation, shrinks it and passes it on. main reads the file name, MQTT id and topic
 * from the shared memory handle and posts the work to the UI thread. takePicture creates a
 * temporary JPEG and builds the capture intent, then either starts the camera or asks for the
 * camera permission, whose callback starts it later. On a successful result the picture's path is
 * stored and announced, and the file is optionally POSTed to an http(s) topic or published over
 * MQTT. picFile and gMMI are static, so every instance shares them.
 */
package com.dorvira.kaleido.rosen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pridaren.kutils.Mqtt;
import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenActivityResultHandlerIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This is a simple class that controls access to the following camera features:
 * ACTION_TAKE_PICTURE
 */
public class CameraFavor  extends Activity implements RosenActivityResultHandlerIF,RequestPermissionsCallbackIF {
	/**
	 * When false, main opens the camera directly and shows a Preview instead of sending a capture
	 * intent.
	 */
	private static boolean CAMERA_INTENT = true; //true: camera intent, false: direct Camera object
	private static String TAG="CAMERA_FAVOR";

	/**
	 * Request code given to startActivityForResult and matched again in onRosenActivityResult.
	 */
	private static int CAMERA_REQUEST = 100;
	/**
	 * Bounding size in pixels for resizePicture; a zero in either dimension skips resizing.
	 */
	private static int PICTURE_WIDTH = 1000;
	private static int PICTURE_HEIGHT = 1000;
	private static boolean PICTURE_KEEP_RATIO = true;
	/**
	 * Built by takePicture and reused by startCameraTP, so takePicture must run first even when
	 * the permission is granted later.
	 */
	private Intent tpIntent = null;
	private String fileName; //Picture name
	private int mqtt_id; //Mqtt Object id
	private String mqtt_topic; //If mqtt is active, this is the topic to send picture to
	private Activity fActivity;
	/**
	 * Static: takePicture sets it, and the result handler and upload thread read it, so a second
	 * capture replaces the file they all see.
	 */
	private static File picFile;
	protected static final int ACTION_TAKE_PICTURE = 1;
	/**
	 * Memory handle read in main; being static, instances created afterwards use it to store the
	 * path and wake the handle.
	 */
	private static long gMMI;
	/**
	 * Request code matched in onKandroidRequestPermissionsResult to start the pending capture.
	 */
	private static final int  SKALE_PERMISSIONS_REQUEST_CAMERA = 31135181;


	/**
	 * Registers itself for permission results, so the activity must implement RosenIF or the cast
	 * throws ClassCastException.
	 */
	public CameraFavor(Activity activity, String fname, int mqtt_id, String mqtt_topic) {
		super();
		fActivity = activity;
		fileName = fname;
		this.mqtt_id = mqtt_id;
		this.mqtt_topic = mqtt_topic;
		((RosenIF)fActivity).addRequestPermissionsCallback(this);

	}
	protected void takePicture() throws IOException {
		File outFile = fActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// ".jpeg" is stripped to form the prefix and createTempFile appends a generated part plus
		// ".jpeg"; the prefix needs at least three characters or IllegalArgumentException is
		// thrown.
		picFile=File.createTempFile(fileName.replace(".jpeg", ""),".jpeg",outFile);
		tpIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The authority must match a FileProvider declared by the app; the camera app writes the
		// full-size image to this URI.
		Uri outputFileUri = FileProvider.getUriForFile(
				fActivity,
				"com.dorvira.fileprovider",
				picFile);
		tpIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		if (ContextCompat.checkSelfPermission(fActivity,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted: request it unless an explanation should be shown
			if (!ActivityCompat.shouldShowRequestPermissionRationale(fActivity,
					Manifest.permission.CAMERA)) {
				// Capture then starts from onKandroidRequestPermissionsResult once the user
				// grants; when a rationale is due, nothing is requested or started here.
				ActivityCompat.requestPermissions(fActivity, new String[]{Manifest.permission.CAMERA},SKALE_PERMISSIONS_REQUEST_CAMERA);
			}
		} else {
			// Camera permissions are available
			startCameraTP();
		}
	}

	/**
	 * Sets this object as result handler before launching, so the host activity routes the
	 * CAMERA_REQUEST result to onRosenActivityResult.
	 */
	private void startCameraTP() {
		((RosenIF)fActivity).setRosenActivityResultHandler(this);
		fActivity.startActivityForResult(tpIntent, CAMERA_REQUEST );
	}

	/**
	 * This is the main entry point
	 * @param appContext
	 * The application context to use when setting up the camera
	 *
	 * @return
	 * Returns 1 on success, 0 when no camera is available
	 */
	public static int main(Activity appContext) {

		if(CAMERA_INTENT) {
			RosenIF rosenIF = (RosenIF)appContext;
			gMMI=rosenIF.getGMMIHandle();
			// A missing or empty configured name falls back to picture.jpeg.
			String fileName=rosenIF.findStringData(gMMI,"CAMERA_FILE_NAME");
			if(fileName==null || fileName.isEmpty()){
				fileName="picture.jpeg";
			}
			int mqtt_id= rosenIF.mmi_int_read(gMMI,"CAMERA_MQTT_ID");
			// A null topic means the picture is neither uploaded nor published.
			String mqtt_topic= rosenIF.findStringData(gMMI,"CAMERA_MQTT_TOPIC");
			appContext.runOnUiThread(new MyCameraGLThread(ACTION_TAKE_PICTURE,appContext,fileName,mqtt_id,mqtt_topic));
		}
		else
		{
			Log.d(TAG, "CAMERAFAVOR CLASS CONSTRUCTOR: creation of the Preview object ...>");
			// Camera.open returns null when the device has no back-facing camera.
			Camera camera = Camera.open();

			if (camera == null) {
				return 0;
			}

			// Create our Preview view and set it as the content of our activity.

			Preview preview = new Preview(appContext, camera);

			appContext.setContentView(preview);
		}
		// Both paths return 1; 0 comes only from a null camera.
		return 1;

	}
	@Override
	public void onRosenActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or foreign results skip straight to the window flag below.
		if(requestCode==CAMERA_REQUEST && resultCode==RESULT_OK){
			try {
				// Rotation runs before resizing so the landscape or portrait test sees the upright
				// dimensions.
				this.checkPictureOrientation();
				this.resizePicture();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Store the picture file path
			((RosenIF)fActivity).mmi_replaceMemDataWithoutLock(gMMI,"1453",picFile.getAbsolutePath());
			((RosenIF)fActivity).mmi_addMessageWithoutLock(gMMI,RosenIF.MSG_ACTION,1453,"");
			// The topic picks the transport: an http or https URL is uploaded on a background
			// thread, anything else is an MQTT topic.
			if(this.mqtt_topic!=null){
			if(this.mqtt_topic.startsWith("http://")|| this.mqtt_topic.startsWith("https://")) {
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A multipart/form-data body with a single part named uploadedfile
								// is written by hand.
								String attachmentName = "uploadedfile";
								String crlf = "\r\n";
								String twoHyphens = "--";
								String boundary = "*****";
								byte[] buffer;



								// The whole file is read into memory, its length cast to int.
								buffer = new byte[(int) picFile.length()];
								BufferedInputStream bis = new BufferedInputStream(new FileInputStream(picFile.getAbsolutePath()));
								bis.read(buffer, 0, buffer.length);
								bis.close();

								// The topic string itself is the upload URL.
								URL url = new URL(mqtt_topic);

								HttpURLConnection conn = (HttpURLConnection) url.openConnection();

								// Allow Inputs & Outputs
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setUseCaches(false);

								// Enable POST method
								conn.setRequestMethod("POST");

								conn.setRequestProperty("Connection", "Keep-Alive");
								// This boundary must match the delimiter lines written below.
								conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);


								DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
								outputStream.writeBytes(twoHyphens + boundary + crlf);

								// The part's filename is the configured name, not the generated
								// temp file name.
								outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + fileName + "\"" + crlf);
								outputStream.writeBytes(crlf);

								outputStream.write(buffer);


								outputStream.writeBytes(crlf);

								// The closing delimiter carries two trailing hyphens to end the
								// body.
								outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

								outputStream.flush();

								outputStream.close();

								// Each response line is logged.
								DataInputStream inputStream = new DataInputStream(conn.getInputStream());
								String str;

								while ((str = inputStream.readLine()) != null) {
									Log.e("Debug", "Server Response " + str);
								}

								inputStream.close();


							} catch (Throwable e) {
								// Failures are only logged; the calling thread has already stored
								// the path and woken the handle.
								Log.d(TAG, "There was an error posting image >" + e);

							}

						}
					})).start();

				}else {
					// A client not found for mqtt_id means nothing is published.
					Mqtt myMQTT=Mqtt.findInstance(mqtt_id);

					if(myMQTT!=null) {
						byte[] pictureBytes;
						int pictureLength = (int)picFile.length();
						pictureBytes = new byte[pictureLength];
						try {
							BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(picFile.getAbsolutePath()));
							bis2.read(pictureBytes, 0, pictureBytes.length);
							bis2.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						myMQTT.publish(this.mqtt_topic, pictureBytes, pictureLength, 0, 0);
					}
				}
			}
			((RosenIF)fActivity).mmi_wakeup(gMMI);
		}
		// Runs for every result, including cancelled captures.
		fActivity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
	}

	/**
	 * Returns a new bitmap turned by angle degrees with filtering; for 90 and 270 the width and
	 * height swap.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(
				source,

				0, 0,

				source.getWidth(),

				source.getHeight(),

				matrix,true);
	}
	/**
	 * Decodes the file, turns the pixels to match the EXIF orientation and writes them back as a
	 * JPEG at quality 100.
	 */
	public void checkPictureOrientation() throws IOException {
		Bitmap myBitmap=null;
		if(picFile.exists()) {

			myBitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());

			ExifInterface ei = new ExifInterface(picFile.getAbsolutePath());

			// A missing tag yields UNDEFINED, which matches no case and leaves the bitmap as
			// decoded.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// Mirrored and transposed orientations also match no case.
			switch (orientation) {

				case ExifInterface.ORIENTATION_ROTATE_90:
					myBitmap = rotateImage(myBitmap, 90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					myBitmap = rotateImage(myBitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					myBitmap = rotateImage(myBitmap, 270);
					break;

			}
		}
		// The file is re-encoded even when no rotation was applied.
		try {
			FileOutputStream out = new FileOutputStream(picFile.getAbsolutePath());
			myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void resizePicture(){

		// Either bound set to zero disables resizing.
		if (picFile.exists() && PICTURE_WIDTH != 0 && PICTURE_HEIGHT != 0) {
			Bitmap myBitmap=null;
			myBitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());

			// A file that cannot be decoded is left untouched.
			if(myBitmap==null){
				return;
			}

			int width = myBitmap.getWidth();
			int height = myBitmap.getHeight();
			int myWidth=PICTURE_WIDTH;
			int	myHeight=PICTURE_HEIGHT;

			if(!PICTURE_KEEP_RATIO) {
				myWidth=PICTURE_WIDTH;
				myHeight=PICTURE_HEIGHT;
			}
			else {
				// Example: 4000x3000 gives 1000x750 and 3000x4000 gives 750x1000; a square image
				// takes the else branch and becomes 1000x1000.
				if (width > height) {
					myWidth = PICTURE_WIDTH;
					// Integer division happens before Math.round, so the fraction is dropped:
					// 1000*3001/4000 gives 750.
					myHeight = Math.round((PICTURE_WIDTH * height) / width);
				} else {
					myHeight = PICTURE_HEIGHT;
					myWidth = Math.round((PICTURE_HEIGHT * width) / height);
				}
			}
			// Smaller images are scaled up too: 500x400 becomes 1000x800.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap, myWidth, myHeight, true);

			try {
				FileOutputStream out = new FileOutputStream(picFile.getAbsolutePath());
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.d(TAG, "Error while resizing picture : " + e.getMessage());
			}

		}
	}

	/** This implements the RequestPermissionCallbackIF **/
	@Override
	public void onKandroidRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, matching the single permission requested.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


			switch(requestCode) {
				case  SKALE_PERMISSIONS_REQUEST_CAMERA :
					startCameraTP();
					break;
			}
		}
	}
}
