/*
 * On touch down or up, gives the touched view focus if it lacks it, then returns false so the view
 * still handles the event itself.
 */
package com.WelreNex.postitial.interstitial;

import android.view.MotionEvent;
import android.view.View;

final class FocusTouchListener implements android.view.View.OnTouchListener {
	FocusTouchListener(WebViewLoaderTask parent){
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		 switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_UP:
	            if (!v.hasFocus()) {
	                v.requestFocus();
	            }
	            break;
	        }
	    return false;
	}

}
