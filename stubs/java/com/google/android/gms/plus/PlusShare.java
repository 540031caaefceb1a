// Stand-in for Google+'s PlusShare: builds the share intent for the Google+ app (text, link, call to action,
// recipients, image).
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlusShare {
	private static final String EXTRA = "com.google.android.apps.plus.";

	public static final class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus")
				.setType("text/plain");

		/**
		 * The activity is ignored here, while the Play services builder keeps it and refuses a
		 * call to action without one.
		 */
		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra(EXTRA + "CONTENT_URL", uri.toString());
			return this;
		}

		public Builder addStream(Uri uri) {
			mIntent.putExtra(Intent.EXTRA_STREAM, uri);
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			Bundle action = new Bundle();
			action.putString("label", label);
			action.putString("url", uri.toString());
			action.putString("deepLinkId", deepLinkId);
			mIntent.putExtra(EXTRA + "CALL_TO_ACTION", action);
			return this;
		}

		public Builder setRecipients(Person user, List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Person person : recipients)
				ids.add(person.getId());
			mIntent.putStringArrayListExtra(EXTRA + "RECIPIENT_IDS", ids);
			return this;
		}

		/**
		 * Hands back the live intent unchecked; the Play services builder first checks the
		 * call-to-action and content URL settings.
		 */
		public Intent getIntent() {
			return mIntent;
		}
	}

	private PlusShare() {
	}

	public static Person createPerson(String id, String displayName) {
		return new Person(id, Collections.singletonMap("name", displayName));
	}
}
