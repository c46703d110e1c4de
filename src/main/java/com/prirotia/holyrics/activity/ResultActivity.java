/*
 * Runs a helper activity that launches a QR scan and passes the result to a callback registered in
 * a static map keyed by a long id. start stores the callback under a free id, puts that id and the
 * request type into the intent extras, and starts the activity. onCreate takes the callback out of
 * the map and starts the scan for the register-bytes type, and onActivityResult finishes and hands
 * the result intent to the callback. registerBytesCall builds such a callback: it parses the
 * scanned JSON, sends a checksum of the decoded bytes to the server, and stores those bytes
 * combined with the server's reply.
 */
package com.prirotia.holyrics.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.RegisterBytesModel;
import com.prirotia.holyrics.model.pojo.RegisterBytesUtils;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.ChecksumUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultActivity extends DefaultActivity {
    
    /**
     * Request type passed in the "type" extra; it is the only type onCreate acts on.
     */
    public static final int REQUEST_CODE_REGISTER_BYTES_DEFAULT = 100;

    /**
     * Static, so entries outlive any single activity instance. An entry leaves the map when
     * onCreate takes it, or when start finds it more than 5 minutes from the current time.
     */
    private static final Map<Long, Consumer<Intent>> MAP_CALLBACK = new HashMap<>(8);

    /**
     * Lets a caller add extras to the intent before it is started through fillExtras, and receive
     * the scanner's result intent through callback.
     */
    public abstract static class AResultActivity {

        public void fillExtras(Intent itn) {
        }

        public abstract void callback(Intent data);

    }

    /**
     * Callback for this instance; it is null when the map held no entry for the id.
     */
    private Consumer<Intent> callback;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_icon);
        try {
            Intent itn = getIntent();
            long callbackId = itn.getLongExtra("callback_id", -1);
            // The entry is removed right after it is read, so a second activity started with the
            // same id finds nothing.
            callback = MAP_CALLBACK.get(callbackId);
            MAP_CALLBACK.remove(callbackId);
            int type = itn.getIntExtra("type", -1);
            switch (type) {
                case REQUEST_CODE_REGISTER_BYTES_DEFAULT:
                    registerBytes(itn);
                    break;
            }
        } catch (Exception e) {
            // Any failure during setup closes the activity.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (callback != null) {
                    // finish is requested before the callback runs; the callback works with the
                    // caller's Context, not with this activity.
                    finish();
                    callback.accept(data);
                }
            } else {
                // A cancelled scan or any other non-OK result closes the activity without calling
                // back.
                finish();
            }
        } catch (Exception e) {
        }
    }

    public static void start(Context ctx, int requestCode, AResultActivity m) {
        Intent itn = new Intent(ctx, ResultActivity.class);
        itn.putExtra("type", requestCode);
        // The id starts at the current time in ms and moves up until it is free. For example, if
        // 1000 is taken, 1001 is used.
        long l = System.currentTimeMillis();
        long l2 = l;
        while (MAP_CALLBACK.containsKey(l2)) {
            l2++;
        }
        itn.putExtra("callback_id", l2);
        m.fillExtras(itn);
        MAP_CALLBACK.put(l2, new Consumer<Intent>() {
            @Override
            public void accept(Intent data) {
                m.callback(data);
            }
        });

        // Keys are copied first so that entries can be removed while iterating. An entry more than
        // 5 * 60 * 1000 = 300000 ms from l is dropped; for example, an id 400000 ms older than now
        // goes.
        List<Long> lst = new ArrayList<>(MAP_CALLBACK.keySet());
        for (Long x : lst) {
            if (Math.abs(l - x) > 5 * 60 * 1000) { // > 5 minutos
                MAP_CALLBACK.remove(x);
            }
        }

        ctx.startActivity(itn);
    }
    
    /**
     * Sets up a ZXing scan for QR codes only, using the "prompt" extra (empty if absent), camera
     * 0, no beep, no saved image and locked orientation. The scan's result comes back to
     * onActivityResult.
     */
    private void registerBytes(Intent data) {
        try {
            IntentIntegrator ii = new IntentIntegrator(this);
            ii.setDesiredBarcodeFormats("QR_CODE");
            ii.setPrompt(StringUtils.notNull(data.getStringExtra("prompt")));
            ii.setCameraId(0);
            ii.setBeepEnabled(false);
            ii.setBarcodeImageEnabled(false);
            ii.setOrientationLocked(true);
            ii.initiateScan();
        } catch (Exception e) {
            PopUpFactory.toast(this, R.string.msg_error_in_request_try_again);
            finish();
        }
    }

    public static void registerBytesCall(final Context ctx, final RegisterBytesModel model) {
        start(ctx, REQUEST_CODE_REGISTER_BYTES_DEFAULT, new ResultActivity.AResultActivity() {
            @Override
            public void callback(final Intent data) {
                Runnable error = new Runnable() {
                    @Override
                    public void run() {
                        PopUpFactory.msg(ctx, R.string.msg_error_in_request_try_again);
                    }
                };
                // RESULT_OK is passed because onActivityResult only calls back on an OK result.
                IntentResult result = IntentIntegrator.parseActivityResult(Activity.RESULT_OK, data);
                String contents = result.getContents();
                if (contents == null || contents.isEmpty()) {
                    error.run();
                    return;
                }
                String registerBytesIdLocal;
                try {
                    // The scan must be a JSON object with a string "security"; a missing key or
                    // invalid JSON ends in the catch and shows the error.
                    JsonObject obj = Values.fromJson(contents, JsonObject.class);
                    registerBytesIdLocal = obj.get("security").getAsString();
                } catch (Exception e) {
                    error.run();
                    return;
                }
                final byte[] bytesQRCode = Utils.hexToBytes(registerBytesIdLocal);
                final PopUpWaitingDelay dailog = new PopUpWaitingDelay(ctx, 0L);
                dailog.show();
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        try {
                            // The server gets the request name, the model's type and a checksum of
                            // the scanned bytes; fillToSend may add more fields.
                            Pack p = Pack.create().
                                    put("request", "registerSecurityBytes").
                                    put("type", model.getType()).
                                    put("security_checksum", ChecksumUtils.get(bytesQRCode));
                            model.fillToSend(p, bytesQRCode);
                            // Timeout is 3000 ms.
                            return HolyricsWS.getInstance(ctx).webService(p.toJSon(), 3000);
                        } catch (ConnectionFailedException e) {
                            return Pack.create(false, "failed").toJSon();
                        } catch (Exception e) {
                            return Pack.create(false, "exception").toJSon();
                        }
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        super.onPostExecute(response);
                        dailog.dismiss();
                        try {
                            final Pack result = Pack.create(response);
                            if (!result.isOk()) {
                                // On "failed", a retry reruns this callback with the same scan
                                // data, which sends the request again without rescanning.
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback(data);
                                    }
                                };
                                switch (result.error()) {
                                    case "failed":
                                        WebServiceUtils.holyricsNotFound(ctx, task);
                                        break;
                                    default:
                                        error.run();
                                }
                            } else {
                                // A false "wb" flag shows the outdated-server notice and nothing
                                // is stored.
                                if (!result.getBoolean("wb")) {
                                    HolyricsWS.outdatedWB(ctx, null);
                                } else {
                                    String registerBytesIdRemote = result.getString("register-bytes-id", "");
                                    String security = result.getString("security", "");
                                    byte[] bytesRemote = Utils.hexToBytes(security);
                                    // The scanned bytes are combined with the server's bytes
                                    // through applyXor. bytesQRCode is then stored under the
                                    // server's register-bytes id and the model's type, and passed
                                    // to the model's callback.
                                    ArrayUtils.applyXor(bytesQRCode, bytesRemote);
                                    RegisterBytesUtils.setBytes(ctx, registerBytesIdRemote, model.getType(), bytesQRCode);
                                    PopUpFactory.toast(ctx, R.string.word_done);
                                    model.callback(bytesQRCode, result);
                                }
                            }
                        } catch (Exception e) {
                            // A reply that cannot be parsed or read shows the generic error
                            // message.
                            error.run();
                        }
                    }

                }.execute();
            }

            @Override
            public void fillExtras(Intent itn) {
                itn.putExtra("prompt", model.getPrompt());
            }

        });
    }
    
}
