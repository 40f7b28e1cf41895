/*
 * Drives the ad activity's screen. showBlank sets sensor orientation and an empty layout. showAd
 * frames a prepared web view with a close button that finishes the activity. loadAdContent locks
 * portrait and posts a WebViewLoaderTask to the UI thread, which builds the web view and loads the
 * page. The helper tasks read the activity and executor fields from here.
 */
package com.WelreNex.postitial.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.smaato.soma.t;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PostitialActivityView implements AdActivityControl {
	
	static final AdLogger LOG = new AdLogger();

	/**
	 * AdWebViewClient runs video downloads on this executor, so they stay off the UI thread and
	 * run one at a time.
	 */
	final Executor executor = new SingleThreadExecutor(Executors.newSingleThreadExecutor());
	final Activity activity;
	
	public PostitialActivityView(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void showBlank() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		activity.setContentView(new RelativeLayout(activity));
	}

	/**
	 * Static so that WebViewLoaderTask can use it too; a non-null callback reaches AdWebView to
	 * gate touches. The view starts with zoom off, JavaScript on, wide viewport, hidden scroll
	 * bars, black background, and wrap-width, fill-height layout.
	 */
	public static WebViewHost createWebView(Context context, ActionCallback touchManager) {  
		// Creates and configures the ad web view
		WebViewHost resultwebview = new AdWebView(context, touchManager);
		resultwebview.clearCache(true);
		resultwebview.setFocusable(true);
		resultwebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		resultwebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		resultwebview.setScrollContainer(true);
		WebSettings settings = resultwebview.getSettings();
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		
		// Plugins are enabled from API level 8, where the setter exists; SDK is a string, so it is
		// parsed first.
		if(Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.FROYO){
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		settings.setUseWideViewPort(true);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		resultwebview.setLayoutParams(layoutParams);
		resultwebview.setVerticalScrollBarEnabled(false);
		resultwebview.setHorizontalScrollBarEnabled(false); 
	    resultwebview.setBackgroundColor(android.graphics.Color.BLACK);
	    
	    return resultwebview;
	}
	
	@Override
	public final void showAd(final WebViewHost webView, final ActionCallback controlLauncher, boolean portrait) {
		RelativeLayout contentView;
		webView.setActivity(activity);
		if (portrait) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		View mainView = activity.findViewById(android.R.id.content).getRootView();
		webView.setVerticalScrollBarEnabled(true);
		mainView.setBackgroundColor(android.graphics.Color.BLACK);
		AdFrameBuilder frameBuilder = new AdFrameBuilder(activity, true);
		
		final View v = frameBuilder.build();
		
		// The close button here finishes the activity directly.
		v.findViewById(AdViewIds.closeButton).setOnClickListener(new ActivityCloseListener(this));
		LinearLayout containerView = (LinearLayout) v.findViewById(AdViewIds.container);
		containerView.addView(contentView = new RelativeLayout(activity),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		activity.setContentView(v);
		
		WebSettings settings = webView.getSettings(); 
		settings.setSupportZoom(true); 
		settings.setBuiltInZoomControls(true);
		
		// showAd does not add webView to the layout itself; the callback gets the empty content
		// layout to fill.
		controlLauncher.apply(contentView);
	}

	@Override
	public final synchronized void loadAdContent(t urlObj, ActionCallback controlLauncher){
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.runOnUiThread(new WebViewLoaderTask(this, controlLauncher, urlObj));
	}

}
