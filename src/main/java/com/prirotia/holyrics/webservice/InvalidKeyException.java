/*
 * Checked exception with no message, declared by every Bible remote-control call.
 */
package com.prirotia.holyrics.webservice;

public class InvalidKeyException extends Exception {

    public InvalidKeyException() {
    }

}
