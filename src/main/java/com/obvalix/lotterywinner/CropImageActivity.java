package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obvalix.lotterywinnerus.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * First cut of the photo: shows the private file tmp_ticket, the user drags a finger across the
 * numbers area, and OK writes that area, in the image's pixels, as a PNG to tmp_crop_ticket. OK
 * with nothing marked keeps the whole image.
 */
public class CropImageActivity extends Activity {
	private static final String TAG = "CropImageActivity";
	private Bitmap bitmap;
	private CropView cropView;

	/** The private file that this cut starts from. */
	protected String getImagePath() {
		return Constants.TMP_TICKET_IMAGE_PATH;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop);

		FileInputStream in = null;
		try {
			in = openFileInput(getImagePath());
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (bitmap == null) {
			back();
			return;
		}
		cropView = new CropView(this, bitmap);
		((FrameLayout) findViewById(R.id.cropFrame)).addView(cropView);

		Button okButton = (Button) findViewById(R.id.cropOk);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				crop();
			}
		});
		Button backButton = (Button) findViewById(R.id.cropBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	private void crop() {
		Rect area = cropView.getImageArea();
		Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(Constants.TMP_CROP_IMAGE_PATH, Context.MODE_PRIVATE);
			cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		finish();
	}

	private void back() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Draws the image scaled to fit, from the top left corner, and the rectangle that the finger
	 * marks over it.
	 */
	static class CropView extends View {
		private final Bitmap bitmap;
		private final Paint paint = new Paint();
		private float startX, startY, endX, endY;
		private boolean marked;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
		}

		private float scale() {
			return Math.min((float) getWidth() / bitmap.getWidth(),
					(float) getHeight() / bitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float scale = scale();
			canvas.save();
			canvas.scale(scale, scale);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.restore();
			if (marked) {
				canvas.drawRect(Math.min(startX, endX), Math.min(startY, endY),
						Math.max(startX, endX), Math.max(startY, endY), paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();
				marked = false;
			} else {
				marked = true;
			}
			endX = event.getX();
			endY = event.getY();
			invalidate();
			return true;
		}

		/** The marked area in the image's pixels, or the whole image when none is marked. */
		Rect getImageArea() {
			Rect whole = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (!marked) {
				return whole;
			}
			float scale = scale();
			Rect area = new Rect(Math.round(Math.min(startX, endX) / scale),
					Math.round(Math.min(startY, endY) / scale),
					Math.round(Math.max(startX, endX) / scale),
					Math.round(Math.max(startY, endY) / scale));
			if (!area.intersect(whole) || area.isEmpty()) {
				return whole;
			}
			return area;
		}
	}
}
