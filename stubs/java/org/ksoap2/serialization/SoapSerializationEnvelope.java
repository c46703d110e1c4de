// Small replacement for the ksoap2 library (org.ksoap2), written from the app's callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a SoapObject request as RPC-style SOAP (the method element, then one child element per
 * property) and reads the reply's first Body element back into bodyIn.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** When true, no xsi:type attribute is written on the property elements. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The reply element's single value (the text of e.g. its one "return" child), null when it has
     * none, or a Vector of the values when it has several.
     */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject o = (SoapObject) bodyIn;
        if (o.getPropertyCount() <= 1) {
            return o.getPropertyCount() == 0 ? null : o.getProperty(0);
        }
        Vector<Object> list = new Vector<>();
        for (int i = 0; i < o.getPropertyCount(); i++) {
            list.add(o.getProperty(i));
        }
        return list;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject o = (SoapObject) bodyOut;
        writer.startTag(o.getNamespace(), o.getName());
        writer.attribute(null, "id", "o0");
        writer.attribute(ENC, "root", "1");
        writeProperties(writer, o);
        writer.endTag(o.getNamespace(), o.getName());
    }

    private void writeProperties(XmlSerializer writer, SoapObject o) throws IOException {
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String name = o.getPropertyName(i);
            Object value = o.getProperty(i);
            writer.startTag("", name);
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value);
            } else {
                if (!implicitTypes) {
                    writer.attribute(XSI, "type", "d:" + xsdType(value));
                }
                writer.text(value.toString());
            }
            writer.endTag("", name);
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        }
        return "string";
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The first element in Body is the reply; any further ones are skipped.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            boolean fault = parser.getName().equals("Fault") && ENV.equals(parser.getNamespace());
            Object value = read(parser);
            if (fault) {
                throw new IOException("SOAP fault: " + value);
            }
            if (bodyIn == null) {
                bodyIn = value;
            }
        }
    }

    /**
     * Reads the element the parser is on up to its end tag: an element with child elements becomes
     * a SoapObject, any other its text (empty for an empty element).
     */
    private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(parser.getNamespace(), parser.getName());
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                o.addProperty(name, read(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        if (o.getPropertyCount() > 0) {
            return o;
        }
        return nil ? null : text.toString();
    }
}
