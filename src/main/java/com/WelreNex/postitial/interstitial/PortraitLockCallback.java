/*
 * Casts the argument to Boolean for the module's portrait lock and returns null. Other argument
 * types throw ClassCastException.
 */
package com.WelreNex.postitial.interstitial;

final class PortraitLockCallback implements ActionCallback {

    private AdModule module;

    PortraitLockCallback(AdModule module) {
        this.module = module;
    }

    @Override
    public final Object apply(Object value) {
        module.lockPortrait((Boolean) value);
        return null;
    }
}
