/*
 * Draws the current bet count as white bold text centred on the button's face. setBadgeCount
 * stores the number and copies it into the content description, then invalidate makes onDraw paint
 * it over the superclass's drawing.
 */
package com.melviza.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * Bet slip button that shows the number of bets on its face.
 */
public class FloatingActionButtonBadge extends FloatingActionButton {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeCount = 0;

    public FloatingActionButtonBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        setContentDescription(String.valueOf(count));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text size follows the view height: a 100 px tall button gets 40 px text.
        textPaint.setTextSize(getHeight() / 2.5f);
        // Ascent is negative, so subtracting ascent and descent centres the glyphs vertically.
        canvas.drawText(String.valueOf(badgeCount), getWidth() / 2f,
                (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
