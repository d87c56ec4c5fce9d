/*
 * Draws a filled bar from the left edge whose width follows a percentage given to setProgress,
 * which invalidates the view so onDraw runs again.
 */
package com.zalrebex.zangj.screens.widget.AudioWaveView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A voice message's wave: the played part (progress, 0 to 100) is filled.
 */
public class AudioWaveView extends View {

    private final Paint paint = new Paint();
    private float progress;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Progress 50 on a 300-pixel-wide view gives a rectangle 150 pixels wide and the view's
        // full height.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
