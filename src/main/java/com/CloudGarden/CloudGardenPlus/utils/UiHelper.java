/*
 * Static helpers with no shared state; each call builds its own dialog, toast or intent from the
 * given context.
 */
package com.CloudGarden.CloudGardenPlus.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.widget.ConfirmCallbacks;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** Dialogs, short messages and screen starts shared by the add and scene screens. */
public class UiHelper {

    public static MaterialDialog createLoadingDialog(Context context, String message) {
        return LoadingDialogs.createLoadingDialog(context, message);
    }

    /**
     * Makes the same LoadingDialogs call as createLoadingDialog; only the declared return type
     * differs.
     */
    public static Dialog createProgressDialog(Context context, String message) {
        return LoadingDialogs.createLoadingDialog(context, message);
    }

    /**
     * Long toast; showToast below is the same call with the short length.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a dialog with a title, a message and a detail line, each left out when empty, and up
     * to three buttons. The confirm button calls the listener; the other two only close it.
     */
    public static void showMessageDialog(Context context, String title, String message, String detail,
                                         String negativeText, String neutralText,
                                         final ConfirmCallbacks.ActionListener listener, String confirmText) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        // Merges the two texts: "A" and "B" give "A\nB", an empty message gives just the detail,
        // and both empty leave the dialog with no content.
        String content = TextUtils.isEmpty(message) ? detail
                : TextUtils.isEmpty(detail) ? message : message + "\n" + detail;
        if (!TextUtils.isEmpty(content)) {
            builder.content(content);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.negativeText(negativeText);
        }
        if (!TextUtils.isEmpty(neutralText)) {
            builder.neutralText(neutralText);
        }
        // The confirm button is always added, even with empty text, unlike the other two; the
        // listener must be non-null, since onConfirm is called on it directly.
        builder.positiveText(confirmText).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                listener.onConfirm();
            }
        }).show();
    }

    public static void openActivity(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity));
    }

    /** Starts the screen with the intent's extras. */
    public static void openActivity(Context context, Class<?> activity, Intent intent) {
        // setClass replaces any target already on the intent and returns that same intent, so its
        // extras reach the started screen.
        context.startActivity(intent.setClass(context, activity));
    }

    /**
     * Same as the three-argument openActivity.
     */
    public static void openActivityWithIntent(Context context, Class<?> activity, Intent intent) {
        openActivity(context, activity, intent);
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        // Uses the system resources, so the drawable takes the system display metrics rather than
        // the app's.
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }
}
