/*
 * Turns a match result into a prize level through a per-game lookup table. getPrizeLevel picks the
 * matrix registered for the game type, indexes it by match count and bonus flag, and returns 0
 * when no table exists for that game type.
 */
package com.obvalix.lotterywinner.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WinningRule
{
    // indexed by [matched count][bonus matched ? 1 : 0], value is the prize level
    private static int WINNING_MATRIX_MEGA[][] =
        {
            {
                0, 0
            },
            {
                0, 9
            },
            {
                0, 8
            },
            {
                7, 6
            },
            {
                5, 4
            },
            {
                3, 2
            },
            {
                0, 1
            }
        };

    private static int WINNING_MATRIX_POWERBALL[][] =
        {
            {
                0, 0
            },
            {
                0, 9
            },
            {
                0, 8
            },
            {
                7, 6
            },
            {
                5, 4
            },
            {
                3, 2
            },
            {
                0, 1
            }
        };
    /**
     * Keys are the same game type strings that processWinning compares against, such as
     * "powerball".
     */
    private static Map<String, int[][]> MATRIX_MAP = new HashMap<String, int[][]>();
    static
    {
        MATRIX_MAP.put("mega", WINNING_MATRIX_MEGA);
        MATRIX_MAP.put("powerball", WINNING_MATRIX_POWERBALL);
    }

    public static Integer getPrizeLevel(String gameType, Date drawDate,
            int nCount, boolean bonus)
    {
        int matrix[][] = MATRIX_MAP.get(gameType);
        if (matrix != null)
        {
            // For example, matchCount 5 with the bonus reads matrix[5][1], which is level 2, while
            // 5 without the bonus reads matrix[5][0], which is level 3.
            return matrix[nCount][bonus ? 1 : 0];
        }
        return 0;

    }

}
