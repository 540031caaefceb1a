/*
 * Fetches an image for its URL, serving it from DiskImageCache when present. Otherwise it
 * downloads the image, writes the body into the cache and decodes the cached file into a Bitmap.
 * An attempt succeeds only if a Bitmap is obtained; getImage returns it afterwards, or null after
 * a failure.
 */
package com.my.android.adman.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.my.android.adman.Tracer;
import com.my.android.adman.utils.DiskImageCache;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageRequest extends AbstractRequest {

    private  Bitmap image;

    public ImageRequest(String url) {
        super(url);
        setPriority(RequestPriority.HIGH);
    }

    @Override
    public void execute(Context context, String referrer) {
        super.execute(context, referrer);

        // A cache hit skips the network entirely and is still counted as a successful execution.
        image = DiskImageCache.getCache().get(url);
        if(image == null) {
            HttpURLConnection urlConnection = null;
            try {
                Tracer.d("send image request: " + url);
                
                URL url = new URL(this.url);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Timeouts here are 20000 ms, twice those used for event requests.
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(20000);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.connect();

                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();

                    // The bitmap is decoded from the cached file rather than from the network
                    // stream; a null file counts as a failure.
                    File imageFile = DiskImageCache.getCache().put(inputStream, this.url);
                    if (imageFile != null) {
                        image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        if(image != null) {
                            onExecute(true);
                        } else {
                            onExecute(false);
                        }
                    } else {
                        onExecute(false);
                    }
                } else {
                    onExecute(false);
                }
                urlConnection.disconnect();
            } catch (Throwable e) {
                Tracer.d("Error: " + e.getMessage());
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
                onExecute(false);
            }
        } else {
            onExecute(true);
        }

    }

    public Bitmap getImage() {
        return image;
    }

}
