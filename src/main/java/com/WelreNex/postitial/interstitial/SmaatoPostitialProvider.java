/*
 * Ad provider that gets ads from the SDK. requestAd only posts a SizedAdLoader onto the handler.
 * Each static request method configures an SDK ad view for video, image or rich media, registers
 * the matching listener and starts the load; the listener then reports through the ActionCallback
 * it was given. The instance owns the web ad cache, the interstitial controller and two executors,
 * and passes the device's WebView user agent to the SDK on each construction.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.smaato.soma.b_2;
import com.smaato.soma.c_2;
import com.smaato.soma.f_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmaatoPostitialProvider extends DisplayRegistry {
    static final AdLogger log;
    // device models on which no rich media ad is requested
    static final Set blockedModels = new HashSet<>();
    final InterstitialController interstitialController;
    final WebAdController cache;
    final Executor downloadExecutor;
    final ExecutorService workerExecutor;

    static {
        log = new AdLogger();
    }

    public SmaatoPostitialProvider(Context context, ActionCallback resultCallback, ActionCallback pendingCallback, ActionCallback clickCallback, ActionCallback dismissCallback, Handler handler) {
        super(context, resultCallback, pendingCallback, clickCallback, dismissCallback, handler);
        blockedModels.add("venture".toLowerCase());
        blockedModels.add("pg06100".toLowerCase());
        blockedModels.add("c5120".toLowerCase());
        blockedModels.add("lg-c729".toLowerCase());
        blockedModels.add("lg-vs700".toLowerCase());
        blockedModels.add("sph-m580".toLowerCase());
        blockedModels.add("sph-m820-bst".toLowerCase());
        blockedModels.add("sph-m930bst".toLowerCase());
        blockedModels.add("n850".toLowerCase());
        // A single worker thread for downloads and a pool of two for other work, each wrapped in a
        // local executor type.
        this.downloadExecutor = new SingleThreadExecutor(Executors.newSingleThreadExecutor());
        this.workerExecutor = new FixedPoolExecutor(Executors.newFixedThreadPool(2));
        this.cache = new WebAdController();
        this.interstitialController = new InterstitialController();
        // A throwaway WebView supplies the user agent string given to the SDK.
        com.smaato.soma.internal.a.f.a().a(new WebView(getContext()).getSettings().getUserAgentString());
    }

    static void requestVideoAd(SmaatoPostitialProvider provider, int primaryId, int secondaryId, ViewGroup container, ActionCallback callback) {
        // Unlike the other two paths, the listener is registered after the settings, and no format
        // or size is set.
        c_2 adView = com.smaato.soma.internal.a_2.a().a(provider.getContext());
        adView.getAdSettings().a(f_2.VIDEO);
        adView.getAdSettings().b(secondaryId);
        adView.getAdSettings().a(primaryId);
        adView.getAdSettings().a(true);
        adView.setUserSettings(AdTargeting.getUserSettings());
        adView.setLocationUpdateEnabled(AdTargeting.isLocationUpdateEnabled());
        adView.a(new VideoAdListener(provider, callback, container, adView));
        adView.b();
    }

    static void requestImageAd(SmaatoPostitialProvider provider, AdType adType, int primaryId, int secondaryId, ViewGroup container, ActionCallback callback, b_2 adFormat, int width, int height) {
        c_2 adView = com.smaato.soma.internal.a_2.a().a(provider.getContext());
        adView.a(new ImageAdListener(provider, height, adView, callback, adType, width, container));
        adView.getAdSettings().a(f_2.IMAGE);
        adView.getAdSettings().a(adFormat);
        // Only the interstitial format gets the fixed 320 and 480 settings; other formats leave
        // them untouched.
        if (adFormat == b_2.INTERSTITIAL) {
            adView.getAdSettings().c(320);
            adView.getAdSettings().d(480);
        }
        adView.getAdSettings().b(secondaryId);
        adView.getAdSettings().a(primaryId);
        adView.getAdSettings().a(true);
        adView.setUserSettings(AdTargeting.getUserSettings());
        adView.setLocationUpdateEnabled(AdTargeting.isLocationUpdateEnabled());
        // Starts the load; the result arrives at the listener registered above.
        adView.b();
    }

    // always reports success
    static boolean notifyExpanded(SmaatoPostitialProvider provider, boolean expanded) {
        return true;
    }

    static int[] parseMagicString(String magic) {
        // Example: "320;50" gives {320, 50}; parseSize shows which inputs give null.
        return parseSize(magic);
    }

    // fails the request right away on blocked device models
    static void requestRichMediaAd(SmaatoPostitialProvider provider, AdType adType, int primaryId, int secondaryId, ViewGroup container, ActionCallback callback, b_2 adFormat, int width, int height) {
        String model = Build.MODEL.toLowerCase(Locale.getDefault());
        // Both sides are lowercased, so "N850" matches the stored "n850". A blocked model gets the
        // failure result at once, on the calling thread, and no ad view is created.
        if (model != null && blockedModels.contains(model.toLowerCase())) {
            callback.apply(new AdResult(false, false, null));
        } else {
            c_2 adView = com.smaato.soma.internal.a_2.a().a(provider.getContext());
            adView.a(new RichMediaAdListener(provider, container, width, height, adView, callback, adType, adFormat));
            adView.getAdSettings().a(f_2.RICHMEDIA);
            adView.getAdSettings().a(adFormat);
            if (adFormat == b_2.INTERSTITIAL) {
                adView.getAdSettings().c(320);
                adView.getAdSettings().d(480);
            }
            adView.getAdSettings().b(secondaryId);
            adView.getAdSettings().a(primaryId);
            adView.getAdSettings().a(true);
            adView.setUserSettings(AdTargeting.getUserSettings());
            adView.setLocationUpdateEnabled(AdTargeting.isLocationUpdateEnabled());
            adView.b();
        }
    }

    private static int[] parseSize(String magic) {
        // Worked cases: "banner" gives null; "320;50" gives {320, 50}; "320;50;9" ignores the
        // third part; "320x50" has no semicolon and gives null; "320;" splits to one part because
        // trailing empty strings are dropped, so it gives null; "320;abc" fails to parse and gives
        // null.
        if (magic.matches("^[A-Za-z]+$")) {
            // a string of letters only carries no size
        } else if (magic.contains(";")) {
            String[] parts = magic.split(";");
            if (parts.length >= 2) {
                try {
                    int w = Integer.parseInt(parts[0]);
                    int h = Integer.parseInt(parts[1]);
                    return new int[]{w, h};
                } catch (NumberFormatException e) {
                    String message = "<SmaatoPostitialAdProvider><1>, INVALID MAGIC STRING: " + magic;
                }
            } else {
                String message = "INVALID MAGIC STRING2: " + magic;
            }
        }
        return null;
    }

    @Override
    public final void onInit() {
        super.onInit();
        try {
            // Looked up by name so the class need not be present. If it is, the static
            // UnitySendMessage is called with an onAdClosed event for PostitialEventManager. Any
            // reflective failure is ignored, and init still completes.
            Class clazz = SmaatoPostitialProvider.class.getClassLoader().loadClass("com.unity3d.player.UnityPlayer");
            if (clazz != null) {
                Method myMethod = clazz.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
                if (myMethod != null) {
                    myMethod.invoke(null, new Object[]{"PostitialEventManager", "onAdClosed", ""});
                }
            }
        } catch (NoSuchMethodException e) {
            // ignored
        } catch (SecurityException e) {
            // ignored
        } catch (IllegalAccessException e) {
            // ignored
        } catch (IllegalArgumentException e) {
            // ignored
        } catch (InvocationTargetException e) {
            // ignored
        } catch (ClassNotFoundException e) {
            // ignored
        }
    }

    @Override
    public final void requestAd(AdType adRequest, String magic, ViewGroup receiver, ActionCallback listener) {
        // Only posts the work; nothing is requested on the calling thread.
        getHandler().post(new SizedAdLoader(this, magic, listener, adRequest, receiver));
    }

    @Override
    public final Set getActivityFactories() {
        // A new set holding a new factory on each call; the secondary set is built the same way.
        Set filters = new ListenerSet();
        filters.add(new AdActivityFactory());
        return filters;
    }

    @Override
    public final Set getListeners() {
        Set listeners = new ListenerSet();
        // Unlike the factory sets, these are the same two instances on every call.
        listeners.add(this.cache);
        listeners.add(this.interstitialController);
        return listeners;
    }

    @Override
    public final Set getSecondaryActivityFactories() {
        Set secondaryFilters = new ListenerSet();
        secondaryFilters.add(new AdActivityFactory());
        return secondaryFilters;
    }

    @Override
    public final Set getEmptySet() {
        return new ListenerSet();
    }
}
