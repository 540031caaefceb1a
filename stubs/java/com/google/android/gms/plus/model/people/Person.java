// Stand-in for Google+'s Person, read from a user's fields in the social store (name, first_name, last_name,
// middle_name, nick, birthday, gender, city, photo); absent fields give null.
package com.google.android.gms.plus.model.people;

import java.util.Collections;
import java.util.Map;

import localservices.GoogleServer;

public final class Person {
	public static final class Gender {
		public static final int MALE = 0;
		public static final int FEMALE = 1;
		public static final int OTHER = 2;
	}

	public final class Name {
		public String getGivenName() {
			return mFields.get("first_name");
		}

		public String getFamilyName() {
			return mFields.get("last_name");
		}

		public String getMiddleName() {
			return mFields.get("middle_name");
		}
	}

	public final class Image {
		public String getUrl() {
			return mFields.get("photo");
		}
	}

	private final String mId;
	private final Map<String, String> mFields;

	/**
	 * Unlike the Play services Person, which is an interface, this one is built straight from a
	 * field map, and a null map reads as empty.
	 */
	public Person(String id, Map<String, String> fields) {
		mId = id;
		mFields = fields == null ? Collections.<String, String>emptyMap() : fields;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return GoogleServer.displayName(mFields);
	}

	public String getNickname() {
		return mFields.get("nick");
	}

	public Name getName() {
		return new Name();
	}

	public String getBirthday() {
		return mFields.get("birthday");
	}

	public int getGender() {
		String gender = mFields.get("gender");
		return "male".equals(gender) ? Gender.MALE : "female".equals(gender) ? Gender.FEMALE : Gender.OTHER;
	}

	public String getCurrentLocation() {
		return mFields.get("city");
	}

	public Image getImage() {
		return mFields.containsKey("photo") ? new Image() : null;
	}
}
