/*
 * Shows a settings screen in which each option is a TextView holding a bold title and its current
 * value, rendered from HTML. Tapping a row either flips a stored setting at once or opens a popup
 * or chooser. The popup's callback saves the choice and redraws only that row through its matching
 * update method. At startup, init uses reflection to make this activity the click listener of
 * every TextView field. It then calls every declared no-argument void method whose name starts
 * with "update", which fills all rows.
 */
package com.prirotia.holyrics.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.EnumFormattingPreference;
import com.prirotia.holyrics.model.enums.EnumLang;
import com.prirotia.holyrics.model.enums.VolumeControlType;
import com.prirotia.holyrics.model.pojo.RegisterDeviceModel;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.SettingsUI;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.popup.PopupEditBibleBookLanguage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends DefaultActivity implements View.OnClickListener {

    private TextView textViewUsername;
    private TextView textViewServerIP;
    private TextView textViewRegisterOnPC;
    private TextView textViewDarkTheme;
    private TextView textViewBibleBooks;
    private TextView textViewVolumeControl;
    private TextView textViewDisplayComment;
    private TextView textViewWebSearchFormatting;
    private TextView textViewCommentTextColor;

	// variable declaration for the automatic banner module
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass receives null instead of savedInstanceState, so it never sees a saved
        // state to restore.
        super.onCreate(null);
        setContentView(R.layout.activity_settings);
        // These lookups must run before init, because the reflective pass below reads these fields
        // and skips any that are still null.
        textViewUsername = findViewById(R.id.textViewUsername);
        textViewServerIP = findViewById(R.id.textViewServerIP);
        textViewRegisterOnPC = findViewById(R.id.textViewRegisterOnPC);
        textViewDarkTheme = findViewById(R.id.textViewDarkTheme);
        textViewBibleBooks = findViewById(R.id.textViewBibleBooks);
        textViewVolumeControl = findViewById(R.id.textViewVolumeControl);
        textViewDisplayComment = findViewById(R.id.textViewDisplayComment);
        textViewWebSearchFormatting = findViewById(R.id.textViewWebSearchFormatting);
        textViewCommentTextColor = findViewById(R.id.textViewCommentTextColor);
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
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
        // An exception anywhere in this block ends both reflective loops silently, so rows after
        // the failing point may stay unwired or blank, but the banner setup below still runs.
        try {
            // findAllTextViewAndSetOnClick
            Field[] fields = SettingsActivity.class.getDeclaredFields();
            // Only fields holding a TextView are wired; mAdView is skipped because an AdView is
            // not a TextView.
            for (Field f : fields) {
                Object obj = f.get(this);
                if (obj instanceof TextView) {
                    f.setAccessible(true);
                    ((TextView) obj).setOnClickListener(this);
                    ((TextView) obj).setLineSpacing(7, 1);
                }
            }
            // updateFields
            Method[] methods = SettingsActivity.class.getDeclaredMethods();
            for (Method m : methods) {
                // Any private void method with no parameters whose name starts with "update" is
                // run here, so a new row only needs such a method to be filled at startup, and
                // renaming an updater away from that prefix stops its initial fill. Each updater
                // writes only its own view, so the unspecified order of getDeclaredMethods does
                // not matter.
                if (m.getName().startsWith("update") && m.getReturnType().equals(Void.TYPE) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    m.invoke(this);
                }
            }
        } catch (Exception e) {
            // Capturar Exception genérica
        }
        
		// automatic banner ads module
        mAdView = findViewById(R.id.adView);
        AdsUtils.showBannerSafePremium(this, mAdView);
    }

    /**
     * Title and data go into the markup unescaped. Double spaces become "&nbsp; " so HTML keeps
     * the run, e.g. "a  b" becomes "a&nbsp; b". data must not be null.
     */
    private static Spanned formatLayoutHTML(String title, String data) {
        return Html.fromHtml("<big><b>" + title + "</b></big><br />&nbsp;&nbsp;" + data.replace("  ", "&nbsp; "));
    }

    private void updateUsername() {
        textViewUsername.setText(formatLayoutHTML(getString(R.string.word_username), Utils.EnumKeyList.CHAT_USERNAME.getKey(this, Utils.getDefaultUsername())));
    }

    private void updateServerIP() {
        textViewServerIP.setText(formatLayoutHTML("IP", UDPClient.getServerIPToDisplay(this)));
    }

    private void updateRegisterOnPC() {
        // The row shows only a title, because it is an action rather than a stored value, so
        // formatLayoutHTML and its second line are not used.
        final Spanned data = Html.fromHtml("<big><b>" + getString(R.string.m0203) + "</b></big>");
        textViewRegisterOnPC.setText(data);
    }

    private void updateDarkTheme() {
        textViewDarkTheme.setText(formatLayoutHTML("Dark Theme", getString(UtilsUI.isDarkTheme(this) ? R.string.word_on : R.string.word_off)));
    }

    private void updateNameOfBooks() {
        textViewBibleBooks.setText(formatLayoutHTML(getString(R.string.msg_books_of_the_bible), EnumLang.getLang(this).toString()));
    }

    private void updateVolumeControl() {
        textViewVolumeControl.setText(formatLayoutHTML(getString(R.string.msg_volume_keys), SettingsCache.getVolumeControl(this).toString()));
    }

    private void updateDisplayComment() {
        textViewDisplayComment.setText(formatLayoutHTML(getString(R.string.msg_view_comment), getString(SettingsCache.isDisplayComment(this) ? R.string.word_yes : R.string.word_no)));
    }

    private void updateWebSearchFormatting() {
        textViewWebSearchFormatting.setText(formatLayoutHTML(getString(R.string.msg_web_search) + " (holyrics.com)", EnumFormattingPreference.getPreference(this).toString()));
    }

    private void updateCommentTextColor() {
        // The color value from getCommentColor is placed right after '#', and the sample word is
        // drawn in that color.
        final String color = "<font color='#" + UtilsUI.getCommentColor(this, false) + "'>" + getString(R.string.word_comment) + "</font>";
        textViewCommentTextColor.setText(formatLayoutHTML(getString(R.string.msg_comment_text_color), color));
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields. Toggles save and redraw immediately,
        // while popup-based rows redraw only from their callbacks.
        if (v == textViewServerIP) {
            PopUpFactory.changeServerIP(this, new Runnable() {
                @Override
                public void run() {
                    updateServerIP();
                }
            });
        } else if (v == textViewDarkTheme) {
            // The new theme value is saved and shown on the row, but the toast asks for a restart
            // to apply it.
            UtilsUI.setDarkTheme(this, !UtilsUI.isDarkTheme(this));
            updateDarkTheme();
            PopUpFactory.toast(SettingsActivity.this, R.string.msg_restart_apply_changes);
        } else if (v == textViewBibleBooks) {
            bibleBooks();
        } else if (v == textViewUsername) {
            String username = Utils.getUsername(this);
            // The dialog is prefilled from Utils.getUsername, but whatever is accepted is saved
            // under CHAT_USERNAME, which updateUsername reads.
            PopUpFactory.inputDialog(this, getString(R.string.word_username), username, false, new Consumer<String>() {
                @Override
                public void accept(String val) {
                    Utils.EnumKeyList.CHAT_USERNAME.setKey(SettingsActivity.this, val);
                    updateUsername();
                }
            });
        } else if (v == textViewVolumeControl) {
            changeVolumeControlType();
        } else if (v == textViewDisplayComment) {
            SettingsCache.setDisplayComment(this, !SettingsCache.isDisplayComment(this));
            updateDisplayComment();
        } else if (v == textViewRegisterOnPC) {
            registerOnPC();
        } else if (v == textViewWebSearchFormatting) {
            webSearchFormatting();
        } else if (v == textViewCommentTextColor) {
            commentTextColorChooser();
        }
    }

    private void commentTextColorChooser() {
        SettingsUI.popupEditCommentTextColor(this, this::updateCommentTextColor);
    }

    private void webSearchFormatting() {
        PopUpFactory.webSearchSelectFormatting(this, new Consumer<EnumFormattingPreference>() {
            @Override
            public void accept(EnumFormattingPreference val) {
                // The enum constant's name() is what gets stored, not its toString text, which is
                // what the row displays.
                Utils.EnumKeyList.WEB_SEARCH_FORMATTING.setKey(SettingsActivity.this, val.name());
                updateWebSearchFormatting();
            }
        });
    }

    private void changeVolumeControlType() {
        final VolumeControlType[] arr = VolumeControlType.values();
        // The chooser lists every VolumeControlType constant in declaration order. The selected
        // index is ignored and only the chosen constant is saved.
        final ArrayList<VolumeControlType> list = new ArrayList<>(Arrays.asList(arr));
        final ListItemChooser<VolumeControlType> dialog = new ListItemChooser<>(this, list);
        dialog.setConsumer(new BiConsumer<Integer, VolumeControlType>() {
            @Override
            public void accept(Integer index, VolumeControlType option) {
                SettingsCache.setVolumeControl(SettingsActivity.this, option);
                updateVolumeControl();
            }
        });
        dialog.show();
    }

    private void bibleBooks() {
        PopupEditBibleBookLanguage.open(this, this::updateNameOfBooks);
    }

    private void registerOnPC() {
        // No updater runs afterwards, because the register row shows fixed text.
        ResultActivity.registerBytesCall(this, new RegisterDeviceModel(this));
    }

}
