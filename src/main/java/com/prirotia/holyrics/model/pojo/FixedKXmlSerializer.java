/*
 * Wraps any writer that is not already a BufferedWriter in a 2048-character BufferedWriter before
 * kXML uses it.
 */
package com.prirotia.holyrics.model.pojo;

import java.io.BufferedWriter;
import java.io.Writer;

import org.kxml2.io.KXmlSerializer;

public class FixedKXmlSerializer extends KXmlSerializer {

    @Override
    public void setOutput(Writer writer) {
        super.setOutput((!(writer instanceof BufferedWriter)) ? new BufferedWriter(writer, 2048) : writer);
    }
}
