/*
 * Renders controls in a Robolectric activity on a screen 360dp wide at xxhdpi, and checks how they
 * lay out. One test reads the span count of a ColumnGridLayoutManager before and after layout. The
 * other hosts a CustomCheckboxPreference with a long title in a preference fragment and checks
 * that the title wraps.
 */
package com.lanvelin.laguminang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * At xxhdpi one dp is three pixels, so the 360dp width gives the 1080-pixel RecyclerView asserted
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
	@Test
	public void theGridTakesTheBestFittingColumnCountOnceLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		// Before any layout pass, the manager still has the three columns it was built with.
		assertEquals(3, layoutManager.getSpanCount());

		// Idling the main looper runs the pending layout, which is when the column count is worked
		// out.
		shadowOf(Looper.getMainLooper()).idle();
		// 1080 pixels wide and a target grid width of 900 pixels: four columns, as worked out in
		// ColumnGridLayoutManager.
		assertEquals(1080, recyclerView.getWidth());
		assertEquals(4, layoutManager.getSpanCount());

		// Attached again, it fits the given three columns again and keeps four.
		recyclerView.setLayoutManager(null);
		// Setting the same manager again must not bring back the constructor's three columns.
		recyclerView.setLayoutManager(layoutManager);
		assertEquals(4, layoutManager.getSpanCount());
	}

	/**
	 * Builds a screen holding one checkbox preference whose title is too long for one line on a
	 * 360dp screen.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
			CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
			preference.setTitle("Download new episodes of every followed podcast over mobile data as well as Wi-Fi");
			screen.addPreference(preference);
			setPreferenceScreen(screen);
		}
	}

	@Test
	public void aLongCheckboxTitleWrapsOntoSeveralLines() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SettingsFragment fragment = new SettingsFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();

		// The first child of the list is the row for the single preference, and its
		// android.R.id.title view holds the title text.
		TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
		assertTrue(title.getLineCount() > 1);
	}
}
