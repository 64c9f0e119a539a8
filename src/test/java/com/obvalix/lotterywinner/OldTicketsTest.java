/*
 * Drives the Old Tickets screen with tickets written straight into the database, then checks
 * listing, opening, play-again and both delete paths through the AppScreens helpers. saveTicket
 * seeds each state the screen filters on, and row() builds list rows directly from the adapter.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinnerus.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

public class OldTicketsTest extends AppScreens {

	/**
	 * The won flag follows the amount: any amount above 0 marks the ticket as won.
	 */
	static Ticket saveTicket(String ticketNo, String game, Date drawDate, String numbers, boolean checked, double amount) {
		Ticket ticket = new Ticket(game, drawDate);
		ticket.setTicketNo(ticketNo);
		ticket.importNumbers(numbers);
		ticket.setWinningChecked(checked);
		ticket.setWon(amount > 0);
		ticket.setWinningAmount(amount);
		new DBOpenHelper(context()).insertTicket(ticket);
		return ticket;
	}

	/**
	 * getView with a null convertView builds a new row for the position, so its click listeners
	 * work even for rows that are not on screen.
	 */
	static View row(OldTicketsActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.ticketsPanel);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * The width tells the pictures apart: 600 for the saved ticket image and 64 for the
	 * picture_not_found fallback.
	 */
	static int shownBitmapWidth(OcrActivity opened) {
		return ((BitmapDrawable) ((ImageView) opened.findViewById(R.id.ImageViewNumbers)).getDrawable())
				.getBitmap().getWidth();
	}

	@Test
	public void listOpenDeleteOneAndDeleteOldCheckedLosers() throws Exception {
		// Sixty days back, old enough for the old-ticket delete to consider these tickets.
		Date old = new Date(System.currentTimeMillis() - 60L * 24 * 3600 * 1000);
		saveTicket("fresh", "mega", date(2026, 12, 15), "011420455512", false, 0);
		saveTicket("oldLoser", "mega", old, "020304050607", true, 0);
		saveTicket("oldWinner", "powerball", old, "020304050607", true, 4);
		MainActivity main = launch();
		// The screen looks for a ticket's picture in external storage under
		// lotterywinnerus/<ticketNo>.png.
		File image = new File(Environment.getExternalStorageDirectory(), "lotterywinnerus/fresh.png");
		Files.write(image.toPath(), ticketImage());
		menu(main, "Old Tickets");
		OldTicketsActivity screen = next(main);
		assertEquals(3, ((ListView) screen.findViewById(R.id.ticketsPanel)).getAdapter().getCount());
		// The test expects the fresh ticket in the first row.
		row(screen, 0).findViewById(R.id.oldTicketLayout).performClick();
		OcrActivity opened = next(screen);
		assertEquals("open", opened.getIntent().getStringExtra("mode"));
		assertEquals(600, shownBitmapWidth(opened));
		row(screen, 1).findViewById(R.id.oldTicketLayout).performClick();
		// The old loser has no picture file, so the fallback image is shown.
		assertEquals(64, shownBitmapWidth(next(screen))); // picture_not_found

		// Deleting a single ticket after confirming also removes its picture file.
		row(screen, 0).findViewById(R.id.deleteTicket).performClick();
		pressOk(dialog());
		assertFalse(image.exists());
		// Delete-old removes only old tickets that were checked and lost, so the old winner is the
		// only one left.
		click(screen, R.id.deleteTickets);
		pressOk(dialog());
		List<Ticket> left = new DBOpenHelper(screen).findTickets();
		assertEquals(1, left.size());
		assertEquals("oldWinner", left.get(0).getTicketNo());
		assertEquals(1, ((ListView) screen.findViewById(R.id.ticketsPanel)).getAdapter().getCount());
	}

	@Test
	public void playAgainStoresTheNumbersForANewDrawOnce() throws Exception {
		// One checked ticket that lost, played again on a new draw date.
		saveTicket("first", "powerball", date(2026, 12, 12), "051122334420", true, 0);
		MainActivity main = launch();
		menu(main, "Old Tickets");
		OldTicketsActivity screen = next(main);
		row(screen, 0).findViewById(R.id.oldTicketLayout).performClick();
		OcrActivity opened = next(screen);
		// Playing the same numbers on the same new date twice: the first attempt saves a ticket
		// and the second reports that it already exists.
		for (String expected : new String[] { "msg_ticket_played_again", "msg_ticket_existed" }) {
			click(opened, R.id.buttonPlayAgain);
			AlertDialog chooser = dialog();
			((DatePicker) chooser.findViewById(R.id.datePickerDrawDate)).updateDate(2026, 11, 19);
			pressOk(chooser);
			assertEquals(opened.getString(opened.getResources().getIdentifier(expected, "string",
					opened.getPackageName())), message());
		}
		List<Ticket> tickets = new DBOpenHelper(opened).findTickets();
		// Only one new ticket is stored, with the game and numbers copied; the test expects it
		// first in the list.
		assertEquals(2, tickets.size());
		assertEquals(date(2026, 12, 19), tickets.get(0).getDrawDate());
		assertEquals("051122334420", tickets.get(0).exportNumbers());
		assertEquals("powerball", tickets.get(0).getGame().getGameType());
	}
}
