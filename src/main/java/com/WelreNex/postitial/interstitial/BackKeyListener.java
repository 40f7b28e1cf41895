/*
 * Dismisses the module's display controller on the back key unless the module reports back as
 * overridden.
 */
package com.WelreNex.postitial.interstitial;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {

    private AdModule module;

    BackKeyListener(AdModule module) {
        this.module = module;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!module.isBackOverriden() && keyCode == KeyEvent.KEYCODE_BACK) {
            module.displayController.dismiss();
        }

        // Returning false lets the event keep propagating. The action is never checked, so dismiss
        // runs on both key down and key up.
        return false;
    }

}
