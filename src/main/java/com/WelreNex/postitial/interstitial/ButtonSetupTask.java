/*
 * An AdStep whose start queues a ButtonLoadTask for the image button on the module's executor,
 * then continues with the base step's start.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageButton;

final class ButtonSetupTask extends AdStep {

    private AdModule module;
    private Context context;
    private ImageButton button;
    private Handler handler;

    ButtonSetupTask(AdModule module, AdFactory factory, Context context, ImageButton button, Handler handler) {
        super(factory);
        this.module = module;
        this.context = context;
        this.button = button;
        this.handler = handler;
    }

    @Override
    public final void start() {
        ButtonLoadTask loader = new ButtonLoadTask(context, button, handler);
        // Loading is only queued, not awaited, so super.start() runs before the button image is
        // necessarily ready.
        module.executor.execute(loader);
        super.start();
    }
}
