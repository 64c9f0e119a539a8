/*
 * Holds the published results for one drawing: winning number string, bonus, extra draws and a
 * prize map keyed by level strings. The export methods format those digit strings for display.
 */
package com.obvalix.lotterywinner.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Winning {
	public static Integer EXTRA_WINNING_LEVEL = 100;
	private Map<String, Double> prizeMap = new HashMap<String, Double>();
	private String winningNumber;
	private String bonusNumber;
	private List<String> extraWinningNumbers;
	public void setPrize(String level, Double amount) {
		prizeMap.put(level, amount);
	}
	/**
	 * Returns null for a level never set.
	 */
	public Double getPrize(String level) {
		return prizeMap.get(level);
	}
	public String getWinningNumber() {
		return winningNumber;
	}
	public void setWinningNumber(String winningNumber) {
		this.winningNumber = winningNumber;
	}
	public String getBonusNumber() {
		return bonusNumber;
	}
	public void setBonusNumber(String bonusNumber) {
		this.bonusNumber = bonusNumber;
	}
	public List<String> getExtraWinningNumbers() {
		return extraWinningNumbers;
	}
	public void setExtraWinningNumbers(List<String> extraWinningNumbers) {
		this.extraWinningNumbers = extraWinningNumbers;
	}
	
	public String exportWinningNumber() {
		return exportNumber(winningNumber);
	}
	
	public String exportMainDraw() {
		return exportNumber(winningNumber) + "   " + bonusNumber;
	}
	
	/**
	 * Each entry goes on its own CRLF-terminated line; one ending in ## keeps its first eight
	 * characters, a dash, then characters eight and nine, e.g. 0102030405## gives 01020304-05,
	 * while others are spaced in pairs.
	 */
	public String exportExtraDraws() {
		StringBuilder sb = new StringBuilder();
		if(extraWinningNumbers != null) {
			for(String numbers : extraWinningNumbers) {
				if(numbers.endsWith("##")) {
					numbers = numbers.substring(0, 8) + "-" + numbers.substring(8, 10);
					sb.append(numbers).append("\r\n");
				} else {
					sb.append(exportNumber(numbers)).append("\r\n");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Inserts a space after every second character except at the end, so 222324252627 becomes 22
	 * 23 24 25 26 27.
	 */
	private String exportNumber(String numbers) {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<numbers.length(); i++) {
			sb.append(numbers.charAt(i));
			if((i + 1) % 2 == 0) {
				if((i + 1 < numbers.length())) {
					sb.append(' ');
				}
			}
		}
		return sb.toString();
	}
}
