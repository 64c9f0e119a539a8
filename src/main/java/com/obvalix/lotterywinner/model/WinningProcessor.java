/*
 * Scores lottery tickets against published results, and packs a ticket with its image into one
 * file or unpacks it again. getWinning fetches one result line and parses it into a Winning.
 * processWinning(Winning, Ticket) runs the per-draw processWinning over each draw and sums the
 * draw results onto the ticket. The per-draw method marks matched numbers, asks WinningRule for a
 * prize level and checks the extra winning numbers. pack writes a length-prefixed ticket data
 * block followed by image bytes; unPack reads that layout back, restores the ticket and writes the
 * image to its own directory.
 */
package com.obvalix.lotterywinner.model;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WinningProcessor
{
    public static void processWinning(Ticket ticket, Winning winning,
            Draw draw)
    {
        String gameType = ticket.getGame().getGameType();
        Date drawDate = ticket.getDrawDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String strDrawDate = sdf.format(drawDate);

        // Result fields are reset first so that a draw processed again does not keep an earlier
        // level, amount, extra win or grand-prize flag.
        draw.setWon(false);
        draw.setWonExtra(false);
        draw.setWinningLevel(0);
        draw.setWinningAmount(0.0);
        draw.setGrandPrize(false);
        // process winning number; the last number of a draw is the bonus number
        String winningNumber = winning.exportWinningNumber();
        String bonusNumber = winning.getBonusNumber();
        int matchCount = 0;
        boolean matchBonus = false;
        if (draw.getNumbers() != null)
        {
            for (int i = 0; i < draw.getNumbers().size(); i++)
            {
                Number num = draw.getNumbers().get(i);
                num.setMatched(false);
                num.setMatchBonus(false);
                // Every position but the last is a regular number, matched by a substring search
                // anywhere in the exported winning number string.
                if (i < draw.getNumbers().size() - 1)
                {
                    if (winningNumber.indexOf(num.getNum()) >= 0)
                    {
                        matchCount++;
                        num.setMatched(true);
                    }

                }
                // The last position is compared only with the bonus number, and a bonus hit also
                // counts toward matchCount, so five regular hits plus the bonus give matchCount 6
                // with matchBonus true.
                if (i == draw.getNumbers().size() - 1)
                {
                    if (bonusNumber.equals(num.getNum()))
                    {
                        matchCount++;
                        num.setMatched(true);
                        num.setMatchBonus(true);
                        matchBonus = true;
                    }

                }
            }
        }
        Integer winningLevel = WinningRule.getPrizeLevel(gameType, drawDate,
                matchCount, matchBonus);
        if (winningLevel > 0)
        {
            draw.setWon(true);
            draw.setWinningLevel(winningLevel);
            // The free-play flag is changed only here, on a regular win; other draws keep whatever
            // value they already had.
            draw.setFreePlay(false);
            Double winningAmount = winning.getPrize(winningLevel.toString());
            if (winningAmount != null)
            {
                // A powerball level 1 win sets only the grand-prize flag and leaves the amount at
                // 0, so the ticket counts it in grandPrizeCount instead of adding it to the summed
                // amount.
                if ("powerball".equals(gameType) && winningLevel.equals(1))
                {
                    draw.setGrandPrize(true);
                }
                else
                {
                    draw.setWinningAmount(winningAmount);
                }
            }
        }
        // process extra winning
        if (draw.getNumbers() != null
                && winning.getExtraWinningNumbers() != null)
        {
            // The draw's whole exported number string must equal one extra entry; its prize sits
            // in the same map as the level prizes, keyed by that string, and is added on top of
            // any regular amount.
            if (winning.getExtraWinningNumbers().contains(draw.exportNumbers()))
            {
                draw.setWon(true);
                draw.setWonExtra(true);
                Double extraWinningAmount = winning.getPrize(draw.exportNumbers());
                if (extraWinningAmount != null)
                {
                    draw.setWinningAmount(draw.getWinningAmount()
                            + extraWinningAmount);
                }
            }
        }
    }

    public static void processWinning(Winning winning, Ticket ticket)
    {
        // The checked flag stays false while draws are scored and becomes true only after all
        // totals are written.
        ticket.setWinningChecked(false);
        ticket.setWon(false);
        int freePlayCount = 0;
        int grandPrizeCount = 0;
        double winningAmount = 0;
        if (ticket.getDraws() != null)
        {
            Iterator<Draw> iter = ticket.getDraws().iterator();
            while (iter.hasNext())
            {
                Draw draw = iter.next();
                processWinning(ticket, winning, draw);
                if (draw.isFreePlay())
                {
                    freePlayCount++;
                }
                if (draw.isGrandPrize())
                {
                    grandPrizeCount++;
                }
                // Each draw's amount is summed whether or not it won, relying on the reset to 0 in
                // the per-draw method.
                winningAmount = winningAmount + draw.getWinningAmount();
                if (draw.isWon())
                {
                    ticket.setWon(true);
                }
            }
        }
        ticket.setFreePlayCount(freePlayCount);
        ticket.setGrandPrizeCount(grandPrizeCount);
        ticket.setWinningAmount(winningAmount);
        ticket.setWinningChecked(true);
    }

    /**
     * Requests one result line for a game and draw date, parses it into a Winning, and turns any
     * other reply into an exception.
     */
    public static Winning getWinning(String gameType, String drawDate)
            throws Exception
    {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try
        {
            URL url = new URL("http://www.lottery-service.example"
                    + "/fetch_winning.php?gameType=" + gameType + "&drawDate="
                    + drawDate);
            conn = openGetConnection(url);
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            // response fields are separated by '|'
            String line = reader.readLine();
            // A missing line gives an empty array, which falls through to the Access Error branch.
            String[] args = line == null ? new String[0] : line.split("[|]");
            // Expected fields are: 0 game type, 2 winning numbers ending in a two-character bonus,
            // 3 concatenated extra numbers, 4 to 13 prizes for levels 1 to 10, and 14 extra
            // prizes.
            if (args.length > 14 && args[0].equals(gameType))
            {
                Winning winning = new Winning();
                winning.setWinningNumber(args[2].substring(0,
                        args[2].length() - 2));
                winning.setBonusNumber(args[2].substring(args[2].length() - 2));
                List<String> extraWinningNumbers = new ArrayList<String>();
                // Each number takes two characters, so for a game with 6 numbers per draw each
                // extra entry is 12 characters and a 24-character field yields two entries.
                int len = Game.getGame(gameType).getNumberCountEachDraw() * 2;
                for (int i = 0; i < args[3].length(); i = i + len)
                {
                    String num = args[3].substring(i, i + len);
                    extraWinningNumbers.add(num);
                }
                winning.setExtraWinningNumbers(extraWinningNumbers);
                for (int i = 4; i < 14; i++)
                {
                    // Field 4 maps to level 1 and field 13 to level 10; an empty field sets no
                    // prize for that level.
                    Integer level = i - 3;
                    if (args[i].length() > 0)
                    {
                        winning.setPrize(level.toString(),
                                Double.valueOf(args[i]));

                    }
                }
                // extra prizes as space separated "numbers:amount" entries
                String[] powerballExtra = args[14].split(" ");
                if (powerballExtra != null)
                {
                    for (String element : powerballExtra)
                    {
                        // Requiring p > 0 skips entries with no colon or nothing before it, such
                        // as empty strings left by repeated spaces.
                        int p = element.indexOf(':');
                        if (p > 0)
                        {
                            String s_num = element.substring(0, p);
                            winning.setPrize(s_num,
                                    Double.valueOf(element.substring(p + 1)));
                        }
                    }

                }
                return winning;
            }
            else if (args.length == 1)
            {
                // A reply of a single field carries the service's error text, which becomes the
                // exception message.
                throw new Exception(args[0]);
            }
            else
            {
                throw new Exception("Access Error!");
            }

        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Compares canonical paths so that ".." segments are resolved; the appended separator keeps a
     * base of test2 from accepting a sibling such as test2x that merely shares the prefix.
     */
    private static boolean isInside(File base, File f) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Builds a GET connection that sends no body; it connects when the caller asks for the input
     * stream.
     */
    private static HttpURLConnection openGetConnection(URL url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "text/html");
        return conn;

    }

    public static void pack(Ticket ticket) throws Exception
    {
        // The ticket number is set before export so that the exported data and both file names use
        // the same value.
        ticket.setTicketNo("TESTONLY");
        String data = ticket.exportData();
        // getBytes uses the platform default charset, and unPack decodes with new String(b), so
        // both sides need the same default encoding.
        byte[] b = data.getBytes();
        int l = b.length;
        DataOutputStream out = null;
        String output = "C:\\UserData\\test\\" + ticket.getTicketNo() + ".lwd";
        String imagePath = "C:\\UserData\\test\\" + ticket.getTicketNo();
        try
        {
            out = new DataOutputStream(new FileOutputStream(new File(output)));
            // length-prefixed ticket data followed by the raw image bytes
            out.writeInt(l);
            out.write(b);
            File f = new File(imagePath);
            // The image is optional; without a file at imagePath the packed file holds only the
            // length and the ticket data.
            if (f.exists())
            {
                FileInputStream in = new FileInputStream(f);
                try
                {
                    int length = 0;
                    byte[] buf = new byte[2048];

                    while ((length = in.read(buf)) >= 0)
                    {
                        out.write(buf, 0, length);
                    }
                }
                finally
                {
                    in.close();
                }

            }
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    public static Ticket unPack(InputStream in) throws Exception
    {
        DataInputStream input = null;
        FileOutputStream fout = null;
        try
        {
            input = new DataInputStream(in);
            // The four-byte big-endian length written by pack tells how many bytes of ticket data
            // come before the image.
            int length = input.readInt();
            byte[] b = new byte[length];
            for (int i = 0; i < b.length; i++)
            {
                b[i] = input.readByte();
            }
            Ticket ticket = new Ticket();
            ticket.importData(new String(b));
            // The ticket number read from the data names the output file, so it must resolve
            // inside the target directory before anything is written.
            File f = new File(new File("C:\\UserData\\test2\\"), ticket.getTicketNo());
            if (!isInside(new File("C:\\UserData\\test2\\"), f))
            {
                throw new IOException("Invalid ticket number: "
                        + ticket.getTicketNo());
            }
            fout = new FileOutputStream(f);
            int l = 0;
            byte[] buf = new byte[2048];
            // Everything after the ticket data is the image, copied in 2048-byte chunks until read
            // returns -1 at end of stream.
            while ((l = in.read(buf)) >= 0)
            {
                fout.write(buf, 0, l);
            }
            return ticket;
        }
        finally
        {
            if (fout != null)
            {
                fout.close();
            }
            if (input != null)
            {
                input.close();
            }
        }
    }

}
