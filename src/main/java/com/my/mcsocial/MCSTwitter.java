/*
 * Connects the app's social layer to Twitter through twitter4j. Login opens an OAuth web dialog
 * and stores the returned tokens. Every later request builds a fresh twitter4j client from the
 * static consumer key and secret plus the current tokens. Requests run either as async twitter4j
 * calls, whose listener handles only its own method, or as sync calls on a background thread.
 * Either way, results and errors reach callers on the main thread through MCSUiThreadHelper, and
 * successful logins, posts, invites, friend lists and own-profile reads are also reported to
 * MCSocialTracker. The static credentials come only from ExternalSDK.readSettings, and until both
 * key and secret are non-empty instance() returns null.
 */
package com.my.mcsocial;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Обработчик Twitter.
 */
public class MCSTwitter extends MCSocial {

    /**
     * Lazily created singleton. While isEnabled() is false, mInstance stays null, so a later call
     * after the settings are read can still create it.
     */
    private static MCSTwitter mInstance;
    public static synchronized MCSTwitter instance() {
        if (mInstance == null && MCSTwitter.isEnabled()) {
            mInstance = new MCSTwitter();
        }
        return mInstance;
    }

    /**
     * Static so MCSTwitterDialog can match redirects against it; set only by readSettings, along
     * with the two fields below.
     */
    protected static String CALLBACK_URL;
    private static String CONSUMER_KEY;
    private static String CONSUMER_SECRET;

    /**
     * Initializers run top to bottom, so mContext is set before mAuthInfo loads saved tokens from
     * it and before the helper binds to its main looper.
     */
    private final Context mContext = getAppContext();
    private MCSTwitterAuthInfo mAuthInfo = MCSTwitterAuthInfo.load(mContext);
    private final MCSUiThreadHelper mUiThread = new MCSUiThreadHelper(mContext, this);

    private MCSTwitter() {
    }

