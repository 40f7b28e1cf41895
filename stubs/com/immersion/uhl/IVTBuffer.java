// A stand-in for the Immersion haptics SDK's effect buffer (com.immersion.uhl).
// No effect is ever played, as there is no haptics device here.
package com.immersion.uhl;

public class IVTBuffer {
	public IVTBuffer(byte[] data) {
	}

	public int a(String effectName) {
		return -1;
	}
}
