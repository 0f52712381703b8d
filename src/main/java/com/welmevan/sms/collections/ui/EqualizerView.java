/*
 * Draws a row of bars with random heights and redraws them every 80 ms while animating. start and
 * stop flip the flag and invalidate, and each onDraw that draws bars schedules the next frame.
 */
package com.welmevan.sms.collections.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Bars of random height that move while the ringtone plays.
 */
public class EqualizerView extends View {
    private static final long FRAME_MS = 80;
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private Boolean animating = false;
    private int barWidth = 5;
    private int barCount = 20;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(76, 175, 80));
    }

    public void startAnimating() {
        animating = true;
        invalidate();
    }

    public void stopAnimating() {
        animating = false;
        invalidate();
    }

    public Boolean isAnimating() {
        return animating;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setBarCount(int barCount) {
        this.barCount = barCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Once stopped, onDraw returns before scheduling another frame, which ends the redraw
        // loop; a bar count of zero also draws nothing.
        if (!animating || barCount <= 0) {
            return;
        }
        int height = getHeight();
        float step = (float) getWidth() / barCount;
        for (int i = 0; i < barCount; i++) {
            float left = i * step;
            // Each slot is getWidth()/barCount wide; e.g. 200 px and 20 bars give 10 px slots with
            // 4 px bars at the default width of 5. nextInt(height + 1) yields 0 to height, so a
            // bar may be empty or full.
            canvas.drawRect(left, height - random.nextInt(height + 1), left + Math.max(1, barWidth - 1), height, paint);
        }
        postInvalidateDelayed(FRAME_MS);
    }
}
