/*
 * Shows one fullscreen banner, with landscape and portrait images, inside the host layout or in a
 * dialog. init walks the fullscreen sections and queues downloads only for image URLs that are not
 * already in the memory cache. It counts the pending requests and reports onInit or onInitError
 * once the last one finishes. start takes the section's first banner and fills the view from the
 * cache or from a background task. If the app layout is not used, it then calls expand, which
 * moves the single FSView into an AdDialog; when that dialog is destroyed, the view goes back to
 * the parent and the listener gets onCollapse and onComplete.
 */
package com.my.android.adman.engines;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.Tracer;
import com.my.android.adman.dialogs.AdDialog;
import com.my.android.adman.enums.Engines;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.models.ImageData;
import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.banners.FullscreenBanner;
import com.my.android.adman.models.sections.FullscreenSection;
import com.my.android.adman.models.sections.Section;
import com.my.android.adman.net.ImageRequest;
import com.my.android.adman.net.Request;
import com.my.android.adman.net.Sender;
import com.my.android.adman.utils.DiskImageCache;
import com.my.android.adman.utils.ImageCache;
import com.my.android.adman.views.FSView;
import com.my.android.adman.views.controls.AdInfoButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FullscreenEngine extends AbstractAdEngine {

    /**
     * The only FSView, created in the constructor. It sits either in the parent layout or in the
     * dialog, never both: it is detached before each move because a View may have only one parent.
     */
    private FSView view;
    /**
     * Non-null only while expanded. It is cleared by the destroy callback of this same dialog, and
     * by stop and destroy.
     */
    private AdDialog dialog;
    private AdInfoButton infoButton;

    /**
     * Set by start and read for allowClose and for click reports. stop checks it to decide whether
     * onComplete still has to be sent.
     */
    private FullscreenBanner currentBanner;

    /**
     * URLs whose image is in the memory cache, either found there during init or downloaded.
     * Whether it is empty when loading ends decides onInit versus onInitError.
     */
    private ArrayList<String> loadedUrls = new ArrayList<String>();

    /**
     * Number of outstanding image requests. It is decremented on success or after the last retry
     * fails, and reaching zero triggers the init report.
     */
    private int loadCount = 0;

    public FullscreenEngine(RelativeLayout parent) {
        super(Engines.FULLSCREEN_ENGINE, parent);

        // The view is built here so start, stop and expand can use it without null checks until
        // destroy clears it.
        initView();
    }


    private void initView() {
        view = new FSView(getContext());
        // Hidden until start shows a banner.
        view.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(layoutParams);
        parentView.addView(view);
        // One listener serves both the view and its close button; onClick tells them apart by
        // comparing with view.
        view.setOnClickListener(clickListener);
        view.getCloseButton().setOnClickListener(clickListener);
    }


    /**
     * Queues a download only if the URL is not yet recorded as loaded, not in the memory cache and
     * not already in requests. A cache hit is recorded as loaded instead, so a URL shared by both
     * orientations or by several banners yields one request at most.
     */
    private void prepareImageUrl(String url, ArrayList<ImageRequest> requests) {
        boolean needToLoad;
        if (!loadedUrls.contains(url)) {
            if (ImageCache.getCache().get(url) == null) {
                needToLoad = true;
                for (ImageRequest request : requests) {
                    if (request.getUrl().equals(url)) {
                        needToLoad = false;
                        break;
                    }
                }
                if (needToLoad) {
                    ImageRequest request = new ImageRequest(url);
                    request.setExecuteListener(requestExecuteListener);
                    requests.add(request);
                }
            } else {
                loadedUrls.add(url);
            }
        }
    }

    /**
     * Looks up both bitmaps off the UI thread, first in the memory cache and then on disk, and
     * copies disk hits into memory. It hands them to the view on the UI thread. The weak reference
     * lets the view be collected if it is dropped before the task ends.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Void> {

        private WeakReference<FSView> reference;
        private boolean allowClose;

        private Bitmap horizontal;
        private Bitmap vertical;

        public BitmapWorkerTask(FSView fsView, boolean allowClose) {
            this.reference = new WeakReference<FSView>(fsView);
            this.allowClose = allowClose;
        }

        @Override
        protected Void doInBackground(String... params) {
            String landscapeUrl;
            String portraitUrl;

            // Any throwable is only logged. A bitmap fetched before the failure is still
            // delivered, and the rest stay null.
            try {
                // Argument order is landscape then portrait, matching the execute call in
                // prepareView.
                landscapeUrl = params[0];
                if (landscapeUrl != null) {
                    horizontal = ImageCache.getCache().get(landscapeUrl);
                    if (horizontal == null) {
                        horizontal = DiskImageCache.getCache().get(landscapeUrl);
                        if (horizontal != null) {
                            ImageCache.getCache().put(landscapeUrl, horizontal);
                        }
                    }
                }
                portraitUrl = params[1];
                if (portraitUrl != null) {
                    vertical = ImageCache.getCache().get(portraitUrl);
                    if (vertical == null) {
                        vertical = DiskImageCache.getCache().get(portraitUrl);
                        if (vertical != null) {
                            ImageCache.getCache().put(portraitUrl, vertical);
                        }
                    }
                }
            } catch (Throwable e) {
                Tracer.d(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            FSView view = reference.get();
            if (view != null) {
                // View.animate() exists from Honeycomb on, so older devices get the images without
                // the fade-in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    view.setAlpha(0f);
                    view.animate().alpha(1f).setDuration(300);
                }
                view.setImages(horizontal, vertical, allowClose);
            }
            // Drops the task's references once the view holds the bitmaps.
            horizontal = null;
            vertical = null;
        }
    }

    /**
     * Uses memory-cache hits at once only when every non-null URL has one. For example, a cached
     * landscape with an uncached portrait sets otherTask, and the task fetches both.
     */
    private void prepareView(String landscapeUrl, String portraitUrl) {
        boolean otherTask = false;
        Bitmap horizontal = landscapeUrl != null ? ImageCache.getCache().get(landscapeUrl) : null;
        Bitmap vertical = portraitUrl != null ? ImageCache.getCache().get(portraitUrl) : null;

        if (landscapeUrl != null && portraitUrl != null ) {
            if (horizontal == null || vertical == null) {
                otherTask = true;
            }
        } else if (landscapeUrl != null) {
            if (horizontal == null) {
                otherTask = true;
            }
        } else if (portraitUrl != null) {
            if (vertical == null) {
                otherTask = true;
            }
        }
        if (otherTask) {
            // Clears the previous images, with close disallowed, while the task runs.
            view.setImages(null, null, false);
            // allowClose is read now, so the task applies the value of the banner that started it.
            new BitmapWorkerTask(view, currentBanner.isAllowClose()).execute(landscapeUrl, portraitUrl);
        } else {
            view.setImages(horizontal, vertical, currentBanner.isAllowClose());
        }
    }


    //----------------------------- Listeners ----------------------------------------------------

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // A click on the view itself is an ad click for currentBanner. Any other sender,
                // here the close button, is a close request.
                if (v == view) {
                    listener.onAdClick(currentBanner, FullscreenEngine.this);
                } else {
                    listener.onCloseClick(FullscreenEngine.this);
                }
            }
        }
    };

    /**
     * Acts only for the dialog currently held. A callback from a dialog that has since been
     * replaced or cleared (expand, stop, destroy) changes nothing.
     */
    private AdDialog.OnDestroyListener onDestroyListener = new AdDialog.OnDestroyListener() {
        @Override
        public void onDestroy(AdDialog who) {
            Tracer.d("onDestroy AdDialog");
            if (dialog == who) {
                dialog = null;
                // The view must leave the dialog's container before it is re-added to the layout,
                // because Android rejects a view that already has a parent.
                ViewGroup parent = (ViewGroup)view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                if (parentView != null) {
                    parentView.addView(view);
                }

                // Closing the dialog ends the ad. The listener gets onCollapse, the view is hidden
                // and cleared, then onComplete is sent.
                currentBanner = null;
                if (listener != null) {
                    listener.onCollapse(FullscreenEngine.this);
                    view.setVisibility(View.INVISIBLE);
                    view.setImages(null, null, false);
                    listener.onComplete(FullscreenEngine.this);
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------

    private void setInfoButton(Section section) {
        // The info button is created once and reused. It is removed when the section has no info
        // URL.
        if (section != null && section.getInfoUrl() != null) {
            if (infoButton == null) {
                infoButton = new AdInfoButton(getContext());
                // Added to the FSView itself, so it moves with the view into and out of the
                // dialog.
                view.addView(infoButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            infoButton.setUrl(section.getInfoUrl());
        } else if (infoButton != null) {
            ViewGroup parent = (ViewGroup)infoButton.getParent();
            if (parent != null) {
                parent.removeView(infoButton);
            }
            infoButton = null;
        }
    }


    //----------------------------- Interface ----------------------------------------------------

    @Override
    public void collapse() {
        // Only dismisses the dialog; restoring the view and notifying the listener happen in
        // onDestroyListener.
        if (dialog != null) {
            Tracer.d("collapse ad");
            dialog.dismiss();
        }
    }

    @Override
    public void destroy() {
        // Guarded so a repeated destroy does nothing.
        if (!isDestroyed()) {
            super.destroy();

            collapse();
            // With dialog cleared, a destroy callback that arrives later no longer matches and so
            // never touches the view, which is nulled below.
            dialog = null;

            if (view != null) {
                // Detaching the listeners removes the view's references back to this engine.
                view.setOnClickListener(null);
                if (view.getCloseButton() != null) {
                    view.getCloseButton().setOnClickListener(null);
                }
                if (view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                view = null;
            }
            currentBanner = null;
        }
    }

    @Override
    public void expand(int width, int height) {
        // Dismisses an open dialog first, so at most one exists.
        if (dialog != null) {
            collapse();
        }

        Tracer.d("expand ad");
        // The dialog will host the view, so it is taken out of the parent layout.
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        dialog = new AdDialog(view);
        dialog.setOnDestroyListener(onDestroyListener);
        dialog.show();
        if (listener != null) {
            // The size is only passed on; start calls this with 0, 0.
            listener.onExpand(width, height, this);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void init(AdmanParams params, AdmanDB db) {
        super.init(params, db);

        // One list shared by all banners, so prepareImageUrl can skip URLs already queued.
        final ArrayList<ImageRequest> requests = new ArrayList<ImageRequest>();

        for (Section section : db.getSections()) {
            // A section is used only if both its type string and its class say fullscreen.
            if (section.getType().equals("fullscreen") &&
                    (section instanceof FullscreenSection)) {
                ImageData image;
                FullscreenSection fsection = (FullscreenSection)section;
                for (FullscreenBanner b : fsection.getBanners()) {
                    image = b.getLandscapeImage();
                    if (image != null && image.getUrl() != null) {
                        prepareImageUrl(image.getUrl(), requests);
                    }
                    image = b.getPortraitImage();
                    if (image != null && image.getUrl() != null) {
                        prepareImageUrl(image.getUrl(), requests);
                    }
                }
            }
        }

        // The count is set before any request is sent, so every callback decrements from the full
        // total. If nothing needs downloading, onInit fires at once, even when there are no
        // fullscreen images at all.
        loadCount = requests.size();
        if (loadCount == 0) {
            if (listener != null) {
                listener.onInit(this);
            }
        } else {
            for(ImageRequest request : requests) {
                Sender.addRequest(request, getContext());
            }
        }
    }

    @Override
    public void start(Section section, Banner[] banned) {
        if (section instanceof FullscreenSection) {
            ArrayList<FullscreenBanner> banners = ((FullscreenSection) section).getBanners();
            if (banners.size() > 0) {
                FullscreenBanner banner = banners.get(0);
                String landscapeUrl = banner.getLandscapeImage() != null ? banner.getLandscapeImage().getUrl() : null;
                String portraitUrl = banner.getPortraitImage() != null ? banner.getPortraitImage().getUrl() : null;
                // A banner without any image URL is reported as no ad, and nothing is shown.
                if (landscapeUrl == null && portraitUrl == null) {
                    if (listener != null) {
                        listener.onNoAd(this);
                    }
                } else {
                    currentBanner = banner;
                    prepareView(landscapeUrl, portraitUrl);
                    setInfoButton(section);

                    view.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onAdStart(banner, section, this);
                    }
                    // Without the app layout the banner opens in a dialog at once; otherwise it
                    // stays visible inside the parent layout.
                    if (!params.isUseAppLayout()) {
                        expand(0, 0);
                    }
                }
            } else if (listener != null) {
                listener.onNoAd(this);
            }
        } else if (listener != null) {
            listener.onNoAd(this);
        }
    }

    @Override
    public void stop() {
        // Clearing dialog makes a later destroy callback from it do nothing. If that callback
        // already ran inside collapse, it has already cleared currentBanner, so onComplete is sent
        // at most once either way.
        view.setVisibility(View.INVISIBLE);
        view.setImages(null, null, false);
        collapse();
        dialog = null;
        if (currentBanner != null) {
            currentBanner = null;
            if (listener != null) {
                listener.onComplete(this);
            }
        }
    }

    @Override
    public void updateData(AdmanDB data) {
        // nothing to do
    }

    //--------------------------------------------------------------------------------------------


    //----------------------------- Request Listener ---------------------------------------------

    private Request.ExecuteListener requestExecuteListener = new Request.ExecuteListener() {
        @Override
        public void onExecute(Request who) {
            // A successful request decrements the count and caches its image. A failed one is
            // re-sent while its failure count is below 2; after that it is dropped and counted as
            // done.
            ImageRequest request = (ImageRequest)who;
            if (request.isSuccess()) {
                loadCount--;
                request.setExecuteListener(null);
                // A success with no image finishes the request but does not count as loaded.
                if (request.getImage() != null) {
                    loadedUrls.add(request.getUrl());
                    ImageCache.getCache().put(request.getUrl(), request.getImage());
                }
            } else {
                if (request.getFailExecutions() < 2) {
                    Sender.addRequest(request, getContext());
                } else {
                    loadCount--;
                    request.setExecuteListener(null);
                }
            }

            // When the last request finishes, onInit is sent if any URL loaded (including cache
            // hits from init), and onInitError otherwise. For example, with three requests where
            // one fails for good, loadedUrls holds two URLs and onInit fires.
            if (loadCount == 0 && listener != null) {
                if (loadedUrls.size() > 0) {
                    listener.onInit(FullscreenEngine.this);
                } else {
                    listener.onInitError(FullscreenEngine.this);
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------
}
