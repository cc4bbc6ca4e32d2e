/*
 * Hands out named CacheStore objects, creating each on first request. The same name returns the
 * same store afterwards.
 */
package com.belvinix.service.cache;

import java.util.HashMap;

/**
 * 进程内的命名缓存(推送消息等)，第一次取时建立
 */
public class CacheManager {
	protected final HashMap<String, CacheStore> caches = new HashMap<String, CacheStore>();

	public synchronized CacheStore getCache(String name) {
		CacheStore store = caches.get(name);
		if (store == null) {
			store = new CacheStore();
			caches.put(name, store);
		}
		return store;
	}
}
