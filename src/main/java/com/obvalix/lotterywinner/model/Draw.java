/*
 * Holds one line of numbers on a ticket together with its result flags and prize.
 * Ticket.importNumbers fills the number list, Validation.validateDraw sets the valid flag, and the
 * win fields are written through setters; the two string methods only read this state.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;
import java.util.List;

public class Draw implements Serializable {

	/**
	 * Ordered numbers of the draw; the last one, at index numberCountEachDraw minus one, is
	 * checked by Validation against the bonus bound instead of the main bound.
	 */
	private List<Number> numbers;
	private boolean won;
	private int winningLevel;
	private double winningAmount;
	private boolean valid; // if the draw has correct numbers
	private boolean wonExtra;
	private boolean freePlay;
	private boolean grandPrize;

	/**
	 * Joins each number's getNum with no separator, so numbers 01 and 14 give 0114; a null list
	 * gives an empty string.
	 */
	public String exportNumbers() {
		StringBuilder sb = new StringBuilder();
		if (numbers != null) {
			for (Number number : numbers) {
				sb.append(number.getNum());
			}
		}
		return sb.toString();
	}

	/**
	 * Prints one number per line, or a placeholder when the list is null or empty, then a status
	 * line with the win fields.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(numbers != null && !numbers.isEmpty()) {
			for (Number number : numbers) {
				sb.append(number.toString()).append("\n");
			}
		} else {
			sb.append("<empty draw>").append("\n");
		}
		sb.append("*****").append(" won=").append(won).append(" wonExtra=")
				.append(wonExtra).append(" winningLevel=").append(winningLevel)
				.append(" winnignAmount=").append(winningAmount).append("\n");
		return sb.toString();
	}

	public List<Number> getNumbers() {
		return numbers;
	}

	public void setNumbers(List<Number> numbers) {
		this.numbers = numbers;
	}

	public boolean isWon() {
		return won;
	}

	public void setWon(boolean won) {
		this.won = won;
	}

	public int getWinningLevel() {
		return winningLevel;
	}

	public void setWinningLevel(int winningLevel) {
		this.winningLevel = winningLevel;
	}

	public double getWinningAmount() {
		return winningAmount;
	}

	public void setWinningAmount(double winningAmount) {
		this.winningAmount = winningAmount;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isWonExtra() {
		return wonExtra;
	}

	public void setWonExtra(boolean wonExtra) {
		this.wonExtra = wonExtra;
	}

	public boolean isFreePlay() {
		return freePlay;
	}

	public void setFreePlay(boolean freePlay) {
		this.freePlay = freePlay;
	}

	public boolean isGrandPrize() {
		return grandPrize;
	}

	public void setGrandPrize(boolean grandPrize) {
		this.grandPrize = grandPrize;
	}
}
