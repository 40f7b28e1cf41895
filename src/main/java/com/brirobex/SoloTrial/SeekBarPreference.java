package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This class is an extension of the <code>DialogPreference</code> class and
 * allows the user to enter a number through a SeekBar from 0 to a configurable
 * maximum. A simple representation of the currently selected value is always
 * shown and a more detailed explanation of the purpose of the preference can
 * also be shown.
 */
public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView titleView;
	private TextView valueView;
	private Context context;

	private String dialogMessage, valueSuffix;
	/**
	 * Only currentValue is initialised here. The other values come from the styled attributes in
	 * the constructor.
	 */
	private int defaultValue, maxValue, currentValue = 0;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Indices are positions in R.styleable.SeekBarPreference. A missing default falls back
		// to 0 and a missing maximum to 100.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SeekBarPreference, 0, 0);

		try {
			dialogMessage = a.getString(1);
			valueSuffix = a.getString(0);
			defaultValue = a.getInt(2, 0);
			maxValue = a.getInt(3, 100);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;						//build the parent layout with value view and seek bar
		LinearLayout layout =  new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20,10,20,10);
		
		titleView = new TextView(context);
		if(dialogMessage!=null) titleView.setText(dialogMessage);
		layout.addView(titleView);
		
		valueView=new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);				//set txtView cetered
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		layout.addView(valueView, params);
		
		seekBar = new SeekBar(context);		//bind events and tweaks to the seek bar

		seekBar.setOnSeekBarChangeListener(this); 
		seekBar.setMax(this.maxValue);	
		layout.addView(seekBar, new LinearLayout.LayoutParams(															
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The view is rebuilt each time the dialog opens, so it starts from the saved value rather
		// than from a drag that was cancelled.
		if (shouldPersist())
			currentValue = getPersistedInt(defaultValue);

		seekBar.setProgress(currentValue);
		onProgressChanged(seekBar, currentValue, false); // a bar already at 0 reports no change

		return layout;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Max and progress are reapplied on every bind, so the bar matches currentValue even if
		// the range changed.
		seekBar.setMax(this.maxValue);
		seekBar.setProgress(this.currentValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore without persistence the value falls to 0. Otherwise the framework's default
		// object must be an Integer.
		if (restore)
			currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		else
			currentValue = (Integer) defaultValue;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (shouldPersist()) {
			if (which == DialogInterface.BUTTON_POSITIVE) {

				// ChordBtnSize is mirrored into the live settings before saving, so it takes
				// effect without a reread.
				if(this.getKey().equals("ChordBtnSize")){
					SettingsActivity.AppSettings.instance.chordBtnSize=currentValue;
				}

				persistInt(currentValue);
				// Listeners are notified only after the value has been saved.
				callChangeListener(new Integer(currentValue));
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		String t = String.valueOf(value);
		valueView.setText(this.valueSuffix == null ? t : t.concat(this.valueSuffix));
		// currentValue follows the bar live. A cancelled dialog leaves it changed in memory but
		// unsaved until the next open reloads it.
		currentValue = value;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {}
}
