/*
 * A CheckBoxPreference whose title can wrap onto several lines. The constructors pass straight
 * through to the superclass.
 */
package com.lanvelin.laguminang;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
								   int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Final, so subclasses can't skip the wrapping. It runs after the superclass has bound the
	 * row, and does nothing if the layout has no android.R.id.title view.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		TextView textView = (TextView) holder.findViewById(android.R.id.title);

		if (textView != null) {
			textView.setSingleLine(false);
		}
	}
}
