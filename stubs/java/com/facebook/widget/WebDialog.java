// Stand-in for the Facebook SDK 3.x web dialogs (feed and app requests): the user accepts, the dialog sends its
// parameters to the Graph server and completes with the ids it gives (post_id; request and to[i]).
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static class BuilderBase<T extends BuilderBase<T>> {
		private final Session session;
		private final Bundle parameters;
		private final String graphPath;
		private OnCompleteListener listener;

		BuilderBase(Session session, Bundle parameters, String graphPath) {
			this.session = session;
			this.parameters = parameters;
			this.graphPath = graphPath;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(session, parameters, "me/feed");
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(session, parameters, "me/apprequests");
		}
	}

	private final BuilderBase<?> builder;

	private WebDialog(BuilderBase<?> builder) {
		this.builder = builder;
	}

	/**
	 * No dialog appears here: show() posts the parameters to the Graph path at once, so the
	 * listener never hears a user cancel, unlike the SDK, which shows a web view the user can
	 * close.
	 */
	public void show() {
		new Request(builder.session, builder.graphPath, builder.parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					builder.listener.onComplete(null, response.getError().getException());
					return;
				}
				JSONObject json = response.getGraphObject().getInnerJSONObject();
				Bundle values = new Bundle();
				if (json.has("request")) {
					values.putString("request", json.optString("request"));
					JSONArray to = json.optJSONArray("to");
					for (int i = 0; to != null && i < to.length(); i++)
						values.putString("to[" + i + "]", to.optString(i));
				} else {
					values.putString("post_id", json.optString("id"));
				}
				builder.listener.onComplete(values, null);
			}
		}).executeAsync();
	}
}
