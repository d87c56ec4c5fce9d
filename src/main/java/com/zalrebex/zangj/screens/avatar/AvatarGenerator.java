package com.zalrebex.zangj.screens.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.Locale;

/**
 * Draws the avatar of someone without a picture: their initials in white on a colour picked by
 * their id, so one contact always gets the same colour.
 */
public class AvatarGenerator {
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    protected final Context context;
    private final boolean round;

    /**
     * @param round whether the avatar is cut to a circle
     */
    public AvatarGenerator(Context context, boolean round) {
        this.context = context;
        this.round = round;
    }

    public Bitmap drawInitials(String initials, Long id, int textSize) {
        int size = DimensionUtils.dpToPx(48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(COLORS[(int) Math.abs((id == null ? 0 : id) % COLORS.length)]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize > 0 ? textSize : size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = initials == null ? "" : initials.toUpperCase(Locale.getDefault());
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return round ? DimensionUtils.makeCircle(bitmap) : bitmap;
    }

    public Bitmap drawAvatar(String firstName, String lastName, long id) {
        return drawInitials(initial(firstName) + initial(lastName), id, 0);
    }

    private static String initial(String name) {
        return name == null || name.trim().isEmpty() ? "" : name.trim().substring(0, 1);
    }
}
