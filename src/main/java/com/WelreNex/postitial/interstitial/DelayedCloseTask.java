/*
 * ResultPoster posts this task to its handler, which runs it to dismiss the module's display
 * controller.
 */
package com.WelreNex.postitial.interstitial;

final class DelayedCloseTask implements Runnable {

    private ResultPoster owner;

    DelayedCloseTask(ResultPoster owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.module.displayController.dismiss();

    }
}
