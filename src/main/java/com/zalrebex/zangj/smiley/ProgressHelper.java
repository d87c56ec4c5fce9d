package com.zalrebex.zangj.smiley;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A utility class to ease the use of {@link ProgressDialog}.
 *
 */
public class ProgressHelper {

    /**
     * Only one dialog is tracked at a time, and showing a new one replaces it.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Displays a progress dialog.
     *
     * @param context The context to display the dialog in.
     * @param title The dialog title text
     * @param message The progress dialog text
     * @param show Whether the progress is indeterminate
     */
    public static void showProgress(Context context, CharSequence title, CharSequence message,
                                    boolean show) {
        showProgress(context, title, message, show, false, null);
    }

    /**
     * A more flexible method for showing a progress dialog.
     *
     * @param context The context to display the dialog in.
     * @param title The dialog title text
     * @param message The progress dialog text
     * @param show Whether the progress is indeterminate
     * @param cancelable If false, then the dialog cannot be cancelled by the user.
     * @param cancelListener Called in response to user cancellation (e.g. pressing the back key).
     */
    public static void showProgress(Context context, CharSequence title, CharSequence message,
                                    boolean show, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        // A null context leaves any current dialog untouched.
        if (context == null) {
            return;
        }

        // Closes the previous dialog first, so it is not left showing once the reference is
        // overwritten.
        dismissProgress();
        progressDialog = ProgressDialog.show(context, title, message, show, cancelable, cancelListener);
        setProgressDialog(progressDialog);
    }

    private static void setProgressDialog(ProgressDialog progressDialog) {
        ProgressHelper.progressDialog = progressDialog;
    }

    /**
     * Clears currently showing progress dialog
     */
    public static void dismissProgress() {
        // The reference is cleared after dismissal, so repeated calls do nothing further.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
