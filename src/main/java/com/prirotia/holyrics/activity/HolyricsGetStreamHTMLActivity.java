/*
 * Shows the Holyrics stream as HTML by loading a bundled page into a JavaScript-enabled WebView
 * and feeding it JSON through its fillAndUpdate function. A scheduled task fires every 100 ms and
 * starts a background refresh. refreshPending lets only one refresh run at a time, and
 * pollGeneration together with exit stops old schedules. Each refresh asks the web service for the
 * content and turns failures or a disabled transmission into a plain text message. Failures within
 * four seconds of the last success draw nothing, so the page keeps its last content.
 */
package com.prirotia.holyrics.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.DialogAttentionUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HolyricsGetStreamHTMLActivity extends DefaultActivity {

    private WebView webView;
    /**
     * Volatile because the UI thread sets it in lifecycle callbacks while the scheduler thread
     * reads it in isAlive.
     */
    private volatile boolean exit;
    /**
     * Time of the last good reply; left at 0, the very first failure already shows its message.
     */
    private long lastTimeSuccess;
    private int htmlIndex = 0;
    /**
     * Incremented for each startPolling call; a schedule whose captured value no longer matches
     * stops ticking.
     */
    private volatile int pollGeneration;
    /**
     * Set when a refresh is queued and cleared in a finally block, so an exception inside refresh
     * cannot block all later ticks.
     */
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);
    private static final String URL_HTML = "file:///android_asset/%s";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_html_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Loading HTML
        try {
            // Selects which content the server returns; see how refresh maps it into the request.
            htmlIndex = getIntent().getIntExtra("html_index", 0);
            webView.setBackgroundColor(Color.BLACK);
            webView.loadUrl(String.format(URL_HTML, "stream-text-model.html"));
        } catch (Exception ex) {

        }
        startPolling();
    }

    private void startPolling() {
        final int generation = ++pollGeneration;
        // Each 100 ms tick starts a new AsyncTask that runs refresh(), unless the previous one is
        // still pending. Ticks stop once exit is set or polling is started again.
        MyThread.schedule(new MyThread.IScheduleThreadTask() {
            @Override
            public void run() {
                if (!refreshPending.compareAndSet(false, true)) {
                    return;
                }
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            refresh();
                        } finally {
                            refreshPending.set(false);
                        }
                        return null;
                    }
                }.execute();
            }

            @Override
            public int getDelay() {
                return 100;
            }

            @Override
            public boolean isAlive() {
                return !exit && generation == pollGeneration;
            }

        });
    }

    private void refresh() {
        Pack json = null;
        try {
            Pack request = Pack.create()
                    .put("type", "html-mode");
            // Index 0 sends secondary=false, index 1 sends secondary=true, and 2 or more sends the
            // index itself as html_type_index.
            if (htmlIndex < 2) {
                request.put("secondary", htmlIndex == 1);
            } else {
                request.put("html_type_index", htmlIndex);
            }
            json = Pack.create(HolyricsWS.getInstance(this).getStreaming(request.toJSon()));
            // A reply that is not ok starts a background address search and draws the
            // failed-connection message, subject to the grace period.
            if (!json.isOk()) {
                searchServer();
                json = createDefaultJson(getString(R.string.msg_failed_connection));
            } else {
                switch (json.getString("image", "null")) {
                    case "disabled":
                        json = createDefaultJson(getString(R.string.msg_disabled_transmission));
                        break;
                    default:
                        // Updating lastTimeSuccess
                        lastTimeSuccess = System.currentTimeMillis();
                }
            }
        } catch (ConnectionFailedException ex) {
            // A failure inside the fallback itself ends this refresh without touching the page.
            try {
                searchServer();
                json = createDefaultJson(getString(R.string.msg_holyrics_not_found___));
            } catch (Exception ex2) {
                return;
            }
        } catch (Exception ex) {
            try {
                searchServer();
                json = createDefaultJson(getString(R.string.msg_failed_connection));
            } catch (Exception ex2) {
                return;
            }
        }
        try {
            // Null means the failure fell within the grace period after the last success, so the
            // page is left unchanged.
            if (json == null) {
                return;
            }
            // Every entry of the Pack's map is copied into a JSONObject, whose string form is
            // passed as a JavaScript object literal.
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Object> entry : json.map.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            final String arg = obj.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:fillAndUpdate(" + arg + ");", null);
                }
            });
            DialogAttentionUtils.attention(HolyricsGetStreamHTMLActivity.this, json.getBoolean("attention"));
        } catch (Exception ex) {

        }
    }

    private void searchServer() {
        // Runs discovery on its own AsyncTask, so refresh does not wait for the UDP search; the
        // result only affects later requests.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String ip = UDPClient.searchServer(HolyricsGetStreamHTMLActivity.this, 500);
                if (ip != null) {
                    Utils.EnumKeyList.WEBSERVICE_IP.setKey(HolyricsGetStreamHTMLActivity.this, ip);
                }
                return null;
            }
        }.execute();
    }

    private Pack createDefaultJson(String message, boolean exeTrySameMessage) {
        // Example: a success at 10,000 ms and a failure at 12,500 ms gives 2,500 <= 4,000, so null
        // is returned and nothing is drawn; a failure at 14,100 ms gives 4,100 and the message is
        // shown.
        if (exeTrySameMessage && (System.currentTimeMillis() - lastTimeSuccess) <= (3000 + 1000)) {
            return null;
        }
        return Pack.create(true)
                .put("type", "TEXT")
                .put("cont", "Arial")
                .put("text", message);
    }

    private Pack createDefaultJson(String message) {
        return createDefaultJson(message, true);
    }

    @Override
    public void onBackPressed() {
        exit = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        exit = true;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Polling stops here; onRestart schedules it again when the activity comes back.
        exit = true;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing exit before startPolling lets the new schedule's isAlive pass; the new
        // generation stops any older schedule.
        exit = false;
        startPolling();
    }

}
