/*
 * Drives a search page inside a WebView and turns a tap on a result link into a call to the
 * subclass's onSelect. Both shouldOverrideUrlLoading overloads test each URL with the search
 * info's result-link rule; matching links are cancelled and their "q" value is extracted and
 * passed to onSelect. When any page finishes loading, the info's style text is injected as a style
 * element, and on the first page without a query the first input field is focused once. A failure
 * loading the server URL itself replaces the page with a short localized error page.
 */
package com.prirotia.holyrics.activity;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonPrimitive;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.IWebSearchGoogle;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Utils;

abstract class WebViewClientCustom extends WebViewClient {

    /**
     * Set on the first keyboard-focus attempt and never cleared, so focusing happens at most once
     * per client instance.
     */
    private transient boolean keyboardOpened;
    private final Context context;
    /**
     * Supplies the result-link test, the CSS text to inject and the server URL compared in
     * onReceivedError.
     */
    public final IWebSearchGoogle webSearchAction;

    public WebViewClientCustom(Context context, IWebSearchGoogle webSearchAction) {
        this.context = context;
        this.webSearchAction = webSearchAction;
    }

    public boolean isResultURL(String url) {
        return webSearchAction.info.isResultLink(url);
    }
    
    /**
     * The query is taken from the text between "&q=" and the next '&' or the end, without URL
     * decoding. For ".../x?a=1&q=abc&b=2" the start is just after "&q=" and the end is the '&'
     * before "b", giving "abc". A result link with no "&q=" shows a not-found message instead, and
     * the load is still cancelled by the caller.
     */
    private void onResultAction(final WebView view, String url) {
        int index = url.indexOf("&q=");
        if (index < 0) {
            PopUpFactory.msg(context, R.string.msg_item_not_found);
            return;
        }
        index += 3;
        int index2 = url.indexOf('&', index);
        index2 = index2 < 0 ? url.length() : index2;
        final String query = url.substring(index, index2);
        // onSelect is handed off through Utils.runOnUIThread rather than called directly.
        Utils.runOnUIThread(() -> {
            onSelect(view, query);
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        WebViewClientCustom me = WebViewClientCustom.this;
        if (me.isResultURL(url)) {
            onResultAction(webView, url);
            // Returning true stops the WebView from navigating to the result link.
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
        // Any exception while reading the URL or testing it is swallowed and the default handling
        // decides the load.
        try {
            String url = request.getUrl().toString();
            WebViewClientCustom me = WebViewClientCustom.this;
            if (me.isResultURL(url)) {
                onResultAction(webView, url);
                return true;
            }
        } catch (Exception e) {
        }
        return super.shouldOverrideUrlLoading(webView, request);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // CSS is injected on every finished page, while openKeyboard acts only once.
        injectCSS(view);
        openKeyboard(view, url);
        super.onPageFinished(view, url);
    }

    public abstract void onSelect(final WebView view, final String query);
    
    private void injectCSS(final WebView view) {
        try {
            // Wrapping the style in a JsonPrimitive serializes it as a quoted, escaped JSON
            // string, which is also a valid JavaScript string literal, so quotes or newlines in
            // the CSS cannot break the script.
            String cmd = "javascript:(function() {"
                       + "var parent = document.getElementsByTagName('head').item(0);"
                       + "var style = document.createElement('style');"
                       + "style.type = 'text/css';"
                       + "style.innerHTML = " + new JsonPrimitive(webSearchAction.info.style) + ";"
                       + "parent.appendChild(style);"
                       + "})();";
            // Loading a "javascript:" URL runs the script in the current page instead of
            // navigating.
            view.loadUrl(cmd);
        } catch (Exception e) {
        }
    }
    
    private void openKeyboard(final WebView view, final String url) {
        // Pages whose URL carries "&q=" are skipped, so focus is only forced on a page without a
        // query.
        if (!url.contains("&q="))
            if (!keyboardOpened) {
                keyboardOpened = true;
                MyThread.schedule(new MyThread.IScheduleThreadTask() {

                    // Cleared in the first run, so isAlive reports false after the task has run
                    // once.
                    private boolean alive = true;

                    @Override
                    public boolean isAlive() {
                        return alive;
                    }

                    @Override
                    public void run() {
                        alive = false;
                        Utils.runOnUIThread(() -> {
                            // The WebView takes focus first, then the script focuses the first
                            // input element on the page.
                            view.requestFocus(View.FOCUS_DOWN);
                            view.loadUrl("javascript:document.getElementsByTagName('input')[0].focus();");
                        });
                    }

                    @Override
                    public int getDelay() {
                        return 500;
                    }
                });
            }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request != null) {
            // Only a failure of the exact server URL, compared ignoring case, swaps in the error
            // page; failures of other resources loaded by the page are left alone.
            if (request.getUrl().toString().equalsIgnoreCase(webSearchAction.info.serverURL))
                view.loadDataWithBaseURL(null, createErrorPage(context), "text/html", "UTF_8", null);
        }
    }
    
    /**
     * Builds a minimal HTML page showing only the localized "waiting" text in a div.
     */
    protected static String createLoadingPage(Context context) {
        String html = "<!DOCTYPE>\n"
                    + "<html lang=\"pt_BR\">\n"
                    + "  </head>\n"
                    + "    <title>Error</title>\n"
                    + "    <meta charset=\"utf-8\"/>\n"
                    + "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                    + "    <style>\n"
                    + "        \n"
                    + "    </style>\n"
                    + "  <head>\n"
                    + "  <body>"
                    + "    <div>"
                         + context.getString(R.string.word_waiting___)
                    + "</div>\n"
                    + "  </body>\n"
                    + "</html>";
        return html;
    }
    
    /**
     * Same page layout as createLoadingPage but with the localized "unavailable" text; used by
     * onReceivedError.
     */
    protected static String createErrorPage(Context context) {
        String html = "<!DOCTYPE>\n"
                    + "<html lang=\"pt_BR\">\n"
                    + "  </head>\n"
                    + "    <title>Error</title>\n"
                    + "    <meta charset=\"utf-8\"/>\n"
                    + "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                    + "    <style>\n"
                    + "        \n"
                    + "    </style>\n"
                    + "  <head>\n"
                    + "  <body>"
                    + "    <div>"
                         + context.getString(R.string.word_unavailable)
                    + "</div>\n"
                    + "  </body>\n"
                    + "</html>";
        return html;
    }

}
