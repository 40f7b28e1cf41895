/*
 * Receives an AdResult and posts an AdLoadedNotifier onto the controller's handler, so that work
 * runs on the handler's thread rather than the caller's. The request details in the final fields
 * travel with this object to the notifier.
 */
package com.WelreNex.postitial.interstitial;

import android.view.ViewGroup;

import java.util.List;

final class LoadResultHandler implements ActionCallback {

    final ViewGroup container;
    final int index;
    final AdType adType;
    final String magicString;
    final List modules;
    final AdConfig2 provider;

    LoadResultHandler(AdConfig2 controller, int index, AdType adType, ViewGroup container, String magicString, List modules) {
        this.provider = controller;
        this.index = index;
        this.adType = adType;
        this.container = container;
        this.magicString = magicString;
        this.modules = modules;
    }

    @Override
    public final Object apply(Object o) {
        final AdResult result = (AdResult) o;
        this.provider.handler.post(new AdLoadedNotifier(this, result));
        return null;
    }
}
