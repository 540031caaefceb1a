/*
 * Forwards social-network events (login, post, invite, friend count, user profile) to a receiver
 * class that is looked up by name once, when the lazily created singleton is built, and reaches it
 * only through reflection on its static methods. When that class cannot be loaded, the receiver
 * stays null and every tracking method does nothing. Each call resolves its target method by name
 * and parameter types, and failures are caught, so callers never get an exception from tracking.
 */
package com.my.mcsocial;

import android.os.Bundle;

import java.lang.reflect.Method;

class MCSocialTracker {
	private final Class mReceiver;
	private static MCSocialTracker mInstance;

	/**
	 * Synchronized so that two threads cannot both see null and each build a tracker.
	 */
	static synchronized MCSocialTracker instance() {
		if (mInstance == null) {
			mInstance = new MCSocialTracker();
		}

		return mInstance;
	}

	private MCSocialTracker() {
		Class receiver = null;

		try {
			receiver = Class.forName("ru.pelraro.mrgservice.MRGSSocial");
		} catch (Exception ex) {
			MCSLog.v("Fail to send social info to MRGS. Probably MRGS does not exist.");
		}

		// Assigned once here because the field is final; a null value makes every tracking method
		// below skip its work.
		mReceiver = receiver;
	}

	void trackLogin(final MCSocial social) {
		if (mReceiver != null) {
			try {
				Method onLogin = mReceiver.getMethod("onLogin", String.class);
				// The receiver's methods are static, so invoke gets null as its target; the
				// network is passed as its lowercase name from getSocialName.
				onLogin.invoke(null, getSocialName(social));

				social.getCurrentUser(new MCSocial.UserCallback() {
					@Override
					public void onSuccess(final MCSocial social, final MCSUser user) {
					}

					@Override
					public void onError(MCSocial social, MCSocialException exception) {

					}
				});
			} catch (Exception ex) {
				MCSLog.error("Fail to track social login to MRGS", ex);
			}
		}
	}

	void trackPost(final MCSocial social, final MCSPost post) {
		if (mReceiver != null) {
			try {
				Method onPost = mReceiver.getMethod("onPost", String.class, String.class);
				onPost.invoke(null, getSocialName(social), post.postId());

			} catch (Exception ex) {
				MCSLog.error("Fail to track social post to MRGS");
			}
		}
	}

	void trackInvite(MCSocial social, MCSInvite invite) {
		if (mReceiver != null) {
			try {
				Method onInvite = mReceiver.getMethod("onInvite", String.class, int.class);
				// A null id list is sent as zero invitees; a list of three ids sends 3.
				onInvite.invoke(null, getSocialName(social), invite.invitedUserIds() != null ? invite.invitedUserIds().size() : 0);

			} catch (Exception ex) {
				MCSLog.error("Fail to track social invite to MRGS");
			}
		}
	}

	void sendFriends(MCSocial social, int count, Bundle additionalInfo) {
		if (mReceiver != null) {
			try {
				Method onFriends = mReceiver.getMethod("setFriends", String.class, int.class, Bundle.class);
				onFriends.invoke(null, getSocialName(social), count, additionalInfo);

			} catch (Exception ex) {
				MCSLog.error("Fail to track social friends to MRGS", ex);
			}
		}

	}

	void sendUserInfo(MCSocial social, MCSUser user) {
		if (mReceiver != null) {
			try {
				Method onUserInfo = mReceiver.getMethod("setUserInfo", Bundle.class);
				// The static overload may finish later on an async callback, after this method has
				// returned, and its invoke errors are swallowed in invokeMethod, so this catch
				// only covers the method lookup and bundle building.
				sendUserInfo(onUserInfo, social, user);

			} catch (Exception ex) {
				MCSLog.error("Fail to send social user info to MRGS", ex);
			}
		}
	}

	private static void sendUserInfo(final Method method, MCSocial social, MCSUser user) {
		final Bundle bundle = new Bundle();

		bundle.putString("userId", user.userId());
		bundle.putString("name", user.fullName());
		bundle.putString("nick", user.nick());
		bundle.putString("avatarUrl", user.getAvatarUrl(150, 150));
		bundle.putString("gender", user.gender());

		if (user.birthDate() != null) {
			// Day first, with no zero padding: day 5, month 3, year 1990 gives "5/3/1990".
			bundle.putString("birthDate", String.format("%d/%d/%d",
					user.birthDate().day(),
					user.birthDate().month(),
					user.birthDate().year()));
		}

		bundle.putString("social", getSocialName(social));

		// Both Google networks fetch auth info asynchronously, so the bundle is sent from the
		// callback; every other network reads it synchronously and sends at once.
		if (social instanceof MCSGooglePlus) {
			MCSGooglePlus.instance().getAuthInfoAsync(new MCSGooglePlus.GetAuthInfoCallback() {
				@Override
				public void onResult(MCSAuthInfo authInfo) {
					addAuthInfoToBundle(authInfo, bundle);

					invokeMethod(method, bundle);
				}
			});
		} else if (social instanceof MCSGoogleGames) {
			// For this network the bundle is sent without the avatar URL added above.
			bundle.remove("avatarUrl");
			MCSGoogleGames.instance().getAuthInfoAsync(new MCSGooglePlus.GetAuthInfoCallback() {
				@Override
				public void onResult(MCSAuthInfo authInfo) {
					addAuthInfoToBundle(authInfo, bundle);

					invokeMethod(method, bundle);
				}
			});
		} else {
			MCSAuthInfo authInfo = social.getAuthInfo();

			addAuthInfoToBundle(authInfo, bundle);

			invokeMethod(method, bundle);
		}
	}

	/**
	 * Exceptions are discarded, so a failed send leaves no log entry.
	 */
	private static void invokeMethod(Method method, Object... args) {
		try {
			method.invoke(null, args);
		} catch (Exception ex) {
		}
	}

	private static void addAuthInfoToBundle(MCSAuthInfo authInfo, Bundle bundle) {
		if (authInfo != null) {
			if (authInfo.accessToken() != null) {
				bundle.putString("accessToken", authInfo.accessToken());
			}

			if (authInfo.tokenSecret() != null) {
				bundle.putString("tokenSecret", authInfo.tokenSecret());
			}

			// Only a positive expiration is added; zero or negative leaves the key out.
			if (authInfo.expirationDate() > 0) {
				bundle.putLong("expirationDate", authInfo.expirationDate());
			}
		}
	}

	/**
	 * Any network id not listed here maps to "unknown" instead of failing.
	 */
	private static String getSocialName(MCSocial social) {
		switch (social.socialId()) {
			case MCSocial.FACEBOOK:
				return "facebook";
			case MCSocial.TWITTER:
				return "twitter";
			case MCSocial.ODNOKLASSNIKI:
				return "odnoklassniki";
			case MCSocial.MAILRU:
				return "mailru";
			case MCSocial.VKONTAKTE:
				return "vkontakte";
			case MCSocial.GOOGLE_PLUS:
				return "google_plus";
			case MCSocial.GOOGLE_GAMES:
				return "google_games";
		}

		return "unknown";
	}
}
