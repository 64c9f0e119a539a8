/*
 * Checks a ticket's draws against its game's bounds and writes the results into valid flags on
 * each number, each draw and the ticket itself.
 */
package com.obvalix.lotterywinner.model;

import android.util.Log;

public class Validation {
	/**
	 * Needs a two-character numeric string; indexes before the last must lie between 01 and the
	 * game's main maximum, and the last index between 01 and the bonus maximum. Comparison is
	 * lexical on the strings.
	 */
	private static boolean validateNumber(Game game, String number, int index) {
		boolean valid = false;
		if(number != null && number.trim().length() == 2) {
			try {
				Integer.parseInt(number);
			} catch (Exception e) {
				Log.e("Validation", e.getMessage());
				return valid;
			}
			if(((index + 1) < game.getNumberCountEachDraw() && number.compareTo("01") >= 0
					&& number.compareTo(game.getMaxNumber()) <= 0)
					|| ((index + 1) == game.getNumberCountEachDraw()
					&& number.compareTo("01") >= 0 
					&& number.compareTo(game.getMaxBonusNumber()) <= 0)) {
				valid = true;
			}
		}
		return valid;
	}
	
	private static boolean validateDraw(Game game, Draw draw) {
		boolean validDraw = true;
		// A draw whose size differs from the game's draw size is invalid, and its numbers' flags
		// are left untouched.
		if(draw.getNumbers() != null
				&& draw.getNumbers().size() == game.getNumberCountEachDraw()) {
			Number previousNumber = null;
			for(int i=0; i<draw.getNumbers().size(); i++) {
				Number number = draw.getNumbers().get(i);
				boolean validNumber = validateNumber(game, number.getNum(), i);
				// A main number must exceed the one before it, but only when that earlier number
				// was valid; the last, bonus position is skipped, so mega 01 14 20 54 55 12
				// passes.
				if(previousNumber != null && (i + 1) < game.getNumberCountEachDraw()
						&& previousNumber.isValid()) {
					// only applies to normal numbers, not bonus number
					if(validNumber && number.getNum().compareTo(previousNumber.getNum()) > 0) {
						validNumber = true;
					} else {
						validNumber = false;
					}
				}
				previousNumber = number;
				number.setValid(validNumber);
				if(!validNumber) {
					validDraw = false;
				}
			}
		} else {
			validDraw = false;
		}
		return validDraw;
	}
	public static boolean validateTicket(Ticket ticket) {
		boolean validTicket = true;
		if(ticket.getDraws() != null && ticket.getDraws().size() > 0) {
			for(Draw draw : ticket.getDraws()) {
				boolean valid = validateDraw(ticket.getGame(), draw);
				draw.setValid(valid);
				if(!valid) {
					validTicket = false;
				}
			}
		} else {
			validTicket = false;
		}
		ticket.setValid(validTicket);
		return validTicket;
	}
}
