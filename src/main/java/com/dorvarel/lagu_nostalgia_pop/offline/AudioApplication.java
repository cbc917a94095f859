package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.Application;

/**
 * The app's start: gives NetworkUtil the application Context.
 */
public class AudioApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs once, before any activity or service of the app is created.
		NetworkUtil.init(this);
	}
}
