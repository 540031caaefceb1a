/*
 * Lays out a black full-size image view with a close button pinned to the top right, hidden until
 * setImages enables it. setImages keeps both bitmaps so onConfigurationChanged can swap the image
 * on rotation without new data; clicks on the close button are handled by whoever gets it from
 * getCloseButton.
 */
package com.my.android.adman.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A fullscreen banner: the image for the current orientation (the other one when it is missing)
 * and a close button shown when the banner allows closing.
 */
public class FSView extends RelativeLayout {

    private final ImageView imageView;
    private final ImageButton closeButton;

    private Bitmap horizontal;
    private Bitmap vertical;

    public FSView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        imageView = new ImageView(context);
        // FIT_CENTER keeps the whole image visible at its aspect ratio, leaving black bars from
        // the background.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // Hidden by default, so a view whose images were never set shows no close button.
        closeButton.setVisibility(View.GONE);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(ALIGN_PARENT_TOP);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton, closeParams);
    }

    public View getCloseButton() {
        return closeButton;
    }

    public void setImages(Bitmap horizontal, Bitmap vertical, boolean allowClose) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        closeButton.setVisibility(allowClose ? View.VISIBLE : View.GONE);
        // Picks the image for the current orientation, since a configuration change may never
        // follow.
        showImage(getResources().getConfiguration().orientation);
    }

    private void showImage(int orientation) {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        Bitmap first = landscape ? horizontal : vertical;
        // Falls back to the other orientation's image: in portrait with only a landscape bitmap,
        // vertical is null, so horizontal is shown; with both null the image is cleared.
        imageView.setImageBitmap(first != null ? first : landscape ? vertical : horizontal);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks again for the new orientation from the stored bitmaps.
        showImage(newConfig.orientation);
    }
}
