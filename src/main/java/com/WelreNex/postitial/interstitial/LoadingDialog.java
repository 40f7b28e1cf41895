/*
 * A lazily created singleton that wraps one horizontal ProgressDialog used as a loading indicator.
 * show builds and shows a dialog only when none is showing and showing is enabled. dismiss closes
 * the dialog and turns showing off until setShowEnabled(true). A user cancel also turns showing
 * off, through LoadingDialogCancelListener. Each checked failure is wrapped and rethrown
 * unchecked.
 */
package com.WelreNex.postitial.interstitial;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private static LoadingDialog instance = null;
    private static final AdLogger log = new AdLogger();
    private ProgressDialog dialog;
    private boolean showEnabled;

    private LoadingDialog() {
        dialog = null;
        showEnabled = true;
    }

    public static LoadingDialog getInstance() {
        // The instance is created on the first call and the same one is returned afterwards.
        if (instance == null)
            instance = new LoadingDialog();
        return instance;
    }

    public final void setProgress(int progress) {
        try {
            // Progress is dropped silently when no dialog exists or it is not on screen.
            if (dialog != null && dialog.isShowing())
                dialog.setProgress(progress);
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.cr(exception));
        }
    }

    public final void show(Context context) {
        try {
            if (dialog == null || !dialog.isShowing()) {
                if (showEnabled) {
                    // A new dialog is built on each show, bound to the context passed in.
                    dialog = new ProgressDialog(context);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // A null format hides the numeric current/max text, leaving only the bar.
                    dialog.setProgressNumberFormat(null);
                    dialog.setTitle("Loading ...");
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new LoadingDialogCancelListener(this));
                    dialog.show();
                }
            }
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.cu(exception));
        }
    }

    public final void setShowEnabled(boolean flag) {
        showEnabled = flag;
    }

    public final void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                // Clearing the reference lets a later show() build a fresh dialog.
                dialog = null;
                // After a dismiss, show() does nothing until setShowEnabled(true) is called, as
                // WebViewSetup does.
                showEnabled = false;
            }
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.an(exception));
        }
    }

    public final boolean isShowEnabled() {
        return showEnabled;
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
