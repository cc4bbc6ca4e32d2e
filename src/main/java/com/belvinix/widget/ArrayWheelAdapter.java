/*
 * Wraps an array so a wheel can ask for its size and for each item as text.
 */
package com.belvinix.widget;

/**
 * 以数组为数据的滚轮适配器
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		// Null elements are still counted here, even though getItem returns null for them.
		return items.length;
	}

	/**
	 * 越界时返回null
	 */
	public String getItem(int index) {
		if (index < 0 || index >= items.length || items[index] == null) {
			return null;
		}
		// Items are shown as their toString().
		return items[index].toString();
	}
}
