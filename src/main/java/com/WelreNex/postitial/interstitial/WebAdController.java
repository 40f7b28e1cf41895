/*
 * Queues web ad loads on a single-thread DispatchQueue shared with its base EventDispatcher,
 * dropping loads within 3000 ms of the last accepted one. On binding, WebAdShowTask hands pending
 * data to the view; reset clears the pending data and blanks the view.
 */
package com.WelreNex.postitial.interstitial;

import com.smaato.soma.t;

import java.util.concurrent.Executors;

public class WebAdController extends EventDispatcher {

	static final AdLogger LOG = new AdLogger();

	private volatile long lastLoadTime;
	volatile t adData;
	/**
	 * WebAdShowTask loads content only when this is LoadMode.WEB; otherwise the pending data is
	 * discarded.
	 */
	volatile LoadMode loadMode;
	volatile ActionCallback callback;
	private final DispatchQueue executorPool;

	public WebAdController() {
		this(new DispatchQueue(new SingleThreadExecutor(Executors.newSingleThreadExecutor())));
	}

	private WebAdController(DispatchQueue sharedPool) {
		super(AdActivityControl.class, sharedPool);
		this.executorPool = sharedPool;
	}

	@Override
	protected final void onBound(AdObserver ob) {
		final AdActivityControl view = (AdActivityControl) ob;
		executorPool.execute(new WebAdShowTask(this, view));
	}

	@Override
	protected final void reset() {
		// Clears the pending load; loadMode is left as it is.
		adData = null;
		callback = null;
		executorPool.execute(new WebAdInitTask(this));
	}

	public final void load(t adData, ActionCallback callback) {
		if (System.currentTimeMillis() - lastLoadTime > 3000) {
			lastLoadTime = System.currentTimeMillis();
			executorPool.execute(new AdDispatchTask(this, adData, callback));
		}
	}

}
