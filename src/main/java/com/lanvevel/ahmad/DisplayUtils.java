package com.lanvevel.ahmad;

import android.content.Context;

/**
 * Display values that depend on the screen, read from the app's resources.
 */
public final class DisplayUtils
{
	/**
	 * Whether grids fit their number of columns to their width.
	 */
	public static boolean usesAdaptiveColumns(Context context)
	{
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width in pixels that a grid's initial span count is meant for.
	 */
	public static int getReferenceWidth(Context context)
	{
		// Converted for the current screen density and rounded to whole pixels.
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
