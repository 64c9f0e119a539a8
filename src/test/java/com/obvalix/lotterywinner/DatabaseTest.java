/*
 * Exercises DBOpenHelper on real SQLite files: upgrading a version 2 database, finding a ticket by
 * game, date and numbers, updating in place, the order and limit of findTickets, and which old
 * tickets deleteTickets removes.
 */
package com.obvalix.lotterywinner;

import static com.obvalix.lotterywinner.OldTicketsTest.saveTicket;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DatabaseTest extends AppScreens {

	static Date daysAgo(int days) {
		// 24L keeps the product a long: 40 days is 3,456,000,000 ms, more than int's
		// 2,147,483,647.
		return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
	}

	@Test
	public void aVersion2DatabaseKeepsItsTicketsAndGainsFreePlayCount() {
		// A version 2 file with the old tables and no free play column is built first, so opening
		// it through DBOpenHelper must upgrade it and keep the row.
		File path = context().getDatabasePath("LOTTERYWINNER");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE MEMBER (_ID TEXT, NAME TEXT, CELL_PHONE TEXT, EMAIL TEXT)");
		old.execSQL("CREATE TABLE TICKET (_ID TEXT, GAME_TYPE TEXT, DRAW_DATE TEXT, WINNING_CHECKED INTEGER,"
				+ " WON INTEGER, WINNING_AMOUNT TEXT, NUMBERS TEXT)");
		old.execSQL("INSERT INTO TICKET VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "kept", "mega", "20261215", 1, 1, "500.0", "011420455512" });
		old.setVersion(2);
		old.close();

		List<Ticket> tickets = new DBOpenHelper(context()).findTickets();
		assertEquals(1, tickets.size());
		assertEquals("kept", tickets.get(0).getTicketNo());
		assertEquals("011420455512", tickets.get(0).exportNumbers());
		assertEquals(500.0, tickets.get(0).getWinningAmount(), 0);
		assertEquals(0, tickets.get(0).getFreePlayCount());
	}

	@Test
	public void ticketExistedMatchesGameDateAndNumbersAndUpdateKeepsOneRow() {
		DBOpenHelper db = new DBOpenHelper(context());
		Ticket ticket = saveTicket("a", "mega", date(2026, 12, 15), "011420455512", false, 0);
		assertTrue(db.ticketExisted(ticket));
		// Each of these tickets differs from the saved one in a single field: the date, the game,
		// or the last digit of the numbers.
		Ticket other = new Ticket("mega", date(2026, 12, 18));
		other.importNumbers("011420455512");
		assertFalse(db.ticketExisted(other));
		other = new Ticket("powerball", date(2026, 12, 15));
		other.importNumbers("011420455512");
		assertFalse(db.ticketExisted(other));
		other = new Ticket("mega", date(2026, 12, 15));
		other.importNumbers("011420455513");
		assertFalse(db.ticketExisted(other));

		ticket.setWinningChecked(true);
		ticket.setWon(true);
		ticket.setWinningAmount(12.5);
		ticket.setFreePlayCount(1);
		// The update must change the existing row, so findTickets still returns one ticket, with
		// the new values.
		db.updateTicket(ticket);
		List<Ticket> tickets = db.findTickets();
		assertEquals(1, tickets.size());
		assertTrue(tickets.get(0).isWinningChecked() && tickets.get(0).isWon());
		assertEquals(12.5, tickets.get(0).getWinningAmount(), 0);
		assertEquals(1, tickets.get(0).getFreePlayCount());
	}

	@Test
	public void findTicketsListsUncheckedFirstThenLatestDrawUpToFifty() {
		// 55 tickets, t100 to t154, drawn 100 down to 46 days ago; even i is saved as checked. The
		// 27 unchecked ones, odd i, come first, latest draw first (t153 down to t101 at index 26).
		// The checked ones follow from t154, and the list stops at 50.
		for (int i = 0; i < 55; i++) {
			saveTicket("t" + (100 + i), "mega", daysAgo(100 - i), "011420455512", i % 2 == 0, 0);
		}
		List<Ticket> tickets = new DBOpenHelper(context()).findTickets();
		assertEquals(50, tickets.size());
		assertEquals("t153", tickets.get(0).getTicketNo());
		assertEquals("t101", tickets.get(26).getTicketNo());
		assertEquals("t154", tickets.get(27).getTicketNo());
	}

	@Test
	public void deleteTicketsRemovesOnlyCheckedLosersDrawnOverThirtyDaysAgo() {
		// Only one field differs from oldLoser in each of the other rows: the last argument (5
		// against 0), checked left false, or a draw 10 days ago.
		saveTicket("oldLoser", "mega", daysAgo(40), "011420455512", true, 0);
		saveTicket("oldWinner", "mega", daysAgo(40), "011420455512", true, 5);
		saveTicket("oldUnchecked", "mega", daysAgo(40), "011420455512", false, 0);
		saveTicket("recentLoser", "mega", daysAgo(10), "011420455512", true, 0);
		DBOpenHelper db = new DBOpenHelper(context());
		// deleteTickets returns the ticket numbers of the rows it removed.
		assertEquals(Arrays.asList("oldLoser"), db.deleteTickets());
		assertEquals(3, db.findTickets().size());
	}
}
