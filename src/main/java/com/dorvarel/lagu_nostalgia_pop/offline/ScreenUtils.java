package com.dorvarel.lagu_nostalgia_pop.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/**
	 * Whether the screen layout size is large or more.
	 */
	static boolean isLargeScreen(Context context)
	{
		// The mask keeps only the size bits of screenLayout, dropping its other flags.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Size constants rise from small to xlarge, so >= LARGE also takes xlarge.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The larger side of the display, in pixels.
	 */
	static int getMaxScreenDimension(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}
}
