/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to an item view copies in its
 * title and checked state and lets the title wrap onto more than one line.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWrapsOntoMoreLines() {
        Application context = RuntimeEnvironment.getApplication();
        // The item view is built by hand with the framework title and checkbox ids, which the
        // binding looks up through the holder.
        LinearLayout item = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The title starts as single-line, so the final assert shows that binding itself cleared
        // that setting.
        title.setSingleLine(true);
        CheckBox checkbox = new CheckBox(context);
        checkbox.setId(android.R.id.checkbox);
        item.addView(title);
        item.addView(checkbox);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        // A title long enough that it would be cut off on one line.
        String longTitle = "Keep downloaded tracks on this device after they have been played";
        preference.setTitle(longTitle);
        preference.setChecked(true);
        // Nothing reaches the views until this bind; the setters above only change the preference.
        preference.onBindViewHolder(new PreferenceViewHolder(item));

        assertEquals(longTitle, title.getText().toString());
        assertTrue(checkbox.isChecked());
        assertFalse(title.isSingleLine());
    }
}
