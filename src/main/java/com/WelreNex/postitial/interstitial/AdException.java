/*
 * A checked exception carrying only a message, and the base of AdFailureException.
 */
package com.WelreNex.postitial.interstitial;

public class AdException
    extends Exception {
    public AdException ( String m ) {
        super ( m );
    }
}
