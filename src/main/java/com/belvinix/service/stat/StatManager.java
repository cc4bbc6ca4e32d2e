/*
 * Buffers statistics ids and, on flush, sends each as an event to the analytics SDK in the order
 * recorded, then empties the buffer.
 */
package com.belvinix.service.stat;

import java.util.ArrayList;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 使用统计: 记下逗号分隔的统计id，flush() 把它们按记录的顺序交给统计SDK并清空
 */
public class StatManager {
	protected Context context;
	protected final ArrayList<String> ids = new ArrayList<String>();

	public StatManager(Context context) {
		this.context = context;
	}

	public synchronized void report(String commaSeparatedIds) {
		for (String id : commaSeparatedIds.split(",")) {
			// Blank pieces are dropped, e.g. "a, ,b," records a and b; duplicates are kept and
			// sent twice.
			if (id.trim().length() > 0) ids.add(id.trim());
		}
	}

	/** 心跳时调用 */
	public synchronized void flush() {
		for (String id : ids) {
			MobclickAgent.onEvent(context, id);
		}
		ids.clear();
	}
}
