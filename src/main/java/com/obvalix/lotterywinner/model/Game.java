/*
 * Describes the two supported games: the upper bounds for main and bonus numbers and how many
 * numbers form one draw. One instance per type is built when the class loads and kept in a static
 * map. getGame hands out these shared instances, so a setter call on one changes it for every
 * ticket that holds it.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Game implements Serializable {

	public final static String GAME_TYPE_MEGA = "mega";
	public final static String GAME_TYPE_POWERBALL = "powerball";
	public final static String[] ALL_GAMES = new String[] { GAME_TYPE_MEGA,
			GAME_TYPE_POWERBALL };
	
	public static String[] ALL_TYPES = new String[] {"powerball", "mega"};
	public static Map<String, Game> gameMap = new HashMap<String, Game>();
	static {
		for (String type : ALL_TYPES) {
			gameMap.put(type, new Game(type));
		}
	}

	private String gameType;
	private String maxNumber;
	private String maxBonusNumber;
	private int numberCountEachDraw;

	/**
	 * Returns null for any type other than powerball or mega, and a ticket built with such a type
	 * has no game.
	 */
	public static Game getGame(String type) {
		return gameMap.get(type);
	}

	/**
	 * Bounds are two-digit strings that Validation compares lexically against each number.
	 */
	private Game(String gameType) {
		this.gameType = gameType;
		if (GAME_TYPE_MEGA.equals(gameType)) {
			maxNumber = "75";
			maxBonusNumber = "15";
			numberCountEachDraw = 6;
		} else if (GAME_TYPE_POWERBALL.equals(gameType)) {
			maxNumber = "59";
			maxBonusNumber = "35";
			numberCountEachDraw = 6;
		}
	}

	public String getGameType() {
		return gameType;
	}

	public void setGameType(String gameType) {
		this.gameType = gameType;
	}

	public String getMaxNumber() {
		return maxNumber;
	}

	public void setMaxNumber(String maxNumber) {
		this.maxNumber = maxNumber;
	}

	public String getMaxBonusNumber() {
		return maxBonusNumber;
	}

	public void setMaxBonusNumber(String maxBonusNumber) {
		this.maxBonusNumber = maxBonusNumber;
	}

	public int getNumberCountEachDraw() {
		return numberCountEachDraw;
	}

	public void setNumberCountEachDraw(int numberCountEachDraw) {
		this.numberCountEachDraw = numberCountEachDraw;
	}
}
