/*
 * Hands each result or error to the main thread by posting a runnable to a handler on the main
 * looper, whatever thread produced it. Every callback receives the MCSocial given at construction
 * as its source. Success and error methods come in pairs, one pair for each callback type in
 * MCSocial.
 */
package com.my.mcsocial;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * Класс обертки для вызова колбэков в UI потоке
 */
class MCSUiThreadHelper {

    /**
     * Created from the context's main looper, so the posted callbacks run on the UI thread.
     */
    final private Handler mMainHandler;
    /**
     * Passed to every callback to identify which network the result came from.
     */
    final private MCSocial mSocial;

    MCSUiThreadHelper(Context context, MCSocial social) {
        mMainHandler = new Handler(context.getMainLooper());
        mSocial = social;
    }

    /**
     * Posting is asynchronous even when called from the main thread, so the callback always runs
     * after the current method returns.
     */
    void invokeUserSuccess(final MCSocial.UserCallback callback, final MCSUser user) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess(mSocial, user);
            }
        });
    }

    void invokeUserError(final MCSocial.UserCallback callback, final MCSocialException ex) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onError(mSocial, ex);
            }
        });
    }

    /**
     * The list is passed through as given, and the callback receives it when the runnable runs.
     */
    void invokeUserListSuccess(final MCSocial.UserListCallback callback, final List<MCSUser> friends) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess(mSocial, friends);
            }
        });
    }

    void invokeUserListError(final MCSocial.UserListCallback callback, final MCSocialException ex) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onError(mSocial, ex);
            }
        });
    }

    /**
     * Used for the id lists built by the follower and following methods.
     */
    void invokeUserIdsSuccess(final MCSocial.UserIdsCallback callback, final List<String> ids) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess(mSocial, ids);
            }
        });
    }

    void invokeUserIdsError(final MCSocial.UserIdsCallback callback, final MCSocialException ex) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onError(mSocial, ex);
            }
        });
    }

    /**
     * The invite passed here carries the ids that were actually invited and the social id, both
     * set before the call.
     */
    void invokeInviteSuccess(final MCSocial.InviteFriendsCallback callback, final MCSInvite invite) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess(mSocial, invite);
            }
        });
    }

    void invokeInviteError(final MCSocial.InviteFriendsCallback callback, final MCSocialException ex) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onError(mSocial, ex);
            }
        });
    }

    void invokePostSuccess(final MCSocial.PostOnWallCallback callback, final MCSPost post) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess(mSocial, post);
            }
        });
    }

    /**
     * Like every error method here, the exception is delivered unchanged, with the stored MCSocial
     * as its source.
     */
    void invokePostError(final MCSocial.PostOnWallCallback callback, final MCSocialException ex) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                callback.onError(mSocial, ex);
            }
        });
    }


}
