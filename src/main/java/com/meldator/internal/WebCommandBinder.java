package com.meldator.internal;

import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * The page's "AB" object: AB.command(url) sends a command link like a followed ab:// link
 */
final class WebCommandBinder
{
	WebCommandBinder(WebViewDialog dialog)
	{
		this.dialog = dialog;
	}

	@JavascriptInterface
	public void command(final String url)
	{
		dialog.activity.runOnUiThread(new Runnable() {
			public void run()
			{
				dialog.invokeCommand(Uri.parse(url));
			}
		});
	}

	private final WebViewDialog dialog;
}
