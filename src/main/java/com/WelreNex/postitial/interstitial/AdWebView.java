package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Web view that lets a callback decide whether touches are delivered, and keeps drawing failures
 * from propagating.
 */
final class AdWebView extends WebViewHost {
	
	private ActionCallback callback;
	
	AdWebView(Context context, ActionCallback callback) {
		super(context);
		this.callback = callback;
	}
	
	 @Override
	    public final boolean dispatchTouchEvent(final MotionEvent ev) {
	        // When a callback is set, it receives this view, and its Boolean result decides
	        // whether the touch is dispatched; false drops the event and reports it unhandled.
	        if (callback != null) {
	            if (((Boolean)callback.apply(this)).booleanValue()) {
	                return super.dispatchTouchEvent(ev);
	            }
	            return false;
	        }
	        return super.dispatchTouchEvent(ev);
	    }

	 @Override
		protected final boolean drawChild(final Canvas canvas, final View child,
				final long drawingTime) {
			boolean retVal = false;
			// Any Throwable from drawing a child is logged, and drawChild then returns false.
			try {
				retVal = super.drawChild(canvas, child, drawingTime);
			} catch (Throwable th) {
				Log.e("SOMA", "Critical error drawing child");
			}
			return retVal;
		}
}
