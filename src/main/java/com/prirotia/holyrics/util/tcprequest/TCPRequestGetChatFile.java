/*
 * Downloads one chat file by ID into a cache folder and reuses an earlier copy when its MD5 still
 * matches. response reads a header Pack, then streams exactly file_size bytes to disk, reporting
 * progress and checking for cancel between chunks. Failures pass through the specific error hooks
 * and then onError. The static get and getWithoutDialog build anonymous subclasses that connect
 * those hooks to a TCPRequestGetChatFileModel and run the request in an AsyncTask, get with a
 * cancelable progress dialog and getWithoutDialog silently.
 */
package com.prirotia.holyrics.util.tcprequest;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.AppMessageUtils;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.Pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class TCPRequestGetChatFile extends TCPRequestChatDefault {

  /**
   * Maps a file ID to the MD5 of the file last saved for it. Being static, it lasts for the
   * process and is shared by every request.
   */
  private static final Map<String, String> MAP_HASH = new HashMap<>();

  protected TCPRequestGetChatFile() {
  }

  @Override
  public String getParams() {
    return "{\"map\":{\"key_ok\":\"true\",\"request_type\":\"chat_file_server\",\"action\":\"get\",\"key_error\":\"\",\"id_file\":\"" + getID() + "\"}}";
  }

  @Override
  public void response(DataInputStream in, DataOutputStream out) throws Exception {
    Pack header = readPack(in);
    if (!header.isOk()) {
      error(header);
      return;
    }
    // A missing file_size gives 0.
    int size = header.getInt("file_size", 0);
    int total = size;
    File file;
    try {
      String idFile = getID();
      // The saved name is "<id> - <server file name>", with file.tmp as the default name. The same
      // ID and server name therefore always map to the same path.
      file = new File(getPathToSave(), idFile + " - " + header.getString("file_name", "file.tmp"));
      // A cache hit skips reading the file body, and run closes the socket afterwards.
      if (checkCache(idFile, file)) {
        done(file);
        return;
      }
      try (OutputStream os = new FileOutputStream(file)) {
        int buffLen = 0x10000; //64kb
        byte[] buff = new byte[buffLen];
        int readLen;
        do {
          // The buffer shrinks to the remaining count, so no read takes bytes past the file. For a
          // 100000-byte file, the first read takes up to 65536 bytes and the rest goes into a
          // 34464-byte buffer. With file_size 0 the buffer becomes empty, one zero-length read
          // happens and an empty file is written.
          if (buff.length > total) {
            buff = new byte[total];
          }
          readLen = in.read(buff);
          total -= readLen;
          os.write(buff, 0, readLen);
          progress(Utils.range((size - total), 0, size), size);
          // Cancel is checked after each chunk. Returning here leaves a partial file, adds no
          // cache entry and calls neither done nor any error hook.
          if (isCancelled()) {
            return;
          }
        } while (total > 0);
      }
    } catch (Exception ex) {
      // Any exception while opening, reading or writing ends here, not in onError(Exception), and
      // calls onError and then errorSave.
      onError();
      errorSave();
      return;
    }
    // The hash is recorded only after the whole body is written, so the next request for this ID
    // can skip the download.
    addCache(getID(), file);
    done(file);
  }

  protected void progress(int progress, int total) {
  }

  /**
   * A hit needs three things: the ID has a recorded hash, the file exists at the path, and the
   * file's current MD5 is non-empty and equal to that hash. Any exception counts as a miss.
   */
  private static boolean checkCache(String idFile, File file) {
    try {
      if (!MAP_HASH.containsKey(idFile)) {
        return false;
      }
      if (!file.exists()) {
        return false;
      }
      String hash = FileUtils.md5(file);
      return !hash.isEmpty() && hash.equals(MAP_HASH.get(idFile));
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * If hashing fails, no entry is added, so the file is downloaded again next time.
   */
  private static void addCache(String idFile, File file) {
    try {
      MAP_HASH.put(idFile, FileUtils.md5(file));
    } catch (Exception ex) {
    }
  }

  /**
   * Sends the server's error code to the matching hook. onError sits in finally, so it still fires
   * if a hook throws.
   */
  private void error(Pack header) {
    try {
      switch (header.error()) {
        case "file_not_found":
          errorFileNotFound(header.getString("error_msg", ""));
          break;
        case "file_transfer_disabled":
          errorFileTransferDisabled();
          break;
        default:
          error();
      }
    } finally {
      onError();
    }
  }

  /**
   * Runs on every failure path handled in this class, after the specific hook. The anonymous
   * subclasses use it to notify the model.
   */
  protected void onError() {
  }

  /**
   * A connection lost or timed out in the response phase ends as an error reply does.
   */
  @Override
  protected void onError(Exception ex) {
    try {
      error();
    } finally {
      onError();
    }
  }

  abstract public void done(File file);

  abstract public void error();

  abstract public void errorFileNotFound(String msg);

  abstract public void errorSave();

  abstract public void errorFileTransferDisabled();

  abstract public String getID();

  abstract public File getPathToSave();

  abstract public boolean isCancelled();

  /**
   * Shows a waiting dialog while the download runs in an AsyncTask. canceled is a one-element
   * array so the anonymous classes can share it: the back key sets it after confirmation, and
   * response checks it between chunks.
   */
  public static void get(final TCPRequestGetChatFileModel model) {
    final Context context = model.getContext();
    final boolean[] canceled = new boolean[]{false};
    final PopUpWaiting dialog = new PopUpWaiting(context) {

      // Overridden to do nothing, because back-key handling lives in the key listener below.
      @Override
      public void onKeyCodeBackPressed() {
      }
    };
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key event is consumed, and only the key-up of back acts, so the confirmation opens
        // once per press.
        if (event.getAction() != KeyEvent.ACTION_UP) {
          return true;
        }
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            PopUpFactory.cancelDialog(context, new Runnable() {

              @Override
              public void run() {
                canceled[0] = true;
              }
            });
            break;
        }
        return true;
      }
    });
    final TCPRequestGetChatFile tcpRequest = new TCPRequestGetChatFile() {
      // Holds the time of the last dialog update and is used to throttle progress messages.
      private long lastUpdate = 0;

      @Override
      public Context getContext() {
        return context;
      }

      @Override
      public String getID() {
        return model.getID();
      }

      @Override
      public File getPathToSave() {
        return AppMessageUtils.getChatFilePathCache(context);
      }

      @Override
      public boolean isCancelled() {
        return canceled[0];
      }

      @Override
      public void error() {
        PopUpFactory.toast(context, R.string.msg_error_try_again);
      }

      @Override
      public void errorFileNotFound(String msg) {
        PopUpFactory.toast(context, msg == null || msg.trim().isEmpty() ? context.getString(R.string.msg_file_not_found) : msg);
      }

      @Override
      public void errorFileTransferDisabled() {
        PopUpFactory.toast(context, R.string.msg_file_transfer_disabled);
      }

      @Override
      protected void progress(final int progress, final int total) {
        long now = System.currentTimeMillis();
        // Updates less than 100 ms after the previous one are dropped, which limits the dialog to
        // about ten updates per second.
        if ((now - lastUpdate) < 100) {
          return;
        }
        lastUpdate = now;
        Utils.runOnUIThread(new Runnable() {

          @Override
          public void run() {
            dialog.setMessage(context.getString(R.string.word_downloading)
                    + ": " + Utils.getPercentageInt(progress, total) + "%\n" + Utils.kbProgress(progress, total));
          }
        });
      }

      @Override
      public void done(File file) {
        model.onSuccess(file);
      }

      @Override
      protected void onError() {
        model.onError();
      }

      @Override
      public void errorSave() {
        PopUpFactory.toast(context, R.string.msg_error_saving_file);
      }

      @Override
      public void invalidPassword() {
        model.onInvalidPassword();
      }

      @Override
      protected void onFinally() {
        // onFinally runs after every exchange that got connected, whether it succeeded or failed,
        // so the dialog closes there.
        Utils.runOnUIThread(new Runnable() {

          @Override
          public void run() {
            dialog.dismiss();
          }
        });

      }

    };

    dialog.show();
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... voids) {
        try {
          tcpRequest.run(Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, ""));
        } catch (Exception ex) {
          // Exceptions that reach here come from before run's try block, such as a failed connect,
          // so onFinally did not run. This path therefore dismisses the dialog and reports the
          // error itself.
          Utils.runOnUIThread(new Runnable() {

            @Override
            public void run() {
              dialog.dismiss();
            }
          });
          PopUpFactory.toast(context, R.string.msg_error_try_again);
          model.onError();
        }
        return null;
      }
    }.execute();
  }

  /**
   * Runs the same download with no dialog, no cancel and no messages. Server errors still reach
   * the model as onError, and the model also gets onSuccess or onInvalidPassword.
   */
  public static void getWithoutDialog(final TCPRequestGetChatFileModel model) {
    final Context context = model.getContext();
    final TCPRequestGetChatFile tcpRequest = new TCPRequestGetChatFile() {

      @Override
      public Context getContext() {
        return context;
      }

      @Override
      public String getID() {
        return model.getID();
      }

      @Override
      public File getPathToSave() {
        return AppMessageUtils.getChatFilePathCache(context);
      }

      @Override
      public boolean isCancelled() {
        return false;
      }

      @Override
      public void error() {
      }

      @Override
      public void errorFileNotFound(String msg) {
      }

      @Override
      public void errorFileTransferDisabled() {
      }

      @Override
      public void done(File file) {
        model.onSuccess(file);
      }

      @Override
      protected void onError() {
        model.onError();
      }

      @Override
      public void errorSave() {
      }

      @Override
      public void invalidPassword() {
        model.onInvalidPassword();
      }

      @Override
      protected void onFinally() {
      }

    };
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... voids) {
        try {
          tcpRequest.run(Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, ""));
        } catch (Exception ex) {
          model.onError();
        }
        return null;
      }
    }.execute();

  }
}
