package com.WelreNex.postitial.interstitial;

final class AdValueProvider extends ValueSupplier {
    
    private AdConfig config;

    AdValueProvider(AdModule module, AdConfig config) {
        this.config = config;
    }

    @Override
    public final Object get() {
        // The cast throws unless the settings entry is a ModuleConfig.
        return ((ModuleConfig) config.getSettings().getEntry()).getModules();
    }
}
