/*
 * Gives chat requests a password read from the registered bytes stored for the current chat
 * server. It also offers a dialog that asks the user to register when that password is rejected.
 */
package com.prirotia.holyrics.util.tcprequest;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.ResultActivity;
import com.prirotia.holyrics.model.pojo.ChatServerInfo;
import com.prirotia.holyrics.model.pojo.RegisterBytesChat;
import com.prirotia.holyrics.model.pojo.RegisterBytesUtils;
import com.prirotia.holyrics.util.Utils;

public abstract class TCPRequestChatDefault extends TCPRequestModel {

  abstract public Context getContext();

  @Override
  protected byte[] getPwd() {
    // The bytes are looked up by the chat server's register-bytes ID under the "chat" type.
    // TCPRequestModel.run XORs the server's challenge with them.
    return RegisterBytesUtils.getBytes(getContext(), getChatRegisterBytesID(), "chat");
  }

  public String getChatRegisterBytesID() {
    return ChatServerInfo.get().getRegisterBytesID();
  }

  public static void showInvalidPasswordPopup(final Context context) {
    new AlertDialog.Builder(context)
        .setTitle("Chat")
        .setMessage(context.getString(R.string.msg_need_register_app_pc)
                + "\n\n" + context.getString(R.string.msg_qrcode_chat_user_register_tooltip))
        .setNegativeButton(R.string.word_cancel, null)
        .setPositiveButton(R.string.word_register, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface di, int i) {
            // Tapping register starts the register-bytes flow for chat through ResultActivity.
            ResultActivity.registerBytesCall(context, new RegisterBytesChat(context));
          }
        }).show();
  }

  /**
   * Posts the dialog to the UI thread, so this can be called from a network worker thread.
   */
  public static void showInvalidPasswordPopupUIThread(final Context context) {
    Utils.runOnUIThread(new Runnable() {

      @Override
      public void run() {
        showInvalidPasswordPopup(context);
      }

    });
  }

}
