/*
 * A thread-safe map from string keys to cached objects.
 */
package com.belvinix.service.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个命名的内存缓存(键 -> 对象)
 */
public class CacheStore extends ConcurrentHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
