/*
 * Lets the user build a verse search, sends it to a remote Bible web service, lists the matching
 * verses in a chooser and returns the picked verse to the calling activity. Every widget writes
 * straight into one static VerseFilter, so the filter outlives each instance of the screen, and
 * fillUIFilter copies it back into the widgets when the screen opens again. onCreate binds the
 * views and then init wires the listeners and fills the UI. search runs the request on an
 * AsyncTask behind a waiting popup. Its onPostExecute either opens the chooser, reports no
 * results, or asks the user to reconnect or enter a password and then retries.
 */
package com.prirotia.holyrics.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.VerseFilter;
import com.prirotia.holyrics.model.VerseResult;
import com.prirotia.holyrics.modelinterface.ListViewSearchVerseBook;
import com.prirotia.holyrics.modelinterface.ListViewSearchVerseOrderBy;
import com.prirotia.holyrics.modelinterface.ListViewSearchVerseVersion;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.InvalidKeyException;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.RemoteControlBibleWS;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchVerseActivity extends DefaultActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks before it forwards a verse id returned by another
     * screen.
     */
    private static final int VERSE_CHOOSER = 7312;
    private EditText editTextSearch;
    private ImageButton imageButtonSearch;
    private CheckBox checkBoxWholeWord;
    private CheckBox checkBoxExactPhrase;
    private RadioButton radioButtonAllWords;
    private RadioButton radioButtonAnyWord;
    private Spinner spinnerBook;
    private Spinner spinnerVersion;
    private Spinner spinnerOrderBy;
    private Button buttonSearch;
    private Button buttonClearFilter;
    /**
     * Shared by all instances of this activity for as long as the process lives; it is read and
     * created only through getFilter.
     */
    private static VerseFilter verseFilter;

    /**
     * Creates the filter on first use. The method is synchronized, so every caller gets the same
     * single instance even when called from different threads.
     */
    private static synchronized VerseFilter getFilter() {
        if (verseFilter == null) {
            verseFilter = new VerseFilter();
        }
        return verseFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the framework does not restore saved view
        // state; the widgets are filled from the static filter by fillUIFilter instead.
        super.onCreate(null);
        setContentView(R.layout.activity_search_verse);
        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        imageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        checkBoxWholeWord = (CheckBox) findViewById(R.id.checkBoxWholeWord);
        checkBoxExactPhrase = (CheckBox) findViewById(R.id.checkBoxExactPhrase);
        radioButtonAllWords = (RadioButton) findViewById(R.id.radioButtonWholeAll);
        radioButtonAnyWord = (RadioButton) findViewById(R.id.radioButtonWholeAny);
        spinnerBook = (Spinner) findViewById(R.id.spinnerBook);
        spinnerVersion = (Spinner) findViewById(R.id.spinnerVersion);
        spinnerOrderBy = (Spinner) findViewById(R.id.spinnerOrderBy);
        buttonSearch = (Button) findViewById(R.id.buttonSearch);
        buttonClearFilter = (Button) findViewById(R.id.buttonClearFilter);
        // init dereferences the fields bound above, so it must run after every findViewById call.
        init();
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent ke) {
                // Any of these keyboard actions starts a search and consumes the event by
                // returning true; other actions return false and keep their default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_GO: {
                        search();
                        Utils.closeKeyboard(SearchVerseActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });
        imageButtonSearch.setOnClickListener(this);
        checkBoxWholeWord.setOnClickListener(this);
        checkBoxExactPhrase.setOnClickListener(this);
        radioButtonAllWords.setOnClickListener(this);
        radioButtonAnyWord.setOnClickListener(this);
        buttonClearFilter.setOnClickListener(this);
        buttonSearch.setOnClickListener(this);
        // Appends a colon to each label's existing text at runtime, so "Book" is shown as "Book:".
        for (int id : new int[]{R.id.textViewBook, R.id.textViewVersion, R.id.textViewOrderBy}) {
            TextView tv = (TextView) findViewById(id);
            tv.setText(tv.getText() + ":");
        }
        spinnerBook.setAdapter(new ListViewSearchVerseBook(this));
        // Starts with an empty list; updateSpinnerVersion replaces this adapter once the server
        // returns versions.
        spinnerVersion.setAdapter(new ListViewSearchVerseVersion(this, new ArrayList<String>()));
        spinnerOrderBy.setAdapter(new ListViewSearchVerseOrderBy(this));
        spinnerBook.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
                if (position >= 0) {
                    getFilter().setBook(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }
        });
        spinnerVersion.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
                if (position >= 0) {
                    // If reading the selected item throws, the filter keeps its previous version.
                    try {
                        getFilter().setVersion(av.getItemAtPosition(position).toString());
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }
        });
        spinnerOrderBy.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
                if (position >= 0) {
                    // Position 0 means natural order and any other position means not natural;
                    // fillUIFilter maps this back as 0 or 1.
                    getFilter().setOrderByNatural(position == 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }
        });
        checkBoxWholeWord.setOnClickListener(this);
        // A change listener also fires when fillUIFilter calls setChecked. While exact phrase is
        // checked, the whole-word box and the all/any radio buttons are disabled, so their enabled
        // state also follows a restored filter.
        checkBoxExactPhrase.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxWholeWord.setEnabled(!isChecked);
                radioButtonAllWords.setEnabled(!isChecked);
                radioButtonAnyWord.setEnabled(!isChecked);
            }
        });
        // Stays hidden until updateSpinnerVersion receives at least one version from the server.
        spinnerVersion.setVisibility(View.GONE);
        // Runs after the listeners above are registered, so the spinner selections set here may
        // fire onItemSelected and write the same values back into the filter.
        fillUIFilter();
        editTextSearch.requestFocus();
        // Sleeps about 300 ms off the UI thread, then shows the keyboard for the search field from
        // onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Utils.sleep(300);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Utils.showKeyboard(SearchVerseActivity.this, editTextSearch);
            }
        }.execute();
    }

    /**
     * Copies the shared filter into the widgets: all-words is checked exactly when anyWord is
     * false, and the stored book index is used directly as the spinner position. An exception
     * skips the remaining steps, including the version reload.
     */
    private void fillUIFilter() {
        VerseFilter vf = getFilter();
        try {
            editTextSearch.setText(vf.getText());
            editTextSearch.selectAll();
            checkBoxWholeWord.setChecked(vf.isWholeWord());
            checkBoxExactPhrase.setChecked(vf.isExactPhrase());
            radioButtonAllWords.setChecked(!vf.isAnyWord());
            radioButtonAnyWord.setChecked(vf.isAnyWord());
            spinnerBook.setSelection(vf.getBook(), false);
            spinnerOrderBy.setSelection(vf.isOrderByNatural() ? 0 : 1);
            updateSpinnerVersion();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks the server for its versions in the background and rebuilds the version spinner. An
     * abbreviation string such as "A;B;C" becomes three entries. Any failure leaves the list
     * empty, which hides the spinner.
     */
    private void updateSpinnerVersion() {
        // Filled in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute on the
        // UI thread after doInBackground finishes, so the list is complete when it is read.
        final List<String> versions = new ArrayList<>();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Pack content = Pack.create().put("request", "getDisplayedVersesAndVersion");
                    Pack pack = Pack.create(RemoteControlBibleWS.getInstance(SearchVerseActivity.this).webService(content.toJSon(), 1000));
                    if (pack.isOk()) {
                        String abbrev = pack.getString("versions-abbrev", "");
                        if (!abbrev.isEmpty()) {
                            Collections.addAll(versions, abbrev.split(";"));
                        }
                    }
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (!versions.isEmpty()) {
                    spinnerVersion.setAdapter(new ListViewSearchVerseVersion(SearchVerseActivity.this, versions));
                    // Reselects the version stored in the filter. If that version is not in the
                    // list, indexOf gives -1, the spinner keeps its default item, and its listener
                    // may then store that item in the filter.
                    int index = versions.indexOf(getFilter().getVersion());
                    if (index >= 0) {
                        spinnerVersion.setSelection(index, false);
                    }
                    spinnerVersion.setVisibility(View.VISIBLE);
                } else {
                    spinnerVersion.setVisibility(View.GONE);
                }
            }

        }.execute();
    }

    /**
     * Ends the activity with RESULT_OK. A null content becomes an empty string, so the caller
     * always receives both extras.
     */
    private void selected(String verseId, String verseContent) {
        Intent intent = new Intent();
        intent.putExtra("verse_id", verseId);
        intent.putExtra("verse_content", verseContent == null ? "" : verseContent);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void selected(String verseId) {
        selected(verseId, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A verse id returned by another screen is forwarded with empty content, through the
        // one-argument selected.
        if (requestCode == VERSE_CHOOSER) {
            if (resultCode == RESULT_OK) {
                try {
                    String verseId = intent.getStringExtra("verse_id");
                    if (verseId != null) {
                        selected(verseId);
                    }
                } catch (Exception ex) {
                }
            }
        }
        // super is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One handler serves all the widgets registered with this, and it tells them apart by
     * identity. Each check box or radio button stores its current state in the filter.
     */
    @Override
    public void onClick(View v) {
        if (v == imageButtonSearch) {
            search();
        } else {
            VerseFilter vf = getFilter();
            if (v == checkBoxWholeWord) {
                vf.setWholeWord(checkBoxWholeWord.isChecked());
            } else if (v == checkBoxExactPhrase) {
                vf.setExactPhrase(checkBoxExactPhrase.isChecked());
            } else if (v == radioButtonAllWords) {
                vf.setAnyWord(!radioButtonAllWords.isChecked());
            } else if (v == radioButtonAnyWord) {
                vf.setAnyWord(radioButtonAnyWord.isChecked());
            } else if (v == buttonClearFilter) {
                // Resets the filter and then refreshes every widget, which also reloads the
                // version list from the server.
                getFilter().clear();
                fillUIFilter();
            } else if (v == buttonSearch) {
                search();
            }
        }
    }

    /**
     * The search text is copied into the filter only here, not on each keystroke. The background
     * task serializes the filter and calls searchVerse. Connection and key exceptions are turned
     * into failure packs carrying a status string, so onPostExecute handles every outcome by
     * parsing one JSON result.
     */
    private void search() {
        Utils.hideKeyboard(this, editTextSearch);
        Utils.closeKeyboard(this);
        final VerseFilter filter = getFilter();
        filter.setText(editTextSearch.getText().toString());
        final PopUpWaitingDelay popup = new PopUpWaitingDelay(this, 5L);
        popup.show();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Pack content = Pack.create(true);
                    filter.fillSettings(content);
                    return RemoteControlBibleWS.getInstance(SearchVerseActivity.this).searchVerse(content.toJSon());
                } catch (ConnectionFailedException ex) {
                    return Pack.create(false, "WB_STATUS_CONNECTION_FAILED").toJSon();
                } catch (InvalidKeyException ex) {
                    return Pack.create(false, "WB_STATUS_INVALID_KEY").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Closes the popup before anything else, so it disappears on success, error or
                // exception alike.
                popup.dismiss();
                try {
                    Pack pack = Pack.create(result);
                    if (pack.isOk()) {
                        String response = pack.getString("result", "");
                        // An OK response with an empty result means nothing matched; a non-empty
                        // one is passed to the chooser together with its highlight text.
                        if (response.isEmpty()) {
                            Toast.makeText(SearchVerseActivity.this, R.string.msg_no_results_found, Toast.LENGTH_SHORT).show();
                        } else {
                            openVerseChooser(response, pack.getString("result-highlight", ""));
                        }
                    } else {
                        // A connection failure shows the not-found prompt, and an invalid key asks
                        // for the password. Both pass a runnable that runs search again with the
                        // same filter. The error "exception" is rethrown so the catch below shows
                        // the generic try-again message; any other error string does nothing.
                        switch (pack.error()) {
                            case "WB_STATUS_CONNECTION_FAILED": {
                                WebServiceUtils.holyricsNotFound(SearchVerseActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        search();
                                    }
                                });
                                break;
                            }
                            case "WB_STATUS_INVALID_KEY": {
                                WebServiceUtils.EnumPasswordType.BIBLE_REMOTE_CONTROL.askPassword(SearchVerseActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        search();
                                    }
                                });
                                break;
                            }
                            case "exception": {
                                throw new Exception();
                            }
                        }
                    }
                } catch (Exception ex) {
                    UtilsUI.errorTryAgain(SearchVerseActivity.this);
                }
            }

        }.execute();
    }

    /**
     * Pairs line i of the verses with line i of the highlights, so both must split into the same
     * number of lines. For example, 3 verse lines and 2 highlight lines show an error toast.
     * String.split drops trailing empty strings, so an input made only of newlines gives 0 lines
     * and is also rejected.
     */
    private void openVerseChooser(String verses, String highlights) {
        String[] verseLines = verses.split("\n");
        String[] highlightLines = highlights.split("\n");
        if ((verseLines.length == 0) || (verseLines.length != highlightLines.length)) {
            Toast.makeText(this, R.string.word_error, Toast.LENGTH_SHORT).show();
            return;
        }
        List<VerseResult> vr = new ArrayList<>();
        for (int i = 0; i < verseLines.length; i++) {
            vr.add(new VerseResult(verseLines[i], highlightLines[i]));
        }
        ListItemChooser<VerseResult> liv = new ListItemChooser<>(this, vr);
        liv.setTitle(R.string.word_verses);
        liv.toPadding4();
        // Called when the user picks an entry; only a non-null, non-negative index returns that
        // verse's id and content and closes this activity.
        liv.setConsumer(new BiConsumer<Integer, VerseResult>() {

            @Override
            public void accept(Integer index, VerseResult verse) {
                try {
                    if ((index != null) && (index >= 0)) {
                        selected(verse.getId(), verse.content);
                    }
                } catch (Exception ex) {
                }
            }
        });
        // Draws each row as the verse description in bold followed by " - ", then the highlighted
        // text built by setupHighlightTag, limited to 10 lines.
        liv.setRenderer(new BiConsumer<TextView, VerseResult>() {
            @Override
            public void accept(TextView tv, VerseResult t) {
                tv.setMaxLines(10);
                tv.setText(TextUtils.concat(Html.fromHtml("<b>" + t.getDesc(SearchVerseActivity.this, false) + " - </b>"), StringUtils.setupHighlightTag(SearchVerseActivity.this, t.highlight)));
            }
        });
        liv.show();
    }

}
