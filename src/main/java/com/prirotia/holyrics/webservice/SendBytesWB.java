/*
 * Uploads one file, named by a Uri, to the Holyrics host in the background and reports the host's
 * path for it through callbackFilePath. doInBackground first asks the host for the hash of a file
 * with the same name, and on a match nothing is sent. Otherwise it streams the file over an
 * AES-encrypted socket whose reply is read on a separate daemon thread. If the socket path throws,
 * it falls back to chunked Base64 web-service requests closed by a finish request. Progress goes
 * to the shared popup at most once every 100 ms, and a cancel on the popup stops either path.
 */
package com.prirotia.holyrics.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.BiFunction;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.WebServiceUtils.EnumPasswordType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Boolean result drives onPostExecute: true or false shows a toast, while null only dismisses
 * the popup. Null is what the socket path, a cancel or a failed chunk return.
 */
public class SendBytesWB extends AsyncTask<Void, Void, Boolean> {

    public final Uri uri;
    public final Consumer<String> callbackFilePath;
    public final MediaPlayerWSUtils.IMediaPlayerWS _interface;    
    private final boolean notification;
    private final boolean multipleFiles;
    private final PopUpWaitingDelay popup;
    private final String additionalInfo;
    /**
     * Socket of the most recent socket upload across all instances. Each new socket upload closes
     * it first, so an older connection still open is dropped.
     */
    private static volatile Socket LAST_SOCKET;
    /**
     * Threshold for buffered chunks on the web-service path. The first constructor sets it once
     * from the heap limit, and all instances then share it.
     */
    private static long MAX_BYTES_UPLOAD;

    public SendBytesWB(final MediaPlayerWSUtils.IMediaPlayerWS _interface, 
                       final Uri uri, 
                       final Consumer<String> callbackFilePath, 
                       final boolean notification, 
                       final boolean multipleFiles, 
                       final String additionalInfo, 
                       final PopUpWaitingDelay popup) {
        this._interface = _interface;
        this.uri = uri;
        this.callbackFilePath = callbackFilePath;
        this.notification = notification;
        this.multipleFiles = multipleFiles;
        this.popup = popup;
        this.additionalInfo = additionalInfo;
        // The heap limit in MiB picks the threshold: below 60 gives 2 MiB, below 120 gives 4 MiB,
        // and anything larger gives 8 MiB. For example, a 96 MiB heap gives 4194304 bytes.
        if (MAX_BYTES_UPLOAD <=0) {
            long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            if (maxMemory < 60) {
                MAX_BYTES_UPLOAD = 1024 * 1024 * 2;
            } else if (maxMemory < 120) {
                MAX_BYTES_UPLOAD = 1024 * 1024 * 4;
            } else {
                MAX_BYTES_UPLOAD = 1024 * 1024 * 8;
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A true checkHash means the host already holds an identical file and the callback
            // already has its path, so onPostExecute only shows the success toast.
            if (checkHash()) {
                return true;
            } else {
                try {
                    // sendWithSocket returns nothing. On success its reader thread calls
                    // onPostExecute itself, and control falls through to return null so the
                    // AsyncTask adds no toast of its own.
                    sendWithSocket();
                } catch (Exception ex) {
                    // Any failure of the socket path, including a failed connect or write, resends
                    // the whole file over the web service.
                    return sendWithWebService();
                }
            }
        } catch (Exception ex) {
            // Reached when the web-service fallback also throws, for example when the Uri cannot
            // be opened.
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_interface.getContext(), R.string.msg_error_reading_file, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

    @SuppressWarnings("TooBroadScope")
    private Boolean sendWithWebService() throws Exception {
        String name = FileUtils.getFileName(_interface.getContext(), uri);
        String extension = FileUtils.getExtension(_interface.getContext(), uri);

        String pwd = EnumPasswordType.CONTROL_MEDIA.getPassword(_interface.getContext());

        // One Pack is reused for every chunk. starting is true only until the first reply, which
        // supplies the fullname that later chunks and endBytes carry.
        final Pack sendBytes = Pack.create(true)
                .put("password", pwd)
                .put("request", "sendBytes")
                .put("name", name)
                .put("extension", extension)
                .put("starting", true);
        
        try (InputStream inputStream = FileUtils.openStream(_interface.getContext(), uri);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            if (inputStream == null) {
                throw new Exception();
            }
            byte[] buffer = new byte[4096];
            int bytes;
            // The total size comes from a full extra pass over the stream and is sent with each
            // chunk as length.
            final long length = countBytes();
            long nBytes = 0;
            long last = 0;
            // Sends one buffered chunk as Base64, with its start offset in index. False means
            // sendBytes got no usable reply and has already scheduled the prompt whose retry
            // restarts the upload through MediaPlayerWSUtils.sendBytes.
            final BiFunction<byte[], Long, Boolean> send = new BiFunction<byte[], Long, Boolean>() {
                @Override
                public Boolean apply(byte[] bytes, Long nBytes) {
                    sendBytes.put("bytes", Utils.bytesToBase64(bytes))
                             .put("length", length)
                             .put("index", nBytes);
                    Pack response = sendBytes(sendBytes, new Runnable() {

                        @Override
                        public void run() {
                            MediaPlayerWSUtils.sendBytes(_interface, uri, callbackFilePath, notification, multipleFiles, additionalInfo);
                        }

                    });
                    if (response == null) {
                        return false;
                    } else if (sendBytes.getBoolean("starting")) {
                        sendBytes.put("fullname", response.getString("fullname", "#null"))
                                 .put("starting", false);
                    }
                    return true;
                };
            };
            while ((bytes = inputStream.read(buffer)) >= 0) {
                if (popup.isCanceled()) {
                    return null;
                }
                outputStream.write(buffer, 0, bytes);
                // Progress counts the bytes already sent plus the bytes still buffered.
                long progress = outputStream.size() + nBytes;
                long time = System.currentTimeMillis();
                // Limits popup updates to one per 100 ms. Because last starts at 0, the first read
                // always updates.
                if (time - last >= 100) {
                    final long progressFinal = progress;
                    Utils.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            popup.setMessage(createProgressMsg(progressFinal, length));
                        }

                    });
                    last = time;
                }
                // A chunk goes out only once the buffer exceeds MAX_BYTES_UPLOAD, so it can be up
                // to one read larger. With 2 MiB and full 4096-byte reads, 512 reads give exactly
                // 2097152 bytes, which is not yet over, and the 513th read sends 2101248 bytes at
                // index 0.
                if (outputStream.size() > MAX_BYTES_UPLOAD) {
                    if (!send.apply(outputStream.toByteArray(), nBytes)) {
                        return null;
                    }
                    // nBytes advances by the chunk size before the reset, which gives the next
                    // chunk its index.
                    nBytes += outputStream.size();
                    outputStream.reset();
                }
            }
            // Sends the remainder. An empty file sends no chunk at all, so starting stays true and
            // no fullname is set before endBytes.
            if (outputStream.size() > 0) {
                if (!send.apply(outputStream.toByteArray(), nBytes)) {
                    return null;
                }
            }
            endBytes(sendBytes);
        }
        return true;
    }

