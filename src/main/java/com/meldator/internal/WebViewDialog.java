package com.meldator.internal;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.meldator.core.BoomCodesClient;
import util.text.InputUtils;

/**
 * Dialog that hosts a local web page and dispatches the commands it sends
 */
public abstract class WebViewDialog extends Dialog
{
	/**
	 * Constructor
	 *
	 * @param context The activity context
	 */
	public WebViewDialog(Activity context)
	{
		// The translucent theme with no title bar lets the page cover the activity.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = context;
	}
	
	public final void showMessage(String message, String messageType)
    {
        // Only message is escaped for the single-quoted script string. messageType goes in as
        // given, so it must hold no quote.
        String script = "javascript:showMessage('" + InputUtils.escape(message) + "', " + Boolean.toString(false) + ", '" + messageType + "', " + Boolean.toString(false) + ");";
    	webView.loadUrl(script);
    }
	
	/**
	 * Updates the MeldaTor profile shown on the page
	 */
	public final void updateProfile(boolean signedIn)
	{
		// A null username is not escaped and is concatenated into the script as the text null.
		String username = BoomCodesClient.getInstance().getUsername();
		if (username != null)
			username = InputUtils.escape(username);
		String script = "javascript:setProfile({'signed': '" + Boolean.toString(signedIn) + "', 'username': '" + username + "'});";
		webView.loadUrl(script);
	}
	
	protected abstract boolean goBack();
	
	public final void showProgress()
	{
		// The guard keeps repeated calls from showing the spinner again.
		if (!this.progressDialog.isShowing())
			this.progressDialog.show();
	}
	
	protected final void setCommandHandler(WebCommandHandler commandHandler)
	{
		this.commandHandler = commandHandler;
	}
	
	protected final void setInitialPage(String page)
	{
		this.currentPage = page;
	}
	
	protected final void setStartPage(String page)
	{
		// Page paths resolve under the meldator folder of the app's assets.
		this.startUrl = "file:///android_asset/meldator/" + page;
	}
	
	public final void hideProgress()
	{
		if (this.progressDialog.isShowing())
			this.progressDialog.dismiss();
	}
	
	public final void showPage(String page)
	{
		// The page being left is recorded so goBack can return to it. page goes into the script
		// unescaped, so it must be a plain page name.
		this.previousPage = this.currentPage;
		this.currentPage = page;
		String script = "javascript:showPage('" + page + "');";
    	webView.loadUrl(script);
	}
	
	/**
	 * Overloaded onCreate for setting up the web view
	 *
	 * @param savedInstanceState The saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Programatic spinner
		this.progressDialog = new ProgressDialog(this.getContext());
		// Window features must be requested before the dialog's content is added.
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setMessage("Please wait...");
		
		// Hide the window title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Container frame layout to hold the webview
		container = new FrameLayout(this.getContext());
		LinearLayout frame = new LinearLayout(this.getContext());

		// Web View
		webView = new WebView(this.getContext());
		// Disable vertical and horizontal scroll bars
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Set the WebViewClient to handle basic cases
		PageWebViewClient webClient = new PageWebViewClient(this);
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new WebChromeClient());
		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// Start loading the page
		webView.loadUrl(startUrl);
		// Expose the command binder to JavaScript as "AB"
		webView.addJavascriptInterface(jsBinder, "AB");
		webView.setLayoutParams(fullScreenParams);
		// The web view starts invisible and must be made visible before the page can be seen.
		webView.setVisibility(View.INVISIBLE);
		webView.setBackgroundColor(Color.parseColor("#222222"));

		frame.setPadding(0, 0, 0, 0);
		frame.addView(webView);
		container.addView(frame);

		// Set the activity layout view
		this.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Catch the back button and go back to the previous page
	 *
	 * @param keyCode The key code for the button pressed
	 * @param event The event that was triggered
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean dispatchSuper = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// true means the page handled back, so the spinner is hidden and the key consumed.
			// false passes the key to Dialog's own handling.
			if (goBack())
			{
				hideProgress();
				dispatchSuper = false;
			}
		}
		
		return dispatchSuper ? super.onKeyDown(keyCode, event) : false;
	}
	
	private String startUrl;
	public WebView webView = null;
	private ProgressDialog progressDialog;
	protected String currentPage;
	protected String previousPage;
	private FrameLayout container;
	WebCommandHandler commandHandler;
	private WebCommandBinder jsBinder = new WebCommandBinder(this);
	public Activity activity;
	
	/**
	 * Parses a command from a url
	 * @param commandUrl The url containing the command and parameters
	 * @return A basic command representation
	 */
	private ParsedCommand parseCommand(Uri commandUrl)
	{
		// The command name is the URI host. For example, host redeem with query code=abcd gives
		// name redeem and params {code=abcd}.
		ParsedCommand result = null;	// Return null if exception occurs parsing
		try
		{
			// Command name
			String command = commandUrl.getHost();
			command = command.replaceFirst("/","");
			
			// Parameters
			List<NameValuePair> nameValues = URLEncodedUtils.parse(new URI(commandUrl.toString()), "UTF-8");		
			Map<String, String> params = new HashMap<String, String>();
			
			for (NameValuePair value : nameValues)
			{
				// Query values are URL-decoded. A repeated parameter name keeps its last value.
				params.put(value.getName(), value.getValue());
			}
			
			result = new ParsedCommand(this, command, params);
		}
		catch (Exception e)
		{
			Log.e("MELDATOR_WebViewDialog", "Exception handling command: " + commandUrl.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Invokes the command handler method named by the command, passing its parameters
	 * @param commandUrl The url containing the command and parameters
	 */
	void invokeCommand(Uri commandUrl)
	{
		// A failed parse leaves command null. The exception that follows is caught and logged
		// below, so the command is dropped.
		ParsedCommand command = parseCommand(commandUrl);
		try
		{
			// Only public methods taking exactly one Map can be invoked, and the command name must
			// match the method name exactly.
			Method commandMethod = commandHandler.getClass().getMethod(command.getName(), Map.class);
			// The handler class may be package-private, so the call must be made accessible.
			commandMethod.setAccessible(true);
			// Exceptions thrown inside a handler method arrive wrapped, and are only logged.
			commandMethod.invoke(commandHandler, command.getParams());
		}
		catch (NoSuchMethodException e)
		{
			Log.e("MELDATOR_WebViewDialog", "NoSuchMethodException handling command: " + commandUrl.toString());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			Log.e("MELDATOR_WebViewDialog", "Exception handling command: " + commandUrl.toString());
			e.printStackTrace();
		}
	}
	
	static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
}
