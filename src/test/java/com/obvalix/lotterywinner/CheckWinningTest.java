/*
 * Checks an entered ticket on the check-winning screen against the stub server. One test has a
 * published draw: matches, colours, prize, save, and the rate prompt on Back. One has no draw,
 * where Back before the lookup runs shows no later dialog. One has a server reply that the app
 * reports as an access error.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinnerus.R;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

public class CheckWinningTest extends AppScreens {

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void checkMarksMatchesAndPrizeThenSavesAndAsksToRate() throws Exception {
		MainActivity main = launch();
		// With the start count at 20, Back later shows the rate message and leaves the screen
		// open, as the last three assertions show.
		main.getSharedPreferences(Constants.SETTING_FILE, 0).edit().putInt("start_count", 20).commit();
		OcrActivity ocr = enterTicket(main, 0, date(2026, 12, 15), ticketImage());
		click(ocr, R.id.checkWinning);
		CheckWinningActivity check = next(ocr);
		// The title, draw and prize stay empty until the queued lookup runs.
		runBackground();
		View screen = check.getWindow().getDecorView();
		assertEquals("MEGA   15-Dec-2026", text(screen, R.id.textViewTitle));
		assertEquals("01 14 20 33 60   12", text(screen, R.id.textViewMainDraw));
		assertEquals("$50.00", text(screen, R.id.textViewTicketWinningAmount));
		ListView draws = (ListView) check.findViewById(R.id.checkWinningDraws);
		View row = draws.getAdapter().getView(0, null, draws);
		// Each number in the row is coloured by how it compared with the draw; here the second,
		// third and fifth are blue, white and red.
		assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.textViewNumber2)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.textViewNumber3)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.textViewNumber5)).getCurrentTextColor());
		assertEquals("$50.00", text(row, R.id.textViewDrawPrize));

		click(check, R.id.checkWinningSave);
		assertEquals(check.getString(R.string.msg_ticket_saved), message());
		// Read back through the database helper, so the saved flags and amount are checked as
		// stored, not as shown.
		Ticket saved = new DBOpenHelper(check).findTickets().get(0);
		assertTrue(saved.isWinningChecked());
		assertEquals(50.0, saved.getWinningAmount(), 0);

		click(check, R.id.checkWinningBack);
		assertEquals(check.getString(R.string.msg_rate_application), message());
		assertFalse(check.isFinishing());
	}

	@Test
	public void aDrawWithNoResultShowsTheServiceMessage() throws Exception {
		OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 18), ticketImage());
		click(ocr, R.id.checkWinning);
		CheckWinningActivity left = next(ocr);
		// Back is pressed before the lookup has run; once it does run, no new dialog may appear,
		// so the latest dialog must still be the same object.
		click(left, R.id.checkWinningBack);
		AlertDialog shown = dialog();
		runBackground();
		assertSame(shown, dialog());

		// A second check whose lookup does run shows the service's own text for the missing draw,
		// and Back then finishes the screen.
		click(ocr, R.id.checkWinning);
		CheckWinningActivity check = next(ocr);
		runBackground();
		assertEquals("No published draw for mega on 20261218.", message());
		click(check, R.id.checkWinningBack);
		assertTrue(check.isFinishing());
	}

	@Test
	public void aShortReplyIsAnAccessError() throws Exception {
		// The stub server reads its data folder from lottery.data; a one-line draws file stands in
		// for it here, and the old value is put back in finally.
		String data = System.getProperty("lottery.data");
		Path folder = Files.createTempDirectory("draws");
		Files.write(folder.resolve("draws.txt"), "mega 20261218 011420336012 - 1000 -\n".getBytes());
		System.setProperty("lottery.data", folder.toString());
		try {
			OcrActivity ocr = enterTicket(launch(), 0, date(2026, 12, 18), ticketImage());
			click(ocr, R.id.checkWinning);
			next(ocr);
			runBackground();
			assertEquals("Access Error!", message());
		} finally {
			System.setProperty("lottery.data", data);
		}
	}
}
