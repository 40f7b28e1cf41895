/*
 * Toggle button carrying a six-character chord signature, with helpers to show one label in both
 * toggle states and to switch to the "next" background.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ChordBoxBtn extends ToggleButton
{
	public String chordSignature = "xxxxxx"; 
	
	public ChordBoxBtn(Context context) {
		super(context);
	}
	public ChordBoxBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ChordBoxBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sets the current, on and off texts together so toggling never changes the label.
	 */
	public void setAllText(CharSequence text) {
		setText(text);
		setTextOn(text);
		setTextOff(text);
	}
	
	public void setNextButton(boolean next) {
		setBackgroundResource(next ? R.drawable.btn_chordtoggle_next : R.drawable.btn_chordtoggle);
	}
}
