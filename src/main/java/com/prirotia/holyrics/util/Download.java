/*
 * Downloads a URL fully into memory and then optionally checks a SHA-1 hash and writes the body to
 * a file, running on the caller's thread or on a new one. A download object reports its status,
 * and the result getters block on a one-shot latch until the run ends. The steps in run go in a
 * fixed order: fetch the bytes, verify the hash, then save, and the first failure is recorded as
 * the error. Static helpers send form-encoded and multipart POST requests and follow HTTP
 * redirects by hand. One POST variant can sign its parameters with an MD5 value sent in the
 * Authorization header.
 */
package com.prirotia.holyrics.util;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

/**
 * Each instance handles one download and is started once, through a static download method,
 * because the latch can only be released once.
 */
public class Download implements Runnable {

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_DOWNLOADING = 2;
    private final String url;
    private File file;
    private final String hash;
    private final int timeoutConnection;
    private final int timeoutRead;
    private int totalBytes = 0;
    /**
     * The field defaults to 0, which equals STATUS_OK, until run sets STATUS_DOWNLOADING. isOk and
     * isError wait before reading it; getStatus does not wait.
     */
    private int status;
    private int downloadedBytes = 0;
    private Exception error;
    private byte[] bytes;
    /**
     * Written by cancel and read by the download loop, possibly from another thread, so it is
     * volatile.
     */
    private volatile boolean canceled = false;
    private volatile boolean finish = false;
    /**
     * Count of one, released at the end of run. Every caller blocked in waitFinish wakes at once,
     * and later calls return immediately.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private static String MSG_INVALID_HASH;
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";

    static {
        // Locale.toString gives forms like "pt_BR". The message is picked once, when the class
        // loads, so later changes to the locale are not seen.
        if (Locale.getDefault().toString().equalsIgnoreCase("pt_BR")) {
            MSG_INVALID_HASH = "Hash Inválido";
        } else {
            MSG_INVALID_HASH = "Invalid Hash";
        }
    }

    /**
     * Captures everything from the descriptor once. The file is made absolute here, so a later
     * change of working directory does not move the target.
     */
    private Download(IDownload down) {
        url = down.getURL();
        file = down.getFile();
        if (file != null) {
            file = file.getAbsoluteFile();
        }
        hash = down.getHash();
        timeoutConnection = down.getTimeoutConnection();
        timeoutRead = down.getTimeoutRead();
    }

    @Override
    public void run() {
        // The hash is checked before save, so a body that fails the check is never written to
        // disk. Any exception from the three steps is kept in error instead of being thrown.
        status = STATUS_DOWNLOADING;
        try {
            downloadBytes();
            checkHash();
            save();
            status = STATUS_OK;
        } catch (Exception ex) {
            status = STATUS_ERROR;
            error = ex;
        } finally {
            // finish is set on both outcomes, so isFinish becomes true after a failure too.
            finish = true;
        }
        // The latch is released after finish is set, so a thread woken in waitFinish also sees
        // isFinish as true.
        latch.countDown();
    }

    /**
     * If the waiting thread is interrupted, the exception is swallowed and this returns before the
     * download has ended.
     */
    public void waitFinish() {
        try {
            latch.await();
        } catch (Exception ex) {}
    }

    public static Download download(IDownload down) {
        Download down_ = new Download(down);
        // When newThread is false, run executes here, so the returned object is already finished
        // when the caller gets it.
        if (down.newThread()) {
            Thread th = new Thread(down_);
            th.start();
        } else {
            try {
                down_.run();
            } catch (Exception ex) {}
        }
        return down_;
    }

    public static Download download(String url, boolean newThread) {
        // Uses the descriptor defaults: no file, no hash check and zero timeouts, so the body is
        // only kept in memory.
        return download(new IDownload() {
            @Override
            public String getURL() {
                return url;
            }

            @Override
            public boolean newThread() {
                return newThread;
            }
        });
    }

