/*
 * Lets the user pick a theme, either from the app's own theme IDs or from a list of PC themes
 * downloaded into a static cache, and returns it to the caller. The choice comes back via
 * setResult, with "type" set to "app" or "pc" and "theme" set to the chosen ID. The APP/PC radio
 * choice is stored as a preference, and refreshListView reads that preference to decide which grid
 * to build. The "only_pc_theme" extra forces the PC list and hides the radio group. Grid adapters
 * are built on a background task while a waiting popup shows, then attached on the main thread.
 */
package com.prirotia.holyrics.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.ThemeController;
import com.prirotia.holyrics.model.Theme;
import com.prirotia.holyrics.modelinterface.GridViewThemeAPP;
import com.prirotia.holyrics.modelinterface.GridViewThemePC;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.UpdateThemeListPC;

import java.util.ArrayList;
import java.util.List;

public class ThemeChooserActivity extends DefaultActivity {

    private GridView gridView;
    private RadioButton radioButtonAPP;
    private RadioButton radioButtonPC;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The download is shared by every instance for the life of the process, and stays null until
     * the first download delivers a pack.
     */
    private static Pack PACK_PC_THEMES;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null means the superclass never receives saved state, so the screen is rebuilt
        // from scratch.
        super.onCreate(null);
        setContentView(R.layout.activity_theme_chooser);
        radioButtonAPP = (RadioButton) findViewById(R.id.radioButtonThemeChooserApp);
        radioButtonPC = (RadioButton) findViewById(R.id.radioButtonThemeChooserPC);
        gridView = (GridView) findViewById(R.id.gridViewThemeChooser);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        init(toolbar);
    }
    
    private void init(final Toolbar toolbar) {
        final boolean onlyPCTheme = isOnlyPCTheme();
        UtilsUI.setupSwipeRefresh(this, swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (radioButtonPC.isChecked()) {
                    updatePackPCThemes();
                }
                // The spinner is cleared at once; any PC download runs on its own and refreshes
                // the grid when it returns.
                swipeRefresh.setRefreshing(false);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (gridView.getChildCount() > 0) {
                    View child = gridView.getChildAt(0);
                    // Estimates the scroll offset as the first child's hidden top plus the height
                    // of the rows above it. For example, row 0 with top -4 gives 4 and allows
                    // refresh, while row 2 with a height of 300 gives at least 600 and blocks it,
                    // so pull-to-refresh works only near the top.
                    final int currScrollY = (-child.getTop()) + (gridView.getFirstVisiblePosition() * child.getHeight());
                    if (currScrollY < 10) {
                        swipeRefresh.setEnabled(true);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                } else {
                    swipeRefresh.setEnabled(true);
                }
            }
        });
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // APP is checked only when PC-only mode is off and the stored preference (true by default)
        // says so; PC then takes the opposite state.
        radioButtonAPP.setChecked(!onlyPCTheme && Utils.EnumKeyList.THEME_CHOOSER_LIST_APP_CHECKED.getBooleanKey(this, true));
        radioButtonPC.setChecked(!radioButtonAPP.isChecked());
        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the APP button's change is stored and acted on. The PC choice is read as
                // APP being unchecked, in both the preference and refreshListView.
                if (buttonView == radioButtonAPP) {
                    Utils.EnumKeyList.THEME_CHOOSER_LIST_APP_CHECKED.setBooleanKey(ThemeChooserActivity.this, isChecked);
                    refreshListView();
                }
            }
        };
        radioButtonAPP.setOnCheckedChangeListener(listener);
        radioButtonPC.setOnCheckedChangeListener(listener);
        if (onlyPCTheme) {
            findViewById(R.id.radioGroupView).setVisibility(View.GONE);
        }
        refreshListView();
    }
    
    private boolean isOnlyPCTheme() {
        boolean onlyPCTheme = false;
        try {
            onlyPCTheme = getIntent().getBooleanExtra("only_pc_theme", false);
        } catch (Exception ex) {
        }
        return onlyPCTheme;
    }

    private void refreshListView() {
        // Decides from the stored preference, not the radio buttons, so the preference must be
        // saved before this is called.
        if (isOnlyPCTheme() || !Utils.EnumKeyList.THEME_CHOOSER_LIST_APP_CHECKED.getBooleanKey(this, true)) {
            refreshListViewPC();
        } else {
            refreshListViewAPP();
        }
    }

    private void refreshListViewAPP() {
        final List<String> list = ThemeController.getIDs(this);
        // A literal "null" ID is put at the front of the list handed to the app-theme adapter.
        list.add(0, "null");
        final PopUpWaitingDelay popup = new PopUpWaitingDelay(this, 200);
        popup.show();
        new AsyncTask<Void, Void, GridViewThemeAPP>() {
            @Override
            protected GridViewThemeAPP doInBackground(Void... voids) {
                return new GridViewThemeAPP(ThemeChooserActivity.this, list, new Consumer<String>() {
                    @Override
                    public void accept(String id) {
                        selectedAPP(id);
                    }
                });
            }

            @Override
            protected void onPostExecute(GridViewThemeAPP adapter) {
                super.onPostExecute(adapter);
                popup.dismiss();
                setGridViewAdapter(adapter);
            }
        }.execute();
    }

    private void refreshListViewPC() {
        // With no cached pack, the grid is cleared and a download starts. Its callback stores the
        // pack and calls refreshListView again, which then takes the else branch.
        if (PACK_PC_THEMES == null) {
            setGridViewAdapter(null);
            updatePackPCThemes();
        } else {
            final String cacheIds = PACK_PC_THEMES.getString("ids", "");
            final String[] ids = cacheIds.split("\n");
            final String cachelinks = PACK_PC_THEMES.getString("imgs", "");
            final String[] links = cachelinks.split("\n");
            final List<Theme> themes = new ArrayList<>();
            // The "ids" and "imgs" strings are newline-separated and paired by index, with extras
            // in the longer one dropped. For example, 3 IDs and 2 image links give 2 themes.
            int min = Math.min(ids.length, links.length);
            for (int i = 0; i < min; i++) {
                Theme theme = new Theme(ids[i], links[i]);
                themes.add(theme);
            }
            final PopUpWaitingDelay popup = new PopUpWaitingDelay(this, 200);
            popup.show();
            new AsyncTask<Void, Void, GridViewThemePC>() {
                @Override
                protected GridViewThemePC doInBackground(Void... voids) {
                    return new GridViewThemePC(ThemeChooserActivity.this, themes, new Consumer<Theme>() {
                        @Override
                        public void accept(Theme theme) {
                            selectedPC(theme.id);
                        }
                    });
                }

                @Override
                protected void onPostExecute(GridViewThemePC adapter) {
                    super.onPostExecute(adapter);
                    popup.dismiss();
                    setGridViewAdapter(adapter);
                }
            }.execute();
        }
    }   
    
    /**
     * The old adapter is detached before the new one is set, and a null adapter leaves the grid
     * empty while a download is pending.
     */
    private void setGridViewAdapter(final BaseAdapter adapter) {
        gridView.setAdapter(null);
        gridView.setAdapter(adapter);
        gridView.invalidateViews();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    private void selected(final String id, final String type) {
        final Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("theme", id);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    private void selectedPC(final String id) {
        selected(id, "pc");
    }
    
    private void selectedAPP(final String id) {
        selected(id, "app");
    }
    
    public void updatePackPCThemes() {
        final UpdateThemeListPC updateThemeList = new UpdateThemeListPC(this, new Consumer<Pack>() {
            @Override
            public void accept(Pack pack) {
                // The pack is stored before refreshing. The refresh follows the current
                // preference, so if the user has switched to APP in the meantime, the APP grid is
                // shown instead.
                PACK_PC_THEMES = pack;
                refreshListView();
            }
        });
        updateThemeList.execute();
    }

}
