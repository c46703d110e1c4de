/*
 * Loads a web search page in a WebView for the IWebSearchGoogle taken from the intent, and turns a
 * link chosen on the page into lyrics returned to the caller. A WebViewClientCustom forwards each
 * selected URL to onSelect(WebView, String), which wraps the URL in a MusicWebSearchItemGoogle and
 * downloads it. The downloaded MusicJson then passes through onSelect(MusicWebSearchItem,
 * MusicJson), which notifies the action and sets the result as a Music extra. A missing action, or
 * any failure while setting up the page, shows a message and finishes the activity when the
 * message is closed.
 */
package com.prirotia.holyrics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.IWebSearchGoogle;
import com.prirotia.holyrics.model.pojo.MusicWebSearchItem;
import com.prirotia.holyrics.model.pojo.MusicWebSearchItemGoogle;
import com.prirotia.holyrics.modelinterface.ExpandableListViewMusicWebSearch;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

import java.net.URLEncoder;

/**
 * Activity que permite pesquisa no google
 */
public class LyricsWebSearchGoogleActivity extends DefaultActivity implements ExpandableListViewMusicWebSearch.MusicChooserListener{

    /**
     * Visualizador da página da web
     */
    private WebView webView;

    /**
     * Ação de pesquisa
     */
    private IWebSearchGoogle webSearchAction;

    /**
     * Banner de anúncios
     */
    private AdView mAdView;


    /**
     * Quando a activity é iniciada
     *
     * @param savedInstanceState os saved Instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_web_search_google);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = findViewById(R.id.webView);
        Object obj = getIntent().getSerializableExtra("search_action_model");
        // A missing extra, or one of another type, returns early. webSearchAction then stays null,
        // nothing is loaded, and init is skipped.
        if (!(obj instanceof IWebSearchGoogle)) {
            PopUpFactory.msg(this, R.string.word_unavailable, () -> {
                Utils.runOnUIThread(LyricsWebSearchGoogleActivity.this::finish);
            });
            return;
        }
        webSearchAction = (IWebSearchGoogle) obj;
        try {
            webView.setBackgroundColor(Color.WHITE);
            // The custom client calls back with the selected URL, and this override routes it to
            // the private onSelect below.
            WebViewClient webViewClient = new WebViewClientCustom(this, webSearchAction){

                @Override
                public void onSelect(WebView webView, String url) {
                    LyricsWebSearchGoogleActivity.this.onSelect(webView, url);
                }
            };
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            String s = getIntent().getStringExtra("default_input");
            // A non-blank default_input is URL-encoded as UTF-8 and appended as "&q=". For
            // example, "how great" becomes "&q=how+great".
            String url = webSearchAction.info.serverURL;
            if (!StringUtils.isNullOrBlankOrEmptyFast(s)) {
                url += "&q=" + URLEncoder.encode(s, "UTF-8");
            }
            webView.loadUrl(url);
        } catch (Exception e) {
            PopUpFactory.msg(this, String.valueOf(e), () -> {
                Utils.runOnUIThread(LyricsWebSearchGoogleActivity.this::finish);
            });
        }
        init();
    }
    
    /**
     * Quando um link é selecionado
     * 
     * @param webView a página web
     * @param url o link
     */
    private void onSelect(WebView webView, String url) {
        // Only the action and the URL are filled in; the other two fields are empty strings.
        MusicWebSearchItemGoogle musicWebSearchItem = new MusicWebSearchItemGoogle(webSearchAction, url, "", "");
        // onSelect runs only once the download produces a MusicJson, so the activity stays open
        // until then.
        musicWebSearchItem.downloadPopupWaiting(this, (musicJson) -> {
            onSelect(musicWebSearchItem, musicJson);
        });
    }

    /**
     * Inicializa os componentes
     */
    private void init() {
    }

    /**
     * Quando uma letra é selecionada
     *
     * @param musicWebSearchItem o item selecionado
     * @param musicJson a letra selecionada
     */
    @Override
    public void onSelect(MusicWebSearchItem musicWebSearchItem, MusicJson musicJson) {
        webSearchAction.onCreate(musicWebSearchItem, musicJson);
        select(musicJson);
    }

    /**
     * Executa a seleção
     *
     * @param musicJson a letra selecionada
     */
    private void select(MusicJson musicJson) {
        // note and formatting are reset on the passed MusicJson before toMusic. The result is set
        // and the activity finished only in the callback of showInterstitialSafePremium.
        Intent intent = new Intent();
        musicJson.note = "";
        musicJson.formatting = "";
        intent.putExtra("music", musicJson.toMusic());
        AdsUtils.showInterstitialSafePremium(LyricsWebSearchGoogleActivity.this, AdsUtils.InterstitialAdGroup.LYRICS_WEB_SEARCH_NEW_ITEM, () -> {
            setResult(RESULT_OK, intent);
            finish();
        });
    }

}
