/*
 * Two static helpers: one copies the temporary ticket image from app-private storage into a
 * lotterywinnerus folder on external storage, naming it after the ticket number; the other returns
 * the lowercase hex MD5 digest of a string.
 */
package com.obvalix.lotterywinner.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obvalix.lotterywinner.Constants;
import com.obvalix.lotterywinner.model.Ticket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemHelper
{
  private static final String TAG = "SystemHelper";
  
  public static void saveTicketImage(Context ctx, Ticket ticket)
  {
    File sdCard = Environment.getExternalStorageDirectory();
    File dir = new File(sdCard.getAbsolutePath() + "/lotterywinnerus");
    // For ticket number 42 the target is <external storage>/lotterywinnerus/42.png; the folder is
    // not created here, so it must already exist.
    File file = new File(dir, ticket.getTicketNo() + ".png");

    FileOutputStream fos = null;
    FileInputStream fin = null;

    try
    {
      fos = new FileOutputStream(file);
      fin = ctx.openFileInput(Constants.TMP_TICKET_IMAGE_PATH);

      byte[] b = new byte[2048];
      int i;

      // Copies in 2048-byte chunks, writing only the i bytes actually read, until read returns -1
      // at end of stream.
      while ((i = fin.read(b)) >= 0)
      {
        fos.write(b, 0, i);
      }

    }
    catch (Exception e)
    {
      // Any failure is only logged by exception class and the method returns normally, so a
      // partial file may remain.
      Log.d(TAG, e.getClass().toString());
    }
    finally
    {
      // Each stream is closed separately so a failing close cannot skip the other.
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
        }
      }
      if (fin != null)
      {
        try
        {
          fin.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  public final static String md5(final String s)
  {
    final String MD5 = "MD5";
    try
    {
      MessageDigest digest = MessageDigest.getInstance(MD5);
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++)
      {
        // Masking with 0xFF turns a negative byte such as -1 into ff, and padding turns 0xa into
        // 0a, so the result is always 32 hex characters.
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
    }
    // Reached only when MD5 is unavailable.
    return "";
  }
}
