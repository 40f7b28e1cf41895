/*
 * Edits a chord's name, group and six-string signature taken from intent extras, then either
 * inserts it as a new chord or updates the row given by RowId in ChordDatabase. Each string has a
 * spinner whose positions map to signature characters; any spinner change rebuilds the whole
 * signature and redraws ChordImage. Saving is blocked while the "solo.chords.custom" product is
 * still purchasable: the purchase screen opens instead and the editor stays open.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public class ChordEditorActivity extends BaseActivity
{
	/**
	 * Group choices in spinner order; the group spinner's position indexes this array, and "X" at
	 * position 0 is the default group.
	 */
	public static final String[] NOTE_NAMES = {"X", "A", "Ab", "A#", "B", "Bb", "C", "C#", "D", "Db", "D#", "E", "Eb", "F", "F#", "G", "Gb", "G#"};

	int activityType;
	ChordImage chordImage;
	String chordName;
	String signature;
	String group;
	long rowId;
	Button replaceButton;
	Button saveAsButton;
	private PurchaseManager purchaseManager = PurchaseManager.INSTANCE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chord_editor);

		chordImage = (ChordImage) findViewById(R.id.chordViewImg);
		
		// get activity type and chord information
		Intent intent = getIntent();
		// Without an activity type the editor acts as add-new: no replace button, and the save-as
		// button reads Save.
		activityType = intent.getIntExtra("Activity Type", R.id.menu_chord_add_new);
		rowId = intent.getLongExtra("RowId", 0);
		signature = intent.getStringExtra("Signature");
		group = intent.getStringExtra("Group");
		chordName = intent.getStringExtra("ChordName");

		// Defaults keep later code free of null; an empty name leaves both save buttons disabled
		// until text is typed.
		if (signature == null) signature = "x00000";
		if (chordName == null) chordName = "";
		if (group == null) group = "X";

		View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		};

		// set up buttons
		Button cancel = (Button)findViewById(R.id.chord_edt_cancel);
		cancel.setOnClickListener(cancelListener);
		replaceButton = (Button) findViewById(R.id.chord_edt_replace);
		saveAsButton = (Button) findViewById(R.id.chord_edt_save_as);
		saveAsButton.setOnClickListener(new SaveAsClickListener());

		if (activityType == R.id.menu_chord_add_new) {
			replaceButton.setVisibility(View.GONE);
			saveAsButton.setText(R.string.save);
		}
		else {
			replaceButton.setOnClickListener(new ReplaceClickListener());
		}

		// These run after the buttons are found because setupNameField enables or disables them.
		setupNameField();
		setupGroupSpinner();
		setupStringSpinners();
	}

	private void setupNameField() {
		final EditText nameField = (EditText) findViewById(R.id.chord_edt_name);
		nameField.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // On enter key down, hide the keyboard and take the entered name
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		        	  InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        	  inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

		        	  chordName = nameField.getText().toString();
		        	  return true;
		        }
		        return false;
		    }
		});
		// Single-character inputs b and # become the flat and sharp signs, and any apostrophe in
		// the input becomes a backtick; longer pasted text containing b or # is kept as is.
		nameField.setFilters(new InputFilter[] {
			new InputFilter() {
	            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	            	if (source.equals("b"))
	            		return "\u266D";
	            	if (source.equals("#"))
	            		return "\u266F";

	            	String s = source.toString();
	            	int index = s.indexOf("'");
	            	if (index != -1)
	            		return s.replace("'", "`");

	            	return source;
	            }
	        }
		});
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit updates chordName, so the name is captured even without the enter
				// key; both save buttons follow whether the name is empty.
				chordName = nameField.getText().toString();
				replaceButton.setEnabled(s.length() > 0);
				saveAsButton.setEnabled(s.length() > 0);
			}
		});
		// Shows the incoming name and sets both buttons to match it.
		nameField.setText(chordName);
		replaceButton.setEnabled(chordName.length() > 0);
		saveAsButton.setEnabled(chordName.length() > 0);
	}

	private void setupGroupSpinner() {
		Spinner groupSpinner = (Spinner) ChordEditorActivity.this.findViewById(R.id.chord_edt_group);
		List<String> noteList = Arrays.asList(NOTE_NAMES);
		// Preselects the incoming group by its index in NOTE_NAMES.
		groupSpinner.setSelection(noteList.indexOf(group));
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					group = NOTE_NAMES[position];
				}

			@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		});
	 }

	private void setupStringSpinners() {
		StringSpinnerListener stringListener = new StringSpinnerListener();
		for (int i = 0; i < 6; i++) {
			// Relies on the six string spinner ids being consecutive after string_spinner_1.
			Spinner spinner = (Spinner) findViewById(R.id.string_spinner_1 + i);
			int fret = ChordPlayer.parseFret(signature, i);
			// Spinner position is fret + 1, the inverse of the listener's default case: fret 3
			// selects position 4.
			spinner.setSelection(fret + 1);
			spinner.setOnItemSelectedListener(stringListener);
		}
		chordImage.setChord(signature, false, false);
	}

	/**
	 * Rebuilds the signature from all six spinners on any change: position 0 gives x, 1 to 10 give
	 * digits 0 to 9, and 11 to 13 give a, b, c; e.g. positions 0,4,3,1,2,1 give x32010.
	 */
	public class StringSpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			String sig = "";
			for (int i = 0; i < 6; i++) {
				Spinner spinner = (Spinner) findViewById(R.id.string_spinner_1 + i);
				int fret = spinner.getSelectedItemPosition();
				switch (fret) {
					case 0: sig += 'x'; break;
					case 11: sig += 'a'; break;
					case 12: sig += 'b'; break;
					case 13: sig += 'c'; break;
					default: sig += (fret - 1); break;
				}
			}
			signature = sig;
			chordImage.setChord(sig,	false, false);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	
	class ReplaceClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
	    	// While the custom-chords product can still be bought, the purchase screen opens and
	    	// nothing is saved.
	    	if (purchaseManager.isPurchasable("solo.chords.custom")) {
	    		purchaseManager.openIapScreen(ChordEditorActivity.this, "solo.chords.custom");
	    		Toast.makeText(ChordEditorActivity.this, R.string.cea_upgrade_prompt, Toast.LENGTH_LONG).show();
	    	}
	    	else {
				// Overwrites the row the editor was opened with, using the current group, name and
				// signature.
				ChordDatabase.instance.updateChord(rowId, group, chordName, signature);
				finish();
	    	}
		}
	}

	class SaveAsClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
	    	if (purchaseManager.isPurchasable("solo.chords.custom")) {
	    		purchaseManager.openIapScreen(ChordEditorActivity.this, "solo.chords.custom");
	    		Toast.makeText(ChordEditorActivity.this, R.string.cea_upgrade_prompt, Toast.LENGTH_LONG).show();
	    	}
	    	else {
				// Adds a new row, leaving any chord the editor was opened with unchanged.
				ChordDatabase.instance.insertChord(group, chordName, signature);
				finish();
	    	}
		}
	}
}
