// Stand-in for Google Drive's Contents: reads the opened file's bytes and gathers the bytes to commit.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class Contents {
	private final byte[] mData;
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	Contents(byte[] data) {
		mData = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mData);
	}

	public OutputStream getOutputStream() {
		return mOut;
	}

	byte[] written() {
		return mOut.toByteArray();
	}
}
