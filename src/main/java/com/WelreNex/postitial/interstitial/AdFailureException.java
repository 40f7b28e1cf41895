/*
 * A final checked ad exception that only passes its message on to AdException.
 */
package com.WelreNex.postitial.interstitial;

public final class AdFailureException
    extends AdException {
    public AdFailureException ( String m ) {
        super ( m );
    }
}
