/*
 * Keeps a listener list per event name, with each listener at most once per event.
 */
package com.belvinix.service.event;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 以字符串命名的事件总线: 事件只交给登记了该事件的监听者，在发出事件的线程上调用
 */
public class EventCenter {
	protected final HashMap<String, CopyOnWriteArrayList<EventListener>> listeners = new HashMap<String, CopyOnWriteArrayList<EventListener>>();

	public synchronized void addListener(EventListener listener, String event) {
		CopyOnWriteArrayList<EventListener> list = listeners.get(event);
		if (list == null) {
			list = new CopyOnWriteArrayList<EventListener>();
			listeners.put(event, list);
		}
		// A second registration of the same listener for one event is a no-op.
		list.addIfAbsent(listener);
	}

	public synchronized void removeListener(EventListener listener, String event) {
		CopyOnWriteArrayList<EventListener> list = listeners.get(event);
		if (list != null) list.remove(listener);
	}

	public synchronized void removeAllListeners() {
		listeners.clear();
	}

	public void dispatch(Object source, String event) {
		CopyOnWriteArrayList<EventListener> list;
		synchronized (this) {
			list = listeners.get(event);
		}
		if (list == null) return;
		// Walks a copy-on-write snapshot outside the lock, so a listener may add or remove
		// listeners during dispatch. Those changes apply from the next dispatch.
		for (EventListener l : list) {
			l.onEvent(source, event);
		}
	}
}
