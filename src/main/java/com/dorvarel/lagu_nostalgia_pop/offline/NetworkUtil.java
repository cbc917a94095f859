package com.dorvarel.lagu_nostalgia_pop.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The application hands it its Context at
 * start (AudioApplication).
 */
public final class NetworkUtil
{
	/**
	 * Held statically so isOnline can be called without a Context.
	 */
	private static Context context;

	static void init(Context appContext)
	{
		// The application Context, not the caller's, so this static field never keeps an Activity
		// alive.
		context = appContext.getApplicationContext();
	}

	public static boolean isOnline()
	{
		// Before init has run, this reports offline rather than failing.
		if (context == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
