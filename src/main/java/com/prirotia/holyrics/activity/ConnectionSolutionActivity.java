/*
 * Diagnoses why the app cannot reach the desktop server, using a QR code that carries JSON with a
 * Windows flag ("is_win"), a default IP with mask ("ip_default") and a newline-separated list of
 * other IPs ("ip_list"). After a successful scan, a background task checks Wi-Fi, resets UDP
 * discovery to automatic and runs a broadcast search. It then saves the default IP as the web
 * service address and tests the web service, the WSDL and ping in that order, stopping at the
 * first step that settles the case. Each outcome becomes a Result whose user message replaces the
 * tooltip text once the waiting popup closes.
 */
package com.prirotia.holyrics.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.IP;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.ConnectionSolutionUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.holyrics.webservice.HolyricsWS;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ConnectionSolutionActivity extends DefaultActivity implements View.OnClickListener {

    /**
     * Passed to the scanner and matched in onActivityResult, so results coming back from any other
     * activity are ignored.
     */
    public final static int REQUEST_CODE_QR_CODE = 888;

    private Button buttonScanQRCode;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed on, so nothing is restored on recreation and the screen
        // starts again from the tooltip text.
        super.onCreate(null);
        setContentView(R.layout.activity_connection_solution);
        textView = (TextView) findViewById(R.id.textView);
        buttonScanQRCode = (Button) findViewById(R.id.buttonScanQRCode);
        init();
    }

    private void init() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The toolbar arrow closes this screen directly.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        textView.setText(getString(R.string.msg_qrcode_connection_solution_tooltip));
        buttonScanQRCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == buttonScanQRCode) {
            scanQRCodeAction();
        }
    }

    /**
     * Limits the scanner to QR codes on camera 0, with no beep, no saved barcode image and a
     * locked orientation; if starting the scan throws, only a toast is shown.
     */
    private void scanQRCodeAction() {
        try {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt(getString(R.string.msg_qrcode_connection_solution_tooltip));
            integrator.setCameraId(0);
            integrator.setRequestCode(REQUEST_CODE_QR_CODE);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(false);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
        } catch (Exception ex) {
            PopUpFactory.toast(this, R.string.msg_error_in_request_try_again);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_QR_CODE) {
            qrCodeResult(resultCode, intent);
        }
    }

    private void qrCodeResult(int resultCode, Intent intent) {
        // A cancelled or failed scan leaves the current text as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            // Null contents, invalid JSON or a missing key all throw here and reach the outer
            // catch, which shows a toast before any popup is opened.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
            String content = scanResult.getContents();

            JsonObject qrCodeJson = Values.fromJson(content, JsonObject.class);

            final boolean isWin = qrCodeJson.get("is_win").getAsBoolean();
            final IP ipDefault = IP.parseIPAndMask(qrCodeJson.get("ip_default").getAsString());
            final List<IP> ipList = new ArrayList<>();
            // Blank rows are skipped, so a value such as "A\n\nB\n" yields exactly two entries, A
            // and B.
            for (String row : qrCodeJson.get("ip_list").getAsString().split("\n")) {
                if (!row.isEmpty()) {
                    ipList.add(IP.parseIPAndMask(row));
                }
            }

            // The popup is shown on the UI thread before the task starts and is dismissed in
            // onPostExecute, whatever result the task returns.
            final PopUpWaitingDelay popup = new PopUpWaitingDelay(this, 0);
            popup.show();
            AsyncTask<Void, Void, Result> asyncTask = new AsyncTask<Void, Void, Result>() {
                @Override
                protected Result doInBackground(Void... objects) {
                    try {
                        // Without a Wi-Fi address no further test is run.
                        IP wifiIP = ConnectionSolutionUtils.getWifiIP(ConnectionSolutionActivity.this);
                        if (wifiIP == null) { //-- Wifi desligado ou sem IP
                            return createMessageWifiDisabled();
                        }
                        // When the phone is itself a hotspot or is tethering over USB, traffic is
                        // forced onto Wi-Fi; a failure here is ignored and the diagnosis goes on.
                        if (wifiIP.isAndroidHotspot() || wifiIP.isAndroidTetheringUSB()) {
                            try {
                                Utils.forceWifiCommunication(getApplication()); //-- Força a comunicação por Wifi
                            } catch (Exception e) {
                            }
                        }
                        // Both settings are written before the search, so the broadcast search
                        // runs in automatic mode with the scanned Windows flag.
                        UDPClient.setServerIP(ConnectionSolutionActivity.this, "automatic");
                        UDPClient.setWinServer(
                                ConnectionSolutionActivity.this,
                                isWin
                        );
                        String broadcastIP = UDPClient.searchServer(ConnectionSolutionActivity.this, 2000);
                        // A reply from some other address counts as not found; only a reply from
                        // the default IP from the QR code counts.
                        boolean broadcastFound = broadcastIP != null && broadcastIP.equals(ipDefault.ip);
                        //-- Salvando o IP padrão
                        Utils.EnumKeyList.WEBSERVICE_IP.setKey(ConnectionSolutionActivity.this, ipDefault.ip);
                        if (HolyricsWS.testConnection(ConnectionSolutionActivity.this)) { //-- Conexão OK
                            // When broadcast did find the server, the "automatic" setting written
                            // above stays in place.
                            if (!broadcastFound) { //-- Broadcast não encontrado então salva o
                                //-- IP padrão, desabilita a
                                //-- procura por broadcast e salva o WinServer
                                UDPClient.setServerIP(ConnectionSolutionActivity.this, ipDefault.ip);
                                UDPClient.setWinServer(ConnectionSolutionActivity.this, isWin);
                                Utils.EnumKeyList.WEBSERVICE_IP.setKey(ConnectionSolutionActivity.this, ipDefault.ip);
                            }
                            return createMessageWSTesteOK(ipDefault, broadcastFound);
                        }
                        // Reached only when the web service test failed; a reachable WSDL with a
                        // failing web service points to blocked communication.
                        if (ConnectionSolutionUtils.checkWSDL(ipDefault.ip)) {
                            //-- WSDL OK menos o WebService
                            return createMessageWSTestErrorWSDLOk(ipDefault);
                        }
                        // When ping fails, the other addresses of the PC are searched for one in
                        // the same network as the phone's Wi-Fi. The default IP is skipped, and
                        // the first match is suggested as the address to switch to.
                        if (!ConnectionSolutionUtils.ping(ipDefault)) {
                            for (IP ip : ipList) {
                                if (ipDefault.equals(ip)) {
                                    continue;
                                }
                                if (wifiIP.isSameNetwork(ip)) {
                                    return createMessagePingFalseAndChangeIPTip(ipDefault, ip.ip);
                                }
                            }
                            return createMessagePingFalse(ipDefault);
                        }
                        // Ping works but both services fail, so the PC is reachable and something
                        // is blocking the app.
                        return createMessageWSTesteErrorWSDLErrorPingOK(ipDefault);
                    } catch (Exception ex) {
                        // Any exception during the tests ends in a generic retry message instead
                        // of failing the task.
                        return Result.create(getString(R.string.msg_error_try_again));
                    }
                }

                @Override
                protected void onPostExecute(Result resultStr) {
                    super.onPostExecute(resultStr);
                    popup.dismiss();
                    updateText(resultStr);
                }
            };
            asyncTask.execute();
        } catch (Exception ex) {
            PopUpFactory.toast(this, R.string.msg_error_in_request_try_again);
        }
    }

    /**
     * A null result leaves the text unchanged.
     */
    private void updateText(Result result) {
        if (result == null) {
            return;
        }
        String support = getString(R.string.word_support) + " " + "WhatsApp";
        textView.setText(result.getUserMessage());
        // Pattern.LITERAL matches the text exactly, dots included, and Linkify turns each match
        // into a link by putting the given prefix in front of the matched text.
        Pattern pattern = Pattern.compile("support-br.example/r/s2", Pattern.LITERAL);
        Linkify.addLinks(textView, pattern, "https://www.");
    }

    private String createIPTitle(IP ip) {
        return getString(R.string.word_server) + " = " + ip.ip;
    }

    private Result createMessageWifiDisabled() {
        return Result.create(getString(R.string.msg_wifi_disabled) + ".");
    }

    private Result createMessageWSTestErrorWSDLOk(IP ip) {
        // The support message holds only the status lines; setSupportMessage keeps it apart from
        // the advice text that follows.
        String supportMessage = createIPTitle(ip) + "\n" + createLineError("WebService", "\n") + createLineOk("WSDL", "");
        return Result.create(
                supportMessage
                + "\n\n" + getString(R.string.msg_blocked_communication) + ".\n"
                + getString(R.string.msg_check_firewall_pc_app) + ".\n"
                + getString(R.string.msg_check_antivirus_firewall_pc_app) + ".\n\n"
                + getString(R.string.msg_possible_solution) + ":\n" + "support.example/r/s2"
        ).setSupportMessage(supportMessage);
    }

    /**
     * With broadcastFound false this gives "Server = IP", "WebService = OK" and "Broadcast = "
     * plus the error word, then the automatic-search-disabled line and the problem-solved line.
     */
    private Result createMessageWSTesteOK(IP ip, boolean broadcastFound) {
        return Result.create(
                createIPTitle(ip) + "\n"
                +  createLineOk("WebService", "\n") + (broadcastFound?createLineOk("Broadcast", ""):createLineError("Broadcast", "")) +
                (broadcastFound?"":"\n" + getString(R.string.msg_automatic_search_disabled) + ".")
                + "\n\n" + getString(R.string.word_problem_solved) + "!"
        );
    }

    private Result createMessageWSTesteErrorWSDLErrorPingOK(IP ip) {
        String supportMessage = createIPTitle(ip) + "\n"
                + createLineError("WebService", "\n") + createLineError("WSDL", "\n") + createLineOk("ping", "");

        return Result.create(
                supportMessage
                + "\n\n" + getString(R.string.msg_blocked_communication) + ".\n"
                + getString(R.string.msg_check_firewall_pc_app) + ".\n"
                + getString(R.string.msg_check_antivirus_firewall_pc_app) + ".\n\n"
                + getString(R.string.msg_possible_solution) + ":\n" + "support.example/r/s2"
        ).setSupportMessage(supportMessage);
    }

    /**
     * The "___ip___" placeholder in the localized tip is replaced with the candidate IP; unlike
     * the other failure results, no support message is set.
     */
    private Result createMessagePingFalseAndChangeIPTip(IP ip, String changedIP) {
        String supportMessage = createIPTitle(ip) + "\n"
                + createLineError("WebService", "\n") + createLineError("WSDL", "\n") + createLineError("ping", "");

        return Result.create(
                supportMessage
                + "\n\n" + getString(R.string.msg_could_not_communication_app_pc) + ".\n\n"
                + getString(R.string.msg_possible_solution) + ":\n" + getString(R.string.msg_on_pc_change_ip).replace("___ip___", changedIP)
        );
    }

    private Result createMessagePingFalse(IP ip) {
        String supportMessage = createIPTitle(ip) + "\n"
                + createLineError("WebService", "\n") + createLineError("WSDL", "\n") + createLineError("ping", "");

        return Result.create(
                supportMessage
                + "\n\n" + getString(R.string.msg_could_not_communication_app_pc) + ".\n"
                + getString(R.string.msg_check_local_network) + "."
        ).setSupportMessage(supportMessage);
    }

    /**
     * The suffix lets the last status line of a block end without a newline.
     */
    private String createLineError(String what, String suffix) {
        return what + " = " + getString(R.string.word_error) + suffix;
    }

    private String createLineOk(String what, String suffix) {
        return what + " = OK" + suffix;
    }
}
