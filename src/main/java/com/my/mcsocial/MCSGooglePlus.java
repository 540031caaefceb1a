/*
 * Google+ implementation of MCSocial, built as a lazily created singleton that exists only while
 * the manifest meta-data holds a non-empty games APP_ID. Each public operation is wrapped as an
 * operation object and added to MCSGoogleQueue. The queue hands it a GoogleApiClient in execute,
 * or reports through onError or onConnectionFailed. Sign-in and share or invite dialogs go through
 * MCSGoogleActivity: static fields on that class carry the connection result or intent and a
 * Callback, and the activity is then started from the current activity. Token-based calls run off
 * the UI thread and return their results through mUiThread or a main Handler.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCSGooglePlus extends MCSocial {

    public interface IsLoggedInCallback {

        void onResult(boolean isLoggedIn);
    }

    public interface GetAuthInfoCallback {

        void onResult(MCSAuthInfo info);
    }

    @Override
    public int socialId() {
        return MCSocial.GOOGLE_PLUS;
    }

    /**
     * Returns null when isEnabled is false, so callers must check the result. Because isEnabled
     * caches its answer, a missing APP_ID keeps this null for the life of the process.
     */
    public static synchronized MCSGooglePlus instance() {

        if (mInstance == null && isEnabled()) {
            mInstance = new MCSGooglePlus();
        }
        return mInstance;
    }

    public void isLoggedInAsync(final IsLoggedInCallback callback) {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                String accountName = Plus.AccountApi.getAccountName(apiClient);
                // Logged in means the client reports a non-null account name; an error or a failed
                // connection counts as not logged in.
                callback.onResult(accountName != null);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onResult(false);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                callback.onResult(false);
            }
        });
    }

    @Override
    public void login(final LoginCallback callback) {

        String account = null;
        String[] accounts = MCSGoogleAccount.getAvailableAccounts();
        // An account is forced only when exactly one is available. With none or several, null is
        // passed and the current client, built for the default account, is kept.
        if (accounts.length == 1) {
            account = accounts[0];
        }
        login(account, callback);
    }

    public void login(final String account, final LoginCallback callback) {


        // A non-empty account re-initialises the queue with a client pinned to that account. This
        // happens before the add below, so the login operation is queued after the re-init.
        if (account != null && account.length() > 0) {
            // Create client for specified account
            mQueue.init(createApiClientBuilder(mContext, account));
        }

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                callback.onSuccess(MCSGooglePlus.this);
                MCSocialTracker.instance().trackLogin(MCSGooglePlus.this);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {

                // A resolvable failure is handed to MCSGoogleActivity through its static fields.
                // Its Callback then reports the outcome, and success is tracked just as on the
                // direct path in execute.
                if (result.hasResolution()) {

                    MCSGoogleActivity.connectionResult = result;
                    MCSGoogleActivity.callback = new MCSGoogleActivity.Callback() {

                        @Override
                        public void onSuccess() {
                            callback.onSuccess(MCSGooglePlus.this);
                            MCSocialTracker.instance().trackLogin(MCSGooglePlus.this);
                        }

                        @Override
                        public void onError(MCSocialException e) {
                            callback.onError(MCSGooglePlus.this, e);
                        }
                    };
                    Activity activity = MCSLifecycle.currentActivity();
                    Intent intent = new Intent(activity, MCSGoogleActivity.class);
                    activity.startActivity(intent);

                } else {
                    // instance() here returns the same singleton as this.
                    callback.onError(MCSGooglePlus.instance(), new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    @Override
    public void logout() {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(final GoogleApiClient apiClient) {

                // The queue is stopped first, then the default account is cleared and access
                // revoked. The client is disconnected in the result callback whatever the status,
                // and a failed connection is treated as already logged out.
                mQueue.stop();

                Plus.AccountApi.clearDefaultAccount(apiClient);
                Plus.AccountApi.revokeAccessAndDisconnect(apiClient).setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {

                        if (status.isSuccess()) {
                            MCSLog.i("Successfully logout from Google+");
                        } else {
                            MCSLog.error("Fail to logout from Google+");
                        }

                        apiClient.disconnect();
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                MCSLog.error("Fail to logout from Google+", e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                MCSLog.i("Already logged out from Google+");
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        return null;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {

                Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
                // A null person is reported as an error with code -1 instead of a user.
                if (person != null) {
                    MCSUser mcsUser = MCSGooglePlusUser.fromPerson(person);
                    callback.onSuccess(MCSGooglePlus.this, mcsUser);
                    MCSocialTracker.instance().sendUserInfo(MCSGooglePlus.this, mcsUser);
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSocialException(-1, "Не удалось получить текущего пользователя"));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED map to MCSNotLoggedInException; every
                // other code is wrapped with its ConnectionResult. The same split is repeated in
                // the later operations.
                if ((connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
                    || (connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(final GoogleApiClient apiClient) {

                // GoogleAuthUtil.getToken must not run on the main thread, so the token and HTTP
                // work move to a background thread, and results go back through mUiThread.
                MCSThreadUtil.invokeInBackground(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            String accountName = Plus.AccountApi.getAccountName(apiClient);
                            String token = GoogleAuthUtil.getToken(mContext, accountName, "oauth2:https://www.googleapis.com/auth/plus.login");

                            // fields=items/id trims the response to the ids. The code expects a
                            // top-level "items" array, and a missing key throws a JSON exception
                            // that is caught below as a generic MCSocialException. An empty array
                            // gives an empty id list.
                            MCSUrl url = new MCSUrl("https://www.googleapis.com/plus/v1/people/me/people/visible")
                                .addParam("access_token", token)
                                .addParam("fields", "items/id");
                            String response = MCSHttpRequest.get(url.build());

                            JSONArray items = new JSONObject(response).getJSONArray("items");
                            List<String> ids = new ArrayList<String>(items.length());
                            for (int i = 0; i < items.length(); ++i) {
                                ids.add(items.getJSONObject(i).getString("id"));
                            }

                            mUiThread.invokeUserIdsSuccess(callback, ids);
                            // The tracker gets only the friend count, and only after the callback
                            // has received the ids.
                            MCSocialTracker.instance().sendFriends(MCSGooglePlus.this, ids.size(), null);

                        } catch (UserRecoverableAuthException e) {
                            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
                        } catch (Exception e) {
                            mUiThread.invokeUserIdsError(callback, new MCSocialException(e));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, new MCSocialException(e));
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if ((result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
                    || (result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    @Override
    public void getUser(final String userId, final UserCallback callback) {

        // Delegates to getUsers with a one-element list and succeeds only when exactly one user
        // comes back; zero or several results become MCSNotFoundException carrying the id.
        List<String> ids = Arrays.asList(userId);
        getUsers(ids, new UserListCallback() {

            @Override
            public void onSuccess(MCSocial social, List<MCSUser> userList) {
                if (userList.size() == 1) {
                    callback.onSuccess(social, userList.get(0));
                } else {
                    callback.onError(social, new MCSNotFoundException("user", userId));
                }
            }

            @Override
            public void onError(MCSocial social, MCSocialException e) {
                callback.onError(social, e);
            }
        });
    }

    @Override
    public void getUsers(final List<String> userIds, final UserListCallback callback) {

        // A null or empty id list succeeds at once with an empty list, posted through mUiThread
        // without touching the queue.
        if (userIds == null || userIds.size() == 0) {
            mUiThread.invokeUserListSuccess(callback, new ArrayList<MCSUser>(0));
            return;
        }

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                Plus.PeopleApi.load(apiClient, userIds).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {

                    @Override
                    public void onResult(People.LoadPeopleResult result) {

                        // The buffer is closed in finally even if a conversion throws. A null
                        // buffer is reported as an unexpected-result error with code -1.
                        PersonBuffer personBuffer = result.getPersonBuffer();
                        if (personBuffer != null) {
                            List<MCSUser> users = new ArrayList<MCSUser>(personBuffer.getCount());
                            try {
                                for (int i = 0; i < personBuffer.getCount(); ++i) {
                                    users.add(MCSGooglePlusUser.fromPerson(personBuffer.get(i)));
                                }
                            } finally {
                                personBuffer.close();
                            }
                            callback.onSuccess(MCSGooglePlus.this, users);
                        } else {
                            callback.onError(MCSGooglePlus.this, new MCSocialException(-1, "Сервер вернул неожиданный результат"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if ((result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
                    || (result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {
        // TODO Not implemented
    }

    @Override
    public void inviteFriendsDialog(final MCSInvite invite, final InviteFriendsCallback callback) {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(final GoogleApiClient apiClient) {

                final Activity activity = MCSLifecycle.currentActivity();
                final PlusShare.Builder builder = new PlusShare.Builder(activity);
                // The invite's data string serves both as the call-to-action URL under the JOIN_ME
                // label and as the content URL.
                builder.addCallToAction("JOIN_ME", Uri.parse(invite.data), "");
                builder.setContentUrl(Uri.parse(invite.data));

                if (invite.message != null) {
                    builder.setText(invite.message);
                }

                // Recipients are set only when ids are given. Each id becomes a Person with the
                // same fixed display name "_", and the current person is passed as the sender.
                if (invite.userIdsToInvite() != null) {

                    List<Person> persons = new ArrayList<Person>(invite.userIdsToInvite().size());
                    for (String id : invite.userIdsToInvite()) {
                        persons.add(PlusShare.createPerson(id, "_"));
                    }
                    builder.setRecipients(Plus.PeopleApi.getCurrentPerson(apiClient), persons);

                    // The invited ids are recorded here, when the intent is built, not when the
                    // dialog reports success.
                    invite.setInvitedUserIds(invite.userIdsToInvite());
                }

                startInviteActivity(invite, activity, callback, builder.getIntent());
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if ((result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
                        || (result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(final GoogleApiClient apiClient) {

                final Activity activity = MCSLifecycle.currentActivity();
                final PlusShare.Builder builder = new PlusShare.Builder(activity);
                // text/plain is the default type; it is replaced with the image's MIME type when
                // an image file is saved and registered.
                builder.setType("text/plain");
                if (post.message != null) {
                    builder.setText(post.message);
                }

                // With an image, saving the bitmap and querying MediaStore run on a background
                // thread, and the link is not used. If saving fails the file is null, and the
                // dialog still opens with text only.
                if (post.image != null) {

                    MCSThreadUtil.invokeInBackground(new Runnable() {

                        @Override
                        public void run() {

                            File file = bitmapToFile(post.image);
                            if (file != null) {
                                Uri uri = getImageContentUri(mContext, file);
                                String mime = mContext.getContentResolver().getType(uri);
                                builder.setType(mime);
                                builder.addStream(uri);
                            }

                            startPostActivity(post, activity, callback, builder.getIntent(), file);
                        }
                    });

                } else {

                    // The link is attached only in the branch without an image.
                    if (post.link != null) {
                        builder.setContentUrl(Uri.parse(post.link));
                    }

                    startPostActivity(post, activity, callback, builder.getIntent(), null);
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if ((result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
                        || (result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    public void getAuthInfoAsync(final GetAuthInfoCallback callback) {
        // The token is fetched inside execute and delivered through mainHandler as
        // MCSAuthInfo(socialId, token, null, 0). Any exception, an error or a failed connection
        // yields null instead.
        mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {

            @Override
            public void execute(GoogleApiClient apiClient, Handler mainHandler) {

                try {

                    final String accountName = Plus.AccountApi.getAccountName(apiClient);
                    final String token = GoogleAuthUtil.getToken(mContext, accountName, "oauth2:https://www.googleapis.com/auth/plus.login");
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(new MCSAuthInfo(socialId(), token, null, 0));
                        }
                    });

                } catch (Exception e) {
                    // On failure the callback gets null, also through mainHandler.
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onResult(null);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                callback.onResult(null);
            }
        });
    }

    public static boolean tryResolveServiceProblem(MCSGoogleConnectionException e) {

        // Only service problems are tried. The PendingIntent for the error code is sent, and the
        // method returns true only when it was sent; it returns false when there is no service
        // problem, no intent, or the intent was cancelled.
        boolean hasActivity = e.isServiceProblem();
        if (hasActivity) {
            PendingIntent intent = GooglePlayServicesUtil.getErrorPendingIntent(e.connectionResult().getErrorCode(), MCSLifecycle.currentActivity(), 123);
            if (intent != null) {
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e2) {
                    MCSLog.error("Fail to resolve Google Play Services problem", e2);
                    hasActivity = false;
                }
            } else {
                hasActivity = false;
            }
        }

        return hasActivity;
    }

    // ==== internal ================================================================================

    private final Context mContext;
    /**
     * Posts success and error callbacks for work done on background threads, as in getFriendsIds
     * and getUsers.
     */
    private final MCSUiThreadHelper mUiThread;
    private final MCSGoogleQueue mQueue;

    /**
     * null means the meta-data has not been read yet; an empty string means it was read and no
     * APP_ID was found. isEnabled sets it once.
     */
    private static String mAppId = null;
    private static MCSGooglePlus mInstance;

    /**
     * The queue starts with a default-account client, so operations run before any login(account,
     * ...) use the default account.
     */
    private MCSGooglePlus() {

        mContext = getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        mQueue = new MCSGoogleQueue();

        mQueue.init(createApiClientBuilder(mContext, null));
    }

    /**
     * The share intent and Callback travel through static fields on MCSGoogleActivity, which hold
     * one pending request; starting another dialog before this one finishes replaces them. Both
     * outcomes remove the MediaStore entry for tempFile, and deleteImage does nothing when it is
     * null, as for text-only posts.
     */
    private void startPostActivity(final MCSPost post, final Activity activity, final PostOnWallCallback callback, Intent intent, final File tempFile) {

        Intent startIntent = new Intent(activity, MCSGoogleActivity.class);
        MCSGoogleActivity.postIntent = intent;
        MCSGoogleActivity.callback = new MCSGoogleActivity.Callback() {

            @Override
            public void onSuccess() {

                deleteImage(activity, tempFile);
                post.setSocialId(MCSocial.GOOGLE_PLUS);

                callback.onSuccess(MCSGooglePlus.this, post);
                MCSocialTracker.instance().trackPost(MCSGooglePlus.this, post);
            }

            @Override
            public void onError(MCSocialException e) {

                deleteImage(activity, tempFile);
                callback.onError(MCSGooglePlus.this, e);
            }
        };
        activity.startActivity(startIntent);
    }

    private void startInviteActivity(final MCSInvite invite, final Activity activity, final InviteFriendsCallback callback, Intent intent) {

        Intent startIntent = new Intent(activity, MCSGoogleActivity.class);
        MCSGoogleActivity.postIntent = intent;
        // Same hand-off as startPostActivity, without a temporary file; on success the invite is
        // stamped with GOOGLE_PLUS and tracked.
        MCSGoogleActivity.callback = new MCSGoogleActivity.Callback() {

            @Override
            public void onSuccess() {

                invite.setSocialId(MCSocial.GOOGLE_PLUS);
                callback.onSuccess(MCSGooglePlus.this, invite);
                MCSocialTracker.instance().trackInvite(MCSGooglePlus.this, invite);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }
        };
        activity.startActivity(startIntent);
    }

    private File bitmapToFile(Bitmap image) {

        try {

            String root = Environment.getExternalStorageDirectory().getPath() + "/";
            // The path is <external storage>/<package name>/tmp<millis>.png, e.g. tmp1234.png at
            // millis 1234. createNewFile throws IOException when the package directory does not
            // exist, and that case is logged and returns null.
            File file = new File(root + mContext.getPackageName(), "/tmp" + System.currentTimeMillis() + ".png");
            file.createNewFile();

            // A file that exists but cannot be written returns null without logging.
            if (file.exists() && file.canWrite()) {

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 is ignored by compress.
                image.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapData = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(bitmapData);
                } finally {
                    fos.close();
                }

                return file;
            }

        } catch (IOException e) {
            MCSLog.error("Fail to save tweet image to temporary file", e);
        }

        return null;
    }

    private static Uri getImageContentUri(Context context, File imageFile) {

        Uri uri = null;
        final String filePath = imageFile.getAbsolutePath();
        final Cursor cursor = context.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
            MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Deletes the MediaStore rows whose DATA equals the file's path. Returns true when at least
     * one row was removed, and false for a null file or no match.
     */
    private static boolean deleteImage(Context context, File imageFile) {

        boolean ok = false;
        if (imageFile != null) {

            final String filePath = imageFile.getAbsolutePath();
            int result = context.getContentResolver().delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath});

            if (result > 0) {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * The APP_ID meta-data is read once and cached in mAppId. A missing package, missing meta-data
     * or missing key leaves it empty, so the method returns false.
     */
    static boolean isEnabled() {

        if (mAppId == null) {
            mAppId = "";
            try {
                Context context = getAppContext();
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if ((applicationInfo.metaData != null)
                        && (applicationInfo.metaData.containsKey("com.google.android.gms.games.APP_ID"))) {
                        mAppId = applicationInfo.metaData.getString("com.google.android.gms.games.APP_ID");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return mAppId.length() > 0;
    }

    /**
     * Builds a client for the Plus API with the PLUS_LOGIN scope. A non-empty name pins that
     * account; null or "" falls back to useDefaultAccount.
     */
    private static GoogleApiClient.Builder createApiClientBuilder(Context context, String forcedAccountName) {

        Plus.PlusOptions plusOptions = Plus.PlusOptions.builder().build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
            .addApi(Plus.API, plusOptions)
            .addScope(Plus.SCOPE_PLUS_LOGIN);

        if ((forcedAccountName != null) && (forcedAccountName.length() > 0)) {
            builder.setAccountName(forcedAccountName);
        } else {
            builder.useDefaultAccount();
        }

        return builder;
    }
}
