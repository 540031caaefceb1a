// Stand-in for Google Drive's MetadataBuffer: the metadata a query found.
package com.google.android.gms.drive;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class MetadataBuffer extends DataBuffer<Metadata> {
	MetadataBuffer(List<Metadata> items) {
		super(items);
	}
}
