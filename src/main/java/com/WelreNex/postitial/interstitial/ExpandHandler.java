/*
 * Handler for an ad container. Code 103 resizes the container to arg1 by arg2. Code 101 marks it
 * expanded, sends a state-change script carrying the web view's size, and schedules PostExpandTask
 * 600 ms later. Other codes do nothing.
 */
package com.WelreNex.postitial.interstitial;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.smaato.soma.c.bs;

public final class ExpandHandler extends Handler {

	private static final int CHANGE_SIZE = 103;
	private static final int EXPANDED = 101;

	private final WebViewHelper bridge;
	/**
	 * Guards the 101 branch so that only the first such message acts; nothing here resets it.
	 */
	private boolean expanded;
	private final ViewGroup container;
	
	public ExpandHandler(ViewGroup container, WebViewHelper bridge) {
		this.container = container;
		this.bridge = bridge;
	}

	@Override
	public final void handleMessage(final Message msg) {
		super.handleMessage(msg);

		if (msg.what == CHANGE_SIZE) {
			container.getLayoutParams().width = msg.arg1;
			container.getLayoutParams().height = msg.arg2;
			container.requestLayout();

		} else if (msg.what == EXPANDED) {
			if (!expanded) {
				expanded = true;
				try {
					try {
						// Pixel sizes are divided by density and truncated; for example, a
						// 720-pixel width at density 2.0 reports 360.
						bridge.executeScript("window.ormmaview.fireChangeEvent({state: 'expanded', size:{ width:"
								+ (int) (bridge.webView.getWidth() / bridge.density) + ", height:"
								+ (int) (bridge.webView.getHeight() / bridge.density) + "}});");
						bridge.webView.postDelayed(new PostExpandTask(bridge), 600L);
					} catch (RuntimeException e) {
						// RuntimeExceptions still escape handleMessage; only checked exceptions
						// are wrapped in bs and swallowed by the outer catch.
						throw e;
					} catch (Exception e) {
						throw new bs(e);
					}
				} catch (bs e1) {
					// a failed state change is ignored
				}
			}
		}
	}

}
