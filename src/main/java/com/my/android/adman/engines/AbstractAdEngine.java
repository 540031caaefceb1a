/*
 * Base of the ad engines: it keeps the engine type, the parent layout and its context, the
 * listener and the params. Subclasses override init and report onInit or onInitError to the
 * listener, and the pool counts those reports to finish a load. destroy clears the listener and
 * the parent, so subclass code running after destroy has to check both for null.
 */
package com.my.android.adman.engines;

import android.content.Context;
import android.widget.RelativeLayout;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.sections.Section;
import com.my.android.adman.utils.Destroyable;

/**
 * An engine that shows one kind of section inside the parent layout (or a dialog) and tells its
 * listener what happens.
 */
public abstract class AbstractAdEngine implements Destroyable {

    /**
     * Reports from an engine to its owner. Every call passes the engine, so one listener (the
     * pool) can serve several engines and ignore stale ones.
     */
    public interface EngineListener {
        void onInit(AbstractAdEngine engine);

        void onInitError(AbstractAdEngine engine);

        void onAdStart(Banner banner, Section section, AbstractAdEngine engine);

        void onAdClick(Banner banner, AbstractAdEngine engine);

        void onCloseClick(AbstractAdEngine engine);

        void onExpand(int width, int height, AbstractAdEngine engine);

        void onCollapse(AbstractAdEngine engine);

        void onNoAd(AbstractAdEngine engine);

        void onComplete(AbstractAdEngine engine);
    }

    private final String type;
    private final Context context;
    private boolean isDestroyed;

    protected RelativeLayout parentView;
    protected EngineListener listener;
    protected AdmanParams params;

    /**
     * The context is read from the parent here, so the parent must be non-null; getContext still
     * works after destroy clears parentView.
     */
    public AbstractAdEngine(String type, RelativeLayout parent) {
        this.type = type;
        this.parentView = parent;
        this.context = parent.getContext();
    }

    public String getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    /**
     * The base init only stores the params; overrides call it first and then report to the
     * listener.
     */
    public void init(AdmanParams params, AdmanDB db) {
        this.params = params;
    }

    /**
     * Marks the engine destroyed and drops the listener and the parent; overrides free their own
     * views around this call.
     */
    @Override
    public void destroy() {
        isDestroyed = true;
        listener = null;
        parentView = null;
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    public abstract void collapse();

    public abstract void expand(int width, int height);

    public abstract void pause();

    public abstract void resume();

    /**
     * Shows the section, leaving out the banners given (may be null).
     */
    public abstract void start(Section section, Banner[] banned);

    public abstract void stop();

    public abstract void updateData(AdmanDB data);
}
