/*
 * Wraps a Games Player as an MCSUser that holds two avatar URI strings, and loads one of them as a
 * Drawable through ImageManager. fromPlayer copies the id, the display name and both URIs, using
 * an empty string for a missing image. loadAvatar picks a URI through getAvatarUrl, registers the
 * callback in this user's listener under that URI, then asks ImageManager to load it; the listener
 * later hands the drawable to that callback. Callbacks are keyed by URI, so a second load of the
 * same URI before the first result arrives replaces the earlier callback.
 */
package com.my.mcsocial;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;

import java.util.Hashtable;
import java.util.Map;

public class MCSGoogleGamesUser extends MCSUser {

    public interface LoadAvatarCallback {

        void onLoaded(Drawable image);
    }

    @Override
    public String getAvatarUrl(int widthHint, int heightHint) {

        // Only the width hint decides: 64 gives the icon URI, while 100 or more gives the hi-res
        // one.
        return (widthHint < 100) ? mIconImageUri : mHiResImageUri;
    }

    public void loadAvatar(int widthHint, int heightHint, LoadAvatarCallback callback) {

        if (callback != null) {
            String avatarUriString = getAvatarUrl(widthHint, heightHint);
            // An empty URI means the player had no such image, so nothing is loaded and the
            // callback is never called.
            if (avatarUriString.length() != 0) {
                // The callback is registered before the load request, so the listener already
                // holds it when the result for this URI comes back.
                listener.registerCallback(avatarUriString, callback);
                ImageManager imageManager = ImageManager.create(MCSocial.getAppContext());
                imageManager.loadImage(listener, Uri.parse(avatarUriString));
            }
        }
    }

    // ==== internal ================================================================================

    private String mIconImageUri;
    private String mHiResImageUri;
    public final LoadListener listener = new LoadListener();

    private MCSGoogleGamesUser() {
        super(MCSocial.GOOGLE_GAMES);
    }

    static MCSGoogleGamesUser fromPlayer(Player player) {

        MCSGoogleGamesUser user = new MCSGoogleGamesUser();
        user.setId(player.getPlayerId());
        // Only the second name argument is filled, with the display name; the other four are empty
        // strings.
        user.setName("", player.getDisplayName(), "", "", "");
        user.mIconImageUri = player.hasIconImage() ? player.getIconImageUri().toString() : "";
        user.mHiResImageUri = player.hasHiResImage() ? player.getHiResImageUri().toString() : "";
        return user;
    }

    private class LoadListener implements ImageManager.OnImageLoadedListener {

        Map<String, LoadAvatarCallback> mCallbacks = new Hashtable<String, LoadAvatarCallback>();

        void registerCallback(String url, LoadAvatarCallback callback) {
            mCallbacks.put(url, callback);
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // Each callback is looked up and removed by URI string, so a registration is delivered
            // at most once, and a later result for the same URI finds none.
            LoadAvatarCallback callback = mCallbacks.get(uri.toString());
            mCallbacks.remove(uri.toString());
            if (callback != null) {
                callback.onLoaded(drawable);
            }
        }
    }
}
