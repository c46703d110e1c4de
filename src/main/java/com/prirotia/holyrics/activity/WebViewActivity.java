/*
 * Shows the page named by the "url" intent extra in a WebView. Without that extra, the activity
 * closes and shows a file-not-found toast.
 */
package com.prirotia.holyrics.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.PopUpFactory;

public class WebViewActivity extends DefaultActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_webview);
        final WebView webView = (WebView) findViewById(R.id.webView);
        final String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        } else {
            finish();
            PopUpFactory.toast(this, R.string.msg_file_not_found);
        }
    }
}
