/*
 * Callbacks through which a caller supplies the context and file ID and then receives the outcome
 * of the download.
 */
package com.prirotia.holyrics.util.tcprequest;

import android.content.Context;

import java.io.File;

public interface TCPRequestGetChatFileModel {

  public Context getContext();

  public String getID();

  public void onSuccess(File file);

  public void onError();

  public void onInvalidPassword();
}
