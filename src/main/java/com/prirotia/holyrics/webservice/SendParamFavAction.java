/*
 * Sends a favoriteAction request for the stored id under the CONTROL_MEDIA password with a timeout
 * of 4000. Any reply toasts done. Only not_found, compared without case, produces an
 * item-not-found toast, and other errors are silent. repeat is left abstract.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.webservice.WebServiceUtils.EnumPasswordType;

public abstract class SendParamFavAction extends SendParam {

    private final Context context;
    private final String id;

    public SendParamFavAction(Context context, String id) {
        this.context = context;
        this.id = id;
    }
    
    @Override
    public Context getContext() {
        return context;
    }
    
    @Override
    public Pack getPack() {
        return Pack.create()
                .put("request", "favoriteAction")
                .put("id", id);
    }
    
    @Override
    public EnumPasswordType getPasswordType() {
        return EnumPasswordType.CONTROL_MEDIA;
    }
    
    @Override
    public void response(Pack pResponse) {  
        PopUpFactory.toast(context, R.string.word_done);
    }
    
    @Override
    public void error(String error) {
        if ("not_found".equalsIgnoreCase(error)) {
            PopUpFactory.toast(context, R.string.msg_item_not_found);
        }
    }
    
    @Override
    public int getTimeOut() {
        return 4000;
    }
    
}