    private void sendWithSocket() throws Exception {
        EnumPasswordType pType = EnumPasswordType.SEND_FILE;
        // The key is the first 16 characters of the SHA-256 string of the SEND_FILE password,
        // turned into bytes with the platform charset, used with AES in ECB mode and PKCS5
        // padding.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        String sha256pwd = Security.getSHA256(pType.getPassword(_interface.getContext()));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256pwd.substring(0, 16).getBytes(), "AES"));
        // Closes the previous upload's socket before a new one is opened.
        Utils.close(LAST_SOCKET);
        Exception exception = null;
        String ip = WebServiceUtils.getIp(_interface.getContext());
        Socket socket = null;
        int timeOut = 200;
        // Makes two connect attempts to port 35468 on the host address, each with a 200 ms timeout
        // and a sleep of 100 after a failure. The last exception is kept.
        for (int i = 0; i < 2; i++) {
            try {
                socket = new Socket();
                socket.setSoTimeout(timeOut);
                socket.connect(new InetSocketAddress(ip, 35468), timeOut);
                break;
            } catch (Exception ex) {
                exception = ex;
            }
            Utils.sleep(100);
        }
        if (socket == null) {
            throw exception;
        }
        LAST_SOCKET = socket;
        final DataInputStream dataIn = new DataInputStream(socket.getInputStream());
        final CipherOutputStream out = new CipherOutputStream(socket.getOutputStream(), cipher);        
        // After connecting, reads wait up to 12 s. The reader thread wakes on each timeout and
        // keeps waiting.
        socket.setSoTimeout(12000);
        // Reader thread: each reply is read as a 4-byte length followed by that many UTF-8 bytes,
        // and the first full reply ends the loop.
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                boolean next = true;
                while (next) {
                    try {
                        int c = dataIn.readInt();
                        byte[] bytes = new byte[c];
                        dataIn.read(bytes);
                        final String msg = new String(bytes, "UTF-8");
                        // A rejected password or header opens the SEND_FILE password prompt.
                        // Confirming it restarts the upload from the beginning.
                        if (msg.equals("invalid_password") || msg.equals("invalid_header")) {
                            next = false;
                            Utils.runOnUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    pType.askPassword(_interface.getContext(), new Runnable() {

                                        @Override
                                        public void run() {
                                            MediaPlayerWSUtils.sendBytes(_interface, uri, callbackFilePath, notification, multipleFiles, additionalInfo);
                                        }

                                    });
                                }

                            });
                        } else if (msg.startsWith("success=")) {
                            // The host path follows the 8-character success= prefix. For
                            // success=/a/b.mp3 the callback gets /a/b.mp3, after the popup is
                            // dismissed and the success toast is shown.
                            next = false;
                            Utils.runOnUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    Utils.sleep(250);
                                    onPostExecute(true);
                                    callbackFilePath.accept(msg.substring(8));
                                }

                            });
                        }  else {
                            // Any other reply counts as a failure and shows the retry toast.
                            next = false;
                            Utils.runOnUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    Utils.sleep(250);
                                    onPostExecute(false);
                                }

                            });
                        }
                    } catch (SocketTimeoutException ex) {
                        // no answer yet, keep waiting
                    } catch (Exception ex) {
                        // Any other read error, such as a closed socket, ends the thread without
                        // reporting anything.
                        next = false;
                    }
                }
            }
            
        });
        // The thread is a daemon, so a reader that is still waiting does not keep the process
        // alive.
        t.setDaemon(true);
        t.start();
        // The header JSON carries a double MD5 of the password as allow, the file name with its
        // extension, the two flags, a pwd2id when AppAccess holds a token, and lenBytes.
        JsonObject json = new JsonObject();
        String pwd = pType.getPassword(_interface.getContext());
        String name = FileUtils.getFileName(_interface.getContext(), uri);
        String extension = FileUtils.getExtension(_interface.getContext(), uri);        
        json.addProperty("allow", Security.getMD5(Security.getMD5(pwd)));
        json.addProperty("name", name + "." + extension);
        json.addProperty("notification", notification);
        json.addProperty("multiple-files", multipleFiles);
        if (AppAccess.containsToken()) {
            json.addProperty("pwd2id", String.valueOf(AppAccess.getID(_interface.getContext())));
        }
        try (InputStream inputs = FileUtils.openStream(_interface.getContext(), uri);
             DataInputStream dis = inputs == null ? null : new DataInputStream(inputs)) {           
            // A Uri that cannot be opened ends the upload without an error. doInBackground then
            // returns null and only the popup is dismissed.
            if (dis == null) {
                return;
            }
            int len = (int) countBytes();
            json.addProperty("lenBytes", len);
            byte[] bytes = json.toString().getBytes("UTF-8");
            // Frame header: the JSON byte length as a 4-byte big-endian int (ByteBuffer's default
            // order), then the JSON itself, both written through the cipher.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(bytes.length);
            out.write(buffer.array());
            out.write(bytes);
            byte[] b = new byte[2048];
            // Kept in a one-element array because the anonymous Runnable can only capture
            // effectively final locals, and it reads the current count when it runs.
            final int[] progress = { 0 };            
            long last = 0;
            int c;
            while ((c = dis.read(b)) >= 0) {
                progress[0] += c;
                out.write(b, 0, c);
                // A cancel stops sending after the current block, and doInBackground then returns
                // null.
                if (popup.isCanceled()) {
                    return;
                }
                long time = System.currentTimeMillis();
                if (time - last >= 100) {
                    Utils.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            popup.setMessage(createProgressMsg(progress[0], len));
                        }

                    });
                    last = time;
                }                          
            }
            // After the file data, 1024 zero bytes are written and the stream is flushed. The
            // host's verdict arrives later on the reader thread.
            bytes = new byte[1024];
            out.write(bytes);
            out.flush();
        } catch (Exception ex) {
            // A failed write falls back to the web service upload in doInBackground.
            throw ex;
        }
    }
    
    /**
     * The file's size, read from a stream of its own: available() is not the size for every
     * provider.
     */
    private long countBytes() throws Exception {
        // Counts every byte read until the end of the stream, so an empty file gives 0.
        long size = 0;
        try (InputStream in = FileUtils.openStream(_interface.getContext(), uri)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                size += read;
            }
        }
        return size;
    }

    /**
     * Builds the popup text from the word_sending string, the integer percentage and the line from
     * Utils.kbProgress. additionalInfo is added as a last line when it is neither null nor empty.
     */
    private String createProgressMsg(long progress, long size) {
        String result = _interface.getContext().getString(R.string.word_sending) + ": " + 
                        Utils.getPercentageInt(progress, size) + "%\n" + 
                        Utils.kbProgress(progress, size);
        if ((additionalInfo != null) && !additionalInfo.isEmpty()) {
            result = result + "\n" + additionalInfo;                            
        }
        return result;
    }
        
    /**
     * Asks the host for the hash of its file with this name and extension, using the CONTROL_MEDIA
     * password and a timeout of 4000. It compares that hash with FileUtils.getHash of the local
     * file, and only a match hands the host's fullname to the callback and returns true.
     */
    private boolean checkHash() {
        try {
            String filePath = FileUtils.toFilePath(_interface.getContext(), uri);
            String name = FileUtils.getFileName(_interface.getContext(), uri);
            String extension = FileUtils.getExtension(_interface.getContext(), uri);
            String pwd = EnumPasswordType.CONTROL_MEDIA.getPassword(_interface.getContext());
            String send = Pack.create(true).put("password", pwd)
                    .put("request", "getObject")
                    .put("get", "file_hash_app")
                    .put("name", name)
                    .put("extension", extension)
                    .encrypt(pwd)
                    .toJSon();
            String ret = HolyricsWS.getInstance(_interface.getContext()).webService(send, 4000);
            // No reply, an unparsable reply, a failed decrypt, a non-ok answer or a different hash
            // all mean the file must be sent.
            if (ret == null) {
                return false;
            }
            final Pack pack = Pack.create(ret);
            if (pack == null) {
                return false;
            }
            final Pack pResponseHashEnc = Pack.createDecrypt(pack, pwd);
            if ((pResponseHashEnc == null) || !pResponseHashEnc.isOk()) {
                return false;
            }
            String hash = FileUtils.getHash(new File(filePath));
            if (!pResponseHashEnc.getString("hash", "null").equals(hash)) {
                return false;
            }
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    callbackFilePath.accept(pResponseHashEnc.getString("fullname", "null"));
                }
            });
            return true;
        } catch (Exception ex) {
            // Any exception, for example a Uri with no file path, also leads to a full upload.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute((result));
        if (popup != null) {
            popup.dismiss();
        }
        if (result == null) {
            return;
        }
        if (result) {
            PopUpFactory.toast(_interface.getContext(), R.string.msg_file_uploaded_successfully);
        } else {
            PopUpFactory.toast(_interface.getContext(), R.string.msg_error_try_again);
        }
    };

    /**
     * Closes the web-service upload. It marks the pack finished with an empty bytes field and the
     * two flags, then tries the request up to three times, stopping at the first attempt that does
     * not throw.
     */
    private void endBytes(final Pack pack) throws Exception {
        pack.put("notification", notification)
            .put("multiple-files", multipleFiles)
            .put("bytes", "")
            .put("finish", true);
        String pwd = EnumPasswordType.CONTROL_MEDIA.getPassword(_interface.getContext());
        String json = pack.encrypt(pwd).toJSon();
        for (int i = 0; i < 3; i++) {
            try {
                HolyricsWS.getInstance(_interface.getContext()).webService(json, 4000);
                break;
            } catch (Exception ex) {                
            }
        }
        // The callback gets the fullname from the first chunk's reply even if all three attempts
        // threw.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callbackFilePath.accept(pack.getString("fullname", "null"));
            }
        });
    }

    /**
     * Sends one encrypted request and returns the decrypted reply only when both the outer and the
     * inner reply are ok and the outer reply has wb set. Every other outcome returns null, most
     * after scheduling a UI prompt whose retry runs repeat.
     */
    private Pack sendBytes(final Pack pack, final Runnable repeat) {
        try {
            String pwd = EnumPasswordType.CONTROL_MEDIA.getPassword(_interface.getContext());
            String json = pack.encrypt(pwd).toJSon();
            String response = HolyricsWS.getInstance(_interface.getContext()).webService(json, 4000);
            Pack pResponse = Pack.create(response);
            // An ok reply, or one whose error is failed, carries an encrypted inner reply. Any
            // other outer error is treated as a wrong password.
            if (pResponse.isOk() || pResponse.error().equals("failed")) {
                Pack pResponseEnc = Pack.createDecrypt(pResponse, pwd);
                if (pResponseEnc == null || pResponseEnc.isOk()) {
                    // An inner reply that cannot be decrypted, or an outer reply without the wb
                    // flag, triggers the prompt from HolyricsWS.outdatedWB.
                    if (pResponseEnc == null || !pResponse.getBoolean("wb")) {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                HolyricsWS.outdatedWB(_interface.getContext(), repeat);
                            }
                        });
                    } else {
                        return pResponseEnc;
                    }
                } else {
                    // Only invalid_password gets a prompt. Other inner errors return null
                    // silently.
                    String error = pResponseEnc.error();
                    switch (error) {
                        case "invalid_password":
                            Utils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    EnumPasswordType.CONTROL_MEDIA.askPassword(_interface.getContext(), repeat);
                                }
                            });
                            break;
                    }
                }
            } else {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        EnumPasswordType.CONTROL_MEDIA.askPassword(_interface.getContext(), repeat);
                    }
                });
            }
        } catch (ConnectionFailedException ex) {
            // When the host cannot be reached, the not-found dialog offers repeat.
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    WebServiceUtils.holyricsNotFound(_interface.getContext(), repeat);
                    
                }
            });
        } catch (Exception ex) {
        }
        return null;
    }

}
