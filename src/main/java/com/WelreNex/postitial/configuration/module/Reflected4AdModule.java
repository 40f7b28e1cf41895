/*
 * Wires an AdModule to a BannerAdView backed by a SmaatoPostitialProvider, then hands that
 * provider's controller and factory sets back through the module's set-returning overrides.
 * createAdFactory builds the provider from the two orientation-lock callbacks, the listener and
 * back callbacks, and the handler. It stores the provider in registry and passes it to the view
 * along with the click, update and image-scroll sinks. All four getters read registry, so
 * createAdFactory must run before any of them.
 */
package com.WelreNex.postitial.configuration.module;

import android.content.Context;
import android.os.Handler;

import com.WelreNex.postitial.interstitial.ActionCallback;
import com.WelreNex.postitial.interstitial.AdConfig;
import com.WelreNex.postitial.interstitial.AdEventSink;
import com.WelreNex.postitial.interstitial.AdFactory;
import com.WelreNex.postitial.interstitial.AdModule;
import com.WelreNex.postitial.interstitial.BannerAdView;
import com.WelreNex.postitial.interstitial.DisplayRegistry;
import com.WelreNex.postitial.interstitial.SmaatoPostitialProvider;
import com.WelreNex.postitial.interstitial.ValueSupplier;

import java.util.Set;

public class Reflected4AdModule extends AdModule {
    
    /**
     * Assigned only inside createAdFactory, so until then it is null and every getter below would
     * throw NullPointerException.
     */
    private DisplayRegistry registry;

    public Reflected4AdModule(Context parent, AdConfig config) {
        super(parent, config);
    }

    @Override
    protected final AdFactory createAdFactory(Context parent, Handler handler,
                                        AdEventSink clickObs, ValueSupplier updates,
                                        ActionCallback portraitLock, ActionCallback landscapeLock,
                                        ActionCallback listener, ActionCallback backListener,
                                        AdEventSink imageScrollObs) {
        return new BannerAdView(parent, clickObs, updates, imageScrollObs, registry = new SmaatoPostitialProvider(
                parent, portraitLock, landscapeLock, listener, backListener, handler));
    }


    @Override
    public Set createDisplayControllers() {
        return registry.getDisplayControllers();
    }

    @Override
    public Set createDisplayFactories() {
        return registry.getDisplayFactories();
    }

    @Override
    public Set getAdViewingControllers() {
        return registry.getViewingControllers();
    }

    @Override
    public Set getAdViewingDisplayFactory() {
        return registry.getViewingDisplayFactory();
    }


}
