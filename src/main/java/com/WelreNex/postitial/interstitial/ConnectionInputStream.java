/*
 * An input stream over an HTTPS response that also disconnects its connection when closed.
 */
package com.WelreNex.postitial.interstitial;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

final class ConnectionInputStream extends ForwardingInputStream {
    private HttpsURLConnection connection;

    ConnectionInputStream(HttpsClient client, InputStream inputStream, HttpsURLConnection httpsURLConnection) {
        super(inputStream);
        this.connection = httpsURLConnection;
    }

    @Override
    public final void close() throws IOException {
        // The wrapped stream is closed first, then the connection is disconnected.
        super.close();
        this.connection.disconnect();
    }
}
