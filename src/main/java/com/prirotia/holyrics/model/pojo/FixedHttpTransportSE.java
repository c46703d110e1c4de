/*
 * Builds the SOAP POST body for ksoap2 with FixedKXmlSerializer in place of the default
 * serializer. It reads three private Transport fields (buffer length, XML version tag, namespace
 * prefixes) through reflection. The static block resolves those fields once. createRequestData
 * uses them only when all three were found, and otherwise falls back to the parent's
 * serialization. The body is the version tag, then the envelope written with the stored prefixes,
 * then a trailing CRLF.
 */
package com.prirotia.holyrics.model.pojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlSerializer;

public class FixedHttpTransportSE extends HttpTransportSE {

    private static final Field fBufferLength;
    private static final Field fXmlVersionTag;
    private static final Field fPrefixes;

    static {
        // Lookups fill res in order. If one throws, the loop stops, so that entry and any later
        // ones stay null, which createRequestData checks.
        Field[] res = new Field[3];
        String[] fields = new String[]{"bufferLength", "xmlVersionTag", "prefixes"};
        try {
            for (int i = 0; i < fields.length; i++) {
                res[i] = Transport.class.getDeclaredField(fields[i]);
                res[i].setAccessible(true);
            }
        } catch (Exception e) {
        }
        fBufferLength = res[0];
        fXmlVersionTag = res[1];
        fPrefixes = res[2];
    }

    public FixedHttpTransportSE(String url) {
        super(url);
    }

    public FixedHttpTransportSE(Proxy proxy, String url) {
        super(proxy, url);
    }

    public FixedHttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    public FixedHttpTransportSE(Proxy proxy, String url, int timeout) {
        super(proxy, url, timeout);
    }

    public FixedHttpTransportSE(String url, int timeout, int ioTimeout) {
        super(url, timeout, ioTimeout);
    }

    public FixedHttpTransportSE(Proxy proxy, String url, int timeout, int ioTimeout) {
        super(proxy, url, timeout, ioTimeout);
    }

    /**
     * Create POST Data
     */
    @Override
    protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        if (fBufferLength != null && fXmlVersionTag != null && fPrefixes != null) {
            // Initial capacity comes from the parent's bufferLength field, or 262144 if it cannot
            // be read as an Integer.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(getBufferLength());
            bos.write(getXmlVersionTag().getBytes());
            XmlSerializer xw = new FixedKXmlSerializer();
            Map prefixes = getPrefixes();
            // Each stored prefix/namespace pair is registered after setOutput and before the
            // envelope is written, so the envelope's elements can use these prefixes.
            Iterator iterator = prefixes.keySet().iterator();
            xw.setOutput(bos, encoding);
            while (iterator.hasNext()) {
                String p = (String) iterator.next();
                String u = (String) prefixes.get(p);
                xw.setPrefix(p, u);
            }
            envelope.write(xw);
            xw.flush();
            // CRLF no final da requisição
            bos.write(13);
            bos.write(10);
            bos.flush();
            return bos.toByteArray();
        } else {
            return super.createRequestData(envelope, encoding);
        }
    }

    private String getXmlVersionTag() {
        try {
            // Any read failure falls through to an empty tag, so nothing is prepended.
            return (String) fXmlVersionTag.get(this);
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public HashMap getPrefixes() {
        // Returns the parent's own map rather than a copy. On failure it returns a new empty map,
        // and no prefixes are registered.
        try {
            return (HashMap) fPrefixes.get(this);
        } catch (Exception e) {
        }
        return new HashMap();
    }

    public int getBufferLength() {
        // 256 << 10 is 262144, kept unless the reflected field holds an Integer.
        int res = 256 << 10;// 262144
        try {
            Object f = fBufferLength.get(this);
            if (f instanceof Integer) {
                res = (int) f;
            }
        } catch (Exception e) {
        }
        return res;
    }
}