    /**
     * Возвращает данные авторизации (если null - авторизация невозможна)
     * @return объект с данными авторизации
     */
    public MCSAuthInfo getAuthInfo() {
        // Builds a new MCSAuthInfo on each call from the current tokens, or returns null when they
        // are not valid, for example after logout.
        return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.tokenSecret(), 0L) : null;
    }

    @Override
    public int socialId() {
        return MCSocial.TWITTER;
    }

    @Override
    public void login(final LoginCallback callback) {
        // The dialog is attached to whatever activity MCSLifecycle reports as current, and it
        // calls the listener once, when it is dismissed.
        final MCSTwitterDialog dialog
                = new MCSTwitterDialog(MCSLifecycle.currentActivity(), CONSUMER_KEY, CONSUMER_SECRET);

        dialog.setListener(new MCSTwitterDialog.LoginListener() {

            @Override
            public void onSuccess(MCSTwitterAuthInfo authInfo) {
                // Tokens are persisted before replacing the in-memory copy and notifying the
                // caller, so a restart after the callback still finds them.
                authInfo.save(mContext);
                mAuthInfo = authInfo;
                callback.onSuccess(MCSTwitter.this);
                MCSocialTracker.instance().trackLogin(MCSTwitter.this);
            }

            @Override
            public void onError(MCSocialException ex) {
                callback.onError(MCSTwitter.this, ex);
            }
        });

        dialog.show();
    }

    /**
     * Clears both the in-memory tokens and the saved copy, so a new instance would not reload them
     * either.
     */
    public void logout() {
        mAuthInfo.clear();
        MCSTwitterAuthInfo.clearSaved(mContext);
    }

    public boolean isLoggedIn() {
        return mAuthInfo.isValid();
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            // Delegates to getUser with the own id, so the id check in gotUserDetail also sends
            // the profile to the tracker.
            getUser(mAuthInfo.userId(), callback);
        }
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            MCSThreadUtil.invokeInBackground(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Both passes append to one list, and getFollowersOrFollowingsIdsSync
                        // skips ids already present. Example: 100 followers and 30 followings, 10
                        // of them also followers, give 120 ids, with "followers" 100 and
                        // "followings" 20.
                        List<String> ids = new ArrayList<String>();
                        Bundle bundle = new Bundle();
                        getFollowersOrFollowingsIdsSync(true, ids);
                        bundle.putInt("followers", ids.size());
                        int followersCount = ids.size();
                        getFollowersOrFollowingsIdsSync(false, ids);
                        bundle.putInt("followings", ids.size() - followersCount);

                        // The caller gets the merged, de-duplicated list, and the tracker gets its
                        // total size plus the two counts above.
                        mUiThread.invokeUserIdsSuccess(callback, ids);
                        MCSocialTracker.instance().sendFriends(MCSTwitter.this, ids.size(), bundle);
                    } catch (TwitterException ex) {
                        mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(ex));
                    }
                }
            });
        }
    }

    @Override
    public void getUser(final String id, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            // A new client and listener are made per request. TwitterAdapter supplies no-op
            // defaults, so only the overridden methods react.
            AsyncTwitter asyncTwitter = getAsyncTwitter();
            asyncTwitter.addListener(new TwitterAdapter() {
                @Override
                public void gotUserDetail(User user) {
                    MCSUser mcsUser = MCSTwitterUser.fromTwitterUser(user);
                    mUiThread.invokeUserSuccess(callback, mcsUser);
                    // Only a lookup of the logged-in user's own id is forwarded to the tracker.
                    if (id.equals(mAuthInfo.userId())) {
                        MCSocialTracker.instance().sendUserInfo(MCSTwitter.this, mcsUser);
                    }
                }

                @Override
                public void onException(TwitterException te, TwitterMethod method) {
                    // onException is filtered by method so that only a failed user lookup is
                    // reported to this callback.
                    if (method.equals(TwitterMethod.SHOW_USER)) {
                        // Error code 34 becomes MCSNotFoundException carrying the requested id;
                        // any other code is converted by fromTwitter.
                        MCSocialException e = (te.getErrorCode() == 34) ? new MCSNotFoundException("user", id)
                                : MCSocialException.fromTwitter(te);
                        mUiThread.invokeUserError(callback, e);
                    }
                }
            });

            // A non-numeric id throws NumberFormatException here on the calling thread instead of
            // reaching the callback.
            asyncTwitter.showUser(Long.parseLong(id));
        }
    }

    @Override
    public void getUsers(List<String> ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
        } else {
            AsyncTwitter asyncTwitter = getAsyncTwitter();
            asyncTwitter.addListener(new TwitterAdapter() {
                @Override
                public void lookedupUsers(ResponseList<User> twitterUsers) {
                    // Users are converted in the order the response lists them.
                    List<MCSUser> users = new ArrayList<MCSUser>(twitterUsers.size());
                    for (User tu : twitterUsers) {
                        MCSTwitterUser user = MCSTwitterUser.fromTwitterUser(tu);
                        users.add(user);
                    }
                    mUiThread.invokeUserListSuccess(callback, users);
                }

                @Override
                public void onException(TwitterException te, TwitterMethod method) {
                    if (method.equals(TwitterMethod.LOOKUP_USERS)) {
                        mUiThread.invokeUserListError(callback, MCSocialException.fromTwitter(te));
                    }
                }
            });

            // Ids are parsed up front. An empty list becomes an empty array, and a non-numeric id
            // throws before any request is made.
            long[] array = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                array[i] = Long.parseLong(ids.get(i));
            }
            asyncTwitter.lookupUsers(array);
        }
    }

    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        } else {
            // Final because the background runnable below must reach the same client that carries
            // the listener.
            final AsyncTwitter asyncTwitter = getAsyncTwitter();
            asyncTwitter.addListener(new TwitterAdapter() {
                @Override
                public void updatedStatus(Status status) {
                    // The passed-in post object itself is given the tweet id and social id, and
                    // then handed back to the callback.
                    String id = String.valueOf(status.getId());
                    post.setId(id);
                    post.setSocialId(MCSocial.TWITTER);
                    mUiThread.invokePostSuccess(callback, post);
                    MCSocialTracker.instance().trackPost(MCSTwitter.this, post);
                }

                @Override
                public void onException(TwitterException te, TwitterMethod method) {
                    // Only a failure of the status update is reported to this callback.
                    if (method.equals(TwitterMethod.UPDATE_STATUS)) {
                        mUiThread.invokePostError(callback, MCSocialException.fromTwitter(te));
                    }
                }
            });

            // The status is built once, so the paths with and without an image send the same
            // message text.
            final StatusUpdate statusUpdate = new StatusUpdate(post.message);

            // With an image, the PNG encoding and file write run off the calling thread. If
            // bitmapToFile returns null, the tweet is still sent, without media.
            if (post.image != null) {
                MCSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        File file = bitmapToFile(post.image);
                        if (file != null) {
                            statusUpdate.setMedia(file);
                        }

                        asyncTwitter.updateStatus(statusUpdate);
                    }
                });
            } else {
                asyncTwitter.updateStatus(statusUpdate);
            }
        }
    }

    @Override
    public void postOnWallDialog(MCSPost post, final PostOnWallCallback callback) {
    }

    @Override
    public void inviteFriendsDialog(final MCSInvite invite, final InviteFriendsCallback callback) {
        // Input is checked before login state, so incomplete data is reported even when logged
        // out.
        if (invite.message == null || invite.message.length() == 0) {
            mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "message"));
        } else if (invite.userIdsToInvite() == null || invite.userIdsToInvite().size() == 0) {
            mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "userIdsToInvite"));
        } else if (!isLoggedIn()) {
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
        } else {
            MCSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    List<String> ids = invite.userIdsToInvite();
                    List<String> invited = new ArrayList<String>();

                    // A blocking client is used because this loop already runs on a background
                    // thread.
                    Twitter twitter = getSyncTwitter();
                    // One direct message is sent per id. A failure is logged and skipped, so with
                    // 3 ids and 1 failure, the invite succeeds listing the other 2.
                    for (String id : ids) {
                        try {
                            twitter.sendDirectMessage(Long.parseLong(id), invite.message);
                            invited.add(id);
                        } catch (TwitterException ex) {
                            MCSLog.error("Fail to send direct message with invite", ex);
                        }
                    }

                    // Success needs at least one delivered message. If all of them fail, the
                    // caller gets a generic error with code -1.
                    if (invited.size() > 0) {
                        invite.setInvitedUserIds(invited);
                        invite.setSocialId(MCSocial.TWITTER);
                        mUiThread.invokeInviteSuccess(callback, invite);
                        MCSocialTracker.instance().trackInvite(MCSTwitter.this, invite);
                    } else {
                        mUiThread.invokeInviteError(callback, new MCSocialException(-1, "Не удалось отправить ни одного приглашения"));
                    }
                }
            });
        }
    }

    /**
     * Получение ids подписчиков
     * @param callback
     */
    public void getFollowersIds(final UserIdsCallback callback) {
        // Reports followers only, using the same paging helper as getFriendsIds but with a fresh
        // list.
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            MCSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    List<String> ids = new ArrayList<String>();
                    try {
                        getFollowersOrFollowingsIdsSync(true, ids);
                        mUiThread.invokeUserIdsSuccess(callback, ids);
                    } catch (TwitterException ex) {
                        mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(ex));
                    }
                }
            });
        }
    }

    /**
     * Получение ids пдписок
     * @param callback
     */
    public void getFollowingsIds(final UserIdsCallback callback) {
        // Reports followings only, so unlike getFriendsIds, ids that are also followers are not
        // removed.
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        } else {
            MCSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    List<String> ids = new ArrayList<String>();
                    try {
                        getFollowersOrFollowingsIdsSync(false, ids);
                        mUiThread.invokeUserIdsSuccess(callback, ids);
                    } catch (TwitterException ex) {
                        mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(ex));
                    }
                }
            });
        }
    }

    /**
     * Reads mAuthInfo at call time, so a login or logout affects every request started afterwards.
     */
    private AsyncTwitter getAsyncTwitter() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
            .setOAuthConsumerKey(CONSUMER_KEY)
            .setOAuthConsumerSecret(CONSUMER_SECRET)
            .setOAuthAccessToken(mAuthInfo.accessToken())
            .setOAuthAccessTokenSecret(mAuthInfo.tokenSecret());

        AsyncTwitterFactory factory = new AsyncTwitterFactory(cb.build());

        return factory.getInstance();
    }

    /**
     * Same credentials as getAsyncTwitter, but the returned client blocks the calling thread on
     * each request.
     */
    private Twitter getSyncTwitter() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
            .setOAuthConsumerKey(CONSUMER_KEY)
            .setOAuthConsumerSecret(CONSUMER_SECRET)
            .setOAuthAccessToken(mAuthInfo.accessToken())
            .setOAuthAccessTokenSecret(mAuthInfo.tokenSecret());

        TwitterFactory factory = new TwitterFactory(cb.build());

        return factory.getInstance();
    }

    //for use only in background thread!
    private void getFollowersOrFollowingsIdsSync(boolean followers, List<String> users) throws TwitterException {
        // Cursor-based paging starts at -1 for the first page and stops once the next cursor is 0
        // or lower. Ids already in the list are not added twice, including ids from an earlier
        // call on the same list.
        Twitter twitter = getSyncTwitter();
        long cursor = -1L;
        do {
            IDs ids;
            if (followers) {
                ids = twitter.getFollowersIDs(cursor);
            } else {
                ids = twitter.getFriendsIDs(cursor);
            }

            for (long idValue : ids.getIDs()) {
                String id = String.valueOf(idValue);
                if (!users.contains(id)) {
                    users.add(id);
                }
            }

            cursor = ids.getNextCursor();
        } while (cursor > 0);
    }

    //для загрузки изображения в твит необходимо сохранение Bitmap во временный файл
    private File bitmapToFile(Bitmap image) {
        // The fixed name in the cache directory means each image overwrites the previous one.
        File file = new File(mContext.getCacheDir(), "twitter_image_tmp");
        try {
            file.createNewFile();
            // createNewFile returns false when the file already exists, so this check, not that
            // result, decides whether to write.
            if (file.exists() && file.canWrite()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte bitmapdata[] = bos.toByteArray();

                // finally closes the stream even if the write fails. The IOException is then
                // logged below and null is returned.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(bitmapdata);
                } finally {
                    fos.close();
                }

                return file;
            }
        } catch (IOException ex) {
            MCSLog.error("Fail to save tweet image to temporary file", ex);
        }

        return null;
    }

    /**
     * Both the key and the secret must be non-null and non-empty for the integration to be
     * enabled.
     */
    static boolean isEnabled() {
        return CONSUMER_KEY != null && CONSUMER_KEY.length() > 0
                && CONSUMER_SECRET != null && CONSUMER_SECRET.length() > 0;
    }

    /**
     * Called with the parser on the opening Twitter tag. It copies the three known attributes into
     * the static fields and ignores any others. An attribute that is absent leaves its field
     * unchanged. The following nextTag must be the matching end tag, so the element may not
     * contain child elements.
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
            String tagName = getSdkName();

            xpp.require(XmlPullParser.START_TAG, null, tagName);

            int attrCount = xpp.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String name = xpp.getAttributeName(i);
                String val = xpp.getAttributeValue(i);

                if (name.equals("ConsumerKey")) {
                    CONSUMER_KEY = val;
                } else if (name.equals("ConsumerSecret")) {
                    CONSUMER_SECRET = val;
                } else if (name.equals("CallbackURL")) {
                    CALLBACK_URL = val;
                }
            }

            xpp.nextTag();
            xpp.require(XmlPullParser.END_TAG, null, tagName);
        }

        @Override
        public String getSdkName() {
            return "Twitter";
        }
    }
}
