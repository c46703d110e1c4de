// Small replacement for the ksoap2 library (org.ksoap2), written from the app's callers.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts the envelope to the URL with HttpURLConnection and parses the reply into it. A status
 * other than 200 fails with an IOException.
 */
public class HttpTransportSE extends Transport {

    private static final int DEFAULT_TIMEOUT = 20000;

    public HttpTransportSE(String url) {
        this(null, url, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(Proxy proxy, String url) {
        this(proxy, url, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(String url, int timeout) {
        this(null, url, timeout, timeout);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this(proxy, url, timeout, timeout);
    }

    public HttpTransportSE(String url, int timeout, int ioTimeout) {
        this(null, url, timeout, ioTimeout);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout, int ioTimeout) {
        super(proxy, url, timeout, ioTimeout);
    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = createRequestData(envelope, "UTF-8");
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(readTimeout);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            // A null soapAction is passed to the header unchanged in this stub, whereas ksoap2's
            // HttpTransportSE sends a quoted empty string ("") in that case.
            c.setRequestProperty("SOAPAction", soapAction);
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(request);
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try (InputStream is = c.getInputStream()) {
                parseResponse(envelope, "gzip".equalsIgnoreCase(c.getContentEncoding()) ? new GZIPInputStream(is) : is);
            }
        } finally {
            c.disconnect();
        }
    }
}
