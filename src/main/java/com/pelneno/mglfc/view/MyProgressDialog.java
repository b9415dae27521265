/*
 * Holds one static, non-cancelable, indeterminate progress dialog with no title; dismiss closes
 * and forgets it, and does nothing when none is held.
 */
package com.pelneno.mglfc.view;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog {

    private static ProgressDialog dialog;

    public static void show(Context context, String msg){
        dialog = ProgressDialog.show(context, null, msg, true, false);
    }

    public static void dismiss(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

}
