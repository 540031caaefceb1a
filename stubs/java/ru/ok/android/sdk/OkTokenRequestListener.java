// Stand-in for the Odnoklassniki Android SDK's listener of sign-in and token refresh results.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
	void onSuccess(String accessToken);

	void onError();

	void onCancel();
}
