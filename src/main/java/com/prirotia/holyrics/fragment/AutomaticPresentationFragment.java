/*
 * Loads the automatic presentations from the media-control endpoint and shows them in a list that
 * can be filtered by text. Each item can toggle a favorite entry, and a button opens the player
 * activity. The field list always holds the full, unfiltered download; search filters a copy of it
 * on a background task and gives the result to a new adapter, while clearFilter puts back an
 * adapter over the full list. refresh replaces list through callbackRefresh, which calls
 * updateFragment to set the visibility of the empty text, search bar and player button and to run
 * any active filter again on the new data.
 */
package com.prirotia.holyrics.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.AutomaticPresentationPlayerActivity;
import com.prirotia.holyrics.model.AutomaticPresentation;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.model.pojo.StringFilter;
import com.prirotia.holyrics.modelinterface.ListViewAutomaticPresentationList;
import com.prirotia.holyrics.util.FavoriteUtils;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutomaticPresentationFragment extends Fragment implements IFragment {

    /**
     * Full result of the last refresh, cleared before each parse; filtered views never change it.
     */
    private final List<AutomaticPresentation> list = new ArrayList<>();
    private ListView listView;
    private ImageButton imageButtonSearch;
    private ImageButton buttonClearFilter;
    private EditText editTextSearch;
    private LinearLayout linearLayoutSearch;
    private LinearLayout linearLayoutPlayerButton;
    private LinearLayout linearLayoutFilter;
    private TextView textViewFilter;
    private TextView textViewNoLyricsFound;
    private TextView textViewEmpty;
    private Button buttonPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_automatic_presentation, container, false);
        listView = view.findViewById(R.id.listViewAutomaticPresentation);
        imageButtonSearch = view.findViewById(R.id.fragmentAutomaticPresentationImageButtonSearch);
        buttonClearFilter = view.findViewById(R.id.buttonClearFilter);
        textViewFilter = view.findViewById(R.id.textViewFilter);
        textViewNoLyricsFound = view.findViewById(R.id.textViewNoLyricsFound);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        linearLayoutSearch = view.findViewById(R.id.linearLayoutSearch);
        linearLayoutFilter = view.findViewById(R.id.linearLayoutFilter);
        editTextSearch = view.findViewById(R.id.fragmentAutomaticPresentationEditTextSearch);
        buttonPlayer = view.findViewById(R.id.buttonPlayer);
        linearLayoutPlayerButton = view.findViewById(R.id.linearLayoutPlayerButton);
        // Called before init so that the list already has an adapter and the filter bar starts
        // hidden.
        clearFilter();
        UtilsUI.setupCloseKeyboard(view.findViewById(R.id.fragmentAutomaticPresentationLayoutMain), getActivity());
        init();
        return view;
    }

    private void init() {
        // Until a refresh fills the list, only the empty message shows and the search bar and
        // player button stay hidden.
        textViewEmpty.setVisibility(View.VISIBLE);
        linearLayoutSearch.setVisibility(View.GONE);
        linearLayoutPlayerButton.setVisibility(View.GONE);
        imageButtonSearch.setOnClickListener(v -> {
            search();
            Utils.closeKeyboard(getActivity());
        });
        // Several keyboard actions run the search, because the key shown depends on the keyboard
        // and the field's IME options.
        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEND)
                    || (actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == EditorInfo.IME_ACTION_NEXT)
                    || (actionId == EditorInfo.IME_ACTION_GO)) {
                search();
                Utils.closeKeyboard(getActivity());
                return true;
            }
            return false;
        });
        buttonClearFilter.setOnClickListener((v) -> clearFilter());
        buttonPlayer.setOnClickListener((v) -> AutomaticPresentationPlayerActivity.open(getContext()));
        refresh();
    }

    private void clearFilter() {
        listView.setAdapter(createAdapter(list, ""));
        listView.invalidate();
        linearLayoutFilter.setVisibility(View.GONE);
        // The old filter is read before it is cleared, so the search box is emptied only if it
        // still holds that same text, e.g. filter "hymn" and box "hymn" empties the box, but box
        // "psalm" keeps the new query the user typed.
        String filter = textViewFilter.getText().toString().trim();
        textViewFilter.setText("");
        textViewNoLyricsFound.setVisibility(View.GONE);
        if (!filter.isEmpty() && filter.equals(editTextSearch.getText().toString().trim())) {
            editTextSearch.setText("");
        }
    }

    private ListViewAutomaticPresentationList createAdapter(final List<AutomaticPresentation> list, final String filter) {
        // Each item's action toggles its favorite entry and refreshes the navigation drawer;
        // errors are swallowed, e.g. when the fragment has no activity.
        ListViewAutomaticPresentationList.IModel model = (AutomaticPresentation automaticPresentation) -> {
            try {
                FavoriteUtils.action(getContext(), automaticPresentation.toFavoriteItem(), (NavigationView) getActivity().findViewById(R.id.nav_view));
            } catch (Exception ignore) {
            }
        };
        return new ListViewAutomaticPresentationList(getContext(), list, filter, model);
    }

    private void search() {
        String value = editTextSearch.getText().toString().trim();
        search(value);
    }

    private void search(final String searchText) {
        // A query made only of spaces, such as "   ", counts as no filter and shows the full list.
        if (searchText.replace(" ", "").isEmpty()) {
            clearFilter();
        } else {
            final StringFilter filter = createFilter(searchText);
            // The context is taken before the task starts so that the popup title and error
            // message keep a reference even if the fragment detaches.
            final Context context = getContext();
            if (context == null) {
                return;
            }
            // The background loop filters a copy, so a refresh that clears and refills list on the
            // main thread cannot change the collection while it is being read.
            final List<AutomaticPresentation> snapshot = new ArrayList<>(list);
            new MyAsyncTask<Void, List<AutomaticPresentation>>() {

                @Override
                public List<AutomaticPresentation> doInBackground(Void param) throws Exception {
                    List<AutomaticPresentation> filterList = new ArrayList<>();
                    for (AutomaticPresentation apl : snapshot) {
                        if (filter.search(apl.getNameToSearch())) {
                            filterList.add(apl);
                        }
                    }
                    return filterList;
                }

                @Override
                public void callback(Result<List<AutomaticPresentation>> result) {
                    if (!result.isError()) {
                        updateListAdapter(searchText, result.t);
                        // The filter label first gets wrap-content size and then zero width with
                        // weight 1 and centered gravity, so it fills the space left in the filter
                        // row.
                        textViewFilter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textViewFilter.invalidate();
                        LinearLayout.LayoutParams textViewFilterLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        textViewFilterLayoutParams.gravity = Gravity.CENTER;
                        textViewFilter.setLayoutParams(textViewFilterLayoutParams);
                        textViewFilter.invalidate();
                        linearLayoutFilter.invalidate();
                    } else {
                        result.showError(context);
                    }
                }

                @Override
                protected String getPopupTitle() {
                    return context.getString(R.string.word_searching);
                }
            }.runPopup(context);
        }
    }

    private void updateListAdapter(String filter, List<AutomaticPresentation> filterList) {
        textViewFilter.setText(filter);
        linearLayoutFilter.setVisibility(View.GONE);
        linearLayoutFilter.setVisibility(View.VISIBLE);
        // The no-results message appears only when the filter matched nothing, while the filter
        // bar stays visible with the query.
        textViewNoLyricsFound.setVisibility(filterList.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(createAdapter(filterList, filter));
        listView.invalidate();
        textViewFilter.invalidate();
        linearLayoutFilter.invalidate();
    }

    /**
     * Also runs on resume and after each refresh; with a filter still shown and data present, the
     * search runs again over the new list, otherwise the filter is reset.
     */
    @Override
    public void updateFragment() {
        try {
            textViewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            linearLayoutSearch.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            linearLayoutPlayerButton.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            String filter = textViewFilter.getText().toString();
            // A filter left over from an earlier list is dropped when the new list is empty,
            // because searching it would only show no results.
            if (!filter.isEmpty() && !list.isEmpty()) {
                search(filter);
            } else {
                clearFilter();
            }
        } catch (Exception ignore) {
        }
    }

    private StringFilter createFilter(String filter) {
        return new StringFilter()
                .setSearch(filter);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_automatic_presentation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    protected void refresh() {
        // Uses the media-control password with an 8000 ms timeout and no popup delay; on failure
        // error does nothing, so list and the screen keep their previous content, and repeat sends
        // the request again.
        WebServiceUtils.sendPackMedia(new SendParam() {
            @Override
            public Context getContext() {
                return AutomaticPresentationFragment.this.getContext();
            }

            @Override
            public int getTimeOut() {
                return 8 * 1000;
            }

            @Override
            public void repeat() {
                refresh();
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            @Override
            public Pack getPack() {
                return Pack.create()
                        .put("request", "getAutomaticPresentationList")
                        .put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(getContext()));
            }

            @Override
            public void error(String error) {
            }

            // The confirmation toast needs a context, but the parse and screen update run either
            // way.
            @Override
            public void response(Pack jsonRetorno) {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.word_updated, Toast.LENGTH_SHORT).show();
                }
                callbackRefresh(jsonRetorno);
            }

            @Override
            public int getDelayPopup() {
                return 0;
            }
        });
    }

    /**
     * The "list" value is a JSON array of presentations; a missing key defaults to "[]" and a
     * parse error leaves list empty, and both cases show the empty state through updateFragment.
     */
    private void callbackRefresh(Pack jsonRetorno) {
        list.clear();
        try {
            String jsonString = jsonRetorno.getString("list", "[]");
            AutomaticPresentation[] automaticPresentationArray = GsonUtils.GSON.fromJson(jsonString, AutomaticPresentation[].class);
            list.addAll(Arrays.asList(automaticPresentationArray));
        } catch (Exception ignore) {
        }
        updateFragment();
    }

    @Override
    public boolean onBackPressed() {
        // Back is never handled here, so the host's default handling runs.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_automatic_presentation_refresh) {
            // The refresh item starts a download, and the event still goes to the superclass.
            refresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment returns, so visibility and the filter match list even if it
        // changed while paused.
        Utils.safeException(this::updateFragment);
    }
}
