/*
 * Tests whether the registered bytes for a given type are accepted by the server. An accepted
 * password leads into response, which reports success. A rejected one goes to invalidPassword,
 * which is left to subclasses.
 */
package com.prirotia.holyrics.util.tcprequest;

import android.content.Context;
import android.os.AsyncTask;

import com.prirotia.holyrics.model.pojo.RegisterBytesUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Abstract Class utilizada para testar a conexão
 */
public abstract class TCPRequestRegisterBytesTestConnection extends TCPRequestModel {

  abstract public Context getContext();

  abstract public String getType();

  abstract public void success();

  abstract public void error();

  abstract public String getRegisterBytesID();

  @Override
  protected byte[] getPwd() {
    return RegisterBytesUtils.getBytes(getContext(), getRegisterBytesID(), getType());
  }

  public void runAsync(final String ip) {
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... voids) {
        try {
          // Only exceptions thrown out of run, such as a failed connect, reach error. Failures
          // inside the exchange go to onError, which this class does not override.
          run(ip);
        } catch (Exception ex) {
          error();
        }
        return null;
      }

    }.execute();
  }

  @Override
  public String getParams() {
    return "{\"map\":{\"key_ok\":\"true\",\"request_type\":\"register_bytes_test_connection\",\"type\":\"" + getType()
            + "\",\"key_error\":\"\"}}";
  }

  @Override
  public void response(DataInputStream in, DataOutputStream out) throws Exception {
    success();
  }
  
  @Override
  protected int getConnectionTimeout() {
    // Half a second, which is shorter than the base one-second connect timeout.
    return 500;
  }
}
