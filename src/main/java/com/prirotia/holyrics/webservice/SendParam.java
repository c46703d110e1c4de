/*
 * Abstract request descriptor. Subclasses supply the Pack, Context, password type and timeout, and
 * handle a reply, an error string and a retry. getDelayPopup defaults to 500 and onError does
 * nothing.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.webservice.WebServiceUtils.EnumPasswordType;

public abstract class SendParam {
    
    public abstract Pack getPack();
    
    public abstract Context getContext();
    
    public abstract EnumPasswordType getPasswordType();
    
    public abstract void repeat();
    
    public abstract void response(Pack response);
    
    public abstract void error(String error);
    
    public abstract int getTimeOut();
    
    public int getDelayPopup() {
        return 500;
    }
    
    public void onError() { }
    
}
