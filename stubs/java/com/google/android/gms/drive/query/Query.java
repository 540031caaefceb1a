// Stand-in for Google Drive's Query: matches the metadata that every filter matches.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {
	public static final class Builder {
		private final List<Filter> mFilters = new ArrayList<Filter>();

		public Builder addFilter(Filter filter) {
			mFilters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(mFilters);
		}
	}

	private final List<Filter> mFilters;

	private Query(List<Filter> filters) {
		mFilters = filters;
	}

	public boolean matches(Metadata metadata) {
		for (Filter filter : mFilters)
			if (!filter.matches(metadata))
				return false;
		return true;
	}
}
