/*
 * Public-field data holder pairing a MIDI code with a velocity.
 */
package com.prirotia.holyrics.model.json;

public class MidiCodeVelocityItemJson {
    public int code;
    public int velocity;
}
