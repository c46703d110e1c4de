/*
 * Registration model of type "chat" that only supplies its prompt from a string resource. Its
 * fillToSend and callback do nothing, so the outgoing Pack carries nothing from the bytes and
 * replies are ignored.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.webservice.Pack;

public class RegisterBytesChat implements RegisterBytesModel {
    
    private Context context;
    
    public RegisterBytesChat(Context context) {
        this.context = context;
    }
    
    @Override
    public String getPrompt() {
        return context.getString(R.string.msg_qrcode_chat_user_register_tooltip);
    }
    
    @Override
    public void fillToSend(Pack pack, byte[] bytes) {
    }
    
    @Override
    public void callback(byte[] bytes, Pack result) {
    }
    
    @Override
    public String getType() {
        return "chat";
    }
    
}
