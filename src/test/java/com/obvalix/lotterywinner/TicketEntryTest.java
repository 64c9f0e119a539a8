/*
 * Walks a ticket through entry: camera capture, the two crop screens, the OCR screen's reading and
 * contrast controls, the number picker, and saving. Photos are built as bitmaps and written where
 * the screens read them, and each screen's result is handed back to MainActivity by hand. Rows and
 * picker buttons are found by walking the view tree.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinnerus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

public class TicketEntryTest extends AppScreens {

	/**
	 * Quality 100; the PNG data stays lossless, so the pixel checks after cropping are exact.
	 */
	static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads an image from the app's private files, where the capture and crop screens save theirs.
	 */
	static Bitmap readPrivate(String name) throws Exception {
		try (InputStream in = context().openFileInput(name)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	static View row(OcrActivity ocr, int position) {
		ListView list = (ListView) ocr.findViewById(R.id.numberList);
		return list.getAdapter().getView(position, null, list);
	}

	static String shownNumbers(OcrActivity ocr) {
		View row = row(ocr, 0);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.btn01, R.id.btn02, R.id.btn03, R.id.btn04, R.id.btn05, R.id.btn06 }) {
			sb.append(sb.length() > 0 ? " " : "").append(((Button) row.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** The picker's shown number buttons, by their text. */
	static List<String> pickerNumbers(AlertDialog picker) {
		View cancel = picker.findViewById(R.id.buttonPickerCancel);
		// The picker's number buttons are found by going up two parents from the cancel button to
		// the container of button rows.
		ViewGroup rows = (ViewGroup) cancel.getParent().getParent();
		List<String> numbers = new java.util.ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			// The visibility check in the loop condition skips a hidden row entirely.
			for (int j = 0; j < row.getChildCount() && row.getVisibility() == View.VISIBLE; j++) {
				Button b = (Button) row.getChildAt(j);
				if (b != cancel && b.getVisibility() == View.VISIBLE) {
					numbers.add(b.getText().toString());
				}
			}
		}
		return numbers;
	}

	static void pick(OcrActivity ocr, int buttonId, String number) {
		row(ocr, 0).findViewById(buttonId).performClick();
		idle();
		AlertDialog picker = dialog();
		View cancel = picker.findViewById(R.id.buttonPickerCancel);
		ViewGroup rows = (ViewGroup) cancel.getParent().getParent();
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				// Clicks every button whose text matches, then idles so the picker's click is
				// handled before the search goes on.
				if (((Button) row.getChildAt(j)).getText().toString().equals(number)) {
					row.getChildAt(j).performClick();
					idle();
				}
			}
		}
	}

	@Test
	public void capturedPhotoIsSavedTurnedAndEndsOk() throws Exception {
		MainActivity main = launch();
		chooseGameAndDate(main, 0, date(2026, 12, 15));
		// Leaving the screen a while and coming back opens the camera again.
		NewTicketActivity screen = Robolectric.buildActivity(NewTicketActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().pause().resume().get();
		// The camera is a private field; it is read again after the failed decode because the
		// screen opens a new camera.
		Camera camera = ReflectionHelpers.getField(screen, "mCamera");
		click(screen, R.id.button_capture);
		// Focusing succeeds and the picture is taken; the device's bytes are the host's part. The
		// host's empty frame cannot be decoded: the camera opens again and a new tap takes another.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		camera = ReflectionHelpers.getField(screen, "mCamera");
		click(screen, R.id.button_capture);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A 64 × 48 photo; the saved image is 48 × 64, turned a quarter turn.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(screen, "mPicture");
		jpeg.onPictureTaken(compress(photo, Bitmap.CompressFormat.JPEG), camera);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		Bitmap saved = readPrivate(Constants.TMP_TICKET_IMAGE_PATH);
		assertEquals(48, saved.getWidth());
		assertEquals(64, saved.getHeight());
	}

	@Test
	public void withoutCameraCaptureSaysNotReadyAndBackCancels() {
		ActivityController<NewTicketActivity> controller = Robolectric.buildActivity(NewTicketActivity.class).setup();
		// After pause the screen has no camera, so capture only says it is not ready.
		NewTicketActivity screen = controller.pause().get();
		click(screen, R.id.button_capture);
		assertEquals(screen.getString(R.string.msg_camera_not_ready), message());
		click(screen, R.id.newTicketBack);
		// Back finishes the screen with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void twoCutsLeaveTheMarkedAreaAndOpenTheReader() throws Exception {
		MainActivity main = launch();
		chooseGameAndDate(main, 0, date(2026, 12, 15));
		// Each pixel's red is its x and its green is its y, so the cut's corner pixels show where
		// the crop began and ended.
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				photo.setPixel(x, y, Color.rgb(x, y, 0));
			}
		}
		writePrivate(Constants.TMP_TICKET_IMAGE_PATH, compress(photo, Bitmap.CompressFormat.PNG));
		// Handing the capture result back makes MainActivity start the crop screen.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		Intent request = shadowOf(main).getNextStartedActivity();
		CropImageActivity crop = (CropImageActivity) start(request);
		idle();
		View view = ((FrameLayout) crop.findViewById(R.id.cropFrame)).getChildAt(0);
		// The bitmap is fitted into the view by the smaller of the two ratios, so bitmap
		// coordinates are multiplied by that scale to make touches.
		float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
		// A drag from bitmap point (20, 10) to (120, 60) marks a 100 × 50 area.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20 * scale, 10 * scale, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 70 * scale, 30 * scale, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 120 * scale, 60 * scale, 0));
		click(crop, R.id.cropOk);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap cut = readPrivate(Constants.TMP_CROP_IMAGE_PATH);
		assertEquals(100, cut.getWidth());
		assertEquals(50, cut.getHeight());
		// Worked check: the first pixel is (20, 10) and the last is (20 + 99, 10 + 49) = (119,
		// 59).
		assertEquals(Color.rgb(20, 10, 0), cut.getPixel(0, 0));
		assertEquals(Color.rgb(119, 59, 0), cut.getPixel(99, 49));

		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		request = shadowOf(main).getNextStartedActivity();
		CropImageActivity2 closer = (CropImageActivity2) start(request);
		// Pressing OK on the second crop screen without touching keeps the 100-pixel-wide cut.
		click(closer, R.id.cropOk);
		assertEquals(Activity.RESULT_OK, shadowOf(closer).getResultCode());
		assertEquals(100, readPrivate(Constants.TMP_CROP_IMAGE_PATH).getWidth());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(OcrActivity.class.getName(), reader.getComponent().getClassName());
		// The OCR screen is started in new mode.
		assertEquals("new", reader.getStringExtra("mode"));
	}

	@Test
	public void readsTheNumbersAndReadsAgainAtAnotherContrast() throws Exception {
		OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 15), ticketImage());
		assertEquals("01 14 20 45 55 12", shownNumbers(ocr));
		// The numbers read from the image form a valid draw and are shown in black.
		assertEquals(Color.BLACK, ((Button) row(ocr, 0).findViewById(R.id.btn01)).getCurrentTextColor());
		Object first = ReflectionHelpers.getField(ocr, "ticket");
		// Up, up, down from the default 75 gives 76; each change is saved as contrast_level and
		// reads the image again into a new ticket object.
		click(ocr, R.id.buttonContrastUp);
		click(ocr, R.id.buttonContrastUp);
		click(ocr, R.id.buttonContrastDown);
		assertEquals("76", ((TextView) ocr.findViewById(R.id.editTextContrast)).getText().toString());
		assertEquals(76, ocr.getSharedPreferences(Constants.SETTING_FILE, 0).getInt("contrast_level", 0));
		assertNotSame(first, ReflectionHelpers.getField(ocr, "ticket"));
		assertEquals("01 14 20 45 55 12", shownNumbers(ocr));
		// The default button restores 75.
		click(ocr, R.id.buttonContrastDefault);
		assertEquals("75", ((TextView) ocr.findViewById(R.id.editTextContrast)).getText().toString());
		// A cleared field steps from the saved level.
		((TextView) ocr.findViewById(R.id.editTextContrast)).setText("");
		click(ocr, R.id.buttonContrastUp);
		assertEquals("76", ((TextView) ocr.findViewById(R.id.editTextContrast)).getText().toString());
	}

	@Test
	public void aFailedReadShowsTheMessageAndHelp() throws Exception {
		// A blank white image gives OCR nothing to read.
		Bitmap blank = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 15), compress(blank, Bitmap.CompressFormat.PNG));
		assertEquals(ocr.getString(R.string.msg_ocr_failed),
				((TextView) ocr.findViewById(R.id.textViewTicketNumbers)).getText().toString());
		assertEquals(View.VISIBLE, ocr.findViewById(R.id.helpButton).getVisibility());
		click(ocr, R.id.helpButton);
		assertTrue(next(ocr) instanceof GuideActivity);
	}

	@Test
	public void pickingANumberReplacesItAndValidatesAgain() throws Exception {
		OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 15), ticketImage());
		row(ocr, 0).findViewById(R.id.btn06).performClick();
		idle();
		List<String> bonus = pickerNumbers(dialog());
		// For this game the bonus picker shows 15 numbers, ending at 15, and the main picker shows
		// 75.
		assertEquals(15, bonus.size());
		assertEquals("15", bonus.get(14));
		// Putting 50 in the second place breaks the ascending order (50 before 20), so the draw is
		// invalid and shown in blue.
		pick(ocr, R.id.btn02, "50");
		assertEquals(75, pickerNumbers(dialog()).size());
		assertEquals("01 50 20 45 55 12", shownNumbers(ocr));
		assertEquals(Color.BLUE, ((Button) row(ocr, 0).findViewById(R.id.btn01)).getCurrentTextColor());
	}

	@Test
	public void saveStoresTheTicketAndImageOnceAndRefusesAnInvalidTicket() throws Exception {
		OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 15), ticketImage());
		// A second save of the same ticket stores nothing more.
		click(ocr, R.id.saveTicket);
		assertEquals(ocr.getString(R.string.msg_ticket_saved), message());
		click(ocr, R.id.saveTicket);
		List<Ticket> saved = new DBOpenHelper(ocr).findTickets();
		assertEquals(1, saved.size());
		assertEquals("011420455512", saved.get(0).exportNumbers());
		File image = new File(Environment.getExternalStorageDirectory(),
				"lotterywinnerus/" + saved.get(0).getTicketNo() + ".png");
		assertArrayEquals(ticketImage(), Files.readAllBytes(image.toPath()));

		// After the number change the ticket is invalid, and saving it is refused.
		pick(ocr, R.id.btn02, "50");
		click(ocr, R.id.saveTicket);
		assertEquals(ocr.getString(R.string.msg_ticket_invalid), message());
	}
}
