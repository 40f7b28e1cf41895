package com.WelreNex.postitial.interstitial;

final class SessionHolder {

	/**
	 * Every new holder starts with index -1 and a null payload.
	 */
	int index = -1;
	ModuleConfig payload = null;

	private SessionHolder() {
	}

	// the byte parameter only selects this constructor
	SessionHolder(byte unused) {
		this();
	}
	
}
