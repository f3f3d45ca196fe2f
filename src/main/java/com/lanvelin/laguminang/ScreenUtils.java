/*
 * Both values come from resources, so qualified resource folders can give each screen
 * configuration its own values.
 */
package com.lanvelin.laguminang;

import android.content.Context;

/**
 * The grid settings of the app's resources.
 */
public class ScreenUtils {
	/**
	 * Whether a grid widens to the column count that best fits the screen.
	 */
	static boolean isAdaptiveGrid(Context context) {
		return(context.getResources().getBoolean(R.bool.adaptive_grid));
	}

	/**
	 * The width in pixels that a grid's given column count is meant for.
	 */
	static int getTargetGridWidth(Context context) {
		// The dimension is converted to whole pixels for the screen's density.
		return(context.getResources().getDimensionPixelSize(R.dimen.target_grid_width));
	}
}
