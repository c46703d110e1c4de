/*
 * Registration model of type "app_remote_control". Its prompt names the menu path in the Holyrics
 * PC program where the user finds the setting. fillToSend puts this app's id, key and username
 * into JSON, encrypts it with the hex form of the given bytes as the key, and adds the Base64
 * result and the encryption type name to the Pack.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.SecurityCompatApp;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.Pack;

public class RegisterDeviceModel implements RegisterBytesModel {
    
    private Context context;
    
    public RegisterDeviceModel(Context context) {
        this.context = context;
    }
    
    @Override
    public String getPrompt() {
        // Builds a path of the form "File > Settings" from localized words and ends with a newline
        // and a space.
        return "Holyrics PC\nMenu: "
                + context.getString(R.string.word_file)
                + " > "
                + context.getString(R.string.word_settings)
                + "\n ";
    }
    
    @Override
    public void fillToSend(Pack pack, byte[] bytes) {
        // encrypted_param -> encrypt(json(id, key, username))
        final String enc_type = SecurityCompatApp.getDefaultTypeCompatApp();
        // The pack from create() here is only a JSON builder. Its text is what gets encrypted, and
        // only the caller's pack is sent on.
        String encrypted_param = Pack.create().put("id", AppAccess.getID(context)).put("key", AppAccess.getKey(context)).put("username", Utils.getUsername(context)).toJSon();
        String key = Utils.toHex(bytes);
        // If encryption or encoding throws, neither field is added and the pack goes out without
        // them.
        try {
            byte[] encrypted = SecurityCompatApp.encrypt(encrypted_param, key, enc_type);
            String b64 = Utils.bytesToBase64(encrypted);
            pack.put("encrypted_param", b64);
            pack.put("encrypted_param_enc_type", enc_type);
        } catch (Exception ex) {
        }
    }
    
    @Override
    public void callback(byte[] bytes, Pack result) {
    }
    
    @Override
    public String getType() {
        return "app_remote_control";
    }
    
}
