/*
 * Queues interstitial show requests on a single-thread DispatchQueue shared with its base
 * EventDispatcher. A request goes straight to the bound AdActivityControl, or is cached until one
 * binds, and onBound replays the cache. Reset clears the cache and blanks the view.
 */
package com.WelreNex.postitial.interstitial;

import java.util.concurrent.Executors;

public class InterstitialController extends EventDispatcher {

	static final AdLogger LOG = new AdLogger();

	private volatile long lastShowTime;
	volatile WebViewHost cachedView;
	volatile boolean cachedFullscreen;
	volatile ActionCallback cachedCallback;
	private final DispatchQueue executorPool;

	public InterstitialController() {
		this(new DispatchQueue(new SingleThreadExecutor(Executors.newSingleThreadExecutor())));
	}

	private InterstitialController(DispatchQueue sharedPool) {
		super(AdActivityControl.class, sharedPool);
		this.executorPool = sharedPool;
	}

	@Override
	protected final void reset() {
		clearCache();
		executorPool.execute(new InitTask(this));
	}

	public final void show(WebViewHost toBeShown, ActionCallback adLoadedCallback, boolean fullscreen) {
		// Calls within 3000 ms of the last accepted one are dropped silently. After a call at
		// 10,000 ms, a call at 12,000 is ignored and one at 13,001 is queued.
		if (System.currentTimeMillis() - lastShowTime > 3000) {
			lastShowTime = System.currentTimeMillis();
			executorPool.execute(new ShowRequestTask(this, toBeShown, adLoadedCallback, fullscreen));
		}
	}

	@Override
	protected final void onBound(AdObserver ob) {
		final AdActivityControl view = (AdActivityControl) ob;
		executorPool.execute(new ShowWhenReadyTask(this, view));
	}
	
	public final void clearCache() {
		cachedView = null;
		cachedFullscreen = false;
		cachedCallback = null;
	}

}
