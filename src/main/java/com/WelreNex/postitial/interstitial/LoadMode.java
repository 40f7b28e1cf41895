/*
 * Load modes for a web ad controller, where WEB is the only constant.
 */
package com.WelreNex.postitial.interstitial;

enum LoadMode {
    WEB
}
