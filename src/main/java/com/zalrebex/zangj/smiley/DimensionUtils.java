package com.zalrebex.zangj.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;

import java.util.Locale;

/**
 * Static helpers of the screens: dp to pixels, the screen's size, numbers and names as shown, and
 * the shaping of avatar and background bitmaps.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * ZangiApplication.getContext().getResources().getDisplayMetrics().density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int toPx(int dp) {
        return dpToPx(dp);
    }

    public static int toPixels(int dp) {
        return dpToPx(dp);
    }

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int convertDimension(float dp, Resources resources) {
        return Math.round(dpToPx(resources, dp));
    }

    /**
     * Width and height of the window's display, without the system bars.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Width and height of the whole display.
     */
    public static int[] getRealScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    /**
     * The longer side of the whole display in pixels.
     */
    public static int getDisplaySize(Context context) {
        int[] size = getRealScreenSize(context);
        return Math.max(size[0], size[1]);
    }

    /**
     * An international number's digits grouped as its country writes them, without the plus
     * ("37491123456" gives "374 91 123456"); what can't be read comes back as it is.
     */
    public static String formatNumber(String number) {
        String formatted = formatPhoneNumber(number);
        return formatted.startsWith("+") ? formatted.substring(1) : formatted;
    }

    /**
     * An international number with its plus and its groups ("+374 91 123456"); what can't be
     * read comes back as it is.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = normalizeDigits(number).replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return number;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse("+" + digits, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * A calling code's digits, without plus or spaces.
     */
    public static String formatPhoneCode(String code) {
        return code == null ? "" : normalizeDigits(code).replaceAll("[^0-9]", "");
    }

    /**
     * Digits of any script as ASCII digits; other characters stay.
     */
    public static String normalizeDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int digit = Character.digit(c, 10);
            result.append(Character.isDigit(c) && digit >= 0 ? (char) ('0' + digit) : c);
        }
        return result.toString();
    }

    /**
     * The number as the call-out service dials it: its digits only.
     */
    public static String toCallOutNumber(String number) {
        return normalizeDigits(number).replaceAll("[^0-9]", "");
    }

    public static String formatName(String name) {
        return name == null ? "" : name.trim();
    }

    public static boolean hasNoSpaces(String text) {
        return text != null && !text.matches("(?s).*\\s.*");
    }

    /**
     * Shows the text with each occurrence of the query, in any case, in the app's colour.
     */
    public static void setHighlightedText(TextView view, CharSequence text, String query, TextView.BufferType type) {
        if (text == null) {
            text = "";
        }
        SpannableString spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(query)) {
            String lower = text.toString().toLowerCase(Locale.getDefault());
            String needle = query.toLowerCase(Locale.getDefault());
            int color = view.getResources().getColor(R.color.app_main_color);
            for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                spannable.setSpan(new ForegroundColorSpan(color), at, at + needle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable, type);
    }

    /**
     * The bitmap cut to the largest centred circle; null stays null.
     */
    public static Bitmap makeCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /**
     * A blurred copy: scaled down by the radius and smoothly back up.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 2) {
            return bitmap;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / radius), Math.max(1, bitmap.getHeight() / radius), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A plain flag in place of the country's: a grey card with the country's letters.
     */
    public static Bitmap getFlagBitmap(String iso) {
        int width = dpToPx(32);
        int height = dpToPx(22);
        Bitmap flag = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flag);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(iso == null ? "" : iso.toUpperCase(Locale.ROOT), width / 2f, height * 0.65f, paint);
        return flag;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static long toSeconds(long millis) {
        return millis / 1000;
    }
}
