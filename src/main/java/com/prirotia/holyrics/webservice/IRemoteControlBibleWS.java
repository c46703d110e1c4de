/*
 * Bible remote-control operations that read the chapter and verse map and the current verse with
 * its neighbours. They also show, step, search and jump to verses addressed by book, chapter,
 * verse and translation numbers, and exit. Every method may throw InvalidKeyException as well as
 * ConnectionFailedException.
 */
package com.prirotia.holyrics.webservice;

public interface IRemoteControlBibleWS {

    String getMapChaptersAndVerses() throws ConnectionFailedException, InvalidKeyException;

    String getCurrentID_VersePreviousAndNextVerse() throws ConnectionFailedException, InvalidKeyException;

    String show(int book, int chapter, int verse, int translation) throws ConnectionFailedException, InvalidKeyException;

    String next(int book, int chapter, int verse, int translation, boolean auto) throws ConnectionFailedException, InvalidKeyException;

    String previous(int book, int chapter, int verse, int translation, boolean auto) throws ConnectionFailedException, InvalidKeyException;

    String searchVerse(String reference) throws ConnectionFailedException, InvalidKeyException;

    String goTo(int book, int chapter, int verse, int translation) throws ConnectionFailedException, InvalidKeyException;

    void exit() throws ConnectionFailedException, InvalidKeyException;

    /**
     * webService and ws both pass a raw JSON request with a caller-chosen timeout, for requests
     * not covered by the typed methods.
     */
    String webService(String json, int timeout) throws ConnectionFailedException, InvalidKeyException;

    String ws(String json, int timeout) throws ConnectionFailedException, InvalidKeyException;

}
