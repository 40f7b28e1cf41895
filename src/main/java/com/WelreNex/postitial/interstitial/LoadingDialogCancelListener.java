/*
 * When the user cancels the loading dialog, this turns off its owner's showing until it is enabled
 * again.
 */
package com.WelreNex.postitial.interstitial;

import android.content.DialogInterface;

final class LoadingDialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    private LoadingDialog owner;

    LoadingDialogCancelListener(LoadingDialog loadingdialog) {
        owner = loadingdialog;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        owner.setShowEnabled(false);
    }
}
