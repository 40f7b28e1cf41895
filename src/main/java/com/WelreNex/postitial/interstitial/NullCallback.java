/*
 * Ignores its argument and returns null; the listener passed in is dropped.
 */
package com.WelreNex.postitial.interstitial;

final class NullCallback implements ActionCallback {
    NullCallback(ImageAdListener listener) {
    }

    @Override
    public final Object apply(Object o) {
        return null;
    }
}
