/*
 * Keeps pending HTTP requests in insertion order, each under a random UUID that also keys its
 * listener in a second map. add fills both maps, nextId peeks at the oldest id without removing
 * it, and remove, removeListener and clear always change both maps together so they keep the same
 * keys.
 */
package com.belvinix.service.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 按加入顺序排列的待发请求: id -> (监听者, 请求)。调用者在它上面同步。
 */
public class RequestQueue {
	protected final LinkedHashMap<UUID, RequestData> requests = new LinkedHashMap<UUID, RequestData>();
	protected final HashMap<UUID, ResponseListener> listeners = new HashMap<UUID, ResponseListener>();

	public UUID add(ResponseListener listener, RequestData data) {
		UUID id = UUID.randomUUID();
		requests.put(id, data);
		listeners.put(id, listener);
		return id;
	}

	/** 去掉一个监听者的全部请求 */
	public void removeListener(ResponseListener listener) {
		// Walks the listener map and removes through its iterator, which avoids
		// ConcurrentModificationException; a listener with several requests loses every one of
		// them in this single pass.
		Iterator<Map.Entry<UUID, ResponseListener>> it = listeners.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, ResponseListener> e = it.next();
			if (e.getValue() == listener) {
				requests.remove(e.getKey());
				it.remove();
			}
		}
	}

	public void remove(UUID id) {
		if (id == null) return;
		requests.remove(id);
		listeners.remove(id);
	}

	public void clear() {
		requests.clear();
		listeners.clear();
	}

	/** 最早的待发请求，没有时为 null */
	public UUID nextId() {
		Iterator<UUID> it = requests.keySet().iterator();
		return it.hasNext() ? it.next() : null;
	}

	public RequestData getData(UUID id) {
		return id == null ? null : requests.get(id);
	}

	public ResponseListener getListener(UUID id) {
		return id == null ? null : listeners.get(id);
	}

	public int size() {
		return requests.size();
	}
}
