/*
 * Draws a horizontal track with two thumbs that the user drags to pick a sub-range of a numeric
 * interval. Positions are kept as fractions from 0 to 1. They are turned into screen x for drawing
 * and touch, and back into values of the bounds' number type for the listener. The min fraction
 * never exceeds the max: the setters push the other thumb along, and a dragged thumb stops at the
 * other one. A touch grabs the nearer thumb and moves it with each move event. It reports the
 * values on release, or on every move when notifyWhileDragging is set.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum.
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Told the selected values while a thumb is dragged (if enabled) and when it is released.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(T min, T max);
	}

	private final T absMin, absMax;
	private final double absMinValue, absMaxValue;
	private double normalizedMin = 0d, normalizedMax = 1d;
	private final float thumbRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	// 0 = no thumb, 1 = min thumb, 2 = max thumb
	private int pressedThumb = 0;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absMin = absoluteMinValue;
		absMax = absoluteMaxValue;
		absMinValue = absMin.doubleValue();
		absMaxValue = absMax.doubleValue();
		// The radius is 14 dp converted to pixels, for example 28 px at density 2. It also pads
		// both ends of the track.
		thumbRadius = 14 * context.getResources().getDisplayMetrics().density;
	}

	public void setSelectedMinValue(T value) {
		normalizedMin = toNormalized(value);
		if (normalizedMin > normalizedMax)
			normalizedMax = normalizedMin;
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = toNormalized(value);
		if (normalizedMax < normalizedMin)
			normalizedMin = normalizedMax;
		invalidate();
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double toNormalized(T value) {
		// Equal bounds give 0 instead of dividing by zero. Values outside the bounds are clamped,
		// so 150 within 0..100 gives 1.
		if (absMaxValue == absMinValue)
			return 0d;
		return Math.max(0d, Math.min(1d, (value.doubleValue() - absMinValue) / (absMaxValue - absMinValue)));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double v = absMinValue + normalized * (absMaxValue - absMinValue);
		Number n;
		// The result takes absMin's type so that the cast to T holds. For example, Integer bounds
		// 0..100 and fraction 0.255 give 25.5, which rounds to 26.
		if (absMin instanceof Double)
			n = v;
		else if (absMin instanceof Float)
			n = (float)v;
		else if (absMin instanceof Long)
			n = Math.round(v);
		else
			n = (int)Math.round(v);
		return (T)n;
	}

	private float toScreenX(double normalized) {
		// With width 200 and radius 14 the usable span is 172, so fraction 0.5 maps to x = 14 + 86
		// = 100.
		return (float)(thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		float width = getWidth() - 2 * thumbRadius;
		// When the width leaves no span, such as before layout, any touch maps to 0.
		if (width <= 0)
			return 0d;
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);
		// The height is the thumb diameter plus one, reduced if the parent allows less; the width
		// is 200 when the parent leaves it unconstrained.
		int height = (int)(thumbRadius * 2 + 1);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float minX = toScreenX(normalizedMin), maxX = toScreenX(normalizedMax);
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(minX, y, maxX, y, paint);
		canvas.drawCircle(minX, y, thumbRadius, paint);
		canvas.drawCircle(maxX, y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// the nearer thumb is taken; at equal distance the side of the touch decides
				float x = event.getX();
				float minDist = Math.abs(x - toScreenX(normalizedMin));
				float maxDist = Math.abs(x - toScreenX(normalizedMax));
				// Equal distances with the touch left of the min thumb can only mean the thumbs
				// overlap. A touch on the left then takes the min thumb and one on the right takes
				// the max.
				pressedThumb = minDist < maxDist || (minDist == maxDist && x < toScreenX(normalizedMin)) ? 1 : 2;
				setPressed(true);
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				trackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != 0) {
					trackTouch(event);
					if (notifyWhileDragging)
						notifyListener();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pressedThumb != 0) {
					trackTouch(event);
					pressedThumb = 0;
					setPressed(false);
					notifyListener();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancel ends the drag without notifying, and the thumb stays where it was last
				// moved.
				pressedThumb = 0;
				setPressed(false);
				break;
		}
		return true;
	}

	// the dragged thumb stops at the other one
	private void trackTouch(MotionEvent event) {
		double n = toNormalized(event.getX());
		if (pressedThumb == 1)
			normalizedMin = Math.min(n, normalizedMax);
		else
			normalizedMax = Math.max(n, normalizedMin);
		invalidate();
	}

	private void notifyListener() {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(toValue(normalizedMin), toValue(normalizedMax));
	}
}
