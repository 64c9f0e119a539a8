/*
 * Takes a ticket photo with the device camera, turns it a quarter turn and saves it as a PNG in
 * app-private storage, then ends with a result code. Tapping the capture button or the preview
 * starts a shot: at once in fixed-focus modes, or after autofocus reports success. The captured
 * flag ignores further taps until focus fails or the frame can't be decoded. reset opens the
 * camera from onCreate and onResume, and onPause releases it, so mCamera is null while the
 * activity is paused.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinnerus.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewTicketActivity extends Activity {
	private static final String TAG = "NewTicketActivity";
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Set on the first accepted tap and cleared only on failed focus or an undecodable frame, so
     * one tap yields at most one picture.
     */
    private boolean captured = false;
    
    private PictureCallback mPicture = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	if(data != null){
        		processImage(data);
        	}
        }
    };
    
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// With no focus lock no picture is taken; clearing the flag lets the user tap again.
			if (success) {
				camera.takePicture(null, null, mPicture);
			} else {
				captured = false;
			}
		}
	};

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		// Any exception from Camera.open is logged and swallowed, so every caller must check the
		// returned value for null.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
		return c; // returns null if camera is unavailable
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newticket);
		
		// Look up the preview view from the layout.
		mPreview = (CameraPreview)findViewById(R.id.newTicketSurfaceView);
		reset();
		// Add a listener to the Capture button
		Button captureButton = (Button) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCamera == null) {
					DialogFactory.showMessage(NewTicketActivity.this, R.string.msg_camera_not_ready);
				} else {
					// Infinity, EDOF and fixed modes have no focus to wait for, so they shoot at
					// once; any other mode shoots from autoFocusCallback, and only on success.
					if(!captured){
						captured = true;
						String focusMode = mCamera.getParameters().getFocusMode();
						if(Parameters.FOCUS_MODE_INFINITY.equals(focusMode) ||
								Parameters.FOCUS_MODE_EDOF.equals(focusMode) ||
								Parameters.FOCUS_MODE_FIXED.equals(focusMode)){
							mCamera.takePicture(null, null, mPicture);
						}else{
							mCamera.autoFocus(autoFocusCallback);
						}
					}
				}
			}
		});
		Button backButton = (Button)findViewById(R.id.newTicketBack);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// Tapping the preview runs the same capture steps as the capture button.
		mPreview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCamera == null) {
					DialogFactory.showMessage(NewTicketActivity.this, R.string.msg_camera_not_ready);
				} else {
					if(!captured){
						captured = true;
						String focusMode = mCamera.getParameters().getFocusMode();
						if(Parameters.FOCUS_MODE_INFINITY.equals(focusMode) ||
								Parameters.FOCUS_MODE_EDOF.equals(focusMode) ||
								Parameters.FOCUS_MODE_FIXED.equals(focusMode)){
							mCamera.takePicture(null, null, mPicture);
						}else{
							mCamera.autoFocus(autoFocusCallback);
						}
					}
				}
			}
		
		});
		SharedPreferences sharedPreferences = getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE);
		int showCaptureTips = sharedPreferences.getInt(Constants.KEY_REMIND_CAPTURE, 0);
		// The tip shows while the stored value is 0, which is also the default when the key has
		// never been written.
		if(showCaptureTips == 0){
			Context context = getApplicationContext();
			CharSequence text = context.getResources().getString(R.string.tips_capture);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}
	}

	private void reset() {
		// Create an instance of Camera
		mCamera = getCameraInstance();
		
		if(mCamera != null){
			mCamera.setErrorCallback(new ErrorCallback() {
				@Override
				public void onError(int error, Camera camera) {
					// Only the camera server dying ends the activity; other error codes are
					// ignored.
					if(error == Camera.CAMERA_ERROR_SERVER_DIED){
						cancel();
					}
				}
			});
			// Attach the camera to the preview and start it.
			mPreview.init(mCamera);
			// The preview is prepared with the camera before startPreview, so frames have a
			// surface to draw on.
			mPreview.initCamera();
			mCamera.startPreview();
		}
	}

	private void processImage(byte[] data) {
		Log.d(TAG, "Image Size:" + data.length);
		
		// Rotate 90 degrees and save as PNG.
			FileOutputStream fos = null;
			try {
				Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(result != null){
					int w = result.getWidth();
					int h = result.getHeight();
					Matrix mtx = new Matrix();
					mtx.postRotate(90);
					// A 1600×1200 frame comes out 1200×1600; the source bitmap is recycled right
					// after, since only the rotated copy is still needed.
					Bitmap rotatedBitmap = Bitmap.createBitmap(result, 0, 0, w, h, mtx, true);
					result.recycle();
					fos = openFileOutput(Constants.TMP_TICKET_IMAGE_PATH, Context.MODE_PRIVATE);
						// PNG is lossless, so the quality argument of 100 has no effect on the
						// output.
						rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					rotatedBitmap.recycle();
					// RESULT_OK tells the caller that a new image is waiting at
					// Constants.TMP_TICKET_IMAGE_PATH.
					setResult(RESULT_OK);
					finish();
				}else{
					Log.d(TAG, "bitmap is null!");
					// The frame could not be decoded, so the camera is reopened, the preview
					// restarted and a new tap allowed.
					captured = false;
					releaseCamera();
					reset();
				}
    		} catch (FileNotFoundException e) {
    			Log.d(TAG, "File not found: " + e.getMessage());
    			// setResult is not called on this path, so the caller gets the default
    			// RESULT_CANCELED.
    			finish();
    		} finally{
    			// The stream is closed on every path once it has been opened, and errors from
    			// close are ignored.
    			if(fos != null){
    				try {
    					fos.close();
    				} catch (IOException e) {
    				}
    			}
    		}
	}
	
	private void cancel() {
		// Code 1000 lets the caller tell a camera failure apart from the user pressing back, which
		// returns RESULT_CANCELED.
		setResult(1000);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause released the camera, so coming back opens it again.
		if (mCamera == null) {
			reset();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

    private void releaseCamera(){
        // The null check makes repeated calls harmless, and setting null afterwards is what makes
        // onResume reopen the camera.
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }
    
	private void back(){
		setResult(RESULT_CANCELED);
		finish();
	}
}
