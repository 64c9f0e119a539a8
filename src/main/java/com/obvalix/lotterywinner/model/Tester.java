/*
 * Runs a sample mega ticket through WinningProcessor and prints its export line before and after
 * an importData round trip, then exits the process. fetchNumbers pulls the digit string out of XML
 * text.
 */
package com.obvalix.lotterywinner.model;

import java.util.Date;

public class Tester {

	public static void main(String[] args) {
		// Parses as 01 14 20 54 55 12: five ascending main numbers and bonus 12, within mega's
		// bounds.
		String numbers = "011420545512";
		Ticket t1 = new Ticket("mega", new Date());
		t1.importNumbers(numbers);
		Winning winning = new Winning();
		winning.setWinningNumber("222324252627");
		winning.setBonusNumber("21");
		winning.setPrize("1", 1E2);
		winning.setPrize("2", 2E2);
		winning.setPrize("3", 3E2);
		winning.setPrize("4", 4E2);
		winning.setPrize("5", 5E2);
		winning.setPrize("6", 2E1);
		winning.setPrize("7", 5E0);
		winning.setPrize("030405060708", 1E6);
		
		WinningProcessor.processWinning(winning, t1); 
		try {
			String s = t1.exportData();
			System.out.println(s);
			System.out.println(t1);
			Ticket t2 = new Ticket("mega", new Date());
			t2.importData(s);
			System.out.println(t2.exportData());
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.exit(0);
	}

	/**
	 * Takes the text between the start mark and the next closing value tag and strips spaces, tabs
	 * and line breaks; returns null unless indexOf finds the mark at a position above zero.
	 */
	public static String fetchNumbers(byte[] bytes) {
		String numbers = null;
		String xml = new String(bytes);
		String startMark = "<value encoding=\"utf-16\">";
		int pos1 = xml.indexOf(startMark);
		if (pos1 > 0) {
			pos1 += startMark.length();
			int pos2 = xml.indexOf("</value>", pos1);
			numbers = xml.substring(pos1, pos2);
			
			numbers = numbers.replaceAll(" ", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll("\n", "");
		}
		return numbers;
	}
}
