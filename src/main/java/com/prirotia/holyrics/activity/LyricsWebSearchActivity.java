/*
 * Runs a lyrics search through a WebSearchUtils.IWebSearchAction taken from the intent, shows the
 * results in an expandable list and returns the chosen lyrics to the caller as a Music extra.
 * search wraps the query in an IWebSearch that delegates the title, the search and the error
 * message to the action, and hands the results to updateListAdapter, which installs a new adapter
 * and shows the filter bar. Choices come back through onSelect. For Holyrics items noted
 * "formated", a formatting preference is resolved first (asked once and stored if unset), and the
 * lyrics are downloaded again when their formatting differs. select then sets the result after an
 * interstitial-ad step. The static LIST_VIEW_POSITION keeps the list's scroll position across
 * instances of the activity.
 */
package com.prirotia.holyrics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.enums.EnumFormattingPreference;
import com.prirotia.holyrics.model.inputparam.InputClickable;
import com.prirotia.holyrics.model.pojo.EditableItem;
import com.prirotia.holyrics.model.pojo.MusicWebSearchItem;
import com.prirotia.holyrics.model.pojo.MusicWebSearchItemHolyrics;
import com.prirotia.holyrics.modelinterface.ExpandableListViewMusicWebSearch;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.WebSearchUtils;
import com.prirotia.holyrics.util.function.Supplier;
import com.prirotia.holyrics.util.popup.PopupSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity para obter letras a partir de um site de pesquisa
 */
public class LyricsWebSearchActivity extends DefaultActivity implements ExpandableListViewMusicWebSearch.MusicChooserListener {

    /**
     * Lista de letras
     */
    private ExpandableListView listView;

    /**
     * Campo de busca
     */
    private EditText editTextSearch;

    /**
     * Linear de pesquisa
     */
    private LinearLayout linearLayoutSearch;
    /**
     * Filtro da pesquisa
     */
    private LinearLayout linearLayoutFilter;

    /**
     * Ação de pesquisa
     */
    private WebSearchUtils.IWebSearchAction webSearchAction;

    /**
     * Banner de anúncios
     */
    private AdView mAdView;

    /**
     * Botão de configurações
     */
    private ImageButton buttonSettings;

    /**
     * Texto para notificar que nenhuma letra foi localizada
     */
    private TextView textViewNoLyricsFound;

    /**
     * TextView com o texto da pesquisa efetuada
     */
    private TextView textViewFilter;

    /**
     * Campo de texto, ícone para exibir quando a lista estiver vazia
     */
    private TextView textViewEmpty;

    /**
     * Botão para limpar o filtro da pesquisa
     */
    private ImageButton buttonClearFilter;

    /**
     * Botão para disparar a busca
     */
    private ImageButton imageButtonSearch;

    /**
     * Salva a posição da lista de letras
     */
    private static int LIST_VIEW_POSITION = Integer.MIN_VALUE;

