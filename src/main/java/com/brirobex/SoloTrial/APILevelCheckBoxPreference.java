package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * CheckBoxPreference that takes a minimum API level from its XML attributes.
 * When that API level is available, the default value given in the XML
 * is inverted.
*/
public class APILevelCheckBoxPreference extends CheckBoxPreference {
	public APILevelCheckBoxPreference(Context context) {
		super(context);
	}

	public APILevelCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyApiLevel(context, attrs);
	}

	public APILevelCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyApiLevel(context, attrs);
	}

	private void applyApiLevel(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.APILevelCheckBoxPreference);
		int requiredApiLevel = a.getInteger(0, Integer.MAX_VALUE);
		a.recycle();
		boolean enabled = DeviceUtils.isApiAtLeast(requiredApiLevel);

		if (enabled) {
			boolean defaultValue = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "defaultValue", false);
			setDefaultValue(!defaultValue);
		}
	}
}
