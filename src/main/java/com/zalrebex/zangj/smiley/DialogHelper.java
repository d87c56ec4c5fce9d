/*
 * Builds and shows the app's alert dialogs and keeps one of them tracked in a static field so that
 * a new dialog closes the old one. Each show method gets its builder from createBuilder, which
 * falls back to the application context and clears the tracked dialog on cancel. It then registers
 * the new dialog through replaceCurrentDialog, which dismisses the previous one, and only after
 * show() sets the window to 330 dp wide and content height. Apart from showCacheSettingsDialog,
 * the show methods do nothing when given a null context.
 */
package com.zalrebex.zangj.smiley;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;

public class DialogHelper {

	/**
	 * Set by replaceCurrentDialog and cleared by dismissCurrentDialog; a dialog closed by one of
	 * its buttons stays here until the next replace or dismiss.
	 */
	private static AlertDialog currentDialog;
	private static final String logTag = DialogHelper.class.getCanonicalName();

    public static AlertDialog.Builder createBuilder(Context activity) {
		// With a null context the builder is made from the application context instead of an
		// activity.
		if (activity == null) {
			activity = ZangiApplication.getContext();
		}
		AlertDialog.Builder builder =
				new AlertDialog.Builder(activity, R.style.CustomAlertDialog);
		builder.setCancelable(true);
        // Cancelling by back press or an outside touch goes through replaceCurrentDialog(null),
        // which dismisses the tracked dialog and leaves the field null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                replaceCurrentDialog(null);
            }
        });
		return builder;
	}

	public static void showMessage(Context activity, int messageResId, boolean cancelable) {
		if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
			builder.setTitle(R.string.titel_zangi);
			builder.setMessage(messageResId);
			builder.setCancelable(cancelable);
			// The listener is empty because an AlertDialog button closes its dialog without one.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			replaceCurrentDialog(dialog);
            dialog.show();
            // The size is set after show() because the window's layout is applied when the dialog
            // is shown, so an earlier setLayout would not hold; 330 dp goes through dpToPx to
            // become pixels.
            dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
	}
	
	public static void showMessageText(Context activity, String messageText, boolean cancelable) {
		if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
			builder.setTitle(R.string.titel_zangi);
			builder.setMessage(messageText);
			builder.setCancelable(cancelable);
            // Unlike showMessage, the OK label is upper-cased here, so a resource reading "Ok"
            // shows as "OK".
            String okbtnText = activity.getString(R.string.ok);
            okbtnText = okbtnText.toUpperCase();
            builder.setPositiveButton(okbtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			replaceCurrentDialog(dialog);
            dialog.show();
            dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
	}

	public static void showConfirm(Context activity, int titleId, int body, int buttonId,
			DialogInterface.OnClickListener onClickListener, boolean cancelable) {

		if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
            // A titleId of 0 gives a dialog with no title, since 0 is never a valid resource id.
            if(titleId != 0) {
                builder.setTitle(titleId);
            }
            builder.setMessage(body);
            builder.setCancelable(cancelable);
            // The caller's listener runs on the only button, whose label comes from buttonId in
            // upper case.
            builder.setPositiveButton(activity.getString(buttonId).toUpperCase(), onClickListener);
			AlertDialog dialog = builder.create();
			replaceCurrentDialog(dialog);
            dialog.show();
            dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
	}

	public static void showTwoButtonDialog(Context activity, int title, int body, int confirm, int cancel,
			OnClickListener onOkListener, OnClickListener onCancelListener, boolean cancelable) {

		if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
			builder.setTitle(title);
			builder.setMessage(body);
			builder.setCancelable(cancelable);
            builder.setPositiveButton(activity.getString(confirm).toUpperCase(), onOkListener);
            builder.setNegativeButton(activity.getString(cancel).toUpperCase(), onCancelListener);
			AlertDialog dialog = builder.create();
			replaceCurrentDialog(dialog);
			
			dialog.show();
            dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
	}

	/**
	 * The platform places buttons by their role, not by the order of these calls.
	 */
	public static void showThreeButtonDialog(Context activity, int title, int body, int confirm, int cancel,
			int neutral, OnClickListener onOkListener, OnClickListener onCancelListener, OnClickListener onNeutralListener,
			boolean cancelable) {

		if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
			builder.setTitle(title);
			builder.setMessage(body);
			builder.setCancelable(cancelable);
            builder.setPositiveButton(activity.getString(confirm).toUpperCase(), onOkListener);
            builder.setNeutralButton(activity.getString(neutral).toUpperCase(), onNeutralListener);
            builder.setNegativeButton(activity.getString(cancel).toUpperCase(), onCancelListener);
			AlertDialog dialog = builder.create();
			replaceCurrentDialog(dialog);
			dialog.show();
			
			if (dialog.getWindow() != null) {
				dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	/**
	 * No buttons are added, so the dialog closes only by cancel when cancelable is true, or
	 * through dismissCurrentDialog or a later replace.
	 */
	public static void showCustomViewDialog(Context activity, int title, CharSequence body, View view, boolean cancelable) {

		if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
			builder.setTitle(title);
			builder.setMessage(body);
			builder.setCancelable(cancelable);
			builder.setView(view);
			AlertDialog dialog = builder.create();
			replaceCurrentDialog(dialog);
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}
	}

    /**
     * Works like showTwoButtonDialog, except that the body is passed as text rather than a
     * resource id.
     */
    public static void showTwoButtonTextDialog(Context activity, int title, String body, int confirm, int cancel,
                                           OnClickListener onOkListener, OnClickListener onCancelListener, boolean cancelable) {

        if (activity != null) {
            AlertDialog.Builder builder = createBuilder(activity);
            builder.setTitle(title);
            builder.setMessage(body);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(activity.getString(confirm).toUpperCase(), onOkListener);
            builder.setNegativeButton(activity.getString(cancel).toUpperCase(), onCancelListener);
            AlertDialog dialog = builder.create();
            replaceCurrentDialog(dialog);

            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }
	
	public static void replaceCurrentDialog(AlertDialog dialog) {
		// The old dialog is dismissed before the field is overwritten; otherwise it would stay
		// open with nothing left tracking it. Passing null only closes the current one.
		dismissCurrentDialog();
		DialogHelper.currentDialog = dialog;
	}
	
	/**
	 * The shown dialog's buttons in the app's colour.
	 */
	public static void styleDialog(AlertDialog dialog) {
		// getButton returns null before show() and for roles the dialog lacks, so this must run on
		// a shown dialog and skips any null button.
		int color = dialog.getContext().getResources().getColor(R.color.app_main_color);
		for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			if (dialog.getButton(which) != null) {
				dialog.getButton(which).setTextColor(color);
			}
		}
	}

	public static AlertDialog getCurrentDialog() {
		return currentDialog;
	}
	
	public static void dismissCurrentDialog() {
		if (currentDialog != null) {
			try {
				// dismiss can throw, for example when the dialog's window is already gone; the
				// error is logged and the field is cleared anyway, so a failed dismissal is not
				// tried again.
				currentDialog.dismiss();
			}
			catch (Exception e) {
				Logger.error(logTag, "Can't dismiss dialog");
			}
			currentDialog = null;
		}
	}

	/**
	 * The context is not null-checked here. StorageOptionsDialog builds the content layout, and it
	 * is given the dialog's buttons once they exist, after show().
	 */
	public static void showCacheSettingsDialog(Context context, Object errorInfo, StorageOptionsDialog.DialogType type, StorageOptionsDialog.ItemClickDelegate delegate) throws Throwable {

        StorageOptionsDialog st = new StorageOptionsDialog(context, errorInfo, delegate, type);
        LinearLayout layout = st.getMainLayout();
        AlertDialog.Builder builder = createBuilder(context);
        builder.setView(layout);
        builder.setCancelable(true);

        // Only CACHE_USAGE_MEDIA_TYPE gets buttons; DATA_STORAGE_TIME gets just a title, and any
        // other type gets neither.
        switch (type) {
            case CACHE_USAGE_MEDIA_TYPE: {
                builder.setTitle(context.getResources().getString(R.string.cache_usage));
                builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), (dialog, which) -> dismissCurrentDialog());
                // The clear label starts as "CLEAR CACHE (" plus formatSize(0L) plus ")", built
                // from upper-cased resource text and a zero byte count.
                builder.setPositiveButton(context.getString(R.string.clear_cache).toUpperCase().concat(" (".concat(ContactUtils.formatSize(0L)).concat(")")), (dialog, which) -> {
                    // The delegate is called only when there is a selection; the dialog is
                    // dismissed either way.
                    if (st.getSelectedItems() != null) {
                        delegate.onSelectionsChanged(st.getSelectedItems());
                    }
                    dismissCurrentDialog();
                });
                break;
            }
            case DATA_STORAGE_TIME: {
                builder.setTitle(context.getResources().getString(R.string.keep_media));
            }break;
        }

        AlertDialog dialog = builder.create();
        replaceCurrentDialog(dialog);
        dialog.show();
        // AlertDialog creates its buttons when shown, so they are fetched here; for
        // DATA_STORAGE_TIME both are null.
        st.setPositiveButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        st.setNegativeButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
