/*
 * Turns an ad id string and an ad type into one request on SmaatoPostitialProvider.
 * parseMagicString parses the string, and its first two ints are passed on as the two ids. The ad
 * type picks the request method (image, video or rich media), the b_2 constant and a pixel size. A
 * parse failure or an unlisted ad type makes no request and instead gives the callback an AdResult
 * with both flags false.
 */
package com.WelreNex.postitial.interstitial;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.smaato.soma.b_2;

final class SizedAdLoader implements Runnable {

    private ViewGroup container;

    private ActionCallback callback;

    private AdType adType;

    private String adIds;

    private SmaatoPostitialProvider provider;

    SizedAdLoader(SmaatoPostitialProvider smaatoPostitialProvider, String adIds, ActionCallback actionCallback, AdType adType, ViewGroup viewGroup) {
        this.provider = smaatoPostitialProvider;
        this.adIds = adIds;
        this.callback = actionCallback;
        this.adType = adType;
        this.container = viewGroup;
    }

    @Override
    public final void run() {
        int[] ids = SmaatoPostitialProvider.parseMagicString(this.adIds);
        // A null result or fewer than two ints counts as a failure; ints after the second are
        // ignored.
        if (ids == null || ids.length < 2) {
            this.callback.apply(new AdResult(false, false, null));
            return;
        }
        switch (this.adType) {
            case STATIC_BANNER:
                // Static banner: 325 by 50 dp, converted with dpToPx using the context's
                // resources.
                SmaatoPostitialProvider.requestImageAd(this.provider, this.adType, ids[0], ids[1], this.container, this.callback, b_2.DEFAULT, DisplayUtils.dpToPx(this.provider.getContext().getResources(), 325), DisplayUtils.dpToPx(this.provider.getContext().getResources(), 50));
                return;
            case STATIC_MED_RECT:
                // Static medium rectangle: 300 by 250 dp.
                SmaatoPostitialProvider.requestImageAd(this.provider, this.adType, ids[0], ids[1], this.container, this.callback, b_2.MEDIUMRECTANGLE, DisplayUtils.dpToPx(this.provider.getContext().getResources(), 300), DisplayUtils.dpToPx(this.provider.getContext().getResources(), 250));
                return;
            case STATIC_INTERSTITIAL:
                int height;
                int width;
                WindowManager windowManager = (WindowManager) this.provider.getContext().getSystemService(Context.WINDOW_SERVICE);
                // Keeps a 320:480 shape, scaled from height. For a display 400 px high, 400 - 50 =
                // 350 is under 480, so height is 350 and width is 350*320/480 = 233 with integer
                // division. Otherwise the size is 320 by 480 dp.
                if (windowManager.getDefaultDisplay().getHeight() - 50 < 480) {
                    height = windowManager.getDefaultDisplay().getHeight() - 50;
                    width = (height * 320) / 480;
                } else {
                    width = DisplayUtils.dpToPx(this.provider.getContext().getResources(), 320);
                    height = DisplayUtils.dpToPx(this.provider.getContext().getResources(), 480);
                }
                SmaatoPostitialProvider.requestImageAd(this.provider, this.adType, ids[0], ids[1], this.container, this.callback, b_2.INTERSTITIAL, width, height);
                return;
            case VIDEO:
                // Video requests take no size; the container and callback are passed through.
                SmaatoPostitialProvider.requestVideoAd(this.provider, ids[0], ids[1], this.container, this.callback);
                return;
            case RICH_MEDIA_BANNER:
                // Rich media banner uses the same 325 by 50 dp and b_2.DEFAULT as the static
                // banner.
                SmaatoPostitialProvider.requestRichMediaAd(this.provider, this.adType, ids[0], ids[1], this.container, this.callback, b_2.DEFAULT, DisplayUtils.dpToPx(this.provider.getContext().getResources(), 325), DisplayUtils.dpToPx(this.provider.getContext().getResources(), 50));
                return;
            case RICH_MEDIA_MED_RECT:
            // The generic rich media type shares the medium rectangle size of 300 by 250 dp.
            case RICH_MEDIA_GENERIC:
                SmaatoPostitialProvider.requestRichMediaAd(this.provider, this.adType, ids[0], ids[1], this.container, this.callback, b_2.DEFAULT, DisplayUtils.dpToPx(this.provider.getContext().getResources(), 300), DisplayUtils.dpToPx(this.provider.getContext().getResources(), 250));
                return;
            case RICH_MEDIA_INTERSTITIAL:
                int richWidth;
                int richHeight;
                WindowManager richWindowManager = (WindowManager) this.provider.getContext().getSystemService(Context.WINDOW_SERVICE);
                // Scales from width instead of height. A display 300 px wide gives width 300 and
                // height 300*480/320 = 450. A display 320 px or wider uses 320 by 480 dp.
                if (richWindowManager.getDefaultDisplay().getWidth() < 320) {
                    richWidth = richWindowManager.getDefaultDisplay().getWidth();
                    richHeight = (richWidth * 480) / 320;
                } else {
                    richHeight = DisplayUtils.dpToPx(this.provider.getContext().getResources(), 480);
                    richWidth = DisplayUtils.dpToPx(this.provider.getContext().getResources(), 320);
                }
                SmaatoPostitialProvider.requestRichMediaAd(this.provider, this.adType, ids[0], ids[1], this.container, this.callback, b_2.INTERSTITIAL, richWidth, richHeight);
                return;
            default:
                // Ad types not listed above fail at once, with both AdResult flags false.
                this.callback.apply(new AdResult(false, false, null));
                return;
        }
    }
}
