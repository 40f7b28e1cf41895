package com.meldator;

import com.meldator.core.BoomCodesClient;

/**
 * Ends a request to the BoomCodes service: hides the spinner and shows the outcome on the page
 */
class MessageCallback implements BoomCodesClient.Callback
{
	MessageCallback(RedeemCommandHandler handler, String successMessage)
	{
		this.handler = handler;
		this.successMessage = successMessage;
	}

	public void onResult(boolean success, String message)
	{
		handler.dialog.hideProgress();
		if (success)
			handler.dialog.showMessage(successMessage, "info");
		else
			handler.dialog.showMessage(message, "error");
	}

	final RedeemCommandHandler handler;
	final String successMessage;
}
