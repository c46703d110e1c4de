/*
 * Holds the same request callbacks as SendParam but has no password type and does not extend it.
 * getDelayPopup defaults to 500 and onError does nothing.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

public abstract class SendParamBible {
	
	public abstract Pack getPack();
	
	public abstract Context getContext();
		
	public abstract void repeat();
	
	public abstract void response(Pack response);
	
	public abstract void error(String error);
	
	public abstract int getTimeOut();

	public int getDelayPopup() {
		return 500;
	}
	
	public void onError() { }
	
}
