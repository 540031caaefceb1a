/*
 * Connects the app to a social network's REST API. Login goes through a WebView dialog; friend
 * ids, user profiles and wall posts are then fetched over signed HTTP GET requests. Each API call
 * is wrapped as an MCSMailRuQueue.Operation and runs on the queue's worker thread, and its results
 * and errors go back through mUiThread. mAuthInfo is shared state: getApiUrl and signUrl read its
 * token and user id, refreshTokenSync replaces it when the queue sees a failed call, and login and
 * logout set or clear it. ExternalSDK.readSettings must fill APP_ID and PRIVATE_KEY before
 * instance() can build the singleton.
 */
package com.my.mcsocial;

import android.content.Context;

import com.vk.sdk.util.VKStringJoiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSMailRu extends MCSocial {

    private final Context mContext;
    private final MCSUiThreadHelper mUiThread;

    /**
     * Never null: it starts as the saved info, which is empty strings and 0 when nothing was
     * saved. Login replaces it, and so does refreshTokenSync, which runs on the queue thread.
     */
    private MCSMailRuAuthInfo mAuthInfo;
    private final MCSMailRuQueue mQueue;
    /**
     * Set only from config by ExternalSDK.readSettings. It is used both as the OAuth client secret
     * and as the suffix of every request signature.
     */
    private static String PRIVATE_KEY;
    private static String APP_ID;

    private static MCSMailRu mInstance;

    /**
     * Returns null while isEnabled() is false. That null is not cached, so a later call made after
     * the settings are read still builds the instance.
     */
    public synchronized static MCSMailRu instance() {
        if (mInstance == null) {
            if (isEnabled()) {
                mInstance = new MCSMailRu();
            }
        }
        return mInstance;
    }
    private MCSMailRu() {
        mContext = getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        // Restores a saved session, so isLoggedIn() can be true without showing the dialog.
        mAuthInfo = MCSMailRuAuthInfo.load(mContext);
        mQueue = new MCSMailRuQueue();
        // Starting the worker here means queued operations run as soon as they are added.
        mQueue.start();
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Returns null instead of partial data when the stored session fails isValid().
        return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.refreshToken(), mAuthInfo.expirationDate()) : null;
    }

    @Override
    public int socialId() {
        return MCSocial.MAILRU;
    }

    @Override
    public void login(final LoginCallback callback) {
        // An existing session short-circuits: the callback runs at once on the calling thread and
        // no dialog is shown.
        if (isLoggedIn()) {
            callback.onSuccess(this);
        }
        else {
            // The dialog reports once, when it is dismissed, with either the parsed auth info or a
            // user-cancel error.
            MCSMailRuDialog dialog = new MCSMailRuDialog(MCSLifecycle.currentActivity(), APP_ID);
            dialog.setListener(new MCSMailRuDialog.LoginListener(){
                @Override
                public void onSuccess(MCSMailRuAuthInfo authInfo) {
                    // Saved before being made current, so a later load() at startup finds the same
                    // session.
                    authInfo.save(mContext);
                    mAuthInfo = authInfo;
                    callback.onSuccess(MCSMailRu.this);
                    MCSocialTracker.instance().trackLogin(MCSMailRu.this);
                }

                @Override
                public void onError(MCSocialException ex) {
                    callback.onError(MCSMailRu.this, ex);
                }
            }).show();
        }
    }

    @Override
    public void logout() {
        // clear() empties the tokens and expiration but keeps the user id, which is enough to make
        // isValid() and isLoggedIn() false. The saved preference file is wiped too.
        mAuthInfo.clear();
        MCSMailRuAuthInfo.clearSaved(mContext);
    }

    @Override
    public boolean isLoggedIn() {
        return mAuthInfo.isValid();
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            // Goes through getUser so the single-id lookup, the not-found handling and own-profile
            // tracking all apply.
            getUser(mAuthInfo.userId(), callback);
        }
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            // Runs on the queue thread. The queue wraps a top-level JSON array as {array: ...}. An
            // object reply has no array key, so getJSONArray throws and the queue turns that into
            // onError.
            mQueue.add(new MCSMailRuQueue.Operation() {
                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    JSONArray jsonIds = response.getJSONArray("array");
                    List<String> ids = new ArrayList<String>(jsonIds.length());
                    for (int i = 0; i < jsonIds.length(); i++) {
                        String id = jsonIds.getString(i);
                        ids.add(id);
                    }
                    mUiThread.invokeUserIdsSuccess(callback, ids);
                    MCSocialTracker.instance().sendFriends(MCSMailRu.this, ids.size(), null);
                }

                @Override
                public void onError(MCSocialException ex) {
                    mUiThread.invokeUserIdsError(callback, ex);
                }

                @Override
                public String execute() throws IOException {
                    MCSUrl url = getApiUrl("friends.get");
                    url.addParam("ext", "0");
                    // Must follow every other addParam, because only the parameters present at
                    // this point enter the signature.
                    signUrl(url);
                    return MCSHttpRequest.get(url.build());
                }
            });
        }
    }

    @Override
    public void getUser(final String id, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            List<String> ids = new ArrayList<String>(1);
            ids.add(id);
            getUsers(ids, new UserListCallback() {
                @Override
                public void onSuccess(MCSocial social, List<MCSUser> users) {
                    // Exactly one user counts as found; zero users, or more than one, becomes
                    // MCSNotFoundException for this id.
                    if (users.size() == 1) {
                        MCSUser user = users.get(0);
                        callback.onSuccess(social, user);
                        // Only the logged-in user's own profile is sent to the tracker.
                        if (id.equals(mAuthInfo.userId())) {
                            MCSocialTracker.instance().sendUserInfo(social, user);
                        }
                    }
                    else {
                        callback.onError(social, new MCSNotFoundException("user", id));
                    }
                }

                @Override
                public void onError(MCSocial social, MCSocialException ex) {
                    callback.onError(social, ex);
                }
            });
        }
    }

    @Override
    public void getUsers(final List<String> ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
        } else {
            mQueue.add(new MCSMailRuQueue.Operation() {
                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    // A reply that was not a top-level array lacks the array key and is reported
                    // as an error with code -1.
                    if (response.has("array")) {
                        JSONArray jsonUsers = response.getJSONArray("array");
                        List<MCSUser> users = new ArrayList<MCSUser>(jsonUsers.length());
                        for (int i = 0; i < jsonUsers.length(); i++) {
                            JSONObject userObj = jsonUsers.getJSONObject(i);
                            MCSUser user = MCSMailRuUser.fromJSON(userObj);
                            users.add(user);
                        }
                        mUiThread.invokeUserListSuccess(callback, users);
                    }
                    else {
                        mUiThread.invokeUserListError(callback, new MCSocialException(-1, "Неожиданный ответ от сервера"));
                    }
                }

                @Override
                public void onError(MCSocialException ex) {
                    mUiThread.invokeUserListError(callback, ex);
                }

                @Override
                public String execute() throws IOException {
                    MCSUrl url = getApiUrl("users.getInfo");
                    // Ids are joined with commas, e.g. ["1", "2"] becomes uids=1,2.
                    url.addParam("uids", VKStringJoiner.join(ids, ","));
                    signUrl(url);
                    return MCSHttpRequest.get(url.build());
                }
            });
        }
    }

    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        // The message is checked before the login state, so an empty message is reported even when
        // logged out.
        if (post.message == null || post.message.length() == 0) {
            mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(), "message"));
        }
        else {
            if (!isLoggedIn()) {
                mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            } else {
                mQueue.add(new MCSMailRuQueue.Operation() {

                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        if (response.has("array")) {
                            JSONArray posts = response.getJSONArray("array");
                            // Only the first element is read. An empty array makes
                            // getJSONObject(0) throw, which the queue reports through onError.
                            JSONObject postObj = posts.getJSONObject(0);
                            if (postObj.has("id")) {
                                post.setId(postObj.getString("id"));
                            }
                            post.setSocialId(MCSocial.MAILRU);
                            mUiThread.invokePostSuccess(callback, post);
                            MCSocialTracker.instance().trackPost(MCSMailRu.this, post);
                        }
                        else {
                            mUiThread.invokePostError(callback, new MCSocialException(-1, "Неожиданный ответ от сервера"));
                        }
                    }

                    @Override
                    public void onError(MCSocialException ex) {
                        mUiThread.invokePostError(callback, ex);
                    }

                    @Override
                    public String execute() throws IOException {
                        MCSUrl url = getApiUrl("stream.post");
                        url.addParam("user_text", post.message);

                        // Optional fields become API parameters only when set. Null fields are
                        // left out of both the request and the signature.
                        if (post.name != null) {
                            url.addParam("link1_text", post.name);
                        }
                        if (post.link != null) {
                            url.addParam("link1_href", post.link);
                        }
                        if (post.imageURL != null) {
                            url.addParam("img_url", post.imageURL);
                        }
                        if (post.description != null) {
                            url.addParam("text", post.description);
                        }
                        if (post.caption != null) {
                            url.addParam("title", post.caption);
                        }

                        signUrl(url);
                        return MCSHttpRequest.get(url.build());
                    }
                });
            }
        }
    }

    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {

    }

    @Override
    public void inviteFriendsDialog(MCSInvite invite, InviteFriendsCallback callback) {

    }

    /**
     * Called by the queue on its worker thread after a call fails or the token is rejected. It
     * POSTs the refresh grant with the client id and secret, then replaces mAuthInfo with the
     * reply. A reply missing any expected field throws JSONException, and the queue reports that
     * as not logged in. The retried operation rebuilds its URL through getApiUrl, so it uses the
     * new access token.
     */
    void refreshTokenSync() throws IOException, JSONException {
        MCSUrl url = new MCSUrl("https://appsmail.ru/oauth/token");
        url.addParam("grant_type", "refresh_token")
                .addParam("client_id", APP_ID)
                .addParam("refresh_token", mAuthInfo.refreshToken())
                .addParam("client_secret", PRIVATE_KEY);

        String json = MCSHttpRequest.post(url.build());
        mAuthInfo = MCSMailRuAuthInfo.fromJSON(json);
    }

    /**
     * Builds the parameters every API call shares. session_key is read from mAuthInfo on each
     * call, so a URL built after a refresh carries the new token.
     */
    private MCSUrl getApiUrl(String method) {
        MCSUrl url = new MCSUrl(API_URL);
        url.addParam("method", method)
                .addParam("app_id", APP_ID)
                .addParam("session_key", mAuthInfo.accessToken())
                .addParam("format", "json");
        return url;
    }

    /**
     * secure=0 is added first so that it is signed too. Parameters are sorted by name and joined
     * as name=value with no separators, then wrapped as userId + that + PRIVATE_KEY and hashed
     * with MD5. For friends.get the middle part is
     * app_id=<id>ext=0format=jsonmethod=friends.getsecure=0session_key=<token>. sig is added
     * afterwards and is not part of its own hash.
     */
    private void signUrl(MCSUrl url) {
        url.addParam("secure", "0");

        List<MCSUrl.Parameter> params = url.getAllParams();
        Collections.sort(params, new Comparator<MCSUrl.Parameter>() {
            @Override
            public int compare(MCSUrl.Parameter a, MCSUrl.Parameter b) {
                return a.name.compareTo(b.name);
            }
        });

        StringBuilder sb = new StringBuilder();
        for (MCSUrl.Parameter p: params) {
            sb.append(p.name);
            sb.append("=");
            sb.append(p.value);
        }

        String sig = MCSUtils.md5(mAuthInfo.userId() + sb.toString() + PRIVATE_KEY);
        url.addParam("sig", sig);
    }

    final private static String API_URL = "https://www.appsmail.ru/platform/api";

    /**
     * Both values must be non-empty, or instance() builds nothing.
     */
    static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0 && PRIVATE_KEY != null && PRIVATE_KEY.length() > 0;
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
            String name = getSdkName();
            xpp.require(XmlPullParser.START_TAG, null, name);
            for (int i = 0, n = xpp.getAttributeCount(); i < n; i++) {
                String attrName = xpp.getAttributeName(i);
                String attrValue = xpp.getAttributeValue(i);
                if ("AppId".equals(attrName)) {
                    APP_ID = attrValue;
                }
                if ("PrivateKey".equals(attrName)) {
                    MCSMailRu.PRIVATE_KEY = attrValue;
                }
            }
            xpp.nextTag();
            xpp.require(XmlPullParser.END_TAG, null, name);
        }

        @Override
        public String getSdkName() {
            return "MailRu";
        }
    }

}
