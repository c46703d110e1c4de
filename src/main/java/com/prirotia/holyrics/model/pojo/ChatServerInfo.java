/*
 * Process-wide holder of chat server details: a registration id string, a version number kept at 1
 * or more, and whether file transfer is enabled.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.StringUtils;

public class ChatServerInfo {

    private static ChatServerInfo INSTANCE;
    private String registerBytesID = "";
    private int version = 1;
    private boolean fileTransferEnabled = false;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static ChatServerInfo get() {
        synchronized (ChatServerInfo.class) {
            if (INSTANCE == null) {
                INSTANCE = new ChatServerInfo();
            }
            return INSTANCE;
        }
    }

    public String getRegisterBytesID() {
        return registerBytesID;
    }

    public ChatServerInfo setRegisterBytesID(String value) {
        // The value is passed through StringUtils.notNull before it is stored.
        registerBytesID = StringUtils.notNull(value);
        return this;
    }

    public int getVersion() {
        return version;
    }

    public ChatServerInfo setVersion(int value) {
        // Values below 1 are raised to 1, so setVersion(0) stores 1.
        version = Math.max(value, 1);
        return this;
    }

    public boolean isFileTransferEnabled() {
        return fileTransferEnabled;
    }

    public ChatServerInfo setFileTransferEnabled(boolean value) {
        this.fileTransferEnabled = value;
        return this;
    }

}
