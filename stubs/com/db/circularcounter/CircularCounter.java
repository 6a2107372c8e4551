// Stand-in for the CircularCounter library view: three value rings with the first value written in the centre.
package com.db.circularcounter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** Draws a filled circle, three concentric arcs and the first value with its unit. */
public class CircularCounter extends View {
	private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint[] rings = new Paint[3];
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint metric = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] values = new int[3];
	private final RectF box = new RectF();
	private String metricText = "%";
	private int range = 100;

	public CircularCounter(Context context) {
		this(context, null);
	}

	public CircularCounter(Context context, AttributeSet attrs) {
		super(context, attrs);
		circle.setColor(Color.TRANSPARENT);
		for (int i = 0; i < 3; i++) {
			rings[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			rings[i].setStyle(Paint.Style.STROKE);
			rings[i].setStrokeWidth(dp(8));
		}
		text.setTextAlign(Paint.Align.CENTER);
		metric.setTextAlign(Paint.Align.CENTER);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularMeter);
		int color = a.getColor(R.styleable.CircularMeter_textColor, Color.WHITE);
		text.setColor(color);
		metric.setColor(color);
		text.setTextSize(a.getDimension(R.styleable.CircularMeter_textSize, dp(32)));
		metric.setTextSize(a.getDimension(R.styleable.CircularMeter_metricSize, dp(14)));
		String font = a.getString(R.styleable.CircularMeter_typeface);
		if (font != null) {
			Typeface face = Typeface.createFromAsset(context.getAssets(), font);
			text.setTypeface(face);
			metric.setTypeface(face);
		}
		String unit = a.getString(R.styleable.CircularMeter_metricText);
		if (unit != null) {
			metricText = unit;
		}
		range = Math.max(1, a.getInt(R.styleable.CircularMeter_range, 100));
		a.recycle();
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public CircularCounter setFirstWidth(float width) {
		rings[0].setStrokeWidth(width);
		return this;
	}

	public CircularCounter setFirstColor(int color) {
		rings[0].setColor(color);
		return this;
	}

	public CircularCounter setSecondWidth(float width) {
		rings[1].setStrokeWidth(width);
		return this;
	}

	public CircularCounter setSecondColor(int color) {
		rings[1].setColor(color);
		return this;
	}

	public CircularCounter setThirdWidth(float width) {
		rings[2].setStrokeWidth(width);
		return this;
	}

	public CircularCounter setThirdColor(int color) {
		rings[2].setColor(color);
		return this;
	}

	/** Sets the colour of the circle behind the rings, not of the view. */
	@Override
	public void setBackgroundColor(int color) {
		circle.setColor(color);
		invalidate();
	}

	public void setValues(int first, int second, int third) {
		values[0] = first;
		values[1] = second;
		values[2] = third;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		canvas.drawCircle(cx, cy, r, circle);
		for (int i = 0; i < 3; i++) {
			float half = rings[i].getStrokeWidth() / 2;
			r -= half;
			box.set(cx - r, cy - r, cx + r, cy + r);
			float sweep = 360f * Math.max(0, Math.min(values[i], range)) / range;
			canvas.drawArc(box, -90, sweep, false, rings[i]);
			r -= half;
		}
		float y = cy - (text.descent() + text.ascent()) / 2;
		canvas.drawText(String.valueOf(values[0]), cx, y, text);
		canvas.drawText(metricText, cx, y + metric.getTextSize() + metric.descent(), metric);
	}
}
