// A stand-in for the Immersion haptics SDK's device class (com.immersion.uhl, obfuscated names).
// There is no haptics device here: opening a device always fails, so the app falls back to plain vibration.
package com.immersion.uhl;

import android.content.Context;

public class a_2 {
	public static a_2 a(Context context) {
		throw new RuntimeException("no haptics device");
	}

	public static a_2 a(Context context, int index) {
		throw new RuntimeException("no haptics device");
	}

	public int a(int property) {
		return 0;
	}

	public String b(int property) {
		return "";
	}

	public void c(int delay) {
	}

	public void a() {
	}

	public int b() {
		return 0;
	}

	public void a(IVTBuffer buffer, int effect) {
	}

	public void b(IVTBuffer buffer, int effect) {
	}
}
