package com.CloudGarden.CloudGardenPlus.community.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The dialogs shown while a request runs, and a plain message dialog. A loading dialog shows its
 * text as the title beside a spinner, so setTitle changes what it reads.
 */
public class LoadingDialogs {

    public static MaterialDialog createLoadingDialog(Context context, String message) {
        return new MaterialDialog.Builder(context).title(message).progress(true, 0).build();
    }

    public static MaterialDialog create(Context context, String message) {
        return createLoadingDialog(context, message);
    }

    public static MaterialDialog createLoading(Context context, String message) {
        return createLoadingDialog(context, message);
    }

    public static MaterialDialog createMessageDialog(Context context, String title, String message) {
        return new MaterialDialog.Builder(context).title(title).content(message)
                .positiveText(android.R.string.ok).build();
    }
}
