// Stand-in for Google+'s people API: people from the social store (users "gplus:<id>"); the current person is the one
// whose "email" is the connected account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import localservices.GoogleServer;

public final class People {
	public static final class LoadPeopleResult {
		private final PersonBuffer mBuffer;

		LoadPeopleResult(PersonBuffer buffer) {
			mBuffer = buffer;
		}

		public PersonBuffer getPersonBuffer() {
			return mBuffer;
		}
	}

	People() {
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		String id = GoogleServer.personId(client.getAccountName());
		return id == null ? null : new Person(id, GoogleServer.person(id));
	}

	/** The people found among the ids, unknown ids left out. */
	public PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds) {
		List<Person> found = new ArrayList<Person>();
		for (String id : personIds) {
			Map<String, String> fields = GoogleServer.person(id);
			if (fields != null)
				found.add(new Person(id, fields));
		}
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new PersonBuffer(found)));
	}
}
