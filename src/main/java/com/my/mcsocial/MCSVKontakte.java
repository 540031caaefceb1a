/*
 * Implements MCSocial for VKontakte on top of the VK SDK, as a singleton that exists only once an
 * AppId has been read from the configuration. The constructor restores a saved token and
 * initializes VKSdk. login opens MCSVkLoginActivity, and SdkListener stores the token it receives
 * and then answers the pending LoginCallback. The request methods check the shared mAccessToken
 * first. They then run VKRequests whose listeners turn the responses into users, ids or posts, and
 * turn errors into MCSocialException. MCSocial.init must run first, because it provides the
 * context and loads the AppId.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.util.VKStringJoiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Оболочка для работы с социальной сетью ВКонтакте.
 */
public class MCSVKontakte extends MCSocial {

    /**
     * Preferences key under which the token is saved and restored; the constructor, logout and
     * setAccessToken all use it.
     */
    private static final String TOKEN_PREFERENCE_NAME = "com.my.mcsocial.vk.token";
    /**
     * Profile fields requested by users.get; MCSVkUser.fromVkUser reads the nickname, sex, bdate
     * and photo fields from the result.
     */
    private static final String USER_FIELDS = "id,first_name,last_name,sex,bdate,country,city,photo_50,photo_100,photo_200,photo_max,nickname";

    /**
     * Set only by ExternalSDK.readSettings from the AppId attribute; isEnabled and therefore
     * instance() depend on it being non-empty.
     */
    private static String APP_ID;

    private static MCSVKontakte mInstance;

    private final MCSUiThreadHelper mUiThread;
    private final SdkListener mSdkListener = new SdkListener();

    /**
     * Current session token; null when none was restored, after logout, or before the first login.
     */
    private VKAccessToken mAccessToken;

    private Context mContext;

