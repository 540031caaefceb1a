/*
 * Carries out the MCSocial operations on the Facebook SDK: login, logout, user and friend lookups,
 * wall posts, and feed and request dialogs. One lazily built instance keeps an active Session
 * whose token is cached in shared preferences. A status callback starts the shared MCSFbQueue
 * worker when that session opens and pauses it otherwise. Each data call first makes sure the
 * session is open or opening, reviving it from the cached token if needed. It then enqueues an
 * operation: prepare builds the request or dialog on the worker thread, and executeInUI runs it on
 * the main thread. Results reach the caller's callbacks, and several successes are also reported
 * to MCSocialTracker.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.vk.sdk.util.VKStringJoiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSFacebook extends MCSocial {
	
	// START Public interface,
	// this part should implement all methods from MCSocial
	
	@Override
	public MCSAuthInfo getAuthInfo() {
		// The token is rebuilt from the preferences cache rather than read from the live session.
		// Its expiry is converted from milliseconds to seconds, e.g. 90000 ms becomes 90.
		AccessToken fbToken = getAccessToken();
		if(fbToken != null)
			return new MCSAuthInfo(socialId(), fbToken.getToken(), null, 
					fbToken.getExpires().getTime() / 1000);
		return null;
	}

	@Override
	public int socialId() {
		return MCSocial.FACEBOOK;
	}
	
	@Override
	public void login(final LoginCallback callback) {
		// When an open session or a cached token already exists, the callback succeeds at once and
		// no login activity is started.
		if(isLoggedIn()) {
			callback.onSuccess(this);
			return;
		}
		
		// Login runs in a separate activity launched from the current one. The new-task flag lets
		// it start from any context. Its outcome comes back as a broadcast carrying one of the two
		// actions below.
		final Activity activity = MCSLifecycle.currentActivity();
		Intent loginIntent = new Intent(activity, MCSFbLoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(loginIntent);
		
		IntentFilter loginFilter = new IntentFilter();
		loginFilter.addAction("fb.login.success");
		loginFilter.addAction("fb.login.error");
		BroadcastReceiver loginReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself on the first result, so each login call delivers
				// at most one outcome.
				activity.unregisterReceiver(this);
				if("fb.login.success".equals(intent.getAction())) {
					MCSLog.i("MCSFbLoginActivity login success");
					callback.onSuccess(MCSFacebook.this);
					MCSocialTracker.instance().trackLogin(MCSFacebook.this);
				}
				else if("fb.login.error".equals(intent.getAction())) {
					// The failure arrives as a serialized exception extra. An SDK cancel maps to
					// MCSUserCancelException; anything else is wrapped in MCSocialException.
					Exception ex = (Exception) intent.getSerializableExtra("extra.fb.login.exception");
					MCSLog.i("MCSFbLoginActivity login error: %s", ex.getMessage());
					callback.onError(MCSFacebook.this, ex instanceof FacebookOperationCanceledException ? 
							new MCSUserCancelException(ex) : new MCSocialException(ex));
				}
			}
		};
		// Only a sender holding the app's own login permission, MCSFbLoginActivity, can deliver the result.
		activity.registerReceiver(loginReceiver, loginFilter, MCSFbLoginActivity.loginPermission(activity), null);
	}
	
	@Override
	public void logout() {
		// With no active session nothing is cleared.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			
			// The preferences cache is cleared as well, so getAccessToken and isLoggedIn no longer
			// find a token after logout.
			SharedPreferencesTokenCachingStrategy tokenCachingStrategy = new SharedPreferencesTokenCachingStrategy(mContext);
			tokenCachingStrategy.clear();
		}
	}
	
	@Override
	public boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		if(session == null)
			return false;
		// A session that is not open still counts as logged in while a non-empty cached token
		// exists, because openSessionIfNeeded can reopen it from that token.
		if(!session.isOpened()) {
			AccessToken fbToken = getAccessToken();
			if(fbToken == null) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void getCurrentUser(final UserCallback callback) {
		// When no session can be opened, the error is delivered through the UI-thread helper.
		// Otherwise the request is built only when the worker reaches it, using the session the
		// queue was started with.
		if(!openSessionIfNeeded()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSFbQueue.QueueUIOperation() {
			Request mRequest;
			
			@Override
			public void prepare(Session session) {
				mRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser response, Response responseObject) {
						FacebookRequestError error = responseObject.getError();
						if(error != null) {
							callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
						}
						else {
							if(response != null) {
								MCSUser userResponse = MCSFbUser.fromGraphUser(response);
								callback.onSuccess(MCSFacebook.this, userResponse);
								// User info goes to the tracker only after the caller's success
								// callback has run.
								MCSocialTracker.instance().sendUserInfo(MCSFacebook.this, userResponse);
							}
						}
					}
				});
			}
			
			@Override
			public void executeInUI() {
				// The queue posts this step to the main thread; executeAsync then performs the
				// network call and later invokes the callback above.
				mRequest.executeAsync();
			}
		});
	}
	
	@Override
	public void getFriendsIds(final UserIdsCallback callback) {		
		if(!openSessionIfNeeded()) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSFbQueue.QueueUIOperation() {
			Request mRequest;
			
			@Override
			public void prepare(Session session) {
				mRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> responseList, Response responseObject) {
						FacebookRequestError error = responseObject.getError();
						if(error != null) {
							callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
						}
						else {
							if(responseList != null) {
								// The list is sized from the response so that each friend
								// contributes exactly one id.
								List<String> result = new ArrayList<String>(responseList.size());
								for(GraphUser user : responseList)
									result.add(user.getId());
								callback.onSuccess(MCSFacebook.this, result);
								MCSocialTracker.instance().sendFriends(MCSFacebook.this, result.size(), null);
							}
						}
					}
				});
				// Only the id field is requested because nothing else is read. The tracker
				// receives just the friend count.
				Bundle params = new Bundle();
				params.putString("fields", "id");
				mRequest.setParameters(params);
			}
			
			@Override
			public void executeInUI() {
				mRequest.executeAsync();
			}
		});
	}
	
	@Override
	public void getUser(final String userId, final UserCallback callback) {
		if(!openSessionIfNeeded()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		
		// Delegates to getUsers with a one-element list. A result of any other size, such as an
		// empty list for an unknown id, is reported as MCSNotFoundException for that id.
		getUsers(Arrays.asList(userId), new UserListCallback() {
			@Override
			public void onSuccess(MCSocial sender, List<MCSUser> list) {
				if(list.size() == 1)
					callback.onSuccess(sender, list.get(0));
				else
					callback.onError(sender, new MCSNotFoundException("user", userId));
			}
			
			@Override
			public void onError(MCSocial sender, MCSocialException ex) {
				callback.onError(sender, ex);
			}
		});
	}
	
	@Override
	public void getUsers(final List<String> userIds, final UserListCallback callback) {
		if(!openSessionIfNeeded()) {
			mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSFbQueue.QueueUIOperation() {
			Request mRequest;
			
			@Override
			public void prepare(Session session) {
				Bundle params = new Bundle();
				// The ids are comma-joined into the FQL IN clause, e.g. ["1", "2"] gives uid IN
				// (1,2).
				params.putString("q", getUsersFqlQuery(userIds));
				
				mRequest = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if(error != null) {
							callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
						}
						else {
							GraphObject graphObject = response.getGraphObject();
							if(graphObject != null) {
								Object jsonArrayObj = graphObject.getProperty("data");
								if(jsonArrayObj != null) {									
									try {
										// The data property is turned back into text and parsed as
										// a JSONArray, and each element is converted by
										// MCSFbUser.fromJSON. Any parse failure reports a single
										// error with code -1 instead of a partial list.
										JSONArray jsonArray = new JSONArray(jsonArrayObj.toString());
										List<MCSUser> result = new ArrayList<MCSUser>(jsonArray.length());
										for(int i=0; i<jsonArray.length(); i++) {
											JSONObject jsonObject = jsonArray.getJSONObject(i);
											result.add(MCSFbUser.fromJSON(jsonObject));
										}
										callback.onSuccess(MCSFacebook.this, result);
									}
									catch (JSONException e) {
										callback.onError(MCSFacebook.this, 
												new MCSocialException(-1, "Не удалось разобрать JSON ответ от сервера Facebook"));
									}
								}
							}
						}
					}
				});
			}
			
			@Override
			public void executeInUI() {
				mRequest.executeAsync();
			}
		});
	}
	
	@Override
	public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
		if(!openSessionIfNeeded()) {
			mUiThread.invokePostError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSFbQueue.QueueUIOperation() {
			Request mRequest;
			
			@Override
			public void prepare(Session session) {	
				Request.Callback requestCallback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if(error != null) {
							callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
						}
						else {
							if(response.getGraphObject() != null) {
								// The new post id from the response is stored on the caller's own
								// post object, which is then handed back in the success callback.
								post.setId((String) response.getGraphObject().getProperty("id"));
								post.setSocialId(MCSocial.FACEBOOK);
								callback.onSuccess(MCSFacebook.this, post);
								MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
							}
						}
					}
				};
				// A post with a bitmap goes to the photos endpoint with only the message and the
				// PNG bytes. Every other post sends all its set text fields and link to the feed
				// endpoint.
				if(post.image != null) {
					mRequest = getPostWithImageRequest(session, post, requestCallback);
				}
				else {
					mRequest = getPostWithUrlRequest(session, post, requestCallback);
				}
			}
			
			@Override
			public void executeInUI() {
				mRequest.executeAsync();
			}
		});
	}
	
	@Override
	public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
		if(!openSessionIfNeeded()) {
			mUiThread.invokePostError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSFbQueue.QueueUIOperation() {
			WebDialog.FeedDialogBuilder mBuilder;
			
			@Override
			public void prepare(Session session) {
				// The dialog gets the same parameters as a feed post, including PNG bytes when a
				// bitmap is set.
				Bundle parameters = getPostParameters(post);		
				mBuilder = 
						new WebDialog.FeedDialogBuilder(MCSLifecycle.currentActivity(), session, parameters)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								if (error == null) {
									// When the story is posted, echo the success
									// and the post Id.
									final String postId = values.getString("post_id");
									if (postId != null) {
										post.setId(postId);
										post.setSocialId(MCSocial.FACEBOOK);
										callback.onSuccess(MCSFacebook.this, post);
										MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
									} else {
										// User clicked the "Cancel" button
										callback.onError(MCSFacebook.this, new MCSUserCancelException());
									}
								} else if (error instanceof FacebookOperationCanceledException) {
									// User clicked the "x" button
									callback.onError(MCSFacebook.this, new MCSUserCancelException(error));
								} else {
									// Generic, ex: network error
									callback.onError(MCSFacebook.this, 
											new MCSocialException("Не удалось отправить пост. Возможно возникли проблемы с сетью.", error));
								}
							}
						});
			}
			
			@Override
			public void executeInUI() {
				// The dialog is built and shown on the main thread because prepare runs on the
				// queue worker. It is attached to whichever activity was current when prepare ran.
				WebDialog feedDialog = mBuilder.build();
				feedDialog.show();
			}
		});
		
	}
	
	@Override
	public void inviteFriendsDialog(final MCSInvite invite, final InviteFriendsCallback callback) {
		// An empty or missing message is rejected before the session check, so this error is
		// reported even when the user is logged out.
		if (invite.message == null || invite.message.length() == 0) {
			mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "message"));
			return;
		}
		
		if(!openSessionIfNeeded()) {
			mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSFbQueue.QueueUIOperation() {
			WebDialog.RequestsDialogBuilder mBuilder;
			
			@Override
			public void prepare(Session session) {	
				Bundle params = new Bundle();
				if (invite.message != null) {
					params.putString("message", invite.message);
				}
				
				if (invite.data != null) {
					params.putString("data", invite.data);
				}
				
				// Target ids and the frictionless flag are sent only when ids are given. The ids
				// are comma-joined, e.g. "5,7", and the flag is sent as "1" or "0".
				if (invite.userIdsToInvite() != null && invite.userIdsToInvite().size() > 0) {
				    params.putString("to", VKStringJoiner.join(invite.userIdsToInvite(), ","));
				    params.putString("frictionless", invite.frictionless ? "1" : "0");
				}

				mBuilder = 
						new WebDialog.RequestsDialogBuilder(MCSLifecycle.currentActivity(), session, params)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										callback.onError(MCSFacebook.this, new MCSUserCancelException(error));
									} else {
										callback.onError(MCSFacebook.this, 
												new MCSocialException("Ошибка сети", error));
									}
								} else {
									// A missing request id without an error means the dialog
									// closed without sending, and this is reported as a cancel.
									String requestId = values.getString("request");
									if (requestId != null) {
										invite.setInviteId(requestId);
										invite.setInvitedUserIds(parseInvitedUserIds(values));
										invite.setSocialId(MCSocial.FACEBOOK);
										callback.onSuccess(MCSFacebook.this, invite);
										MCSocialTracker.instance().trackInvite(MCSFacebook.this, invite);
									} else {
										callback.onError(MCSFacebook.this, new MCSUserCancelException());
									}
								}
							}
				});
			}
			
			@Override
			public void executeInUI() {
				WebDialog requestDialog = mBuilder.build();
				requestDialog.show();
			}
		});
	}
	
	// END Public interface
	
	private static MCSFacebook mInstance;
	/**
	 * Set by ExternalSDK.readSettings from the config. While it is null or empty, isEnabled is
	 * false and instance() returns null.
	 */
	private static String APP_ID;
	
	/**
	 * Attached to each session that setupSession builds, so it can start or pause mQueue.
	 */
	private final Session.StatusCallback mSessionCallback;
	private final MCSUiThreadHelper mUiThread;
	private Context mContext;
	/**
	 * Holds pending operations until the session opens; it is shared by all calls on this
	 * instance.
	 */
	private final MCSFbQueue mQueue;
	
	/**
	 * The callback and queue must exist before setupSession attaches the callback, and mContext
	 * must be set before the helper and the session use it.
	 */
	private MCSFacebook() {
		mSessionCallback = new SessionStatusCallback();
		mQueue = new MCSFbQueue();
		MCSLog.v("Facebook instance created");
		mContext = getAppContext();
		mUiThread = new MCSUiThreadHelper(mContext, this);
		setupSession();
	}
	
	/**
	 * Synchronized so that concurrent first callers share one instance.
	 */
	public static synchronized MCSFacebook instance() {
		if(mInstance == null && isEnabled())
			mInstance = new MCSFacebook();
		return mInstance;
	}
	
	Session setupSession() {
		Session session = Session.getActiveSession();
		// A new session is built only when none is active or the active one is closed. It uses the
		// preferences token cache, and the status callback is attached only to sessions built
		// here.
		if (session == null || session.isClosed()) {
			session = new Session.Builder(mContext).setApplicationId(APP_ID)
					.setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(mContext)).build();
			Session.setActiveSession(session);
			session.addCallback(mSessionCallback);
		}
		return session;
	}
	
	private AccessToken getAccessToken() {
		SharedPreferencesTokenCachingStrategy tokenCachingStrategy = new SharedPreferencesTokenCachingStrategy(mContext);
		Bundle bundle = tokenCachingStrategy.load();
		
		// Rebuild the token from the cached values by hand
		String tokenStr = bundle.getString("com.facebook.TokenCachingStrategy.Token");
		// An absent key reads as 0, so a missing expiry or refresh value becomes a Date at time
		// zero.
		long expires = bundle.getLong("com.facebook.TokenCachingStrategy.ExpirationDate");
		List<String> permissions = bundle.getStringArrayList("com.facebook.TokenCachingStrategy.Permissions");
		AccessTokenSource accessTokenSource = (AccessTokenSource) bundle.getSerializable("com.facebook.TokenCachingStrategy.AccessTokenSource");
		long lastRefresh = bundle.getLong("com.facebook.TokenCachingStrategy.LastRefreshDate");
		
		// An absent or empty token string means nothing is cached, and callers treat that as
		// logged out.
		if(tokenStr == null || tokenStr.length() == 0)
			return null;
		return AccessToken.createFromExistingAccessToken(tokenStr, new Date(expires), new Date(lastRefresh), accessTokenSource, permissions);
	}
	
	private boolean openSessionIfNeeded() {
		Session session = Session.getActiveSession();
		// Nothing happens while the session is open or already opening. Otherwise it is opened
		// with the cached token, and once it reports open, SessionStatusCallback starts the queue.
		// Returns false only when no token is cached.
		if(!session.isOpened() && session.getState() != SessionState.OPENING) {
			AccessToken token = getAccessToken();
			if(token != null)
				session.open(token, null);
			else
				return false;
		}
		return true;
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Any state other than opened pauses the worker, and queued operations wait for the
			// next open.
			if(session.isOpened())
				mQueue.start(session);
			else
				mQueue.pause();
		}
	}
	
	/**
	 * Only non-null post fields are copied. imageURL is sent under picture and a bitmap as PNG
	 * bytes under photo.
	 */
	private static Bundle getPostParameters(MCSPost post) {
		Bundle parameters = new Bundle();
		if(post.message != null)
			parameters.putString("message", post.message);

		if(post.name != null)
			parameters.putString("name", post.name);

		if(post.caption != null)
			parameters.putString("caption", post.caption);

		if(post.description != null)
			parameters.putString("description", post.description);

		if(post.link != null)
			parameters.putString("link", post.link);

		if(post.imageURL != null)
			parameters.putString("picture", post.imageURL);
		
		if(post.image != null)
			parameters.putByteArray("photo", getImageBytes(post.image));
		
		return parameters;
	}
	
	private static List<String> parseInvitedUserIds(Bundle values) {
	    List<String> ids = new ArrayList<String>();
		while(true) {
			// Reads to[0], to[1] and so on until the first missing index, e.g. keys to[0] and
			// to[1] yield two ids and the loop stops at to[2].
			String userId = values.getString("to[" + ids.size() + "]");
			if(userId != null)
				ids.add(userId);
			else
				break;
		}
		return ids;
	}
	
	private Request getPostWithUrlRequest(Session session, MCSPost post, Request.Callback callback) {
		Bundle params = getPostParameters(post);
		return new Request(session, "/me/feed", params, HttpMethod.POST, callback);
	}
	
	private Request getPostWithImageRequest(Session session, MCSPost post, Request.Callback callback) {
		Bundle params = new Bundle();
		if(post.message != null) {
			params.putString("message", post.message);
		}
		// Unlike the feed request, the bitmap bytes go under picture here.
		if(post.image != null) {
			params.putByteArray("picture", getImageBytes(post.image));
		}
		return new Request(session, "/me/photos", params, HttpMethod.POST, callback);
	}
	
	private static byte[] getImageBytes(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 does not change the output.
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
	
	private static String getUsersFqlQuery(List<String> userIds) {
		// The ids are inserted into the IN list unquoted, comma-joined.
		return String.format("SELECT birthday_date, current_location, first_name, last_name, middle_name, name, sex, uid, username FROM user WHERE uid IN (%s)", 
				VKStringJoiner.join(userIds, ","));
	}
	
	static boolean isEnabled() {
		return APP_ID != null && APP_ID.length() > 0;
	}
	
	/**
	 * Handles the Facebook config element: its AppId attribute sets APP_ID and other attributes
	 * are ignored. The element must be empty, because the next tag is required to be its end tag.
	 */
	static class ExternalSDK implements MCSConfig.ExternalSDK {
		@Override
		public void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
			String tagName = getSdkName();
			xpp.require(XmlPullParser.START_TAG, null, tagName);
			int count = xpp.getAttributeCount();
			for(int i=0; i<count; i++) {
				String name = xpp.getAttributeName(i);
				String value = xpp.getAttributeValue(i);
				
				if(name.equals("AppId"))
					APP_ID = value;
			}
			xpp.nextTag();
			xpp.require(XmlPullParser.END_TAG, null, tagName);
		}
		@Override
		public String getSdkName() {
			return "Facebook";
		}
	}
}
