/*
 * Builds a list of image items from the launching intent, then shows the selected item through
 * ImageItemShow.show while the toggle button is checked. The items come either from objects passed
 * through CacheTransfer or from an array of Uris. Sources are read before any views are bound; if
 * that fails the activity finishes and init is skipped. A list selection, a toggle click or a new
 * adjust type from the menu calls show(), which stores the string it returns so that actionExit
 * can pass it to ImageFileWSUtils.actionExit. When volume control is on in settings, the volume
 * keys step through the list. Leaving while the toggle is checked asks whether to end the
 * presentation as well.
 */
package com.prirotia.holyrics.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.AdjustType;
import com.prirotia.holyrics.model.pojo.ImageItemShow;
import com.prirotia.holyrics.model.pojo.ImageItemShowUri;
import com.prirotia.holyrics.modelinterface.ListViewImagePresentation;
import com.prirotia.holyrics.util.CacheTransfer;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.webservice.ImageFileWSUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImagePresentationActivity extends DefaultActivity {

    /**
     * Values of the "type" intent extra. Any other value, including the -1 used when the extra is
     * missing, makes extractSources finish the activity.
     */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_URI = 1;
    private ListView listView;
    private ToggleButton toggleButtonShow;
    /**
     * Filled once by extractSources and shared with the list adapter built in init.
     */
    private final List<ImageItemShow> sources = new ArrayList<>();
    private ListViewImagePresentation listViewAdapter;
    /**
     * Holds the string returned by the most recent successful show(); actionExit passes it on and
     * then sets it to null.
     */
    private transient String currentPresentationSource = "";
    /**
     * null stands for the default adjustment; it is loaded from settings in onCreate and changed
     * through the options menu.
     */
    private transient AdjustType currentAdjustType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_presentation);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The stored setting is read with an empty-string default and converted by
        // AdjustType.getOrDefault, with null as the fallback.
        currentAdjustType = AdjustType.getOrDefault(
                        Utils.EnumKeyList.IMAGE_ADJUST_TYPE.getKey(ImagePresentationActivity.this, ""), null);
        // On failure finish() has already been called, so the view fields stay unset and init is
        // skipped.
        if (!extractSources()) {
            return;
        }
        listView = (ListView) findViewById(R.id.listView);
        toggleButtonShow = (ToggleButton) findViewById(R.id.toggleButtonShow);
        init(toolbar);
    }

    private boolean extractSources() {
        try {
            int type = getIntent().getIntExtra("type", -1);
            switch (type) {
                case TYPE_FILE:
                    // The list is looked up and removed from CacheTransfer by the key in
                    // "list_transfer_cache". Entries that are not ImageItemShow are skipped. A
                    // failed cast or iteration lands in the catch, which finishes the activity.
                    for (Object o : (List<?>) CacheTransfer.getAndRemove(getIntent().getStringExtra("list_transfer_cache"))) {
                        if (o instanceof ImageItemShow) {
                            sources.add((ImageItemShow) o);
                        }
                    }
                    return true;
                case TYPE_URI:
                    // Non-Uri parcelables are skipped. If the "list" extra is missing,
                    // getParcelableArrayExtra returns null and the loop throws into the catch.
                    for (Parcelable o : getIntent().getParcelableArrayExtra("list")) {
                        if (o instanceof Uri) {
                            sources.add(new ImageItemShowUri(this, (Uri) o));
                        }
                    }
                    return true;
                default:
                    finish();
                    return false;
            }
        } catch (Exception | Error e) {
            finish();
            return false;
        }
    }

    private void init(Toolbar toolbar) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askExit();
            }
        });
        toggleButtonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked() already holds the new state here: checked shows the selected image,
                // and unchecked ends the presentation.
                if (toggleButtonShow.isChecked()) {
                    show();
                } else {
                    actionExit();
                }
            }
        });
        // Overriding setSelectedIndex makes a selection re-show the new item at once while the
        // toggle is checked.
        listViewAdapter = new ListViewImagePresentation(this, sources) {
            @Override
            public void setSelectedIndex(int selectedIndex) {
                super.setSelectedIndex(selectedIndex);
                if (toggleButtonShow.isChecked()) {
                    show();
                }
            }
        };
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listViewAdapter.setSelectedIndex(position);
            }
        });
        // setChecked does not fire the click listener, so show() is called explicitly to present
        // the initial selection.
        toggleButtonShow.setChecked(true);
        show();
    }

    private void actionExit() {
        ImageFileWSUtils.actionExit(this, currentPresentationSource);
        // Cleared so that the next actionExit does not reuse an old presentation source.
        currentPresentationSource = null;
    }

    /**
     * Any exception, such as no selected item or a failed cast, is swallowed and leaves the
     * previous source value in place.
     */
    private void show() {
        try {
            currentPresentationSource = ((ImageItemShow) listViewAdapter.getSelectedItem())
                    .show(ImagePresentationActivity.this, currentAdjustType);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void askExit() {
        // With the toggle off there is nothing to end, so the screen closes without a dialog.
        if (!toggleButtonShow.isChecked()) {
            exit(false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_quit_the_presentation_on_your_computer);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        exit(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        exit(false);
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.word_yes, dialogClickListener);
        builder.setNegativeButton(R.string.word_no, dialogClickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * actionExit runs before the screen closes. Calling super.onBackPressed bypasses this class's
     * override, which would otherwise show the dialog again.
     */
    private void exit(boolean sendExitPresentation) {
        if (sendExitPresentation) {
            actionExit();
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        askExit();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With volume control off, every key is passed straight to super.
        if (!SettingsCache.isVolumeControl(ImagePresentationActivity.this)) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events are handled; key-up and other actions go straight to super.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            // When Utils.blockVolume() returns true, the press is consumed without moving the
            // selection.
            if (Utils.blockVolume()) {
                return true;
            }
            switch (keyCode) {
                // Volume down moves to the next item and volume up to the previous one, and each
                // consumes the key.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (listViewAdapter != null) {
                        listViewAdapter.next();
                        return true;
                    }
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (listViewAdapter != null) {
                        listViewAdapter.previous();
                        return true;
                    }
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UtilsUI.inflateMenu(this,
                            menu,
                            getMenuInflater(),
                            R.menu.menu_image_remote_control);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_image_remote_control_adjust_type) {
            // LinkedHashMap keeps insertion order, so the chooser lists Default, ADJUST and EXTEND
            // in that order. The empty key stands for the default.
            final Map<String, String> values = new LinkedHashMap<>();
            values.put("", getString(R.string.word_default));
            values.put(AdjustType.ADJUST.name(), AdjustType.ADJUST.toString());
            values.put(AdjustType.EXTEND.name(), AdjustType.EXTEND.toString());
            ListItemChooser<String> chooser = new ListItemChooser<String>(this, new ArrayList<>(values.keySet()));
            chooser.setRenderer(new BiConsumer<TextView, String>() {
                @Override
                public void accept(TextView view, String object) {
                    AdjustType estimateType = AdjustType.getOrDefault(object, null);
                    // A check mark marks the entry whose type equals currentAdjustType. For
                    // example, with currentAdjustType null the Default row shows the mark, since
                    // its key "" is passed through getOrDefault with null as the fallback.
                    view.setText(values.get(object) + (estimateType == currentAdjustType ? " \u2713" : ""));
                }
            });
            chooser.setConsumer(new BiConsumer<Integer, String>() {
                @Override
                public void accept(Integer position, String object) {
                    // The chosen name, or "" for the default, is saved to settings, and the
                    // current image is shown again while the toggle is checked so the new
                    // adjustment takes effect.
                    currentAdjustType = AdjustType.getOrDefault(object, null);
                    Utils.EnumKeyList.IMAGE_ADJUST_TYPE.setKey(ImagePresentationActivity.this, object);
                    if (toggleButtonShow.isChecked()) {
                        show();
                    }
                }
            });
            chooser.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
