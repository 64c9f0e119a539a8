/*
 * Models one scanned ticket: its game, draw date, a list of draws and the totals a winning check
 * writes back. Numbers arrive as a digit string, are cut into two-character numbers, grouped into
 * draws by the game's draw size, and then validated, which sets valid flags on the ticket, each
 * draw and each number. exportData and importData turn the ticket into a tab-separated line and
 * back; only ticket number, game, date, checked flag, amount and numbers are kept.
 */
package com.obvalix.lotterywinner.model;

import com.obvalix.lotterywinner.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ticket implements Serializable {
	private Game game;
	private String ticketNo;
	private Date drawDate;
	private List<Draw> draws; // a ticket can have multiple draws
	private boolean winningChecked;
	private boolean won;
	private boolean valid; // if the ticket is correctly imported
	private byte[] image;
	private String imagePath;
	private double winningAmount;
	private int freePlayCount;
	private int grandPrizeCount;

	public Ticket() {
	}

	public Ticket(String gameType, Date drawDate) {
		// The id is the game type followed by the value of System.currentTimeMillis.
		this.ticketNo = gameType + System.currentTimeMillis();
		this.game = Game.getGame(gameType);
		this.drawDate = drawDate;
	}

	public Ticket(String gameType, Date drawDate, byte[] image) {
		this(gameType, drawDate);
		this.image = image;
	}

	/**
	 * The number fields join with no separator, so importNumbers must split them back into
	 * two-character pieces; the date is formatted in the default time zone.
	 */
	public String exportData() throws Exception {
		// ticketNo \t gameType \t yyyyMMdd \t 1|0 \t winningAmount \t all numbers
		StringBuilder sb = new StringBuilder();
		sb.append(ticketNo).append("\t");
		sb.append(game.getGameType()).append("\t");
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String dateStr = format.format(drawDate);
		sb.append(dateStr).append("\t");
		sb.append(winningChecked ? "1" : "0").append("\t");
		// Written in Double's string form, e.g. 100.0, which parseDouble reads back.
		sb.append(winningAmount).append("\t");

		if (draws != null) {
			for (Draw draw : draws) {
				if (draw.getNumbers() != null) {
					for (Number number : draw.getNumbers()) {
						sb.append(number.getNum());
					}
				}
			}
		}
		return sb.toString();
	}

	public String exportNumbers() {
		StringBuilder sb = new StringBuilder();
		if (draws != null) {
			for (Draw draw : draws) {
				if (draw.getNumbers() != null) {
					for (Number number : draw.getNumbers()) {
						sb.append(number.getNum());
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Joins a draw's numbers with dashes, drops the trailing dash by rebuilding the builder, and
	 * ends each draw with three spaces, e.g. 01-14-20-54-55-12 followed by the spaces.
	 */
	public String exportNumbersForDisplay() {
		StringBuilder sb = new StringBuilder();
		if (draws != null) {
			for (Draw draw : draws) {
				if (draw.getNumbers() != null) {
					for (Number number : draw.getNumbers()) {
						sb.append(number.getNum()).append('-');
					}
					sb = new StringBuilder(sb.toString().substring(0, sb.length() - 1));
				}
				sb.append("   ");
			}
		}
		return sb.toString();
	}

	/**
	 * Needs all six fields. With no numbers the line ends in a tab, and split keeps that empty
	 * last field. The game is set before importNumbers because the draw size comes from it.
	 */
	public void importData(String data) throws Exception {
		String[] values = data.split("\t", -1);
		ticketNo = values[0];
		game = Game.getGame(values[1]);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		drawDate = format.parse(values[2]);
		winningChecked = "1".equals(values[3]);
		winningAmount = Double.parseDouble(values[4]);
		String numberStr = values[5];
		importNumbers(numberStr);
	}

	/**
	 * Reads characters in pairs into a reused two-char buffer, emitting a string at each odd
	 * index, so 011420 gives 01, 14, 20 and an odd trailing character is dropped. Validation runs
	 * afterwards on every call.
	 */
	public void importNumbers(String numberStr) {
		List<String> numbers = new ArrayList<String>();
		char[] number = new char[2];
		for (int i = 0; i < numberStr.length(); i++) {
			number[i % 2] = numberStr.charAt(i);
			if (i % 2 == 1) {
				numbers.add(new String(number));
			}
		}
		String[] numberArray = new String[numbers.size()];
		for (int i = 0; i < numbers.size(); i++) {
			numberArray[i] = numbers.get(i);
		}
		importNumbers(numberArray);
		Validation.validateTicket(this);
	}

	/**
	 * Replaces draws with a fresh list and groups the array into chunks of the game's draw size:
	 * 12 entries for mega give two draws of six. If the length is not a multiple of that size, or
	 * the array is empty, draws stays empty and validation then marks the ticket invalid. Requires
	 * game to be set.
	 */
	public void importNumbers(String[] numberArray) {
		draws = new ArrayList<Draw>();
		Draw draw = null;
		if (numberArray.length % game.getNumberCountEachDraw() == 0) {
			for (int i = 0; i < numberArray.length; i++) {
				if (i % game.getNumberCountEachDraw() == 0) {
					// A chunk boundary past the first closes the previous draw; the last draw is
					// added after the loop.
					if (i > 0) {
						draws.add(draw);
					}
					{
						draw = new Draw();
						List<Number> numbers = new ArrayList<Number>();
						draw.setNumbers(numbers);
					}
				}
				if (draw.getNumbers() != null) {
					draw.getNumbers().add(new Number(numberArray[i]));
				}
			}
			if (draw != null) {
				draws.add(draw);
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Ticket No: ").append(ticketNo).append("\n");
		if(draws == null || draws.isEmpty()) {
			sb.append("<Empty ticket>").append("\n");
		} else {
			int n = 0;
			for(Draw draw : draws) {
				sb.append("Draw [").append(n++).append("]").append("-------------\n");
				sb.append(draw.toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Builds parts in the order grand prizes, amount, free plays, joined by plus signs and
	 * pluralized past one; e.g. counts 1 and 2 with amount 500 give 1 Grand Prize + the formatted
	 * 500 + 2 Free Plays. All zero gives an empty string.
	 */
	public String getWinningSummary() {
		StringBuilder sb = new StringBuilder();
		if(grandPrizeCount > 0) {
			sb.append(grandPrizeCount + "").append(" Grand Prize");
			if(grandPrizeCount > 1) {
				sb.append('s');
			}
		}
		
		if(winningAmount > 0) {
			if(sb.length() > 0) {
				sb.append(" + ");
			}
			sb.append(Constants.NUMBER_FORMAT.format(winningAmount));
		}
		
		if(freePlayCount > 0) {
			if(sb.length() > 0) {
				sb.append(" + ");
			}
			sb.append(freePlayCount + "").append(" Free Play");
			if(freePlayCount > 1) {
				sb.append('s');
			}
		}
		return sb.toString();
	}
	
	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public Game getGame() {
		return game;
	}

	public void setGame(Game game) {
		this.game = game;
	}

	public Date getDrawDate() {
		return drawDate;
	}

	public void setDrawDate(Date drawDate) {
		this.drawDate = drawDate;
	}

	public List<Draw> getDraws() {
		return draws;
	}

	public void setDraws(List<Draw> draws) {
		this.draws = draws;
	}

	public boolean isWinningChecked() {
		return winningChecked;
	}

	public void setWinningChecked(boolean winningChecked) {
		this.winningChecked = winningChecked;
	}

	public boolean isWon() {
		return won;
	}

	public void setWon(boolean won) {
		this.won = won;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public double getWinningAmount() {
		return winningAmount;
	}

	public void setWinningAmount(double winningAmount) {
		this.winningAmount = winningAmount;
	}

	public int getFreePlayCount() {
		return freePlayCount;
	}

	public void setFreePlayCount(int freePlayCount) {
		this.freePlayCount = freePlayCount;
	}

	public int getGrandPrizeCount() {
		return grandPrizeCount;
	}

	public void setGrandPrizeCount(int grandPrizeCount) {
		this.grandPrizeCount = grandPrizeCount;
	}
}
