// A stand-in for the Immersion haptics SDK's device list (com.immersion.uhl, obfuscated names).
// There is no haptics device here: the list is empty.
package com.immersion.uhl;

import android.content.Context;

public class c {
	public static c a(Context context) {
		return new c();
	}

	public int a() {
		return 0;
	}
}
