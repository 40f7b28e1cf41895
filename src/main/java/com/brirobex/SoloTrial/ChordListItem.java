/*
 * A list-row layout that, once inflated, keeps its two standard text children for callers; the
 * getters return null before inflation or if a child with that id is absent.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Basic custom view for chord list items.
 */
public class ChordListItem extends RelativeLayout {

	private TextView firstText;
	private TextView secondText;
	
	public ChordListItem(Context context) {
		this(context, null);
	}

	public ChordListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChordListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		firstText = (TextView)this.findViewById(android.R.id.text1);
		secondText = (TextView)this.findViewById(android.R.id.text2);
	}
	
	public TextView getText1() { return firstText; }
	public TextView getText2() { return secondText; }
}