    /**
     * Quando a activity é iniciada
     *
     * @param savedInstanceState os saved Instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed in place of the bundle, so the superclass chain receives no saved state
        // to restore. The list always starts from the empty adapter that clearFilter installs.
        super.onCreate(null);
        setContentView(R.layout.activity_lyrics_web_search);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        listView = findViewById(R.id.expandableListViewMusicWebSearch);
        imageButtonSearch = findViewById(R.id.fragmentMusicImageButtonSearch);
        buttonSettings = findViewById(R.id.fragmentLyricsWebSearchSettings);
        buttonClearFilter = findViewById(R.id.buttonClearFilter);
        textViewFilter = findViewById(R.id.textViewFilter);
        textViewNoLyricsFound = findViewById(R.id.textViewNoLyricsFound);
        textViewEmpty = findViewById(R.id.textViewEmpty);
        TextView field_title = findViewById(R.id.textViewTitle);
        linearLayoutSearch = findViewById(R.id.linearLayoutSearch);
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);
        editTextSearch = findViewById(R.id.fragmentMusicEditTextSearch);
        // A missing extra, or one of another type, falls back to WebSearchUtils.emptyAction. Later
        // calls on webSearchAction therefore never meet null.
        Object obj = getIntent().getSerializableExtra("search_action_model");
        if (obj instanceof WebSearchUtils.IWebSearchAction) {
            webSearchAction = (WebSearchUtils.IWebSearchAction) obj;
        } else {
            webSearchAction = WebSearchUtils.emptyAction();
        }
        ((TextView) findViewById(R.id.textViewSubtitle)).setText(webSearchAction.getTitle());
        // The title icon is optional, and -1 means no icon was passed. Any failure while loading
        // it is swallowed, so the screen still opens without it.
        try {
            int ic = getIntent().getIntExtra("drawable_right_icon", -1);
            if (ic != -1) {
                field_title.setCompoundDrawablesWithIntrinsicBounds(null, null, Img.load(this, ic), null);
            }
        } catch (Exception e) {
        }
        // clearFilter runs before init so that the list already has an adapter when init attaches
        // the scroll listener and restores the position. textViewFilter is still empty at this
        // point, so clearFilter does not touch the search field.
        clearFilter();
        init();
    }

    /**
     * Inicializa os componentes
     */
    private void init() {
        // The button and the keyboard actions both run search and then hide the keyboard.
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search();
                Utils.closeKeyboard(LyricsWebSearchActivity.this);
            }
        });
        // GO, SEND, NEXT and DONE start a search and consume the action. Any other action returns
        // false, so the editor's default behaviour applies.
        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    search();
                    Utils.closeKeyboard(LyricsWebSearchActivity.this);
                    return true;
                default:
                    return false;
            }
        });
        buttonClearFilter.setOnClickListener(v -> clearFilter());
        buttonSettings.setOnClickListener(v -> openSettings());
        // Every scroll stores the first visible group in the static field, so a later instance of
        // this activity can scroll back to it.
        listView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            LIST_VIEW_POSITION = listView.getFirstVisiblePosition();
        });
        // Integer.MIN_VALUE marks that no position has been saved yet. Posting the scroll defers
        // it until the list has been laid out.
        if (LIST_VIEW_POSITION != Integer.MIN_VALUE) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(LIST_VIEW_POSITION, 0, 0);
                }
            });

        }
        // The list gets focus first and the search field last, so focus ends on the search field.
        listView.requestFocus();
        editTextSearch.requestFocus();
        // A non-blank default_input prefills the field and is fully selected, so typing replaces
        // it.
        String s = getIntent().getStringExtra("default_input");
        if (!StringUtils.isNullOrBlankOrEmptyFast(s)) {
            editTextSearch.setText(s);
            editTextSearch.selectAll();
        }
        mAdView = findViewById(R.id.adView);
    }

    private void openSettings() {
        List sheetList = new ArrayList<>();
        // The item reads the current preference with getPreference and writes the chosen enum's
        // name() under the WEB_SEARCH_FORMATTING key.
        EditableItem<EnumFormattingPreference> enumFormattingPreference
            = new EditableItem<>(
                getString(R.string.word_formatting),
                () -> EnumFormattingPreference.getPreference(LyricsWebSearchActivity.this),
                (v) -> Utils.EnumKeyList.WEB_SEARCH_FORMATTING.setKey(LyricsWebSearchActivity.this, v.name()));
        
        // Tapping the row opens the formatting picker. A choice is stored, the row is refreshed
        // through refresh.run, and then colapseAllItems runs.
        new InputClickable<EnumFormattingPreference>(enumFormattingPreference)
            .setOnclick((view, refresh) -> 
                PopUpFactory.webSearchSelectFormatting(LyricsWebSearchActivity.this, key -> {               
                    enumFormattingPreference.set(key);
                    refresh.run();
                    colapseAllItems();
                })).add(sheetList);

        PopupSettings.openOK(this, sheetList, null);

    }

    /**
     * Indices of expanded groups are collected first. With none, nothing happens. With one or two,
     * the adapter is only notified of a data change and the groups stay expanded. With three or
     * more, each one is collapsed. For example, groups 0 and 4 get a refresh, while 0, 2 and 4 are
     * all collapsed. Any exception in the process is swallowed.
     */
    private void colapseAllItems() {
        try {
            List<Integer> expanded = new ArrayList<>();
            for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
                if(listView.isGroupExpanded(i)) {
                    expanded.add(i);
                }
            }
            if (expanded.isEmpty()) {
                return;
            }
            if (expanded.size() <= 2) {
                Utils.safeException(() -> {
                    ((ExpandableListViewMusicWebSearch) listView.getExpandableListAdapter()).notifyDataSetChanged();
                });
                return;
            }
            for (int ix : expanded) {
                listView.collapseGroup(ix);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Limpa o filtro de pesquisa
     */
    private void clearFilter() {
        // A fresh adapter with an empty list and empty query text replaces the results.
        listView.setAdapter(new ExpandableListViewMusicWebSearch(LyricsWebSearchActivity.this, new ArrayList<>(), LyricsWebSearchActivity.this, ""));
        listView.invalidate();
        linearLayoutFilter.setVisibility(View.GONE);
        // The old filter text is read before it is cleared, because the check below compares it
        // with the search field.
        String last = textViewFilter.getText().toString().trim();
        textViewFilter.setText("");
        textViewNoLyricsFound.setVisibility(View.GONE);
        // The search field is emptied, and the keyboard reopened with a 200 delay, only when the
        // cleared filter matches the field after trimming. For example, filter "amazing grace"
        // with field "amazing grace " clears the field, while text the user has since changed is
        // kept.
        if (!last.isEmpty() && last.equals(editTextSearch.getText().toString().trim())) {
            editTextSearch.setText("");
            Utils.openKeyboard(LyricsWebSearchActivity.this, editTextSearch, 200);
        }
    }

    /**
     * Executa a busca
     */
    private void search() {
        final String text = editTextSearch.getText().toString().trim();
        search(text.trim());
    }

    /**
     * Executa a busca
     *
     * @param text da busca
     */
    private void search(final String text) {
        // The text arrives already trimmed, so an empty query clears the results instead of
        // starting a search.
        if (text.replace(" ", "").isEmpty()) {
            clearFilter();
            return;
        }
        // WebSearchUtils.search drives the request. This anonymous IWebSearch supplies the context
        // and the query, delegates the work to webSearchAction, and receives the results in
        // callback.
        WebSearchUtils.search(new WebSearchUtils.IWebSearch() {

            @Override
            public String getTitle() {
                return webSearchAction.getTitle();
            }

            @Override
            public Context getContext() {
                return LyricsWebSearchActivity.this;
            }

            @Override
            public String getText() {
                return text;
            }

            @Override
            public void callback(List<MusicWebSearchItem> musicWebSearchItems) {
                // The list is replaced first. The AsyncTask then sleeps 100 ms off the UI thread,
                // and onPostExecute, back on the UI thread, resets textViewFilter's layout params:
                // first wrap-content, then zero width with weight 1 and centred. Each step is
                // invalidated so the filter bar is laid out again.
                updateListAdapter(text, musicWebSearchItems);
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Utils.sleep(100);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                        textViewFilter.invalidate();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        params.gravity = Gravity.CENTER;
                        textViewFilter.setLayoutParams(params);
                        textViewFilter.invalidate();
                        linearLayoutFilter.invalidate();
                    }
                }.execute();
            }

            @Override
            public List<MusicWebSearchItem> search(String text, Supplier<Boolean> stopped) throws Exception {
                return webSearchAction.search(text, stopped);
            }

            // Nothing happens here. webSearchAction.onCreate is called from onSelect instead.
            @Override
            public void onCreate(MusicWebSearchItem item, MusicJson musicJson) {
                //disabled
            }

            @Override
            public CharSequence getMessageError(Context context) {
                return webSearchAction.getMessageError(context);
            }
        });
    }

    /**
     * Atualiza a lista de resultados
     *
     * @param text texto da entrada
     * @param musicWebSearchItems a lista com o resultado da busca
     */
    private void updateListAdapter(String text, List<MusicWebSearchItem> musicWebSearchItems) {
        // The filter bar is set to GONE and then VISIBLE. The "no lyrics" text shows only for an
        // empty result list, and the new adapter also receives the query text.
        textViewFilter.setText(text);
        linearLayoutFilter.setVisibility(View.GONE);
        linearLayoutFilter.setVisibility(View.VISIBLE);
        textViewNoLyricsFound.setVisibility((musicWebSearchItems.isEmpty()) ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ExpandableListViewMusicWebSearch(LyricsWebSearchActivity.this, musicWebSearchItems, LyricsWebSearchActivity.this, text));
        listView.invalidate();
        textViewFilter.invalidate();
        linearLayoutFilter.invalidate();
    }

    /**
     * Quando uma letra é selecionada
     *
     * @param musicWebSearchItem o item selecionado
     * @param musicJson a letra selecionada
     */
    @Override
    public void onSelect(MusicWebSearchItem musicWebSearchItem, MusicJson musicJson) {
        // The action is notified first for every selection. Only a MusicWebSearchItemHolyrics
        // whose note is exactly "formated" takes the formatting path; every other item goes
        // straight to select.
        webSearchAction.onCreate(musicWebSearchItem, musicJson);
        if (!(musicWebSearchItem instanceof MusicWebSearchItemHolyrics && "formated".equals(musicJson.note))) {
            select(musicJson);
            return;
        }
        // An empty stored key means no preference has been chosen yet. The user is asked, the
        // choice is stored, and the selection proceeds with it. Otherwise the stored preference is
        // used directly.
        if (Utils.EnumKeyList.WEB_SEARCH_FORMATTING.getKey(this, "").isEmpty()) {
            Context ctx = LyricsWebSearchActivity.this;
            PopUpFactory.webSearchSelectFormatting(LyricsWebSearchActivity.this, key -> {
                Utils.EnumKeyList.WEB_SEARCH_FORMATTING.setKey(ctx, key.name());
                select((MusicWebSearchItemHolyrics) musicWebSearchItem, musicJson, key);
            });
        } else {
            EnumFormattingPreference key = EnumFormattingPreference.getPreference(LyricsWebSearchActivity.this);
            select((MusicWebSearchItemHolyrics) musicWebSearchItem, musicJson, key);
        }
    }

    /**
     * Executa a seleção
     *
     * @param musicWebSearchItem o item selecionado
     * @param musicJson a letra selecionada
     * @param key a formatação da letra
     */
    private void select(MusicWebSearchItemHolyrics musicWebSearchItem, MusicJson musicJson, EnumFormattingPreference key) {
        // Lyrics whose formatting field already equals the enum's name are used as they are.
        // Otherwise downloadPopupWaiting fetches them in the requested formatting and hands the
        // result to select(MusicJson).
        if (key.name().equals(musicJson.formatting)) {
            select(musicJson);
            return;
        }
        musicWebSearchItem.downloadPopupWaiting(LyricsWebSearchActivity.this, key, this::select);
    }

    /**
     * Executa a seleção
     *
     * @param musicJson a letra selecionada
     */
    private void select(MusicJson musicJson) {
        // note and formatting are reset to empty on the passed MusicJson itself, before toMusic
        // builds the returned Music.
        Intent intent = new Intent();
        musicJson.note = "";
        musicJson.formatting = "";
        intent.putExtra("music", musicJson.toMusic());
        // The result is set and the activity finished only inside the callback of
        // showInterstitialSafePremium, so the caller receives RESULT_OK after that step completes.
        AdsUtils.showInterstitialSafePremium(LyricsWebSearchActivity.this, AdsUtils.InterstitialAdGroup.LYRICS_WEB_SEARCH_NEW_ITEM, () -> {
            setResult(RESULT_OK, intent);
            finish();
        });
    }

}
