/*
 * Builds, once, a vertical layout with a header (title and close button) over a WebView, hidden
 * inside the parent layout. start filters the section's banners, renders them as HTML links made
 * of BANNER_LINK plus an index, and shows the layout; the WebViewClient turns a tap on such a link
 * into onAdClick for the banner at that index. expand moves the layout into a fullscreen AdDialog,
 * and dismissing the dialog puts the layout back and ends the show. stop hides the layout and
 * sends onComplete only when a section was showing.
 */
package com.my.android.adman.engines;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.Tracer;
import com.my.android.adman.dialogs.AdDialog;
import com.my.android.adman.enums.Engines;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.sections.Section;
import com.my.android.adman.resources.ShowcaseResources;

import java.util.ArrayList;

/**
 * Shows the banners of a standard or showcase section as a list in a WebView, under the showcase
 * title and a close button; the view lives in the parent layout and moves into an AdDialog on
 * expand. A tap on a banner is reported as its click.
 */
public class WebviewEngine extends AbstractAdEngine {

    /**
     * Prefix of the banner links; the number after it is the banner's index in banners.
     */
    private static final String BANNER_LINK = "adman://banner/";

    private LinearLayout view;
    private TextView titleView;
    private ImageButton closeButton;
    private WebView webView;
    private AdDialog dialog;

    /**
     * The section being shown: set by a start that finds banners, and cleared by stop or by a
     * dialog dismissal, so onComplete is sent once per show.
     */
    private Section currentSection;
    /**
     * Banners of the current show in list order; the link indices in the HTML point into this
     * list, and only start replaces it.
     */
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    public WebviewEngine(RelativeLayout parent) {
        super(Engines.WEBVIEW_ENGINE, parent);

        initView();
    }

