/*
 * Runs the Adman view's commands against the ad data and a set of engines keyed by engine type. A
 * data command either takes the db it carries or sends an AdRequest, and the request listener
 * handles only the answer of the latest request. initEngines sets pendingInits to the number of
 * engine types the sections need, creates any missing engine and inits each one; onInit and
 * onInitError count down, and at zero reportLoad tells the listener. start works only when no init
 * is pending, and stop, pause and resume go to the engine last started.
 */
package com.my.android.adman.engines;

import android.content.Context;

import com.my.android.adman.Adman;
import com.my.android.adman.AdmanListener;
import com.my.android.adman.AdmanParams;
import com.my.android.adman.Tracer;
import com.my.android.adman.engines.commands.AdmanCommand;
import com.my.android.adman.engines.commands.AdmanPauseCommand;
import com.my.android.adman.engines.commands.AdmanResumeCommand;
import com.my.android.adman.engines.commands.AdmanStartCommand;
import com.my.android.adman.engines.commands.AdmanStopCommand;
import com.my.android.adman.engines.commands.DataActionCommand;
import com.my.android.adman.enums.Engines;
import com.my.android.adman.factories.RequestsFactory;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.sections.Section;
import com.my.android.adman.net.AdRequest;
import com.my.android.adman.net.Request;
import com.my.android.adman.net.Sender;
import com.my.android.adman.utils.Destroyable;
import com.my.android.adman.utils.DiskImageCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs Adman's commands. It holds the data (loaded from the server or given) and one ad engine for
 * each engine type the sections need; a load is complete once every engine has reported its init.
 * Callbacks go to the listener the Adman view holds at that moment.
 */
public class AdmanEnginesPool implements Destroyable, AbstractAdEngine.EngineListener {

    private final Context context;
    private Adman adman;
    private AdmanParams params;
    private AdmanDB db;
    private AdRequest adRequest;

    /**
     * One engine per engine type, reused across loads: each new db re-inits the same instances.
     */
    private final HashMap<String, AbstractAdEngine> engines = new HashMap<String, AbstractAdEngine>();
    /**
     * Engines whose init for the current load succeeded; cleared at each initEngines, so reports
     * from earlier loads add nothing.
     */
    private final ArrayList<AbstractAdEngine> readyEngines = new ArrayList<AbstractAdEngine>();
    /**
     * Init reports still awaited for the current load; while this is above zero, start refuses to
     * show anything.
     */
    private int pendingInits;
    /**
     * Engine last started; cleared by a stop command and by its own onNoAd or onComplete, so pause
     * and resume reach only the engine that is showing.
     */
    private AbstractAdEngine activeEngine;

    private boolean isDestroyed;

    private final Request.ExecuteListener requestListener = new Request.ExecuteListener() {
        @Override
        public void onExecute(Request request) {
            // An answer to a request that a later load or destroy has replaced is ignored; only
            // the request held in adRequest counts.
            if (request != adRequest) {
                return;
            }
            // The field and the listener are cleared first, so the same request can't be handled
            // twice.
            adRequest = null;
            request.setExecuteListener(null);
            AdmanDB newDb = ((AdRequest) request).getDb();
            // A successful answer that carries no db is treated as a load error.
            if (request.isSuccess() && newDb != null) {
                initEngines(newDb);
            } else {
                Tracer.d("load error: " + ((AdRequest) request).getError());
                AdmanListener listener = getListener();
                if (listener != null) {
                    listener.onLoadError();
                }
            }
        }
    };

    /**
     * Creating the pool also inits the shared disk image cache with this context.
     */
    public AdmanEnginesPool(Context context) {
        this.context = context;
        DiskImageCache.getCache().init(context);
    }

    /**
     * Must be called before any command: load reads params, and every callback reaches the
     * listener through adman.
     */
    public void init(Adman adman, AdmanParams params) {
        this.adman = adman;
        this.params = params;
    }

    private AdmanListener getListener() {
        // The listener is read from the view on each callback, so a listener swapped on the view
        // takes effect at once.
        return adman != null ? adman.getListener() : null;
    }

    /**
     * Commands are ignored after destroy. Stop, pause and resume are dropped when no engine is
     * active.
     */
    public void sendCommand(AdmanCommand command) {
        if (isDestroyed) {
            return;
        }
        Tracer.d("command: " + command.getName());
        if (command instanceof DataActionCommand) {
            AdmanDB commandDb = ((DataActionCommand) command).getDb();
            if (commandDb != null) {
                initEngines(commandDb);
            } else {
                load();
            }
        } else if (command instanceof AdmanStartCommand) {
            start(((AdmanStartCommand) command).getPlacementId(), ((AdmanStartCommand) command).getBanners());
        } else if (activeEngine != null) {
            // Stop clears activeEngine before calling the engine, so a later pause or resume
            // reaches nothing even if the engine never calls back.
            AbstractAdEngine engine = activeEngine;
            if (command instanceof AdmanStopCommand) {
                activeEngine = null;
                engine.stop();
            } else if (command instanceof AdmanPauseCommand) {
                engine.pause();
            } else if (command instanceof AdmanResumeCommand) {
                engine.resume();
            }
        }
    }

    /**
     * Starts a new server load; a request still in flight loses its listener, so its answer is
     * dropped.
     */
    private void load() {
        if (adRequest != null) {
            adRequest.setExecuteListener(null);
        }
        adRequest = RequestsFactory.getAdRequest(params);
        adRequest.setExecuteListener(requestListener);
        Sender.addRequest(adRequest, context);
    }

