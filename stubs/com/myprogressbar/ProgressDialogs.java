// Stand-in for the app's small progress-dialog module (com.myprogressbar), which is not served:
// the one called member, written from its callers.
package com.myprogressbar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

public class ProgressDialogs {

    /** Shows a spinner with the message; the user may close it when cancelable. */
    public static Dialog show(Context context, CharSequence message, boolean cancelable,
                              DialogInterface.OnCancelListener cancelListener) {
        return new MaterialDialog.Builder(context).content(message).progress(true, 0)
                .cancelable(cancelable).cancelListener(cancelListener).show();
    }
}
