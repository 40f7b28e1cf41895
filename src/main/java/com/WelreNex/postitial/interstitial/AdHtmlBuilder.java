/*
 * Builds the HTML page that hosts one ad's markup in a WebView. Any checked failure while building
 * is wrapped and rethrown unchecked, and runtime exceptions pass through unchanged.
 */
package com.WelreNex.postitial.interstitial;

public final class AdHtmlBuilder {
    public final StringBuffer buildHtml(com.smaato.soma.t ad) {
        StringBuffer stringbuffer;
        try {
            com.smaato.soma.b.b.a(new HtmlBuilderCallback(this));
            // The page turns off user scaling, loads two bridge scripts and puts the ad's markup
            // from c() inside an ad-container div. A click anywhere on the body calls
            // smaato_bridge.legacyExpand().
            stringbuffer = (new StringBuffer()).append("<html>\n").append("    <head>\n").append("        <META name=\"viewport\" content=\"user-scalable=no\" />\n").append("    </head>\n").append("<body align=\"center\" onClick=\"smaato_bridge.legacyExpand();\">\n").append("    <script src=\"http://soma.smaato.net/oapi/js/ormma_bridge.js\" type=\"text/javascript\"></script>\n").append("    <script src=\"http://soma.smaato.net/oapi/js/ormma.js\" type=\"text/javascript\"></script>\n").append("    <div id=\"ad-container\">").append(ad.c()).append("    </div>").append("</body>").append("</html>\n");
        }
        catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
        catch (Exception exception) {
            throw rethrow(new com.smaato.soma.c.ed(exception));
        }
        return stringbuffer;
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked throwable escapes with no throws clause. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
