/*
 * Exception whose toString is just its message, with null turned into an empty string, so
 * Result.toString prints the bare text.
 */
package com.prirotia.holyrics.model.pojo;

class ResultException extends Exception {
    
    public final String msg;
    
    public ResultException(String msg) {
        super(msg);
        this.msg = msg == null ? "" : msg;
    }
    
    @Override
    public String toString() {
        return msg;
    }
    
}