    /**
     * Возвращает экзепляр класса
     */
    public static synchronized MCSVKontakte instance() {
        // When no AppId is configured, no instance is created and null is returned.
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSVKontakte();
        }
        return mInstance;
    }

    private MCSVKontakte() {
        mContext = getAppContext();
        mAccessToken = VKAccessToken.tokenFromSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
        // A saved token whose created value is not positive is treated as absent. logout writes
        // created = -1, so a logged-out token read back on the next start is discarded, and VKSdk
        // is initialized without one.
        if (mAccessToken != null && mAccessToken.created > 0) {
            VKSdk.initialize(mSdkListener, APP_ID, mAccessToken);
        } else {
            mAccessToken = null;
            VKSdk.initialize(mSdkListener, APP_ID);
        }
        mUiThread = new MCSUiThreadHelper(mContext, this);
    }

    /**
     * Возвращает авторизационный токен.
     * @return Авторизационный токен.
     */
    @Override
    public MCSAuthInfo getAuthInfo() {
        // The expiry is passed as created + expiresIn; with no token the result is null.
        return mAccessToken == null ? null :
            new MCSAuthInfo(socialId(), mAccessToken.accessToken, mAccessToken.secret,
                    mAccessToken.created + mAccessToken.expiresIn);
    }

    /**
     * Возвращает идентификатор социальной сети.
     * @return Идентификатор социальной сети.
     */
    @Override
    public int socialId() {
        return MCSocial.VKONTAKTE;
    }

    /**
     * Пытается выполнить вход в социальную сеть.
     * @param callback Слушатель результатов попытки входа.
     */
    @Override
    public void login(final LoginCallback callback) {
        // An existing valid session answers onSuccess straight away, without opening any UI.
        if (isLoggedIn()) {
            callback.onSuccess(this);
        } else {
            Activity activity = MCSLifecycle.currentActivity();
            // The callback is handed to both the listener and the login activity; SdkListener
            // drops its copy after the first success or error.
            mSdkListener.loginCallback = callback;
            MCSVkLoginActivity.loginCallback = callback;
            Intent intent = new Intent(activity, MCSVkLoginActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Выполняет выход из социальной сети
     */
    @Override
    public void logout() {
        // Logout marks the token invalid and persists it that way, so the constructor will not
        // restore it; with no token nothing happens.
        if (mAccessToken != null) {
            mAccessToken.created = -1;
            mAccessToken.expiresIn = -1;
            mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
            mAccessToken = null;
        }
    }

    /**
     * Проверяет актуальность текущей сессии.
     * @return true Активная сессия.
     * @return false Сессия не активна.
     */
    @Override
    public boolean isLoggedIn() {
        return mAccessToken != null && !mAccessToken.isExpired();
    }

    /**
     * Запрашивает информацию о текущем пользователе.
     * Возвращает основную информацию о пользователе, см. {@link com.my.mcsocial.MCSUser}.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        // Without a session, MCSNotLoggedInException is reported through the UI-thread helper and
        // no request is sent.
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            getUser(mAccessToken.userId, callback);
        }
    }

    /**
     * Запрашивает список идентификаторов пользователей.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            // friends.get with no parameters; the ids are read from response.items.
            VKRequest request = new VKRequest("friends.get");
            request.executeWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onComplete(VKResponse response) {
                    try {
                        JSONArray jsonIds = response.json.getJSONObject("response").getJSONArray("items");
                        List<String> ids = new ArrayList<String>(jsonIds.length());
                        for (int i = 0; i < jsonIds.length(); i++) {
                            // optString turns each id, numeric or not, into a string.
                            ids.add(jsonIds.optString(i));
                        }
                        callback.onSuccess(MCSVKontakte.this, ids);

                        // The tracker receives the friend count only after the caller's callback
                        // has run.
                        MCSocialTracker.instance().sendFriends(MCSVKontakte.this, ids.size(), null);
                    } catch (JSONException ex) {
                        // A response lacking response.items is reported as a generic server error
                        // that wraps the JSONException.
                        callback.onError(MCSVKontakte.this,
                                new MCSocialException("Неожиданный ответ от сервера", ex));
                    }
                }

                @Override
                public void onError(VKError error) {
                    callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                }
            });
        }
    }

    /**
     * Запрашивает информацию о пользователе.
     * Возвращает основную информацию о пользователе, см. {@link com.my.mcsocial.MCSUser}.
     * @param id Идентифкатор пользователя.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void getUser(final String id, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            // A single id is delegated to getUsers; any result other than exactly one user is
            // reported as MCSNotFoundException.
            List<String> ids = Arrays.asList(id);
            getUsers(ids, new UserListCallback() {
                @Override
                public void onSuccess(MCSocial social, List<MCSUser> users) {
                    if (users.size() == 1) {
                        MCSUser mcsUser = users.get(0);
                        callback.onSuccess(social, mcsUser);
                        // The tracker is sent profile data only when the requested id is the
                        // logged-in user's own.
                        if (id.equals(mAccessToken.userId)) {
                            MCSocialTracker.instance().sendUserInfo(social, mcsUser);
                        }
                    } else {
                        callback.onError(social, new MCSNotFoundException("user", id));
                    }
                }

                @Override
                public void onError(MCSocial social, MCSocialException ex) {
                    // Error code 113 from getUsers is reported as MCSNotFoundException for this
                    // id; every other error passes through unchanged.
                    if (ex.getCode() == 113) {
                        callback.onError(social, new MCSNotFoundException("user", id));
                    } else {
                        callback.onError(social, ex);
                    }
                }
            });
        }
    }

    /**
     * Запрашивает информацию о пользователе.
     * Возвращает основную информацию о пользователе, см. {@link com.my.mcsocial.MCSUser}.
     * @param ids Список идентифкаторов пользователя.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void getUsers(List<String> ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
        } else {
            VKParameters params = new VKParameters();
            // The ids are comma-joined, so ["1","2"] becomes "1,2".
            params.put("user_ids", VKStringJoiner.join(ids, ","));
            params.put("fields", USER_FIELDS);
            VKRequest request = VKApi.users().get(params);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // The SDK's parsed model is cast to VKUsersArray, and each entry is converted
                    // in order through MCSVkUser.fromVkUser.
                    VKUsersArray usersArray = (VKUsersArray) response.parsedModel;
                    List<MCSUser> users = new ArrayList<MCSUser>(usersArray.size());
                    for (int i = 0; i < usersArray.size(); i++) {
                        MCSUser user = MCSVkUser.fromVkUser(usersArray.get(i));
                        users.add(user);
                    }
                    callback.onSuccess(MCSVKontakte.this, users);
                }

                @Override
                public void onError(VKError error) {
                    callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                }
            });
        }
    }

    /**
     * Выполняет публикацию на стене пользователя.
     * @param post Данные публикации.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        } else {
            // With an image, the photo is uploaded first and the post is made from the upload
            // callback. Without one, ownerId and mediaId 0 ensure no photo attachment is added.
            if (post.image != null) {
                uploadWallImageAndPost(post, callback);
            } else {
                postOnWallInternal(post, callback, 0, 0);
            }
        }
    }

    /**
     * Выполняет публикацию на стене пользователя.
     * @param post Данные публикации.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
        // We have no wall post dialog ...
    }

    /**
     * Выполняет приглашение пользователем друзей.
     * @param invite Данные приглашения.
     * @param callback Слушатель результатов запроса.
     */
    @Override
    public void inviteFriendsDialog(MCSInvite invite, InviteFriendsCallback callback) {

    }

    private void postOnWallInternal(final MCSPost post, final PostOnWallCallback callback,
                                    int ownerId, long mediaId) {
        VKParameters params = new VKParameters();
        params.put("message", post.message);

        // The attachments parameter is omitted entirely when there is nothing to attach.
        String attachments = getAttachmentsParameter(post, ownerId, mediaId);
        if (attachments.length() > 0) {
            params.put("attachments", attachments);
        }

        VKRequest request = VKApi.wall().post(params);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The returned post_id and the social id are written into the caller's post
                    // before onSuccess and tracking, so both see the published id.
                    long postId = response.json.getJSONObject("response").getLong("post_id");
                    post.setId(String.valueOf(postId));
                    post.setSocialId(socialId());

                    callback.onSuccess(MCSVKontakte.this, post);

                    MCSocialTracker.instance().trackPost(MCSVKontakte.this, post);
                } catch (JSONException ex) {
                    callback.onError(MCSVKontakte.this,
                            new MCSocialException("Неожиданный ответ от сервера", ex));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
            }
        });
    }

    private String getAttachmentsParameter(MCSPost post, int ownerId, long mediaId) {
        String str = "";
        String divider = "";
        if (ownerId > 0 && mediaId > 0) {
            str += String.format("photo%s_%s", ownerId, mediaId);
            divider = ",";
        }
        if (post.link != null && post.link.length() > 0) {
            str += divider + post.link;
        }
        return str;
    }

    private void uploadWallImageAndPost(final MCSPost post, final PostOnWallCallback callback) {
        // The upload request is built and started from a background thread via MCSThreadUtil; the
        // target id is the logged-in user's id parsed as a long.
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                VKRequest request = VKApi.uploadWallPhotoRequest(
                        new VKUploadImage(post.image, new VKImageParameters()),
                        Long.parseLong(mAccessToken.userId), 0);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        VKPhotoArray photoArray = (VKPhotoArray) response.parsedModel;
                        // The first photo of the upload result supplies the owner and id for the
                        // wall-post attachment.
                        VKPhoto photo = photoArray.get(0);
                        postOnWallInternal(post, callback, photo.owner_id, photo.id);
                    }

                    @Override
                    public void onError(VKError error) {
                        callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                    }
                });
            }
        });
    }

    /**
     * Checked by instance() and by MCSocial.init, so both stay inactive until readSettings has
     * stored an AppId.
     */
    final static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0;
    }

    /**
     * Receives VKSdk events and holds the LoginCallback waiting for the current login attempt.
     */
    private final class SdkListener extends VKSdkListener {

        MCSocial.LoginCallback loginCallback;

        /**
         * The pending callback fires at most once and is then cleared, so later token events do
         * not call it again. Login tracking runs on every success event, even when no callback is
         * pending.
         */
        private void invokeLoginSuccess() {
            if (loginCallback != null) {
                loginCallback.onSuccess(MCSVKontakte.this);
                loginCallback = null;
            }
            MCSocialTracker.instance().trackLogin(MCSVKontakte.this);
        }

        /**
         * Errors reach only a pending callback and are not tracked.
         */
        private void invokeLoginError(MCSocialException ex) {
            if (loginCallback != null) {
                loginCallback.onError(MCSVKontakte.this, ex);
                loginCallback = null;
            }
        }

        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        public void onTokenExpired(VKAccessToken expiredToken) {
            invokeLoginError(new MCSNotLoggedInException());
        }

        public void onAccessDenied(VKError authorizationError) {
            // A denial whose reason is "user_denied" becomes MCSUserCancelException; any other is
            // converted with fromVKontakte.
            if (authorizationError != null && "user_denied".equals(authorizationError.errorReason)) {
                invokeLoginError(new MCSUserCancelException());
            } else {
                invokeLoginError(MCSocialException.fromVKontakte(authorizationError));
            }
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // New, accepted and renewed tokens all follow the same path: store and persist the
            // token, then report login success.
            super.onReceiveNewToken(newToken);
            setAccessToken(newToken);
            invokeLoginSuccess();
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            super.onAcceptUserToken(token);
            setAccessToken(token);
            invokeLoginSuccess();
        }

        @Override
        public void onRenewAccessToken(VKAccessToken token) {
            super.onRenewAccessToken(token);
            setAccessToken(token);
            invokeLoginSuccess();
        }

        /**
         * Persisting here lets the constructor restore the session on the next start.
         */
        private void setAccessToken(VKAccessToken accessToken) {
            mAccessToken = accessToken;
            mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
        }
    }

    /**
     * Configuration reader for the "VKontakte" element, registered by MCSocial.init before the
     * configuration file is loaded.
     */
    static final class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
            String tagName = getSdkName();
            // Requires the VKontakte start tag, takes the AppId attribute, and then requires the
            // element to close at once. A nested child element would make the second require throw
            // XmlPullParserException.
            xpp.require(XmlPullParser.START_TAG, null, tagName);
            int attrCount = xpp.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String name = xpp.getAttributeName(i);
                String val = xpp.getAttributeValue(i);
                if ("AppId".equals(name)) {
                    MCSVKontakte.APP_ID = val;
                }
            }
            xpp.nextTag();
            xpp.require(XmlPullParser.END_TAG, null, tagName);
        }

        @Override
        public String getSdkName() {
            return "VKontakte";
        }
    }
}
