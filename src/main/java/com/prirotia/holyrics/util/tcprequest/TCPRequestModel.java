/*
 * Base for the app's TCP requests. run connects to the given IP on port 35469 and sends the
 * request parameters. It answers a 16-byte challenge with checksums derived from the challenge and
 * the password, and lets the subclass read the response only if the server replies with two fixed
 * long values. Errors inside the exchange go to onError, and onFinally runs after every exchange
 * that got connected. The read, write and JSON helpers delegate to TCPRequestUtils.
 */
package com.prirotia.holyrics.util.tcprequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotia.holyrics.util.ChecksumUtils;
import com.prirotia.holyrics.webservice.Pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class TCPRequestModel {

  private final static int CONNECT_TIMEOUT = 1000; //1s
  private final static byte[] DEFAULT_ENC = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  abstract public String getParams();

  abstract public void response(DataInputStream in, DataOutputStream out) throws Exception;

  abstract public void invalidPassword();

  protected void onFinally(){}

  protected void onError(Exception ex) {}

  protected byte[] getPwd() {
    return DEFAULT_ENC;
  }

  protected byte[] copyPwd() {
    byte[] pwd = getPwd();
    int len = pwd.length;
    byte[] bytes = new byte[len];
    for (int i = 0; i < len; i++) {
      bytes[i] = pwd[i];
    }
    return bytes;
  }

  protected int getConnectionTimeout() {
    return CONNECT_TIMEOUT;
  }

  protected int getTimeoutIO() {
    return 7000;
  }

  public void run(String ip) throws Exception {    
    DataOutputStream dos = null;
    DataInputStream in = null;
    Socket socket = new Socket();
    // connect runs before the try block, so a failed or timed-out connect goes to the caller
    // without calling onError or onFinally. The default connect timeout is one second.
    socket.connect(new InetSocketAddress(ip, 35469), getConnectionTimeout());
    socket.setKeepAlive(false);
    try {
      dos = new DataOutputStream(socket.getOutputStream());
      in = new DataInputStream(socket.getInputStream());
      // After this, each read blocks for at most getTimeoutIO milliseconds (7000 by default)
      // before throwing, which ends in onError.
      socket.setSoTimeout(getTimeoutIO());
      
      byte[] b = getParams().getBytes(StandardCharsets.UTF_8);
      // The parameters are framed as a 4-byte big-endian length followed by the UTF-8 JSON. A
      // 100-byte string, for example, writes 00 00 00 64 and then the bytes.
      dos.write(ByteBuffer.allocate(4).putInt(b.length).array());
      dos.write(b);
      
      byte[] inKey = read(in, 16);
      byte[] enc = copyPwd();

      // Each challenge byte is XORed with the password byte at the same index. getPwd must
      // therefore return at least 16 bytes, or this loop throws.
      for (int i = 0; i < inKey.length; i++) {
        inKey[i] ^= enc[i];
      }
      // ChecksumUtils.get3 must return at least four longs, and all four are sent in order.
      long[] checksum = ChecksumUtils.get3(inKey);
      
      dos.writeLong(checksum[0]);
      dos.writeLong(checksum[1]);
      
      dos.writeLong(checksum[2]);
      dos.writeLong(checksum[3]);
      
      long rep0 = in.readLong();
      long rep1 = in.readLong();
      // Any other pair is treated as a rejected password, and response is not called.
      if (rep0 == 77777773333333L && rep1 == 333777L) {
        response(in, dos);
      } else {
        invalidPassword();
      }
    } catch (Exception ex) {
      // Exceptions from the exchange, including read timeouts and lost connections, are handled
      // here and do not reach the caller.
      onError(ex);
    } finally {
      // The streams and socket are closed before onFinally, so onFinally always runs after the
      // connection has ended.
      TCPRequestUtils.close(dos, in, socket);
      onFinally();
    }
  }

  public JsonObject readJson(DataInputStream in) throws Exception {
    // JSON and Pack messages use the same framing as the request: a 4-byte length followed by that
    // many UTF-8 bytes.
    JsonObject json = new JsonParser().parse(new String(read(in, in.readInt()), "UTF-8")).getAsJsonObject();
    if (json == null) {
      throw new NullPointerException("JsonObject json");
    }
    return json;
  }

  public Pack readPack(DataInputStream in) throws Exception {
    Pack pack = Pack.create(new String(read(in, in.readInt()), "UTF-8"));
    if (pack == null) {
      throw new NullPointerException("Pack pack");
    }
    return pack;
  }

  public byte[] read(final DataInputStream in, final int length) throws Exception {
    return TCPRequestUtils.read(in, length);
  }

  public byte[] readXor(DataInputStream in, int size, byte[] xor) throws Exception {
    return TCPRequestUtils.readXor(in, size, xor);
  }

  public void write(DataOutputStream out, String text) throws Exception {
    TCPRequestUtils.write(out, text);
  }

  public void write(DataOutputStream out, byte[] bytes) throws Exception {
    TCPRequestUtils.write(out, bytes);
  }
  
  public void writeXor(DataOutputStream out, String text, byte[] xor) throws Exception {
    TCPRequestUtils.writeXor(out, text, xor);
  }
  
  public void writeXor(DataOutputStream out, byte[] bytes, byte[] xor) throws Exception {
    TCPRequestUtils.writeXor(out, bytes, xor);
  }  
  
  public String getString(JsonObject json, String key, String defaultValue) {
    return TCPRequestUtils.getString(json, key, defaultValue);
  }  
  
  public static int getInt(JsonObject json, String key, int defaultValue) {
    return TCPRequestUtils.getInt(json, key, defaultValue);
  }  
  
  public static long getLong(JsonObject json, String key, long defaultValue) {
    return TCPRequestUtils.getLong(json, key, defaultValue);
  }  
  
  public static boolean getBoolean(JsonObject json, String key, boolean defaultValue) {
    return TCPRequestUtils.getBoolean(json, key, defaultValue);
  }
}
