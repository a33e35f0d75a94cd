/*
 * A checkbox preference whose title can wrap over several lines: after the standard binding it
 * finds the title view and turns off single-line mode, while each constructor just passes its
 * arguments to the base class.
 */
package com.garvalio.badbny;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        // The base binding runs first, so the title is set up before its single-line mode is
        // changed here.
        super.onBindViewHolder(view);

        // Fixes issue where title is only single line long
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        // Layouts without an android.R.id.title view are skipped rather than failing.
        if (titleView != null)
        	titleView.setSingleLine(false);
    }
}
