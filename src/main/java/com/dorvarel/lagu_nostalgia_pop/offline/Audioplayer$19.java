package com.dorvarel.lagu_nostalgia_pop.offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be retrieved.
 */
final class Audioplayer$19 implements Runnable {
	
	final Audioplayer this$0;

	Audioplayer$19(Audioplayer outerclass) {
		this$0 = outerclass;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
