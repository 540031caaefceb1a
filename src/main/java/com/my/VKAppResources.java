/*
 * Resolves resource ids by type and name against the package of a statically held Context, and
 * turns an array resource into the ids of its entries. The static context has to be set before
 * either method is used.
 */
package com.my;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class VKAppResources {
	public static Context context;

	public static int getId(String elementType, String elementName) {
		// A missing context yields 0, which is also what getIdentifier returns for an unknown
		// name.
		if (context==null)return 0;
		return context.getResources().getIdentifier(elementName,elementType, context.getPackageName());
	}
	public static int[] getIds(String elementType, String elementName) {
		int parentId = getId(elementType, elementName);
		TypedArray array = context.getResources().obtainTypedArray(parentId);
		List<Integer> idlist = new ArrayList<Integer>();
		for (int i=0;i<array.length();i++)		{
			TypedValue value = new TypedValue();
			// Entries whose value can't be read are dropped, so fewer ids than array items may
			// come back.
			if (array.getValue(i, value))
				idlist.add(value.resourceId);
		}
		// Hands the TypedArray back to the framework; it must not be used afterwards.
		array.recycle();
		int[] ids = new int[idlist.size()];
		for (int i=0;i<ids.length;i++)
			ids[i] = idlist.get(i);
		return ids;
	}
}
