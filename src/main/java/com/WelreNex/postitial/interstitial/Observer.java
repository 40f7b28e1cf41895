/*
 * An empty interface with no methods.
 */
package com.WelreNex.postitial.interstitial;

public interface Observer {
}
