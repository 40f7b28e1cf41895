/*
 * Builds an ad module by reflection and hands it over through a ModuleHolder. The constructor is
 * invoked with the source's context and the AdConfig, and the new instance is stored in
 * holder.module. The holder is released in every case.
 */
package com.WelreNex.postitial.interstitial;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class ModuleLoaderTask implements Runnable {
    private ModuleConfig config;
    private Constructor constructor;
    private ModuleHolder holder;
    private ModuleSource source;
    private AdConfig adConfig;

    ModuleLoaderTask(ModuleSource source, ModuleConfig config, Constructor constructor, AdConfig adConfig, ModuleHolder holder) {
        this.source = source;
        this.config = config;
        this.constructor = constructor;
        this.adConfig = adConfig;
        this.holder = holder;
    }

    @Override
    public final void run() {
        try {
            String message = "loading module from classpath:" + this.config.getPriority();
            // The constructor must take exactly these two arguments and produce an AdHost; on a
            // caught failure holder.module keeps its previous value.
            this.holder.module = (AdHost) this.constructor.newInstance(this.source.context, this.adConfig);
        } catch (InstantiationException e) {
            String message = "<AdModuleLoader><1>, ERROR loading admodule:" + this.config.getPriority();
        } catch (IllegalAccessException e) {
            String message = "<AdModuleLoader><2>, ERROR loading admodule:" + this.config.getPriority();
        } catch (InvocationTargetException e) {
            String message = "<AdModuleLoader><3>, ERROR loading admodule:" + this.config.getPriority();
        } finally {
            // In finally, so the release happens even when construction throws.
            this.holder.release();
        }
    }
}
