/*
 * Requests the current stream image, sending the last update stamp and the widescreen flag. The
 * reply is sorted into attention, disabled, unchanged, error or a new image.
 */
package com.prirotia.holyrics.util.tcprequest;

import com.prirotia.holyrics.webservice.Pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public abstract class TCPRequestGetImageStream extends TCPRequestModel {

  abstract public long getUpdate();

  abstract public boolean isWidescreen();

  abstract public void attention();

  abstract public void callback(byte[] bytes, long update, Pack pack);

  abstract public void same();

  abstract public void onError();

  abstract public void disabled();

  @Override
  public String getParams() {
    return "{\"map\":{\"key_ok\":\"true\",\"request_type\":\"get_stream\",\"update\":\"" + getUpdate()
            + "\",\"widescreen\":" + isWidescreen() + ",\"key_error\":\"\"}}";
  }

  @Override
  public void response(DataInputStream in, DataOutputStream out) throws Exception {
    // The reply is two blocks, each with a 4-byte length: first a UTF-8 Pack, then the image
    // bytes. Both are read before the Pack is checked.
    byte[] b = read(in, ByteBuffer.wrap(read(in, 4)).getInt());
    byte[] img = read(in, ByteBuffer.wrap(read(in, 4)).getInt());
    final Pack pack = Pack.create(new String(b, "UTF-8"));
    if (!pack.isOk()) {
      onError();
      return;
    }
    // attention fires in addition to the image outcome below, not instead of it.
    if (pack.getBoolean("attention")) {
      attention();
    }
    String imgBytes = pack.getString("image", "");
    if ("disabled".equals(imgBytes)) {
      disabled();
    } else if ("same".equals(imgBytes)) {
      same();
    } else {
      // An image body of 64 bytes or fewer counts as an error, not an image.
      if (img.length <= 64) {
        onError();
      } else {
        // The new stamp falls back to the one that was sent when the Pack has no update field.
        callback(img, pack.getLong("update", getUpdate()), pack);
      }
    }
  }

  @Override
  public void invalidPassword() {
  }

}
