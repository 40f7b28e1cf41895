/*
 * Casts the argument to Boolean for the module's landscape lock and returns null. Other argument
 * types throw ClassCastException.
 */
package com.WelreNex.postitial.interstitial;

final class LandscapeLockCallback implements ActionCallback {

    private AdModule module;

    LandscapeLockCallback(AdModule module) {
        this.module = module;
    }

    @Override
    public final Object apply(Object value) {
        module.lockLandscape((Boolean) value);
        return null;
    }
}
