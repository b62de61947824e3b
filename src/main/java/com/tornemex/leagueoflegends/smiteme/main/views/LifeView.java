/*
 * Draws a health bar: a black background, a red fill proportional to current over maximum health,
 * and black dividers every 100 health. The fragment's drain thread calls update, which stores the
 * value and schedules a redraw.
 */
package com.tornemex.leagueoflegends.smiteme.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class LifeView extends View {
    private final static boolean D = false;
    private final static String TAG = "LifeView";

    /**
     * A 3500-health bar gets 34 dividers, at 100 through 3400.
     */
    private final static int HEALTH_DIVISION = 100;
    private final static int HEALTH_DIVISION_WIDTH = 2;

    private final Paint paint = new Paint();

    private int MAX_HEALTH;

    private int currentHealth;
    private int width;
    private int height;

    public LifeView(Context context, int maxhealth) {
        super(context);
        MAX_HEALTH = maxhealth;
        currentHealth = maxhealth;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Every measure pass refills the bar, which then stays full until the next update.
        currentHealth = MAX_HEALTH;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // background in black
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, height, paint);

        // draws the life in red
        paint.setColor(Color.RED);
        // All operands are int, so this gives the floored width * currentHealth / MAX_HEALTH;
        // width 1000 at 2600 of 5250 health gives 495 pixels.
        int pixels = Math.round((Math.round(width * currentHealth / MAX_HEALTH * 100000) / 100000));
        canvas.drawRect(0, 0, pixels, height, paint);

        // draws bars to split the life in divisions in black
        paint.setColor(Color.BLACK);
        for (int i = HEALTH_DIVISION; i < MAX_HEALTH; i += HEALTH_DIVISION) {
            int div_line = Math.round((Math.round(width * i / MAX_HEALTH * 100000) / 100000));
            canvas.drawRect(div_line, 0, div_line + HEALTH_DIVISION_WIDTH, height, paint);
        }
    }

    public void update(int health) {
        currentHealth = health;
        postInvalidate(); // callable from a non-UI thread
    }
}
