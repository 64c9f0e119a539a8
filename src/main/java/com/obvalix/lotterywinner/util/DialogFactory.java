/*
 * Shows alert dialogs whose message comes either from a string resource id or from text. Each
 * resource-id overload looks up the string and delegates to its text counterpart, so both paths
 * build the same dialog. The plain form only dismisses on OK; the listener form passes the OK
 * press to the caller and can add a Cancel button that just dismisses.
 */
package com.obvalix.lotterywinner.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.obvalix.lotterywinnerus.R;

public class DialogFactory
{

  public static void showMessage(Context ctx, int resId)
  {
    Resources res = ctx.getResources();
    String msg = res.getString(resId);
    showMessage (ctx, msg);
  }

  public static void showMessage(Context ctx, String msg)
  {
    String labelOK = ctx.getResources().getString(R.string.label_OK);

    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    // Cancelable, so the back key also dismisses, and OK here does nothing but cancel the dialog.
    builder.setMessage(msg).setCancelable(true).setPositiveButton(labelOK, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public static void showMessage(Context ctx, int msgId, boolean cancelButton, DialogInterface.OnClickListener clickListener)
  {
    Resources res = ctx.getResources();
    String msg = res.getString (msgId);
    showMessage (ctx, msg, cancelButton, clickListener);
  }

  public static void showMessage(Context ctx, String msg, boolean cancelButton, DialogInterface.OnClickListener clickListener)
  {
    Resources res = ctx.getResources();
    String labelOK = res.getString(R.string.label_OK);
    String labelCancel = res.getString(R.string.label_cancel);

    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setCancelable(true);

    // Buttons and message are set on the created dialog rather than on the builder.
    AlertDialog dialog = builder.create();
    // The caller's clickListener receives only the OK press.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, labelOK, clickListener);

    // With cancelButton false the dialog offers OK alone.
    if (cancelButton) {
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, labelCancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.cancel();
        }
      });
    }

    dialog.setMessage(msg);
    dialog.show();
  }
  
}
