/*
 * Keeps a set of listeners per key. Sets are copy-on-write, so a dispatch thread can iterate a set
 * from get() while other threads add or remove listeners.
 */
package com.belvinix.util;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 一个key对应一组监听者；可在分发线程遍历的同时增删.
 */
public class ListenerMap<K, V> {
	protected ConcurrentHashMap<K, Set<V>> map = new ConcurrentHashMap<K, Set<V>>();

	/**
	 * Synchronized so that two first adds for one key can't each create a set, with one set
	 * replacing the other and losing a listener.
	 */
	public synchronized void add(K key, V listener) {
		Set<V> set = map.get(key);
		if (set == null) {
			set = new CopyOnWriteArraySet<V>();
			map.put(key, set);
		}
		// A listener already in the set is ignored.
		set.add(listener);
	}

	/**
	 * 从所有key下移除.
	 */
	public synchronized void remove(V listener) {
		for (Set<V> set : map.values()) {
			// Sets left empty stay in the map under their key.
			set.remove(listener);
		}
	}

	public Set<V> get(K key) {
		// The null check is needed because ConcurrentHashMap.get throws on a null key.
		return key == null ? null : map.get(key);
	}

	public boolean containsListener(K key, V listener) {
		Set<V> set = get(key);
		return set != null && set.contains(listener);
	}

	public Iterable<K> keys() {
		return map.keySet();
	}

	public Collection<Set<V>> values() {
		return map.values();
	}
}
