/*
 * Holds a message for the user, with null turned into a value by StringUtils.notNull, and an
 * optional support message that can be returned URL-encoded in UTF-8 after a fixed Portuguese
 * preamble. setSupportMessage returns the same instance so that calls can be chained.
 */
package com.prirotia.holyrics.activity;

import com.prirotia.holyrics.util.StringUtils;

import java.net.URLEncoder;

class Result {
    
    public final String userMessage;
    private String supportMessage;

    public static Result create(String userMessage) {
        return new Result(userMessage);
    }
    
    public Result(String userMessage) {
        this.userMessage = StringUtils.notNull(userMessage);
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getSupportMessage() {
        return supportMessage;
    }

    public Result setSupportMessage(String supportMessage) {
        this.supportMessage = supportMessage;
        return this;
    }
    
    /**
     * Returns an empty string when the support message is null or only whitespace, or when
     * encoding throws. Otherwise the preamble and message are encoded together, so spaces become
     * "+" and line breaks become "%0A".
     */
    public String getSupportMessageURLEncode() {
        try {
        String sp = getSupportMessage();
        return sp == null || sp.trim().isEmpty() ? "" : URLEncoder.encode(
                "Olá!\n"
                        + "Estou com problemas na comunicação entre o aplicativo e o computador.\n\n"
                        + "Informações:\n"
                        + sp, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
