/*
 * Text-in, text-out operations of the desktop web service: each sends a JSON string and returns
 * the reply, or throws ConnectionFailedException when the service cannot be reached.
 */
package com.prirotia.holyrics.webservice;

public interface IHolyricsWS {
    String getSharedFiles(String json) throws ConnectionFailedException;
    String sendSharedFiles(String json) throws ConnectionFailedException;
    String initRemoteControl(String json) throws ConnectionFailedException;
    String changeRemoteControlIndex(String json) throws ConnectionFailedException;
    String getStreaming(String json) throws ConnectionFailedException;
    String getPlaylist(String json) throws ConnectionFailedException;
    String webService(String json, int timeout) throws ConnectionFailedException;
}
