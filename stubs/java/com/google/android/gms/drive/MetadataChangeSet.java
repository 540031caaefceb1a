// Stand-in for Google Drive's MetadataChangeSet: the title a new file gets.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
	public static final class Builder {
		private String mTitle = "";

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(mTitle);
		}
	}

	final String mTitle;

	private MetadataChangeSet(String title) {
		mTitle = title;
	}
}
