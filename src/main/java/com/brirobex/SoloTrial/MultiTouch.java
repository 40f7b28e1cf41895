/*
 * Returns true only when MotionEvent has getPointerCount and the SDK is below API 14. Otherwise,
 * or if the reflection lookup throws, it returns false.
 */
package com.brirobex.SoloTrial;

import android.os.Build;
import android.view.MotionEvent;

public class MultiTouch {

    public static boolean isLegacyMultiTouch() {
        boolean legacy = false;
        try {
            // check for multitouch API
            MotionEvent.class.getMethod("getPointerCount");

            int level = Build.VERSION.SDK_INT;
            if(level < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                legacy = true;
        } catch(Exception e) {
        }

        return legacy;
    }
}
