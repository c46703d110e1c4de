/*
 * Singleton SOAP client for the desktop program's web service. Each public call goes through one
 * of two private helpers. A helper builds a request named after the remote method, adds the
 * arguments as arg0, arg1 and so on, and posts it to the address taken from WebServiceUtils. The
 * public wrappers differ only in remote method name and timeout. Every helper outcome updates the
 * shared static connected flag and ends in a returned value or ConnectionFailedException.
 * testConnection probes the service through webService, and outdatedWB only shows a dialog.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.FixedHttpTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HolyricsWS implements IHolyricsWS {

    /**
     * Created lazily by getInstance and kept for the life of the process, holding the application
     * context rather than the caller's.
     */
    private static HolyricsWS instance;
    private static final String NAMESPACE = "http://webservice.holyrics.prirotia.com/";
    private Context context;
    /**
     * Reflects only the outcome of the most recent call made from any thread, and is read by
     * isConnected.
     */
    private static boolean connected;

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static HolyricsWS getInstance(Context context) {
        if (instance == null) {
            instance = new HolyricsWS(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isConnected() {
        return connected;
    }

    private HolyricsWS(Context context) {
        this.context = context;
    }

    /**
     * A new envelope for every call, so calls running at the same time never share one. The
     * Bible service's calls take theirs from here too.
     */
    static SoapSerializationEnvelope getSerial() {
        SoapSerializationEnvelope serial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        serial.implicitTypes = true;
        return serial;
    }

    private static String getURL(Context context) throws ConnectionFailedException {
        return "http://" + WebServiceUtils.getIp(context) + ":" + WebServiceUtils.getPortHolyrics(context) + "/holyricsWS";
    }

    /**
     * Makes two attempts, each with a 6000 ms timeout, and ignores the reply. Every exception is
     * swallowed, so the caller only sees ConnectionFailedException after both attempts fail.
     */
    private void staticVoidCall(String methodName, Object... args) throws ConnectionFailedException {
        for (int i = 1; i <= 2; i++) {
            try {
                SoapObject request = new SoapObject(NAMESPACE, methodName);
                SoapSerializationEnvelope serial = getSerial();
                serial.setOutputSoapObject(request);
                for (int j = 0; j < args.length; j++) {
                    // Parameters are positional, so the order of args must match the remote
                    // method's signature.
                    request.addProperty("arg" + j, args[j]);
                }
                // The SOAP action is the namespace plus the method name, wrapped in literal double
                // quotes.
                new HttpTransportSE(getURL(context), 6000).call("\"" + NAMESPACE + methodName + "\"", serial);
                connected = true;
                return;
            } catch (Exception e) {
            }
        }
        connected = false;
        throw new ConnectionFailedException();
    }

    /**
     * The caller picks the timeout, and the reply is returned as text. A timeout above 4000 ms
     * gets only one attempt, so getSharedFiles waits at most about 20000 ms rather than 40000. A
     * timeout of 4000 ms or less is retried once, so changeRemoteControlIndex can take up to 8000
     * ms.
     */
    private String staticReturnCall(String methodName, int timeout, Object... args) throws ConnectionFailedException {
        for (int i = 1; i <= 2; i++) {
            try {
                SoapSerializationEnvelope serial = getSerial();
                SoapObject request = new SoapObject(NAMESPACE, methodName);
                serial.setOutputSoapObject(request);
                for (int j = 0; j < args.length; j++) {
                    request.addProperty("arg" + j, args[j]);
                }
                new FixedHttpTransportSE(getURL(context), timeout).call("\"" + NAMESPACE + methodName + "\"", serial);
                connected = true;
                // A null response makes toString throw, and the catch counts that as a failed
                // attempt.
                return serial.getResponse().toString();
            } catch (Exception e) {
                if (timeout > 4000) {
                    connected = false;
                    throw new ConnectionFailedException();
                }
            }
        }
        connected = false;
        throw new ConnectionFailedException();
    }

    @Override
    public String getSharedFiles(String json) throws ConnectionFailedException {
        return staticReturnCall("getSharedFiles", 20000, json);
    }

    /**
     * Calls the same remote method as getSharedFiles, but the 5000 ms timeout still exceeds 4000,
     * so there is no retry.
     */
    public String getSharedFilesFast(String json) throws ConnectionFailedException {
        return staticReturnCall("getSharedFiles", 5000, json);
    }

    @Override
    public String sendSharedFiles(String json) throws ConnectionFailedException {
        return staticReturnCall("sendSharedFiles", 10000, json);
    }

    @Override
    public String initRemoteControl(String json) throws ConnectionFailedException {
        return staticReturnCall("initRemoteControl", 8000, json);
    }

    @Override
    public String changeRemoteControlIndex(String json) throws ConnectionFailedException {
        return staticReturnCall("changeRemoteControlIndex", 4000, json);
    }

    /**
     * Uses a 1000 ms timeout with one retry, so a failure is reported within about two seconds.
     */
    public String changeRemoteControlIndex_fastTest(String json) throws ConnectionFailedException {
        return staticReturnCall("changeRemoteControlIndex", 1000, json);
    }

    @Override
    public String getStreaming(String json) throws ConnectionFailedException {
        return staticReturnCall("getStreaming", 2000, json);
    }

    @Override
    public String getPlaylist(String json) throws ConnectionFailedException {
        return staticReturnCall("getPlaylist", 3000, json);
    }

    @Override
    public String webService(String json, int timeout) throws ConnectionFailedException {
        // Whether a retry happens depends on the timeout the caller passes in.
        return staticReturnCall("webService", timeout, json);
    }

    /**
     * Shows a dialog that cannot be cancelled, so the callback, when one is given, runs only after
     * OK is pressed.
     */
    public static void outdatedWB(Context context, final Runnable callback) {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run();
                }
            }
        };
        new AlertDialog.Builder(context)
                .setMessage(R.string.msg_webservice_outdated_program)
                .setCancelable(false)
                .setPositiveButton(R.string.word_ok, ok)
                .show();
    }

    /**
     * Returns true only when webService returns normally. The 4000 ms timeout allows two attempts,
     * and the call also updates connected.
     */
    public static boolean testConnection(Context context) {
        try {
            Pack pack = Pack.create().put("request", "testConnection");
            getInstance(context).webService(pack.toJSon(), 4000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
