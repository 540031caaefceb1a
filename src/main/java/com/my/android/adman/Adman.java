/*
 * A RelativeLayout that controls ads by turning each public call into a command object sent to an
 * AdmanEnginesPool. init builds the pool from the view's context and params, and destroy tears it
 * down. Every ad action is silently ignored until init has run, and again after destroy. load and
 * start first send a stop command, so the pool always sees the stop before the new load or start.
 */
package com.my.android.adman;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.my.android.adman.engines.AdmanEnginesPool;
import com.my.android.adman.engines.commands.AdmanPauseCommand;
import com.my.android.adman.engines.commands.AdmanResumeCommand;
import com.my.android.adman.engines.commands.AdmanStartCommand;
import com.my.android.adman.engines.commands.AdmanStopCommand;
import com.my.android.adman.engines.commands.DataActionCommand;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.models.banners.Banner;

public final class Adman extends RelativeLayout implements IAdman {

	private AdmanEnginesPool pool;
	private AdmanListener listener;

	private boolean isInitialized;
	private boolean isDestroyed;

	public Adman(Context context) {
		super(context);

		Tracer.i("Adman created. Version: " + AdmanVersion.VERSION);
	}

	public Adman(Context context, AttributeSet attrs) {
		super(context, attrs);

		Tracer.i("Adman created. Version: " + AdmanVersion.VERSION);
	}

	public Adman(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Tracer.i("Adman created. Version: " + AdmanVersion.VERSION);
	}

	/**
	 * Guards every command-sending method; it only logs when the view is not initialized.
	 */
	private boolean checkInit() {
		if (!isInitialized) {
			Tracer.d("not initialized");
			return false;
		}
		return true;
	}

	/**
	 * Does nothing before init, so isDestroyed stays false on a view that was never initialized;
	 * after it, commands are ignored until init is called again.
	 */
	@Override
	public void destroy() {
		if (isInitialized) {
			pool.destroy();
			pool = null;
			isDestroyed = true;
			isInitialized = false;
		}
	}

	public AdmanListener getListener() {
		return listener;
	}

	@Override
	public void init(final AdmanParams params) {
		// Re-initializing first tears down the old pool, so only one pool ever receives commands
		// from this view.
		if (isInitialized) {
			destroy();
		}

		// Cleared here so a view destroyed earlier reports itself live again once re-initialized.
		isDestroyed = false;

		Tracer.d("initialize...");
		pool = new AdmanEnginesPool(getContext());
		pool.init(this, params);

		isInitialized = true;

		Tracer.d("initialized");
	}

	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	@Override
	public void load() {
		if (checkInit()) {
			// stop sends its own command first, so the pool gets stop followed by load.
			stop();

			DataActionCommand command = new DataActionCommand("dataActionLoadCommand");
			pool.sendCommand(command);
		}
	}

	/**
	 * Like load() but passes an already built AdmanDB along with the load command.
	 */
	public void load(AdmanDB db) {
		if (checkInit()) {
			stop();

			DataActionCommand command = new DataActionCommand("dataActionLoadCommand", db);
			pool.sendCommand(command);
		}
	}

	@Override
	public void pause() {
		if (checkInit()) {
			AdmanPauseCommand command = new AdmanPauseCommand();
			pool.sendCommand(command);
		}
	}

	@Override
	public void resume() {
		if (checkInit()) {
			AdmanResumeCommand command = new AdmanResumeCommand();
			pool.sendCommand(command);
		}
	}

	public void setListener(AdmanListener newListener) {
		listener = newListener;
	}

	@Override
	public void start(String placementId) {
		if (checkInit()) {
			// As with load, a stop command goes out before the start command for the new
			// placement.
			stop();

			AdmanStartCommand command = new AdmanStartCommand(placementId);
			pool.sendCommand(command);
		}
	}

	@Override
	public void start(String placementId, Banner[] banners) {
		if (checkInit()) {
			stop();

			AdmanStartCommand command = new AdmanStartCommand(placementId, banners);
			pool.sendCommand(command);
		}
	}

	@Override
	public void stop() {
		if (checkInit()) {
			AdmanStopCommand command = new AdmanStopCommand();
			pool.sendCommand(command);
		}
	}
}
