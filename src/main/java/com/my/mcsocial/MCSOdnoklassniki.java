/*
 * Connects the library's social interface to the Odnoklassniki Android SDK. A single instance is
 * created lazily, and only after ExternalSDK.readSettings has supplied all three app keys; until
 * then instance() returns null. Each data request is wrapped as an MCSOkQueue.OkOperation and
 * handed to one queue, whose worker thread runs the SDK call, refreshes the token on error 102 and
 * calls back onSuccess or onError. Those callbacks pass results to the caller through
 * MCSUiThreadHelper and report users, friends and invites to MCSocialTracker.
 */
package com.my.mcsocial;

import android.content.Context;

import com.vk.sdk.util.VKStringJoiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class MCSOdnoklassniki extends MCSocial{
    /**
     * Sent as the fields parameter by users.getCurrentUser and users.getInfo. The picture names
     * match the keys that MCSOkUser.fromJsonObject reads.
     */
    private static final String USER_FIELDS = "UID,FIRST_NAME,LAST_NAME,NAME,GENDER,BIRTHDAY,pic50x50,pic128x128,pic190x190,pic640x480,LOCATION";

	/**
	 * Field initializers run in declaration order, so mContext is set before mUiThread on the next
	 * line uses it. Swapping the two lines would pass null.
	 */
	private final Context mContext = getAppContext();
	private final MCSUiThreadHelper mUiThread = new MCSUiThreadHelper( mContext, this );
	private static MCSOdnoklassniki mInstance;
	private final Odnoklassniki mOdnoklassniki;
	/**
	 * Started in the constructor and shared by every request method, so SDK calls run one at a
	 * time on its single worker thread.
	 */
	private final MCSOkQueue mQueue;

   // Set from the SDK settings in ExternalSDK.readSettings
	private static String APP_ID;
	private static String APP_PUBLIC_KEY;
	private static String APP_SECRET_KEY;

    /**
     * Returns null while isEnabled() is false and tries again on every later call, so settings
     * read afterwards still take effect. The synchronized keyword keeps two threads from making
     * two instances.
     */
    public static synchronized MCSOdnoklassniki instance(){
		if( mInstance == null && isEnabled() ) {
			mInstance = new MCSOdnoklassniki();
		}
		return mInstance;
	}

    /**
     * Reads the static keys, so it must run after readSettings. The queue worker starts here, and
     * this class never stops it.
     */
    private MCSOdnoklassniki() {
		mOdnoklassniki = Odnoklassniki.createInstance(mContext, APP_ID, APP_SECRET_KEY, APP_PUBLIC_KEY);
		mQueue = new MCSOkQueue(mOdnoklassniki, mContext);
		mQueue.start();
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
    	if (mOdnoklassniki != null) {
			return new MCSAuthInfo(socialId(), mOdnoklassniki.getCurrentAccessToken(), null, 0L);
		} else {
			return null;
		}
    }

	@Override public int socialId() {
		return MCSocial.ODNOKLASSNIKI;
	}
	
	/**
	 * With a token already present, the callback runs at once on the calling thread and no login
	 * is tracked. Otherwise a listener is installed, and each of its three outcomes removes it and
	 * then calls back directly, not through mUiThread. Only the success outcome is tracked.
	 */
	@Override public void login( final LoginCallback callback ) {
		if( isLoggedIn() ) {
			callback.onSuccess(this);
		} else {
			mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
				@Override
				public void onSuccess(String newToken) {
					mOdnoklassniki.removeTokenRequestListener();
					callback.onSuccess(MCSOdnoklassniki.this);
					MCSocialTracker.instance().trackLogin( MCSOdnoklassniki.this );
				}

				@Override
				public void onError() {
					mOdnoklassniki.removeTokenRequestListener();
					callback.onError( MCSOdnoklassniki.this, new MCSocialException());
				}

				@Override
				public void onCancel() {
					mOdnoklassniki.removeTokenRequestListener();
					callback.onError(MCSOdnoklassniki.this, new MCSUserCancelException());
				}
			});
			// Authorization starts from the activity that MCSLifecycle reports as current, with
			// the single scope string given.
			mOdnoklassniki.requestAuthorization(MCSLifecycle.currentActivity(), false, new String[]{"VALUABLE ACCESS"});
		}
	}

	@Override public void logout() {
		mOdnoklassniki.clearTokens(mContext);
	}

	/**
	 * Every request method checks this first and fails with MCSNotLoggedInException, instead of
	 * queueing, when no token is held.
	 */
	@Override public boolean isLoggedIn() {
		return  mOdnoklassniki.hasAccessToken();
	}
	
	/**
	 * The SDK call runs on the queue worker. The response is parsed by MCSOkUser, delivered
	 * through mUiThread and then sent to the tracker.
	 */
	@Override public void getCurrentUser( final UserCallback callback ) {
		if( !isLoggedIn() ) {
			mUiThread.invokeUserError(callback,new MCSNotLoggedInException());
			return;
		}

		mQueue.add(new MCSOkQueue.OkOperation() {
			@Override
			public String execute(Odnoklassniki ok) throws IOException {
				Map<String, String> params = new Hashtable<String, String>();
				params.put("fields", USER_FIELDS);
				return ok.request("users.getCurrentUser", params,"get");
			}

			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				MCSUser user = MCSOkUser.fromJsonObject(response);
				mUiThread.invokeUserSuccess(callback, user);
				MCSocialTracker.instance().sendUserInfo( MCSOdnoklassniki.this, user );
			}

			@Override
			public void onError(MCSocialException ex) {
				mUiThread.invokeUserError(callback,ex);
			}
		});
	}
	
	@Override public void getFriendsIds( final UserIdsCallback callback ) {
		if( !isLoggedIn() ) {
			mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
			return;
		}

		mQueue.add(new MCSOkQueue.OkOperation() {
			@Override
			public String execute(Odnoklassniki ok) throws IOException {
				return ok.request("friends.get", "get");
			}
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				// friends.get returns a bare array, which MCSOkQueue wraps under the key "array".
				// Without it the queue reports the failure to onError.
				List<String> ids = extractIds(response);
				if (ids == null) {
					throw new JSONException("No friend id list in the Odnoklassniki answer");
				}
				mUiThread.invokeUserIdsSuccess(callback, ids);
				// Only the number of ids is passed to the tracker.
				MCSocialTracker.instance().sendFriends( MCSOdnoklassniki.this, ids.size(), null );
			}

			@Override
			public void onError(MCSocialException ex) {
				mUiThread.invokeUserIdsError(callback,ex);
			}
		});
	}
	
	/**
	 * Delegates to getUsers with a one-id list. Exactly one returned user counts as found; none or
	 * several give MCSNotFoundException. The inner callback forwards directly because getUsers
	 * already delivers through mUiThread.
	 */
	@Override public void getUser( final String userId, final UserCallback callback ) {
		if( !isLoggedIn() ) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		
		List<String> ids = new ArrayList<String>();
		ids.add(userId);
		getUsers( ids, new UserListCallback() {
			@Override public void onSuccess(MCSocial social, List<MCSUser> result) {
				if (result.size() == 1) {
					callback.onSuccess(social, result.get(0));
				} else {
					callback.onError( social, new MCSNotFoundException( "user", userId ) );
				}
			}
			
			@Override public void onError(MCSocial social, MCSocialException exception) {
				callback.onError(social, exception);
			}
		} );
	}
	
	/**
	 * Ids are joined with commas, so ["11", "22"] is sent as uids=11,22. The queue wraps the
	 * answer array under "array", and the users are parsed in response order.
	 */
	@Override public void getUsers( final List<String> userIds,final UserListCallback callback ) {
		if( !isLoggedIn() ) {
			mUiThread.invokeUserListError( callback, new MCSNotLoggedInException() );
			return;
		}
		
		mQueue.add(new MCSOkQueue.OkOperation() {
			@Override
			public String execute(Odnoklassniki ok) throws IOException {
				Map<String, String> params = new Hashtable<String, String>();
				params.put( "uids", VKStringJoiner.join(userIds, ",") );
				params.put("fields", USER_FIELDS);
				return ok.request( "users.getInfo", params, "get" );
			}
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				mUiThread.invokeUserListSuccess( callback, userListFromApiResponse(response) );
			}
			@Override
			public void onError(MCSocialException ex) {
				mUiThread.invokeUserListError( callback, ex );
			}
		});
	}
	
	@Override public void postOnWall(MCSPost post, PostOnWallCallback callback) {
	}
	
	@Override public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
	}
	
	/**
	 * The SDK invite call runs on the queue worker with three platform names. A positive count
	 * means at least some invites went out; any other answer is reported as an error.
	 */
	@Override public void inviteFriendsDialog( final MCSInvite invite, final InviteFriendsCallback callback ) {
		if( isLoggedIn() ) {
			mQueue.add(new MCSOkQueue.OkOperation() {
				@Override
				public String execute(Odnoklassniki ok) throws IOException {
					return ok.inviteFriends(invite.userIdsToInvite(), invite.message, new String[]{"ANDROID","IOS","WEB"});
				}
				
				@Override
				public void onSuccess(JSONObject result) throws JSONException {
					if (result.has("count") && result.getInt("count") > 0) {

						// Starts from every requested id and drops each uid listed in errors.
						// Inviting 1, 2 and 3 with an error for 2 reports 1 and 3. remove drops
						// only the first match of a repeated id.
						List<String> successfulList = new ArrayList<String>(invite.userIdsToInvite());

						if (result.has("errors")) {// if there is some error
						  	JSONArray errors = result.getJSONArray("errors");
							for(int i = 0; i < errors.length(); i++) {
								JSONObject error = errors.getJSONObject(i);
								if (error.has("uid")) {
									String id = error.getString("uid");
									successfulList.remove(id);
								}
							}
						}
						// The invite object is updated in place and passed back as the success
						// result.
						invite.setSocialId(MCSocial.ODNOKLASSNIKI);
						invite.setInvitedUserIds(successfulList);
						mUiThread.invokeInviteSuccess(callback, invite);
						MCSocialTracker.instance().trackInvite( MCSOdnoklassniki.this, invite);
					} else {
						// User sent nobody
						int errorCode = 0;
						// A positive error_code is reported with its error_msg, or an empty
						// message if none is given. A missing or non-positive code falls back to
						// -1 with a fixed message.
						if( result.has( "error_code" ) ) {
							errorCode = result.getInt("error_code");
						}
						if( errorCode > 0 ) {
							String errorMsg = "";
							if( result.has( "error_msg" ) ) {
								errorMsg = result.getString("error_msg");
							}
							mUiThread.invokeInviteError(callback, new MCSocialException( errorCode, errorMsg));
						} else {
							mUiThread.invokeInviteError(callback, new MCSocialException( -1, "Не удалось отправить ни одного приглашения"));
						}
					}
				}

				@Override
				public void onError(MCSocialException ex) {
					mUiThread.invokeInviteError(callback,ex);
				}
			});
		} else {
			mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
		}
	}
	
	/**
	 * Returns null, after logging, when "array" is missing or not an array. The friends callback
	 * turns that null into an error.
	 */
	private List<String> extractIds(JSONObject jo) {
        List<String> ids = null;
        try {
            // getting JSON Array
            JSONArray array = jo.getJSONArray("array");
            ids = new ArrayList<String>(array.length());
            for(int i = 0; i < array.length(); i++) {
                String id = array.getString(i);
                ids.add(id);
            }
        } catch (JSONException e) {
	        MCSLog.error( "Fail to parse friend id list from Odnoklassniki", e );
        }
        return ids;
    }
	
	/**
	 * Unlike extractIds, this throws on a missing "array" and leaves the queue to report the
	 * error. One unparseable user fails the whole list.
	 */
	private List<MCSUser> userListFromApiResponse(JSONObject jo) throws JSONException {
		JSONArray json = jo.getJSONArray("array");
		List<MCSUser> result = new ArrayList<MCSUser>( json.length() );
		for (int i = 0; i < json.length(); i++) {
			JSONObject userJson = json.getJSONObject( i );
			result.add(MCSOkUser.fromJsonObject(userJson));
		}
		return result;
	}

	/**
	 * All three keys must be non-null and non-empty. instance() checks this before creating the
	 * singleton.
	 */
	static boolean isEnabled() {
		return APP_ID != null && APP_ID.length() > 0 &&
				APP_PUBLIC_KEY != null && APP_PUBLIC_KEY.length() > 0 &&
				APP_SECRET_KEY != null && APP_SECRET_KEY.length() > 0;
	}

	/**
	 * Expects one element named Odnoklassniki whose AppId, AppPublicKey and AppSecretKey
	 * attributes fill the static keys, e.g. <Odnoklassniki AppId="..." AppPublicKey="..."
	 * AppSecretKey="..."/>.
	 */
	static class ExternalSDK implements MCSConfig.ExternalSDK {
		@Override public String getSdkName() {
			return "Odnoklassniki";
		}
		
		@Override
		public void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
			String tagName = getSdkName();
			xpp.require( XmlPullParser.START_TAG, null, tagName );
			int attrCount = xpp.getAttributeCount();
			for (int i = 0; i < attrCount; ++i) {
				String name = xpp.getAttributeName(i);
				String val = xpp.getAttributeValue(i);
				if( name.equals("AppId") ) {
					APP_ID = val;
				} else if( name.equals("AppPublicKey") ) {
					APP_PUBLIC_KEY = val;
				} else if( name.equals("AppSecretKey") ) {
					APP_SECRET_KEY = val;
				}
			}
			xpp.nextTag();
			xpp.require( XmlPullParser.END_TAG, null, tagName );
		}
	}
}
