// Stand-in for Google+'s PersonBuffer: the people a request found.
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class PersonBuffer extends DataBuffer<Person> {
	public PersonBuffer(List<Person> items) {
		super(items);
	}
}