    /**
     * Reads the whole response into memory. bytes is assigned only after the stream ends, so it
     * stays null after any failure.
     */
    private void downloadBytes() throws Exception {
        int len;
        byte[] buffer = new byte[8192];
        URLConnection conn = createDefaultConnection(url);
        // The timeouts are applied only when positive, so the default of 0 keeps the connection's
        // own settings.
        if (timeoutConnection > 0){
            conn.setConnectTimeout(timeoutConnection);
        }
        if (timeoutRead > 0){
            conn.setReadTimeout(timeoutRead);
        }
        try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
                InputStream is = conn.getInputStream();) {
            totalBytes = conn.getContentLength();
            // Runs after the connection is open because it may need the response content type. It
            // replaces a directory target with a file path inside it.
            fileName(conn);
            downloadedBytes = 0;
            while ((len = is.read(buffer)) >= 0) {
                bs.write(buffer, 0, len);
                downloadedBytes += len;
                // Caps progress at the reported length. For example, with a length of 100, reads
                // of 60 and 60 give 60 and then 100.
                downloadedBytes = Math.min(downloadedBytes, totalBytes);
                // Cancellation is checked after each chunk, so it takes effect once the current
                // read returns. The thrown exception ends the run as STATUS_ERROR with the message
                // "canceled".
                if (canceled) {
                    throw new Exception("canceled");
                }
            }
            bytes = bs.toByteArray();
        }
    }

    private URLConnection createDefaultConnection(String addr) throws Exception {
        return setupDefaultConn(addr, new URL(addr).openConnection());
    }
    
    /**
     * URLs on one host get a different User-Agent and no automatic redirects; the cast assumes an
     * HTTP connection. All other URLs get the default agent plus a "lang" header holding the
     * lowercase language code, such as "pt".
     */
    private static URLConnection setupDefaultConn(String addr, URLConnection conn) {
        if (addr.contains("letras.mus.br/")) {
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.0.0 Safari/537.36");
    		((HttpURLConnection)conn).setInstanceFollowRedirects(false);
        } else {
            conn.addRequestProperty("User-Agent", USER_AGENT);
            conn.addRequestProperty("lang", Locale.getDefault().getLanguage().toLowerCase());
        }
        return conn;
    }

    public String getText() {
        return getText("UTF-8");
    }

    /**
     * Gunzips only after a successful run whose body starts with the gzip magic; otherwise it
     * decodes the raw bytes. After a failure bytes is null, so decoding throws and the empty
     * string is returned.
     */
    public String getText(String charset) {
        waitFinish();
        try {
            if ((status == STATUS_OK) && (isCompressed())) {
                try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        GZIPInputStream gis = new GZIPInputStream(bais);) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024 * 512];
                    int len;
                    while ((len = gis.read(buf)) >= 0) {
                        text.write(buf, 0, len);
                    }
                    return new String(text.toByteArray(), charset);
                }
            }
            return new String(bytes, charset);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns a copy or a freshly decompressed array, so callers cannot change the stored body.
     * Any failure gives an empty array.
     */
    public byte[] getBytes() {
        waitFinish();
        try {
            if ((status == STATUS_OK) && (isCompressed())) {
                try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        GZIPInputStream gis = new GZIPInputStream(bais);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                    byte[] buf = new byte[1024 * 512];
                    int len;
                    while ((len = gis.read(buf)) >= 0) {
                        baos.write(buf, 0, len);
                    }
                    return baos.toByteArray();
                }
            }
            return Arrays.copyOf(bytes, bytes.length);
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    public boolean isCompressed() {
        // GZIP_MAGIC is 0x8b1f and is stored little-endian, so the first byte must be 0x1f and the
        // second 0x8b.
        return (bytes != null && bytes.length >= 2 && bytes[0] == (byte) GZIPInputStream.GZIP_MAGIC && bytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    public int getStatus() {
        return status;
    }

    public boolean isError() {
        waitFinish();
        return status == STATUS_ERROR;
    }

    public boolean isOk() {
        waitFinish();
        return status == STATUS_OK;
    }

    /**
     * Does not wait, unlike isOk and isError, so it can be polled while the download runs.
     */
    public boolean isFinish() {
        return finish;
    }

    public void cancel() {
        // Only raises the flag; the read loop in downloadBytes turns it into a failure.
        canceled = true;
    }

    private void save() throws IOException {
        if (file != null) {
            mkdirs();
            // A gzip body is written still compressed and gets a ".gz" suffix, so a target of
            // "a.txt" becomes "a.txt.gz".
            try (FileOutputStream fileOutputStream = new FileOutputStream(new File(file.getAbsoluteFile() + (isCompressed() ? ".gz" : "")));) {
                fileOutputStream.write(bytes);
            }
        }
    }

    private void fileName(URLConnection conn) {
        // Acts only when the target already exists as a directory; a plain file path is used
        // unchanged.
        if (file != null && file.isDirectory()) {
            String name;
            if (url.contains("/") && !url.endsWith("/")) {
                name = url.split("/")[url.split("/").length - 1];
            } else {
                String contentType = conn.getContentType();
                String mime = contentType == null ? "" : contentType.split(";")[0].trim();
                if (mime.indexOf('/') >= 0) {
                    contentType = "." + mime.substring(mime.indexOf('/') + 1);
                } else {
                    contentType = "";
                }
                // Drops the first seven digits of the time in milliseconds. For example,
                // "1234567890123" becomes "890123", and a type of "application/json" makes the
                // name "Download 890123.json".
                name = "Download " + Long.toString(System.currentTimeMillis()).substring(7) + contentType;
            }
            file = new File(file.getAbsolutePath() + File.separator + name);
        }
    }

    public Exception getError() {
        return error;
    }

    private void checkHash() throws Exception {
        // Compares the lowercase hex SHA-1 of the raw body, which is still compressed if it is
        // gzip, with an exact string match. An uppercase expected hash therefore fails.
        if (hash != null && !getHash(Arrays.copyOf(bytes, bytes.length)).equals(hash)) {
            throw new Exception(MSG_INVALID_HASH);
        }
    }

    /**
     * Only getURL and newThread must be supplied. The defaults mean no file is saved, no hash is
     * checked and no timeouts are set.
     */
    public static abstract class IDownload {

        public abstract String getURL();

        public abstract boolean newThread();

        public File getFile() {
            return null;
        }

        public String getHash() {
            return null;
        }

        public int getTimeoutConnection() {
            return 0;
        }

        public int getTimeoutRead() {
            return 0;
        }
    }

    /**
     * Adds 0x100 to each byte and drops the leading "1" to get two hex digits with a zero kept.
     * For example, 0x0a becomes "10a" and then "0a". A SHA-1 digest gives 40 characters.
     */
    public static String getHash(byte[] bs) throws IOException, NoSuchAlgorithmException {
        byte[] buf = MessageDigest.getInstance("SHA-1").digest(bs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            sb.append(Integer.toString((buf[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * By the time save runs, fileName has already replaced an existing directory target, so the
     * usual path creates the parent folders. Failures are ignored, and the later write then
     * reports any missing folder.
     */
    private void mkdirs() {
        try {
            if (file.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Failures are not thrown; they come back as bytes starting with "error;", so callers must
     * check for that prefix. Every value goes through toString, so a null value fails the whole
     * request.
     */
    public static byte[] sendPost(Context context, String url, Map<String, Object> args, int timeout) {
        try {
            URLConnection conn;
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue().toString();
                // Each pair ends with "&", so the body also ends with one, for example
                // "a=1&b=x%20y&".
                params.append(k).append("=").append(normalizeParam(v)).append("&");
            }
            byte[] postDataBytes = params.toString().getBytes(Charset.forName("UTF-8"));
            int postDataLength = postDataBytes.length;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
            ((HttpURLConnection) conn).setRequestMethod("POST");
            // Called after redirects are turned off. It adds the User-Agent and, for most hosts,
            // the "lang" header.
            setupDefaultConn(url, conn);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            // Only values of 5 ms or more are applied, and only as the connect timeout; no read
            // timeout is set.
            if (timeout >= 5) {
                conn.setConnectTimeout(timeout);
            }
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream());) {
                wr.write(postDataBytes);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream inputStream = conn.getInputStream();) {
                int charRead;
                byte[] buffer = new byte[1024 * 512];
                while ((charRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                    baos.write(buffer, 0, charRead);
                }
            }
            return baos.toByteArray();
        } catch (Exception ex) {
            // The message is read from the Android resources, so a Context is needed even on the
            // error path.
            return ("error;" + "Error - " + context.getString(R.string.msg_to_try_again)).getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * Only these five characters are escaped, so other characters and all keys are sent as they
     * are. The percent sign goes first, so the escapes added after it are not escaped again.
     */
    private static String normalizeParam(String value) {
        return value.replace("%", "%25")
                .replace("+", "%2B")
                .replace("=", "%3D")
                .replace(" ", "%20")
                .replace("&", "%26");
    }

    public static String sendPostGetString(Context context, String url, Map<String, Object> args, int timeout) {
        // Also decodes the "error;" message bytes, so the string form carries the same prefix on
        // failure.
        return new String(sendPost(context, url, args,timeout), Charset.forName("UTF-8"));
    }

    public static byte[] sendPost(Context context, String url, Map<String, Object> args) {
        // A timeout of 0 is below the 5 ms threshold, so no connect timeout is set.
        return sendPost(context, url, args, 0);
    }

    public static String sendPostGetString(Context context, String url, Map<String, Object> args) {
        return sendPostGetString(context, url, args, 0);
    }

    public static byte[] sendPostLarge(Context context, String requestURL, Map<String, String> args, int timeout) {
        URLConnection conn;
        // The boundary is the current time in milliseconds as hex, so it is not checked against
        // the content of the values.
        String boundary = Long.toHexString(System.currentTimeMillis());
        try {
            conn = new URL(requestURL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            setupDefaultConn(requestURL, conn);
            if (timeout >= 5) {
                conn.setConnectTimeout(timeout);
            }
            OutputStream output = conn.getOutputStream();
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true)) {
                for (Map.Entry<String, String> entry : args.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    writer.append("--" + boundary).append("\r\n");
                    // Every field is sent as a file part whose file name equals the field name.
                    // The content type is guessed from that name.
                    writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"").append("\r\n");
                    String fieldType = URLConnection.guessContentTypeFromName(name);
                    writer.append("Content-Type: " + fieldType).append("\r\n");
                    writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                    // The part headers are flushed through the writer before the raw value bytes
                    // go straight to the underlying stream, which keeps them in the right order on
                    // the wire.
                    writer.append("\r\n").flush();
                    try {
                        output.write(value.getBytes(StandardCharsets.UTF_8));
                        output.flush(); // Important before continuing with writer!
                    } catch (Exception ex) {}
                    writer.append("\r\n").flush();
                }
                // The closing boundary ends in "--", which marks the last part.
                writer.append("--" + boundary + "--").append("\r\n").flush();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream inputStream = conn.getInputStream();) {
                int charRead;
                byte[] buffer = new byte[1024 * 512];
                while ((charRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                    baos.write(buffer, 0, charRead);
                }
            }
            return baos.toByteArray();
        } catch (Exception ex) {
            // Like sendPost, failures come back as "error;" bytes with two resource messages
            // joined by a newline.
            return ("error;" + context.getString(R.string.msg_failed_connection) + "\n" + context.getString(R.string.msg_error_try_again)).getBytes(Charset.forName("UTF-8"));
        }
    }

    public static String sendPostLargeGetString(Context context, String url, Map<String, String> args, int timeout) {
        return new String(sendPostLarge(context, url, args, timeout), Charset.forName("UTF-8"));
    }

    private static String getRedirectURL_private(String url, String orig, int hops) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            conn.addRequestProperty("accept-language", "pt,en;q=0.8");
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            // Asking for the response code makes the request complete, so the Location header can
            // be read.
            conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (location == null) {
                // With no redirect, the first request returns the caller's fallback, and later
                // hops return the URL that was just reached.
                return hops > 0 ? url : orig;
            }
            if (location.startsWith("/")) {
                String domain = urlObj.getHost();
                location = url.substring(0, url.indexOf(domain) + domain.length()) + location;
            }
            // A location that StrUtils.accept rejects is replaced by orig.
            if (!StrUtils.accept(location)) {
                location = orig;
            }
            // hops runs 0 to 4, so at most five requests are made before the last Location is
            // returned as is. The orig passed down is the previous hop, so an exception mid-chain
            // returns that hop rather than the first URL.
            if (!location.equals(url) && hops <= 3) { // Previne loops infinitos
                return getRedirectURL_private(location, url, hops + 1);
            }
            return location;
        } catch (Exception ex) {
            return orig;
        }
    }

    /**
     * The cache key contains only the URL, so calls with the same URL and different fallbacks
     * share one stored result.
     */
    public static String getRedirectURL(String url, String orig, boolean useCache) {
        if (!useCache) {
            return getRedirectURL_private(url, orig, 0);
        }
        byte[] data = CacheBytesSmall.get("redirect_url_cache#" + url, () -> {
            return getRedirectURL_private(url, orig, 0).getBytes(StandardCharsets.UTF_8);
        });
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String getRedirectURL(String url, boolean useCache) {
        // With no separate fallback, a failed or empty lookup returns the input URL itself.
        return getRedirectURL(url, url, useCache);
    }

    /**
     * Unlike sendPost, this throws on failure instead of returning "error;" bytes.
     */
    public static byte[] post(String url, Map<String, String> params, int timeout) throws Exception {
        String hly_chksum_key = StrUtils.notNull(params.get("hly_chksum_key"));
        if (!hly_chksum_key.isEmpty()) {
            // Removes the key from the caller's map, so the map must be mutable and stays changed
            // after the call.
            params.remove("hly_chksum_key");
        }
        URLConnection conn;
        StringBuilder paramsStrBuilder = new StringBuilder();
        StringBuilder paramsJoinBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            if (!hly_chksum_key.isEmpty()) {
                // The string to sign uses the raw, unescaped values separated by ";", in the map's
                // iteration order.
                paramsJoinBuilder.append(k).append('=').append(v).append(';');
            }
            paramsStrBuilder.append(k).append('=').append(normalizeParam(v)).append('&');
        }
        byte[] postDataBytes = paramsStrBuilder.toString().getBytes(StandardCharsets.UTF_8);
        int postDataLength = postDataBytes.length;
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
        if (timeout >= 5) {
            conn.setConnectTimeout(timeout);
        }
        ((HttpURLConnection) conn).setRequestMethod("POST");
        conn.addRequestProperty("User-Agent", USER_AGENT);
        conn.addRequestProperty("lang", Locale.getDefault().getLanguage().toLowerCase());
        if (!hly_chksum_key.isEmpty()) {
            // With params a=1 and b=2, the signed text is "a=1;b=2;;" followed by the key. Its MD5
            // hex becomes the Authorization header.
            paramsJoinBuilder.append(';').append(hly_chksum_key);
            String auth = getMD5(paramsJoinBuilder.toString().getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", auth);
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        conn.setUseCaches(false);
        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            wr.write(postDataBytes);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream inputStream = conn.getInputStream()) {
            int charRead;
            byte[] buffer = new byte[1024 * 512];
            while ((charRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                baos.write(buffer, 0, charRead);
            }
        }
        return baos.toByteArray();
    }

    public static String postStr(String url, Map<String, String> params, int timeout) throws Exception {
        return new String(post(url, params, timeout), StandardCharsets.UTF_8);
    }

    public static JsonObject postJson(String url, Map<String, String> params, int timeout) throws Exception {
        // Parses the whole response body as one JSON object.
        return GsonUtils.GSON.fromJson(postStr(url, params, timeout), JsonObject.class);
    }

    private static String getMD5(byte[] bs) {
        try {
            // Hex-encodes the digest the same way as getHash, so MD5 gives 32 characters. It
            // returns an empty string if MD5 is unavailable.
            byte[] buf = MessageDigest.getInstance("MD5").digest(bs);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buf.length; i++) {
                sb.append(Integer.toString((buf[i] & 0xff) + 0x100, 16).substring(1));
            }
            String s = sb.toString();
            while (s.length() < 32) {
                s = '0' + s;
            }
            return s;
        } catch (Exception ex) {
            return "";
        }
    }
}
