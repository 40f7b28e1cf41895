/*
 * Enum with exactly two values, FIRST_POSSIBILITY and SUBSEQUENT_POSSIBILITY, and no other
 * members.
 */
package com.WelreNex.postitial.interstitial;

public enum PossibilityKind {
    FIRST_POSSIBILITY,
    SUBSEQUENT_POSSIBILITY
}
