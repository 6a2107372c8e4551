/*
 * Draws a faint full ring and, while spinning, a 90-degree white arc that moves round it. spin
 * sets a flag and redraws. Each onDraw then moves the arc on and schedules the next frame, until
 * stopSpinning clears the flag and resets the angle.
 */
package com.zaltedor.antivirus.security.android.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A wheel whose arc turns round its rim, without end, while a task runs.
 */
public class ProgressWheel extends View {

    /**
     * With a frame about every 16 ms, one full turn takes 360 / 8 = 45 frames, about 720 ms.
     */
    private static final int SPIN_STEP_DEGREES = 8;
    private static final int FRAME_DELAY_MS = 16;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean isSpinning = false;
    private int startAngle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x44FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.WHITE);
    }

    public void spin() {
        isSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        isSpinning = false;
        // Reset so the next spin starts again from the top.
        startAngle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rect is inset by half the stroke, so the stroke lies inside the view and is not
        // clipped at its edges.
        float inset = rimPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (isSpinning) {
            // Angle 0 of drawArc is at 3 o'clock, so the -90 puts the arc's start at 12 o'clock
            // when startAngle is 0.
            canvas.drawArc(bounds, startAngle - 90, 90, false, barPaint);
            // The modulo keeps the angle between 0 and 352, in steps of 8.
            startAngle = (startAngle + SPIN_STEP_DEGREES) % 360;
            // This keeps the animation going; once isSpinning is false, the next onDraw skips this
            // branch and the loop ends.
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
