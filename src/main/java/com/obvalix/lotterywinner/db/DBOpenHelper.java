/*
 * Stores lottery tickets and group members in a local SQLite database with two text-keyed tables,
 * and turns rows back into Ticket and GroupMember objects. Table and column names are shared
 * constants, so the create statements, the column arrays and each query agree on the same columns.
 * Every data method opens its own database handle, does one query, insert, update or delete, and
 * then closes the handle and the helper in a finally block, so calls are independent and need no
 * set order. Exceptions are caught and logged, never thrown, and each method returns whatever
 * result it had reached.
 */
package com.obvalix.lotterywinner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvalix.lotterywinner.Constants;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.model.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBOpenHelper";
	private static final String DATABASE_NAME = "LOTTERYWINNER";
	/**
	 * Raising this number makes the platform call onUpgrade on an existing database before the
	 * first read or write goes through.
	 */
	private static final int DATABASE_VERSION = 3;
	
	// Table Name
	public static final String TICKET_TABLE_NAME = "TICKET";
	public static final String MEMBER_TABLE_NAME = "MEMBER";

	// Ticket Table - Column Names
	public static final String COL_TICKET_NO = "_ID";
	public static final String COL_TICKET_GAME_TYPE = "GAME_TYPE";
	public static final String COL_TICKET_DRAW_DATE = "DRAW_DATE";
	public static final String COL_TICKET_WINNING_CHECKED = "WINNING_CHECKED";
	public static final String COL_TICKET_WON = "WON";
	public static final String COL_TICKET_WINNING_AMOUNT = "WINNING_AMOUNT";
	public static final String COL_TICKET_NUMBERS = "NUMBERS";
	public static final String COL_TICKET_FREEPLAY_COUNT = "FREEPLAY_COUNT";

	// Ticket Table - Column Array
	public static final String[] TICKET_COLUMNS = { COL_TICKET_NO,
			COL_TICKET_GAME_TYPE, COL_TICKET_DRAW_DATE,
			COL_TICKET_WINNING_CHECKED, COL_TICKET_WON,
			COL_TICKET_WINNING_AMOUNT, COL_TICKET_NUMBERS, COL_TICKET_FREEPLAY_COUNT };

	// Member table
	public static final String COL_MEMBER_ID = "_ID";
	public static final String COL_MEMBER_NAME = "NAME";
	public static final String COL_MEMBER_CELLPHONE = "CELL_PHONE";
	public static final String COL_MEMBER_EMAIL = "EMAIL";

	// Member Table - Column Array
	public static final String[] MEMBER_COLUMNS = { COL_MEMBER_ID,
			COL_MEMBER_NAME, COL_MEMBER_CELLPHONE, COL_MEMBER_EMAIL };

	// Table Create Statements
	// Ticket table create statement
	private static final String TICKET_TABLE_CREATE = "CREATE TABLE "
			+ TICKET_TABLE_NAME + " (" 
			+ COL_TICKET_NO + " TEXT, " 
			+ COL_TICKET_GAME_TYPE
			+ " TEXT, " + COL_TICKET_DRAW_DATE
			+ " TEXT, " + COL_TICKET_WINNING_CHECKED
			+ " INTEGER, " + COL_TICKET_WON
			+ " INTEGER, " + COL_TICKET_WINNING_AMOUNT
			+ " TEXT, " + COL_TICKET_NUMBERS
			+ " TEXT, " + COL_TICKET_FREEPLAY_COUNT
			+ " INTEGER);";

	// Member table create statement
	private static final String MEMBER_TABLE_CREATE = "CREATE TABLE "
			+ MEMBER_TABLE_NAME + " (" + COL_MEMBER_ID + " TEXT, "
			+ COL_MEMBER_NAME + " TEXT, " + COL_MEMBER_CELLPHONE + " TEXT, "
			+ COL_MEMBER_EMAIL + " TEXT);";

	// Version upgrade sql
	private static final String TICKET_TABLE_UPGRADE_3 = "ALTER TABLE "
			+ TICKET_TABLE_NAME + " ADD COLUMN "
			+ COL_TICKET_FREEPLAY_COUNT + " INTEGER; ";
	/**
	 * ALTER TABLE leaves the new column null in existing rows; this sets them to 0 so
	 * cursor.getInt reads a definite count.
	 */
	private static final String SQL_UPGRADE_3 = "UPDATE " + TICKET_TABLE_NAME
			+ " SET " + COL_TICKET_FREEPLAY_COUNT + " = 0 ";

	// Constructor
	public DBOpenHelper(Context context) {
		// A null cursor factory makes queries return the platform's default cursor.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating table
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MEMBER_TABLE_CREATE);
		db.execSQL(TICKET_TABLE_CREATE);
	}

	// Upgrading to version 3 adds the free play column and keeps the data;
	// any other upgrade drops the tables and creates them again
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the target version is checked, so any upgrade that ends at version 3 runs the
		// column-adding path, whatever the old version was.
		if (newVersion == 3) {
			Log.w(TAG,
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will keepz all old data");

			// The ALTER must run before the UPDATE, because the UPDATE writes to the column that
			// the ALTER adds.
			db.execSQL(TICKET_TABLE_UPGRADE_3);
			db.execSQL(SQL_UPGRADE_3);
		} else {
			Log.w(TAG,
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion
							+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + MEMBER_TABLE_CREATE);
			db.execSQL("DROP TABLE IF EXISTS " + TICKET_TABLE_CREATE);
			// Create tables again
			onCreate(db);
		}
	}

	/**
	 * A ticket counts as existing when a row has the same game type, draw date and numbers; ticket
	 * number is not compared.
	 */
	public boolean ticketExisted(Ticket ticket) {
		// Starts as true, so if the query throws, the method still reports the ticket as existing.
		boolean retVal = true;
		String gameType = ticket.getGame().getGameType();
		Date drawDate = ticket.getDrawDate();
		// The date is turned into text with the same format insertTicket stores, so the equality
		// test compares like strings.
		String drawDateStr = Constants.DRAW_DATE_FORMAT.format(drawDate);
		String numbers = ticket.exportNumbers();

		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			Cursor cursor = db.query(TICKET_TABLE_NAME, new String[] { "_ID" },
					"GAME_TYPE=? and DRAW_DATE=? and NUMBERS=?", new String[] {
							gameType, drawDateStr, numbers }, null, null, null,
					"1");
			retVal = cursor.getCount() > 0;

			cursor.close();
		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			// Closing the helper drops its cached database; the next call reopens it through
			// getReadableDatabase or getWritableDatabase.
			this.close();
		}

		return retVal;
	}

	public void insertTicket(Ticket ticket) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// InsertHelper maps column names to bind positions; each index is looked up once
			// before binding the row.
			DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, TICKET_TABLE_NAME);

			int ticketNoIndex = inserter.getColumnIndex(COL_TICKET_NO);
			int gameTypeIndex = inserter.getColumnIndex(COL_TICKET_GAME_TYPE);
			int drawDateIndex = inserter.getColumnIndex(COL_TICKET_DRAW_DATE);
			int wonIndex = inserter.getColumnIndex(COL_TICKET_WON);
			int winningCheckedIndex = inserter
					.getColumnIndex(COL_TICKET_WINNING_CHECKED);
			int winningAmountIndex = inserter
					.getColumnIndex(COL_TICKET_WINNING_AMOUNT);
			int numbersIndex = inserter.getColumnIndex(COL_TICKET_NUMBERS);
			int freePlayCountIndex = inserter.getColumnIndex(COL_TICKET_FREEPLAY_COUNT);

			inserter.prepareForInsert();
			inserter.bind(ticketNoIndex, ticket.getTicketNo());
			inserter.bind(gameTypeIndex, ticket.getGame().getGameType());
			inserter.bind(drawDateIndex,
					Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()));
			// Booleans are stored as 1 or 0 in INTEGER columns, and findTickets reads any value
			// above 0 back as true.
			inserter.bind(wonIndex, ticket.isWon() ? 1 : 0);
			inserter.bind(winningCheckedIndex, ticket.isWinningChecked() ? 1
					: 0);
			// The amount is kept as text, for example 12.5 is stored as "12.5", and findTickets
			// turns it back with Double.valueOf.
			inserter.bind(winningAmountIndex, Double.valueOf(
					ticket.getWinningAmount()).toString());
			inserter.bind(numbersIndex, ticket.exportNumbers());
			inserter.bind(freePlayCountIndex, ticket.getFreePlayCount());
			inserter.execute();
			inserter.close();
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	/**
	 * Only the result fields change: won flag, amount, checked flag and free play count; game
	 * type, draw date and numbers stay as stored. If no row has the ticket number, nothing is
	 * written.
	 */
	public void updateTicket(Ticket ticket) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COL_TICKET_WON, ticket.isWon() ? 1 : 0);
			values.put(COL_TICKET_WINNING_AMOUNT, Double.valueOf(
					ticket.getWinningAmount()).toString());
			values.put(COL_TICKET_WINNING_CHECKED,
					ticket.isWinningChecked() ? 1 : 0);
			values.put(COL_TICKET_FREEPLAY_COUNT, ticket.getFreePlayCount());

			db.update(TICKET_TABLE_NAME, values, COL_TICKET_NO + "=?",
					new String[] { ticket.getTicketNo() });
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	public List<Ticket> findTickets() {
		List<Ticket> tickets = new ArrayList<Ticket>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			String selection = null;
			String groupBy = null;
			String having = null;
			// WINNING_CHECKED sorts ascending, so tickets not yet checked (0) come before checked
			// ones (1); within each group the newest draw date comes first, then the higher ticket
			// number.
			String orderBy = DBOpenHelper.COL_TICKET_WINNING_CHECKED + ", "
					+ DBOpenHelper.COL_TICKET_DRAW_DATE + " DESC, "
					+ DBOpenHelper.COL_TICKET_NO + " DESC";
			// At most 50 tickets are returned.
			String limit = "50";
			Cursor cursor = db.query(TICKET_TABLE_NAME, TICKET_COLUMNS,
					selection, null, groupBy, having, orderBy, limit);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Ticket(gameType, drawDate)
				Ticket ticket = new Ticket(cursor.getString(1),
						Constants.DRAW_DATE_FORMAT.parse(cursor.getString(2)));
				ticket.setTicketNo(cursor.getString(0));
				int winningChecked = cursor.getInt(3);
				ticket.setWinningChecked(winningChecked > 0);
				int won = cursor.getInt(4);
				ticket.setWon(won > 0);
				ticket.setWinningAmount(Double.valueOf(cursor.getString(5)));
				ticket.importNumbers(cursor.getString(6));
				ticket.setFreePlayCount(cursor.getInt(7));
				tickets.add(ticket);
				cursor.moveToNext();
			}
			cursor.close();

		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return tickets;
	}

	/**
	 * Returns false only when an exception is thrown; a ticket number that matches no row still
	 * gives true, because the delete count is not read.
	 */
	public boolean deleteTicket(String ticketNo) {
		boolean succeeded = true;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			String where = COL_TICKET_NO + "=?";
			String[] whereArgs = new String[] { ticketNo };
			db.delete(TICKET_TABLE_NAME, where, whereArgs);
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return succeeded;
	}

	/**
	 * Deletes checked, non-winning tickets drawn more than 30 days ago.
	 * 
	 * @return ids of the deleted tickets
	 */
	public List<String> deleteTickets() {
		List<String> ticketNoList = new ArrayList<String>();
		Date today = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The cutoff is midnight at the start of today moved back 30 days, so a run at any hour of
		// one day gives the same cutoff.
		calendar.add(Calendar.DATE, -30);
		Date date = calendar.getTime();
		String dateStr = Constants.DRAW_DATE_FORMAT.format(date);

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			String where = COL_TICKET_WINNING_CHECKED + "=? and "
					+ COL_TICKET_WON + "=? and " + COL_TICKET_DRAW_DATE + "<?";
			// Selects rows whose winning check is done (1) and that did not win (0), with a draw
			// date before the cutoff.
			String[] whereArgs = new String[] { "1", "0", dateStr };
			// The ids are read first with the same where clause and arguments the delete then
			// uses, so the returned list names the rows that the delete targets.
			Cursor cursor = db.query(TICKET_TABLE_NAME,
					new String[] { COL_TICKET_NO }, where, whereArgs, null,
					null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ticketNoList.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
			db.delete(TICKET_TABLE_NAME, where, whereArgs);
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
			// On failure the ids gathered so far are returned; if the query itself failed, that
			// list is empty.
			return ticketNoList;
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return ticketNoList;
	}

	/**
	 * 
	 * @param member
	 * @return true: existed false: not existed
	 */
	public boolean memberExisted(GroupMember member) {
		// Starts as true, so a failed query reports the member as existing.
		boolean exist = true;

		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			Cursor cursor = db.query(MEMBER_TABLE_NAME,
					new String[] { COL_MEMBER_NAME }, COL_MEMBER_NAME + "=?",
					new String[] { member.getName() }, null, null, null, "1");
			exist = cursor.getCount() > 0;

			cursor.close();
		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}

		return exist;
	}

	public List<GroupMember> findMembers() {
		List<GroupMember> members = new ArrayList<GroupMember>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			String selection = null;
			String groupBy = null;
			String having = null;
			// Members are sorted by name with no limit, and column positions 0 to 3 follow
			// MEMBER_COLUMNS.
			String orderBy = COL_MEMBER_NAME;
			Cursor cursor = db.query(MEMBER_TABLE_NAME, MEMBER_COLUMNS,
					selection, null, groupBy, having, orderBy);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GroupMember member = new GroupMember();
				member.setId(cursor.getString(0));
				member.setName(cursor.getString(1));
				member.setPhoneNumber(cursor.getString(2));
				member.setEmail(cursor.getString(3));
				members.add(member);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return members;

	}

	/**
	 * A member id that matches no row deletes nothing and raises no error.
	 */
	public void deleteMember(String memberId) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			String where = COL_MEMBER_ID + "=?";
			String[] whereArgs = new String[] { memberId };
			db.delete(MEMBER_TABLE_NAME, where, whereArgs);
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	public void insertMember(GroupMember member) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, MEMBER_TABLE_NAME);

			int memberIdIndex = inserter.getColumnIndex(COL_MEMBER_ID);
			int memberNameIndex = inserter.getColumnIndex(COL_MEMBER_NAME);
			int cellPhoneIndex = inserter.getColumnIndex(COL_MEMBER_CELLPHONE);
			int memberEmailIndex = inserter.getColumnIndex(COL_MEMBER_EMAIL);

			inserter.prepareForInsert();
			// The member id is the current time in milliseconds written as decimal text; any id
			// already on the passed member is not used.
			inserter.bind(memberIdIndex, System.currentTimeMillis() + "");
			inserter.bind(memberNameIndex, member.getName());
			inserter.bind(cellPhoneIndex, member.getPhoneNumber());
			inserter.bind(memberEmailIndex, member.getEmail());
			inserter.execute();
			inserter.close();
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	/**
	 * Rows are found by id, which insertMember assigns, so the member passed in must carry the id
	 * read back by findMembers.
	 */
	public void updateMember(GroupMember member) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COL_MEMBER_NAME, member.getName());
			values.put(COL_MEMBER_CELLPHONE, member.getPhoneNumber());
			values.put(COL_MEMBER_EMAIL, member.getEmail());

			db.update(MEMBER_TABLE_NAME, values, COL_MEMBER_ID + "=?",
					new String[] { member.getId() });
		} catch (Exception ex) {
			Log.d(TAG, ex.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}
}
