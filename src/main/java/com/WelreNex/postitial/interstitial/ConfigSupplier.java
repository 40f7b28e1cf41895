package com.WelreNex.postitial.interstitial;

final class ConfigSupplier extends ValueSupplier {
    private ModuleDescriptor descriptor;

    ConfigSupplier(ModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public final Object get() {
        // Runs the config through the source's lookup; its result must be a ModuleConfig.
        return (ModuleConfig) this.descriptor.source.lookup.apply(this.descriptor.config);
    }
}
