/*
 * Ignores its argument, reloads the module's display controller, and returns null.
 */
package com.WelreNex.postitial.interstitial;

final class ReloadCallback implements ActionCallback {

    private AdModule module;

    ReloadCallback(AdModule module) {
        this.module = module;
    }

    @Override
    public final Object apply(Object value) {
        module.displayController.reload();
        return null;
    }
}
