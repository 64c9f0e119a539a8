/*
 * Shared static values: intent extra keys, settings keys and file name, mode values, temporary
 * image names and the date and money formatters, plus two mutable fields.
 */
package com.obvalix.lotterywinner;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants {
    public static final String APP_NAME = "com.obvalix.lotterywinnerus";

    /**
     * Mutable static state; drawDate has no initialiser, so it stays null until assigned, and
     * gameType starts as mega.
     */
    public static Date drawDate;
    public static String gameType = "mega";
    
    public static final String KEY_ALREADY_RATED = "already_rated";
    public static final String KEY_START_COUNT = "start_count";
    public static final String KEY_TICKET_CHANGED = "ticketChanged";
    public static final String KEY_REMIND_HELP = "remind_help";
    public static final String KEY_REMIND_CAPTURE = "remind_capture";
    public static final String KEY_TICKET = "ticket";
    public static final String KEY_MEMBER = "member";
    public static final String KEY_MODE = "mode";
    
    public static final String KEY_CONTRAST_LEVEL = "contrast_level";
    
    public static final String MODE_NEW = "new";
    public static final String MODE_OPEN = "open";
    
    public static final String TMP_CROP_IMAGE_PATH = "tmp_crop_ticket";
    public static final String TMP_TICKET_IMAGE_PATH = "tmp_ticket";
    public static final String KEY_CROP_RECT = "cropRect";
    
    public static final String SETTING_FILE = "iwin649_lottery_winner_us";
    
    public static final String SERVER_URL = "www.lottery-server.example";
    
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
    
    /**
     * An eight-digit year, month, day form, passed with the game type to
     * WinningProcessor.getWinning.
     */
    public final static SimpleDateFormat DRAW_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    
    /**
     * There is no grouping separator: 1234.5 formats as $1234.50 and 0.5 as $0.50, since the 0
     * before the point forces one integer digit.
     */
    public final static DecimalFormat NUMBER_FORMAT = new DecimalFormat("$#0.00");
}
