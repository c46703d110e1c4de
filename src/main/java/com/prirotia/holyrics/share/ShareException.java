/*
 * Checked exception for share-service failures whose toString gives only the message, with a null
 * message stored as an empty string.
 */
package com.prirotia.holyrics.share;

public class ShareException extends Exception {

    public final String msg;

    public ShareException(String message, Throwable throwable){
        super(message, throwable);
        this.msg = message == null ? "" : message;
    }

    public ShareException(String message) {
        super(message);
        this.msg = message == null ? "" : message;
    }

    @Override
    public String toString() {
        return msg;
    }

}
