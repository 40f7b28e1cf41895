/*
 * Sets up the shared web-view dialog to open the BoomCodes local page on its redeem view and sends
 * page commands to a RedeemCommandHandler; the code, listener and signInCallback fields hold state
 * that this handler reads and writes between commands.
 */
package com.meldator;

import android.app.Activity;

import com.meldator.core.BoomCodesListener;
import com.meldator.internal.SignInCallback;
import com.meldator.internal.WebViewDialog;

/**
 * Dialog that shows the BoomCodes pages
 */
public final class BoomCodesDialog extends WebViewDialog {

    /**
     * Constructor
     *
     * @param context The activity context
     * @param listener Listener for BoomCodes events
     */
    public BoomCodesDialog(Activity context, BoomCodesListener listener) {
    	super(context);

        this.listener = listener;

        // Local page path
    	setStartPage("content/boomcodes.html");
    	setInitialPage("redeem");

    	// Command handler
    	setCommandHandler(new RedeemCommandHandler(this));
    }

    /**
     * On redeem this returns false, so WebViewDialog.onKeyDown passes the back key on to default
     * dialog handling; from options it goes to redeem, and from any other page it switches to the
     * page shown before.
     */
    @Override
    protected final boolean goBack() {
    	boolean result = true;
    	if (currentPage.equals("redeem"))
    		result = false;
    	else
    	{
    		if (currentPage.equals("options"))
        	{
        		currentPage = "redeem";
        	}
        	else
        	{
        		String temp = previousPage;
        		previousPage = currentPage;
        		currentPage = temp;
        	}
        	showPage(currentPage);
    	}

    	return result;
    }

    String code;
    BoomCodesListener listener;
    SignInCallback signInCallback;
}
