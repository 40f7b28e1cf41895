/*
 * An empty class built around an AdHtmlBuilder that it does not keep.
 */
package com.WelreNex.postitial.interstitial;

final class HtmlBuilderCallback
{
    HtmlBuilderCallback(AdHtmlBuilder adhtmlbuilder)
    {
    }
}
