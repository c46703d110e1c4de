/*
 * Sends remote-control commands for a Bible view to a SOAP endpoint whose host and port come from
 * WebServiceUtils. Each public method hands a method name, a timeout and positional arguments to
 * staticReturnCall or staticVoidCall. Those build a SoapObject, post it with HttpTransportSE and
 * turn every failure except InvalidKeyException into ConnectionFailedException. Before sending,
 * checkKey decides whether the call is authorized, calling connect at most once a minute and
 * caching the server's software version. That cached version decides how verse numbers are
 * encoded.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;

import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.Utils;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RemoteControlBibleWS implements IRemoteControlBibleWS {

    private Context context;
    private static final String NAMESPACE = "http://webservice.holyrics.prirotia.com/";
    /**
     * Lazily created singleton returned by getInstance.
     */
    private static RemoteControlBibleWS instance;
    /**
     * Time in milliseconds of the last successful connect. It is reset to 0 whenever
     * AppAccess.isAuthBible holds, so the next fallback check reconnects at once.
     */
    private static long lastConnect;
    /**
     * Throttles the version refresh in the isAuthBible branch of checkKey to one per 60 000 ms.
     */
    private static long lastGetSoftwareVersion;

    /**
     * Synchronized so concurrent first calls create only one instance. It keeps the application
     * context rather than the caller's context.
     */
    public static synchronized RemoteControlBibleWS getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteControlBibleWS(context.getApplicationContext());
        }
        return instance;
    }

    private RemoteControlBibleWS(Context context) {
        this.context = context;
    }

    private static String getURL(Context context) throws ConnectionFailedException {
        return "http://" + WebServiceUtils.getIp(context) + ":" + WebServiceUtils.getPortBible(context) + "/remoteControlBibleWS";
    }

    /**
     * Não Retorna String.
     */
    private void staticVoidCall(String method, int timeout, Object... args) throws ConnectionFailedException, InvalidKeyException {
        try {
            checkKey();
            SoapObject request = new SoapObject(NAMESPACE, method);
            SoapSerializationEnvelope serial = HolyricsWS.getSerial();
            serial.setOutputSoapObject(request);
            for (int i = 0; i < args.length; i++) {
                // Arguments are named arg0, arg1… in call order, so the argument order in each
                // public method is what the server receives.
                request.addProperty("arg" + i, args[i]);
            }
            HttpTransportSE transport = new HttpTransportSE(getURL(context), timeout);
            // The SOAP action is the namespace plus the method name, wrapped in literal double
            // quotes.
            transport.call("\"" + NAMESPACE + method + "\"", serial);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionFailedException();
        }
    }

    /**
     * Retorna String.
     */
    private String staticReturnCall(String method, int timeout, Object... args) throws ConnectionFailedException, InvalidKeyException {
        try {
            if (!method.contains("getMapChaptersAndVerses")) { // getMapChaptersAndVerses dispensa a verificação da chave.
                checkKey();
            }
            SoapObject request = new SoapObject(NAMESPACE, method);
            SoapSerializationEnvelope serial = HolyricsWS.getSerial();
            serial.setOutputSoapObject(request);
            for (int i = 0; i < args.length; i++) {
                request.addProperty("arg" + i, args[i]);
            }
            HttpTransportSE transport = new HttpTransportSE(getURL(context), timeout);
            transport.call("\"" + NAMESPACE + method + "\"", serial);
            return serial.getResponse().toString();
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionFailedException();
        }
    }

    private void checkKey() throws InvalidKeyException, ConnectionFailedException {
        if (AppAccess.isAuthBible()) {
            lastConnect = 0;
            // Within the 60-second window the cached version is kept and AppAccess is not asked
            // again.
            if (Utils.timeElapsed(lastGetSoftwareVersion) > 60_000) {
                lastGetSoftwareVersion = System.currentTimeMillis();
                String versao = AppAccess.getHolyricsVersion();
                if (versao != null && !versao.isEmpty()) {
                    BibleUtils.setSoftwareVersion(versao);
                }
            }
        } else if (AppAccess.containsToken()) {
            throw new InvalidKeyException();
        } else {
            // After a successful connect, calls in the next 60 000 ms skip the server check
            // entirely. A false answer from connect raises InvalidKeyException, while network
            // errors in connect propagate as ConnectionFailedException.
            if (Utils.timeElapsed(lastConnect) >= 60_000) {
                if (connect()) {
                    lastConnect = System.currentTimeMillis();
                    BibleUtils.setSoftwareVersion(getSoftwareVersion());
                } else {
                    throw new InvalidKeyException();
                }
            }
        }
    }

    private boolean connect() throws ConnectionFailedException {
        try {
            String method = "connect";
            SoapObject request = new SoapObject(NAMESPACE, method);
            SoapSerializationEnvelope serial = HolyricsWS.getSerial();
            serial.setOutputSoapObject(request);
            // The stored remote-control key is sent as arg0, defaulting to an empty string; the
            // call uses a short 2000 ms timeout.
            request.addProperty("arg0", Utils.EnumKeyList.REMOTE_CONTROL_BIBLE_KEY.getKey(context, ""));
            HttpTransportSE transport = new HttpTransportSE(getURL(context), 2000);
            transport.call("\"" + NAMESPACE + method + "\"", serial);
            return Boolean.parseBoolean(serial.getResponse().toString());
        } catch (Exception ex) {
            throw new ConnectionFailedException();
        }
    }

    private String getSoftwareVersion() {
        String versao = "";
        try {
            String method = "webService";
            SoapObject request = new SoapObject(NAMESPACE, method);
            SoapSerializationEnvelope serial = HolyricsWS.getSerial();
            serial.setOutputSoapObject(request);
            // Asks the generic webService endpoint for the version through a JSON request map.
            request.addProperty("arg0", "{\"map\":{\"request\":\"getHolyricsVersion\",\"key_ok\":\"true\",\"key_error\":\"\"}}");
            HttpTransportSE transport = new HttpTransportSE(getURL(context), 2000);
            transport.call("\"" + NAMESPACE + method + "\"", serial);
            String result = serial.getResponse().toString();
            String key = "\"version\":\"";
            // Takes the text after the "version":" marker up to the next quote. For example,
            // {"version":"2.6.0"} gives 2.6.0, and a response without the marker gives an empty
            // string.
            int ini = result.indexOf(key);
            if (ini < 0) {
                return "";
            } else {
                ini += key.length();
                int end = result.indexOf('"', ini+1);
                versao = result.substring(ini, end);
            }
        } catch (Exception ex) {
        }
        return versao;
    }

    @Override
    public String getMapChaptersAndVerses() throws ConnectionFailedException, InvalidKeyException {
        // The only call that skips checkKey, as the condition in staticReturnCall shows.
        return staticReturnCall("getMapChaptersAndVerses", 6000);
    }

    @Override
    public String goTo(int book, int chapter, int verse, int version) throws ConnectionFailedException, InvalidKeyException {
        // The verse argument may carry the translation index too; see mergeVerseAndIndex.
        return staticReturnCall("goTo", 6000, book, chapter, mergeVerseAndIndex(verse, version));
    }

    @Override
    public String getCurrentID_VersePreviousAndNextVerse() throws ConnectionFailedException, InvalidKeyException {
        return staticReturnCall("getCurrentID_VersePreviousAndNextVerse", 6000);
    }

    @Override
    public String show(int book, int chapter, int verse, int version) throws ConnectionFailedException, InvalidKeyException {
        return staticReturnCall("show", 6000, book, chapter, mergeVerseAndIndex(verse, version));
    }

    @Override
    public void exit() throws ConnectionFailedException, InvalidKeyException {
        staticVoidCall("exit", 6000);
    }

    @Override
    public String next(int book, int chapter, int verse, int version, boolean onAir) throws ConnectionFailedException, InvalidKeyException {
        // onAir travels as arg3, after the packed verse.
        return staticReturnCall("next", 6000, book, chapter, mergeVerseAndIndex(verse, version), onAir);
    }

    @Override
    public String previous(int book, int chapter, int verse, int version, boolean onAir) throws ConnectionFailedException, InvalidKeyException {
        return staticReturnCall("previous", 6000, book, chapter, mergeVerseAndIndex(verse, version), onAir);
    }

    @Override
    public String webService(String key, int timeout) throws ConnectionFailedException, InvalidKeyException {
        return staticReturnCall("webService", timeout, key);
    }

    @Override
    public String ws(String key, int timeout) throws ConnectionFailedException, InvalidKeyException {
        return staticReturnCall("ws", timeout, key);
    }

    @Override
    public String searchVerse(String value) throws ConnectionFailedException, InvalidKeyException {
        // Uses a longer 12-second timeout than the 6-second navigation calls.
        return staticReturnCall("searchVerse", 12_000, value);
    }

    /**
     * On server version 2.6.0 or later, the translation index goes in the thousands. For example,
     * verse 5 with version 0 becomes 5 + 1 × 1000 = 1005, and with version 2 it becomes 3005.
     * Older servers receive the bare verse 5.
     */
    private static int mergeVerseAndIndex(int verse, int version) {
        return BibleUtils.isSoftwareVersionV2_6_0_orMore() ? (verse + (version + 1) * 1000) : verse;
    }
}
