// Small replacement for the ksoap2 library (org.ksoap2), written from the app's callers.
// FixedHttpTransportSE reads bufferLength, xmlVersionTag and prefixes by reflection, so they are
// declared here under these names.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Turns an envelope into request bytes and a reply stream back into the envelope; subclasses
 * move the bytes.
 */
public abstract class Transport {

    protected Proxy proxy;
    protected String url;
    /** Connect timeout and read timeout, in milliseconds. */
    protected int timeout;
    protected int readTimeout;
    /** Starting capacity of the request buffer. */
    protected int bufferLength = 256 * 1024;
    /** Written before the envelope; empty means no XML declaration. */
    protected String xmlVersionTag = "";
    /** Extra namespace prefixes (prefix to URI) declared on the Envelope element. */
    protected HashMap prefixes = new HashMap();

    protected Transport(Proxy proxy, String url, int timeout, int readTimeout) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
        this.readTimeout = readTimeout;
    }

    public abstract void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException;

    public HashMap getPrefixes() {
        return prefixes;
    }

    /**
     * The version tag, then the envelope serialized in the given encoding, then CRLF.
     */
    protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferLength);
        bos.write(xmlVersionTag.getBytes());
        XmlSerializer xw = new KXmlSerializer();
        xw.setOutput(bos, encoding);
        HashMap map = getPrefixes();
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            String p = (String) it.next();
            xw.setPrefix(p, (String) map.get(p));
        }
        envelope.write(xw);
        xw.flush();
        bos.write('\r');
        bos.write('\n');
        return bos.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser xp = new KXmlParser();
        xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xp.setInput(is, null);
        envelope.parse(xp);
    }
}
