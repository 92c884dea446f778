/*
 * Wraps AlertDialog.Builder in one static call. It shows a titled message with two buttons and
 * reports the pressed button to a single delegate, as a string tag plus the button code.
 */
package com.velvatia.blurimage.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogUtils {

    /**
     * The yes button calls the delegate with "ok", the other button with "cancel".
     */
    public static void showAlertDialog(Context context, String title, String message, String yes,
                                       String cancel, boolean cancelable, final Idelegate delegate) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.callBack("ok", which);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.callBack("cancel", which);
                    }
                })
                .show();
    }
}
