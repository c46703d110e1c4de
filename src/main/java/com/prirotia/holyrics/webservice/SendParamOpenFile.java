/*
 * Request that asks the host to open the file at filePath, under the CONTROL_MEDIA password with a
 * timeout of 4000. A retry simply executes the request again. On success, a path ending in .ppt or
 * .pptx in any letter case switches the app's navigation to the presentation screen, while any
 * other file toasts success.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.webservice.WebServiceUtils.EnumPasswordType;

public class SendParamOpenFile extends SendParamRunnable {
    
    private final String filePath;

    public SendParamOpenFile(Context context, String filePath) {
        super(context);
        this.filePath = filePath;
    }
    
    @Override
    public Pack getPack() {
        return Pack.create(true)
                .put("request", "openFile")
                .put("file", filePath);
    }
    
    @Override
    public EnumPasswordType getPasswordType() {
        return EnumPasswordType.CONTROL_MEDIA;
    }
    
    @Override
    public void repeat() {
        execute();
    }
    
    @Override
    public void response(Pack pResponse) {
        if (filePath.toLowerCase().endsWith(".ppt") || filePath.toLowerCase().endsWith(".pptx")) {
            MainActivity.setNavMenu(context, R.id.nav_presentation);
        } else {
            PopUpFactory.toast(context, R.string.msg_executed_successfully);
        }
    }
    
    @Override
    public void error(String error) {
        // Only not_found and invalid_file get their own toasts. Any other error shows nothing.
        switch (error) {
            case "not_found":
                PopUpFactory.toast(context, R.string.msg_file_not_found);
                break;
            case "invalid_file":
                PopUpFactory.toast(context, R.string.msg_invalid_file);
                break;
        }
    }
    
    @Override
    public int getTimeOut() {
        return 4000;
    }
	
}
