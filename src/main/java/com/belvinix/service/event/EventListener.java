package com.belvinix.service.event;

/**
 * 接收 EventCenter 事件的监听者
 */
public interface EventListener {
	void onEvent(Object source, String event);
}
