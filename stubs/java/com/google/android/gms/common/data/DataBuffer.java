// Stand-in for Google Play services' DataBuffer: the entries a query returned.
package com.google.android.gms.common.data;

import java.util.List;

public class DataBuffer<T> {
	private final List<T> mItems;

	public DataBuffer(List<T> items) {
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public T get(int position) {
		return mItems.get(position);
	}

	public void close() {
	}
}
