/*
 * Holds one number's digits as a string with three flags: matched, matchBonus and valid. The flags
 * start false and change only through their setters, so a new Number reads as unchecked and not
 * valid until other code sets them.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;

/**
 * One two-digit number of a draw, with the results of validating and checking it.
 */
public class Number implements Serializable {

	private String num;
	private boolean matched;
	private boolean matchBonus;
	private boolean valid;

	public Number(String num) {
		this.num = num;
	}

	/**
	 * Joins the digits and all three flags for logging, for example "07 matched=true
	 * matchBonus=false valid=true".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(num).append(" matched=").append(matched).append(" matchBonus=")
				.append(matchBonus).append(" valid=").append(valid);
		return sb.toString();
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isMatchBonus() {
		return matchBonus;
	}

	public void setMatchBonus(boolean matchBonus) {
		this.matchBonus = matchBonus;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
