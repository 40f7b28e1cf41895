/*
 * Maps chord signature strings to display names through one shared static instance, and returns an
 * empty string rather than null for an unregistered signature.
 */
package com.brirobex.SoloTrial;

import java.util.HashMap;

public class ChordNameRegistry {

    static final ChordNameRegistry INSTANCE = new ChordNameRegistry();
	
	private HashMap<String, String> chordNames_ = new HashMap<String, String>();
	
	public void putChordName(String sig, String name) {
		chordNames_.put(sig, name);
	}
	
	public String getChordName(String sig) {
		String result = chordNames_.get(sig);
		return result != null ? result : "";
	}
}
