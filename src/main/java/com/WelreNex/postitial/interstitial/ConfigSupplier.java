package com.WelreNex.postitial.interstitial;

final class ConfigSupplier extends ValueSupplier {
    private ModuleDescriptor descriptor;

    ConfigSupplier(ModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public final Object get() {
        // Runs the config through the source's lookup; its result must be an AdConfig3.
        return (AdConfig3) this.descriptor.source.lookup.onResult(this.descriptor.config);
    }
}
