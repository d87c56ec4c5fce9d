package com.zalrebex.zangj.smiley;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.enums.FileExtensionType;

/**
 * Static helpers that style the screens' views: links in message text, file icons, the app's
 * colours on buttons, fields and text, and the password field's visibility.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Makes the web addresses of the message text links.
     */
    public static void addLinks(StringBuilder source, Spanned text) {
        if (text instanceof Spannable) {
            Linkify.addLinks((Spannable) text, Linkify.WEB_URLS);
        }
    }

    public static void setFileTypeIcon(ImageView view, FileExtensionType type) {
        view.setImageResource(type == FileExtensionType.AUDIO ? R.drawable.audio_msg : R.drawable.def_imade_tumb);
    }

    /**
     * The button in the colour, and in the disabled colour while it is disabled.
     */
    public static void setButtonColors(Button button, Context context, int colorRes, int disabledColorRes) {
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{ContextCompat.getColor(context, disabledColorRes), ContextCompat.getColor(context, colorRes)});
        ViewCompat.setBackgroundTintList(button, colors);
    }

    public static void styleEditText(EditText editText) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(ContextCompat.getColor(editText.getContext(), R.color.app_main_color)));
    }

    /**
     * Focuses the field with the cursor after its text.
     */
    public static void prepareEditText(EditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

    public static void setPasswordVisible(EditText editText, boolean visible) {
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
    }

    public static void styleText(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.app_main_color));
    }
}
