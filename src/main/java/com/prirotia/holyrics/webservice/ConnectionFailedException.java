/*
 * Checked exception for a failed web-service connection, caught apart from other exceptions.
 */
package com.prirotia.holyrics.webservice;

public class ConnectionFailedException extends Exception {
    
    public ConnectionFailedException() {
        super();
    }
    
    public ConnectionFailedException(String message) {
        super(message);
    }
    
}
