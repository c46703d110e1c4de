/*
 * Request that starts the automatic presentation file with the given name, using the CONTROL_MEDIA
 * password and a timeout of 4000. A retry executes the same request again. On success it opens the
 * player screen or shows a toast, and only not_found errors are shown.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.AutomaticPresentationPlayerActivity;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.webservice.WebServiceUtils.EnumPasswordType;

public class SendParamPlayback extends SendParamRunnable {
    
    private final String name;

    public SendParamPlayback(Context context, String name) {
        super(context);
        this.name = name;
    }
    
    @Override
    public Pack getPack() {
        return Pack.create(true)
                .put("request", "automaticPresentation")
                .put("id", name + (name.endsWith(".ap") ? "" : ".ap"));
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
        // When AppAccess.minVerRequired(2, 21, 0) holds, the player activity opens. Otherwise only
        // the success toast is shown.
        if (AppAccess.minVerRequired(2, 21, 0)) {
            AutomaticPresentationPlayerActivity.open(getContext());
        } else {
            PopUpFactory.toast(context, R.string.msg_executed_successfully);
        }
    }
    
    @Override
    public void error(String error) {
        switch (error) {
            case "not_found":
                PopUpFactory.toast(context, R.string.msg_file_not_found);
                break;
        }
    }
    
    @Override
    public int getTimeOut() {
        return 4000;
    }
	
}
