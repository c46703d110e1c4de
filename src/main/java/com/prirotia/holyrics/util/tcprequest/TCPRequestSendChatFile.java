/*
 * Uploads a file through the chat TCP request flow. getParams builds a JSON header carrying the
 * file's name and a byte count. response then reads the server's first reply, streams the raw
 * bytes, and reads a second reply before calling done(). Subclasses supply the file, the
 * cancellation check and the result hooks. Server error codes are mapped onto the specific error
 * hooks, and an exception in the response phase ends in error().
 */
package com.prirotia.holyrics.util.tcprequest;

import android.net.Uri;

import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.Pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public abstract class TCPRequestSendChatFile extends TCPRequestChatDefault{
    
    @Override
    public String getParams() {
        Uri file = getFile();
        String fileName = FileUtils.getFileName(getContext(), file);
        String fileExtension = FileUtils.getExtension(getContext(), file);
        // Appends the extension when the name lacks it, so "photo" with "jpg" becomes "photo.jpg";
        // an empty name becomes ".jpg", which the next check turns into "temp.jpg".
        if (!fileName.endsWith(fileExtension)) {
            fileName += "." + fileExtension;
        }
        if(fileName.trim().equals("." + fileExtension)) {
            fileName = "temp" + fileName;
        }
        // The size is found by reading the whole stream and summing chunk lengths; a null stream
        // gives 0, and a read failure keeps whatever was counted before it.
        int size = 0;
        try (InputStream in = FileUtils.openStream(getContext(), file)) {
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    size += read;
                }
            }
        } catch (Exception e) {
        }
        return Pack
                .create(true)
                .put("request_type", "chat_file_server")
                .put("id", App.getID())
                .put("name", Utils.getUsername(App.getContext()))
                .put("action", "send")
                .put("file_name", fileName)
                .put("file_size", size)
                .toJSon();
    }
    
    public abstract void done();
    
    public abstract void error();
    
    public abstract void errorInsecureExtension();
    
    public abstract void errorFileTransferDisabled();
    
    public abstract Uri getFile();
    
    public abstract boolean isCancelled();
    
    protected void progress(int value, int max) {
    }

    @Override
    public void response(final DataInputStream dis, final DataOutputStream dos) throws Exception {
        Pack pack = readPack(dis);
        if (!pack.isOk()) {
            error(pack);
            return;
        }
        Uri file = getFile();
        try (InputStream in = FileUtils.openStream(getContext(), file);) {
            if (in == null) {
                error();
                return;
            }
            // The progress maximum comes from available() on this new stream, not from the count
            // sent in getParams.
            int fileSize = in.available();
            int toSend = fileSize;
            int read;
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) >= 0) {
                dos.write(buffer, 0, read);
                toSend = toSend - read;
                // Progress is the number of bytes written so far, clamped to 0..fileSize; a
                // 20000-byte file in 8192-byte chunks reports 8192, 16384, then 20000.
                progress(Utils.range(fileSize - toSend, 0, fileSize), fileSize);
                // Cancelling returns after the current chunk without reading the final reply, so
                // neither done() nor any error hook runs.
                if (isCancelled()) {
                    return;
                }
            }
        }
        // A second reply is read once all bytes are written, and done() runs only if it is ok.
        Pack pack2 = readPack(dis);
        if (!pack2.isOk()) {
            error(pack2);
            return;
        }
        done();
    }

    /**
     * A connection lost or timed out in the response phase ends as an error reply does.
     */
    @Override
    protected void onError(Exception ex) {
        error();
    }

    /**
     * Maps the server's error code to its matching hook; any other code goes to the generic
     * error().
     */
    private void error(Pack pack) {
        switch (pack.error()) {
            case "insecure_extensions":
                errorInsecureExtension();
                break;
            case "file_transfer_disabled":
                errorFileTransferDisabled();
                break;
            default:
                error();
        }
    }
    
}
