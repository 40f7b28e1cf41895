/*
 * Turns links starting with "ab:" in the dialog's web view into dialog commands instead of page
 * loads. Once a page finishes loading, it restores the current page, refreshes the sign-in label
 * and reveals the view.
 */
package com.meldator.internal;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldator.core.BoomCodesClient;

/**
 * Sends the page's command links (ab://command?params) to the dialog, and shows the page once loaded
 */
final class PageWebViewClient extends WebViewClient
{
	PageWebViewClient(WebViewDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning false lets the WebView load every other URL itself.
		if (!url.startsWith("ab:"))
			return false;
		dialog.invokeCommand(Uri.parse(url));
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		dialog.showPage(dialog.currentPage);
		dialog.updateProfile(BoomCodesClient.getInstance().isSignedIn());
		dialog.hideProgress();
		// The view is made visible only after the page and label are set.
		view.setVisibility(View.VISIBLE);
	}

	private final WebViewDialog dialog;
}
