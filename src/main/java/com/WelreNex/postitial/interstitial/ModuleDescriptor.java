/*
 * Each AdConfig getter forwards to a field of the ModuleSource. createSupplier wraps this
 * descriptor in a ConfigSupplier, which later runs the stored config through source.lookup.
 */
package com.WelreNex.postitial.interstitial;

/**
 * Exposes a ModuleSource together with one ModuleConfig through the AdConfig interface.
 */
final class ModuleDescriptor implements AdConfig {

    final ModuleConfig config;
    final ModuleSource source;

    ModuleDescriptor(ModuleSource source, ModuleConfig config) {
        this.source = source;
        this.config = config;
    }

    @Override
    public final AdEventSink createSupplier() {
        return new ConfigSupplier(this);
    }

    @Override
    public final Class getModuleClass() {
        return this.source.moduleClass;
    }

    @Override
    public final AdDisplayManager getDisplayManager() {
        // Asks the source's provider on every call and keeps no result.
        return this.source.displayProvider.get();
    }

    @Override
    public final AdEventSink getEventSink() {
        return this.source.eventSink;
    }

    @Override
    public final ActionCallback getCallback() {
        return this.source.callback;
    }
}
