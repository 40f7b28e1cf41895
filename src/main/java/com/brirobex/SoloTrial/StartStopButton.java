/*
 * A toggle button that reports each click to an optional listener as onChecked or onUnchecked.
 * Because ToggleButton flips its checked state before the click listener runs, isChecked here
 * reflects the new state. With no listener set, a click only toggles the button.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class StartStopButton extends ToggleButton 
{
	interface StartStopListener
	{
		public void onChecked();
		public void onUnchecked();
	}
	
	private StartStopListener listener;
	
	public StartStopButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setupClickListener();
	}

	public StartStopButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setupClickListener();
	}

	public StartStopButton(Context context) 
	{
		super(context);
		setupClickListener();
	}

	private void setupClickListener()
	{
		setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if (listener != null)
				{
					if (isChecked())
						listener.onChecked();
					else
						listener.onUnchecked();
				}
			}
		});
	}
	
	public void setOnStartStopListener(StartStopListener listener)
	{
		this.listener = listener;
	}
}
