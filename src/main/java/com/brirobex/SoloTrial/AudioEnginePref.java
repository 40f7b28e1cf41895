/*
 * Shows a dialog preference with three clickable rows, each holding a radio button, that picks
 * audio engine 1, 2 or 3. When the dialog view is built, the row for the current AppSettings
 * engine is clicked in code, so the shared listener checks its radio and records it in
 * selectedEngine. Only a positive close writes selectedEngine back, first into AppSettings and
 * then into shared preferences under "AudioEngineV3".
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

public class AudioEnginePref extends DialogPreference {
	/**
	 * Kept from the constructor so onDialogClosed can open the default shared preferences.
	 */
	private Context context;
	/**
	 * Engine number set by the last row click (1, 2 or 3); it is written out only if the dialog
	 * closes with a positive result.
	 */
	private int selectedEngine;

	public AudioEnginePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AudioEnginePref(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected View onCreateDialogView() {
		View layout = super.onCreateDialogView();

		final View layout1 = layout.findViewById(R.id.AERelativeLayout1);
		final View layout2 = layout.findViewById(R.id.AERelativeLayout2);
		final View layout3 = layout.findViewById(R.id.AERelativeLayout3);

		final RadioButton radio1 = (RadioButton) layout.findViewById(R.id.radio_btn1);
		final RadioButton radio2 = (RadioButton) layout.findViewById(R.id.radio_btn2);
		final RadioButton radio3 = (RadioButton) layout.findViewById(R.id.radio_btn3);

		// Clears all three radios before checking the clicked row's one, so exactly one radio
		// stays checked after a row click.
		class EngineRadioClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Select the radio button
				radio1.setChecked(false);
				radio2.setChecked(false);
				radio3.setChecked(false);

				if (v == layout1) {
					radio1.setChecked(true);
					selectedEngine = 1;
				} else if (v == layout2) {
					radio2.setChecked(true);
					selectedEngine = 2;
				} else if (v == layout3) {
					radio3.setChecked(true);
					selectedEngine = 3;
				}
			}
		}

		EngineRadioClickListener listener = new EngineRadioClickListener();
		layout1.setOnClickListener(listener);
		layout2.setOnClickListener(listener);
		layout3.setOnClickListener(listener);

		// Replaying a click on the stored engine's row reuses the listener to check its radio and
		// preset selectedEngine.
		switch (SettingsActivity.AppSettings.instance.audioEngineVersion) {
		case 1:
			layout1.performClick();
			break;
		case 2:
			layout2.performClick();
			break;
		case 3:
			layout3.performClick();
			break;
		}

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// Set before the change is stored, so a listener that re-initialises audio sees the new engine.
			SettingsActivity.AppSettings.instance.audioEngineVersion = selectedEngine;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("AudioEngineV3", selectedEngine);
			// commit() stores the value synchronously, before the method returns.
			editor.commit();
		}
	}
}