    /**
     * Swaps in the new db and re-inits the engines it needs; engines whose type is no longer
     * needed are kept but stay out of readyEngines.
     */
    private void initEngines(AdmanDB newDb) {
        db = newDb;
        readyEngines.clear();
        ArrayList<String> types = new ArrayList<String>();
        for (Section section : db.getSections()) {
            types.add(section.getType());
        }
        ArrayList<String> engineTypes = Engines.getAdTypesForSections(types);
        // Set before any init, since an engine may report at once.
        pendingInits = engineTypes.size();
        // With no engine type needed the load is reported at once: an empty db gives
        // onLoadComplete(0, []), while sections that map to no engine give onLoadError.
        if (pendingInits == 0) {
            reportLoad();
        }
        for (String type : engineTypes) {
            AbstractAdEngine engine = engines.get(type);
            if (engine == null) {
                // Any type other than the fullscreen one gets a WebviewEngine; both are built on
                // the adman view as their parent.
                engine = type.equals(Engines.FULLSCREEN_ENGINE) ? new FullscreenEngine(adman) : new WebviewEngine(adman);
                engine.setListener(this);
                engines.put(type, engine);
            }
            engine.init(params, db);
        }
    }

    /**
     * Counts one report of the current load; a report that arrives when nothing is pending, or
     * from an engine no longer registered under its type, is ignored. Example: with two engines
     * where one fails, pendingInits goes 2 → 1 → 0, readyEngines holds one engine, and only the
     * sections of that engine are counted.
     */
    private void initDone(AbstractAdEngine engine, boolean success) {
        if (pendingInits > 0 && engines.get(engine.getType()) == engine) {
            if (success) {
                readyEngines.add(engine);
            }
            if (--pendingInits == 0) {
                reportLoad();
            }
        }
    }

    /**
     * Counts the banners and notifications of the sections whose engine is ready. A load whose
     * engines all failed is a load error.
     */
    private void reportLoad() {
        int count = 0;
        ArrayList<String> formats = new ArrayList<String>();
        for (Section section : db.getSections()) {
            // A section counts only when the engine for its type is ready, so the banners of a
            // failed engine are left out of the total.
            if (readyEngines.contains(engines.get(Engines.getAdTypeForSection(section.getType())))) {
                count += section.getBanners().size();
                if (section.hasNotification()) {
                    formats.add(section.getId());
                }
            }
        }
        Tracer.d("loaded banners: " + count);
        AdmanListener listener = getListener();
        if (listener != null) {
            // An error is reported only when there are sections but no engine is ready.
            if (readyEngines.isEmpty() && !db.getSections().isEmpty()) {
                listener.onLoadError();
            } else {
                listener.onLoadComplete(count, formats.toArray(new String[formats.size()]));
            }
        }
    }

    private void start(String placementId, Banner[] banned) {
        // Starting during a load, or before any data, finds no section and reports onError.
        Section section = db != null && pendingInits == 0 ? db.getSection(placementId) : null;
        AbstractAdEngine engine = section != null ? engines.get(Engines.getAdTypeForSection(section.getType())) : null;
        // The section's engine must have succeeded in its latest init.
        if (engine == null || !readyEngines.contains(engine)) {
            Tracer.d("no ad for " + placementId);
            AdmanListener listener = getListener();
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // Set before start, so an onNoAd sent from inside start clears it again.
        activeEngine = engine;
        engine.start(section, banned);
    }

    /**
     * Drops the pending request, destroys each engine and forgets the data; after this every
     * command is ignored.
     */
    @Override
    public void destroy() {
        isDestroyed = true;
        if (adRequest != null) {
            adRequest.setExecuteListener(null);
            adRequest = null;
        }
        for (AbstractAdEngine engine : engines.values()) {
            engine.destroy();
        }
        engines.clear();
        readyEngines.clear();
        activeEngine = null;
        adman = null;
        db = null;
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    //----------------------------- Engine Listener ----------------------------------------------

    @Override
    public void onInit(AbstractAdEngine engine) {
        initDone(engine, true);
    }

    @Override
    public void onInitError(AbstractAdEngine engine) {
        initDone(engine, false);
    }

    @Override
    public void onAdStart(Banner banner, Section section, AbstractAdEngine engine) {
        // Show stats go out once for each banner an engine reports, so a list engine sends one per
        // listed banner.
        Sender.addStat(banner.getStats(), AdmanDB.STAT_SHOW, context);
    }

    /**
     * A click sends the click stats, opens the banner's link and ends the show.
     */
    @Override
    public void onAdClick(Banner banner, AbstractAdEngine engine) {
        if (banner != null && db != null) {
            db.handleClick(banner, context);
        }
        // The engine is stopped even when the banner or the db is missing.
        engine.stop();
    }

    @Override
    public void onCloseClick(AbstractAdEngine engine) {
        engine.stop();
    }

    @Override
    public void onExpand(int width, int height, AbstractAdEngine engine) {
        Tracer.d("expanded " + engine.getType());
    }

    @Override
    public void onCollapse(AbstractAdEngine engine) {
        Tracer.d("collapsed " + engine.getType());
    }

    @Override
    public void onNoAd(AbstractAdEngine engine) {
        // Only the active engine is forgotten; a no-ad report from any engine still reaches the
        // listener as onError.
        if (activeEngine == engine) {
            activeEngine = null;
        }
        AdmanListener listener = getListener();
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onComplete(AbstractAdEngine engine) {
        if (activeEngine == engine) {
            activeEngine = null;
        }
        AdmanListener listener = getListener();
        if (listener != null) {
            listener.onComplete();
        }
    }
}
