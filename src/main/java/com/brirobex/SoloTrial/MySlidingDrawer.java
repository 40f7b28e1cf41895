/*
 * Turns a sliding drawer's closed position into a bottom margin and intercepts touches right of a
 * fixed left band. The margin is read once when the drawer is built. Each measure pass subtracts
 * it from the offered height and writes the result, by reflection, into the base class's private
 * top offset. Interception depends on whether the drawer is open.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

import java.lang.reflect.Field;

public class MySlidingDrawer extends SlidingDrawer {
	public MySlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public MySlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	final float edgeWidth = DeviceUtils.dpToPx(85.0F);
	private int bottomMargin;
	
	private void readAttributes(Context context, AttributeSet attrs)
	{

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MySlider);
		final int bottomMarginDefault = 1000;
		// A missing attribute falls back to 1000, and the cast drops any fractional pixels.
		this.bottomMargin = (int)ta.getDimension(R.styleable.MySlider_bottomMargin, 
    			bottomMarginDefault);
		ta.recycle();
	}	

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int totalHeight =  MeasureSpec.getSize(heightMeasureSpec);
		// For example, a height of 1800 with a margin of 300 sets the offset to 1500. This runs
		// before the base measure so that measure uses the new value.
		setTopOffset(totalHeight - this.bottomMargin);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void setTopOffset(int offset)
	{
		try
		{		
		Field offsetField = SlidingDrawer.class.getDeclaredField("mTopOffset");
		offsetField.setAccessible(true);
		// If the field lookup or write fails, the trace is printed and the old offset stays.
		offsetField.set(this, offset);
		
		}catch(Exception ex){ex.printStackTrace();}
	}

	/* Intercept touches right of the edge area: always when closed, and only
	 * above the content when open. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		boolean bIntercept = false;
		int[] coord = new int[2];
		// coord[1] is the content's top edge in screen pixels, so it can be compared with raw Y.
		this.getContent().getLocationOnScreen(coord);

		if(!isOpened() && event.getRawX() > this.edgeWidth)
		{
			bIntercept=true ;
		}
		else if(isOpened() && event.getRawX() > this.edgeWidth && event.getRawY() < coord[1]) bIntercept=true;
		else bIntercept =  super.onInterceptTouchEvent(event);

		return bIntercept;
	}

}
