package com.dorvarel.lagu_nostalgia_pop.offline;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;

/**
 * Implemented by the cache service: a client hands it the callback that hears of every change of
 * an entry's state.
 */
public interface CacheStatusListener
{
	interface CacheStatusCallback
	{
		/**
		 * May be called on a worker thread; a client that touches views must post to its main
		 * thread.
		 */
		void onStatusChanged(String key, CacheState status);
	}

	void setStatusCallback(CacheStatusCallback callback);
}