    /**
     * Built once and added to the parent while invisible; start makes it visible. The WebView
     * takes the height left under the header through weight 1.
     */
    private void initView() {
        view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        view.setVisibility(View.INVISIBLE);

        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(getContext());
        titleView.setTextSize(20);
        titleView.setPadding(20, 0, 0, 0);
        // Width 0 with weight 1 lets the title fill the space the close button leaves.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        closeButton = new ImageButton(getContext());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After destroy the listener is null and a tap does nothing.
                if (listener != null) {
                    listener.onCloseClick(WebviewEngine.this);
                }
            }
        });
        header.addView(closeButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        webView = new WebView(getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith(BANNER_LINK)) {
                    int index = Integer.parseInt(url.substring(BANNER_LINK.length()));
                    if (listener != null && index < banners.size()) {
                        listener.onAdClick(banners.get(index), WebviewEngine.this);
                    }
                    return true;
                }
                return false;
            }
        });
        view.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        parentView.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Each banner becomes one block link. Icon URL, title and description are HTML-escaped, and
     * the image is left out when the icon or its URL is null.
     */
    private String getHtml() {
        StringBuilder html = new StringBuilder("<html><body style=\"margin:0;font-family:sans-serif\">");
        for (int i = 0; i < banners.size(); i++) {
            Banner banner = banners.get(i);
            html.append("<a href=\"").append(BANNER_LINK).append(i)
                    .append("\" style=\"display:block;padding:8px;color:black;text-decoration:none;border-bottom:1px solid #ddd\">");
            if (banner.getIcon() != null && banner.getIcon().getUrl() != null) {
                html.append("<img src=\"").append(TextUtils.htmlEncode(banner.getIcon().getUrl()))
                        .append("\" width=\"64\" height=\"64\" style=\"float:left;margin-right:8px\">");
            }
            html.append("<b>").append(TextUtils.htmlEncode(banner.getTitle())).append("</b><br>")
                    .append(TextUtils.htmlEncode(banner.getDescription())).append("<div style=\"clear:both\"></div></a>");
        }
        return html.append("</body></html>").toString();
    }

    private AdDialog.OnDestroyListener onDestroyListener = new AdDialog.OnDestroyListener() {
        @Override
        public void onDestroy(AdDialog who) {
            // A dialog replaced by a later expand(), or cleared by destroy() or stop(), changes
            // nothing.
            if (dialog == who) {
                dialog = null;
                // The view leaves the dialog and goes back into the parent layout, where it sat
                // before expand, hidden.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                // After destroy there is no parent, so the view stays detached.
                if (parentView != null) {
                    parentView.addView(view);
                }
                currentSection = null;
                view.setVisibility(View.INVISIBLE);
                if (listener != null) {
                    listener.onCollapse(WebviewEngine.this);
                    listener.onComplete(WebviewEngine.this);
                }
            }
        }
    };

    //----------------------------- Interface ----------------------------------------------------

    @Override
    public void collapse() {
        // Only a dialog show can collapse; the rest of the work is done by the dismiss listener.
        if (dialog != null) {
            Tracer.d("collapse ad");
            dialog.dismiss();
        }
    }

    @Override
    public void destroy() {
        // Guarded, so a second destroy does nothing; the WebView is destroyed and can't be used
        // again.
        if (!isDestroyed()) {
            super.destroy();

            collapse();
            // Cleared after dismissing, so the dismiss callback treats this dialog as gone.
            dialog = null;
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            closeButton.setOnClickListener(null);
            webView.destroy();
            currentSection = null;
        }
    }

    @Override
    public void expand(int width, int height) {
        // Any open dialog is dismissed before the view moves into a new one.
        if (dialog != null) {
            collapse();
        }

        Tracer.d("expand ad");
        // A view can have only one parent, so it leaves the parent layout (or the old dialog)
        // before the new dialog takes it.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        dialog = new AdDialog(view);
        dialog.setOnDestroyListener(onDestroyListener);
        dialog.show();
        if (listener != null) {
            listener.onExpand(width, height, this);
        }
    }

    @Override
    public void pause() {
        // Pause and resume act only on the WebView.
        webView.onPause();
    }

    @Override
    public void resume() {
        webView.onResume();
    }

    /**
     * Nothing to load ahead: the WebView fetches the icons itself.
     */
    @Override
    public void init(AdmanParams params, AdmanDB db) {
        // onInit is reported at once, inside the pool's initEngines loop, which is why the pool
        // sets its count before calling any init.
        super.init(params, db);

        if (listener != null) {
            listener.onInit(this);
        }
    }

    /**
     * Shows every banner of the section except the banned ones (same id); onNoAd when none is left.
     */
    @Override
    public void start(Section section, Banner[] banned) {
        // Banned banners are matched by id. Example: three banners with one banned leave two,
        // listed at indices 0 and 1.
        banners = new ArrayList<Banner>();
        for (Banner banner : section.getBanners()) {
            boolean skip = false;
            for (int i = 0; banned != null && i < banned.length; i++) {
                skip |= banned[i].getId().equals(banner.getId());
            }
            if (!skip) {
                banners.add(banner);
            }
        }
        // With an empty section, or every banner banned, only onNoAd is sent; currentSection stays
        // unchanged, so nothing new is shown.
        if (banners.isEmpty()) {
            if (listener != null) {
                listener.onNoAd(this);
            }
            return;
        }

        currentSection = section;
        // Standard sections get the same showcase title.
        titleView.setText(ShowcaseResources.getTitle());
        webView.loadDataWithBaseURL(null, getHtml(), "text/html", "UTF-8", null);
        view.setVisibility(View.VISIBLE);
        if (listener != null) {
            // Each listed banner reports onAdStart, so the pool sends one show stat per banner.
            for (Banner banner : banners) {
                listener.onAdStart(banner, section, this);
            }
        }
        // Without the app layout the ad is shown in a dialog straight away.
        if (!params.isUseAppLayout()) {
            expand(0, 0);
        }
    }

    @Override
    public void stop() {
        // Hiding and collapsing happen even when nothing is shown; onComplete follows only a show.
        view.setVisibility(View.INVISIBLE);
        collapse();
        dialog = null;
        // onComplete only when a section was showing.
        if (currentSection != null) {
            currentSection = null;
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
}
