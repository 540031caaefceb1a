// Stand-in for Google Play services' ImageManager: loads an image URL off the main thread and hands the drawable (null
// on failure) to the listener on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {
	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context) {
		mContext = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Drawable drawable = null;
			try (InputStream in = new URL(uri.toString()).openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null)
					drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			} catch (Exception e) {
			}
			final Drawable result = drawable;
			main.post(() -> listener.onImageLoaded(uri, result, true));
		}).start();
	}
}
