/*
 * Shows a dialog of recently picked Bible references, with three tabs: the app's own history, plus
 * history and favorites fetched from the PC. putHistory moves an item to the front, caps the list
 * at 30 and saves it as one ";"-joined string under a stored key. open builds the dialog and wires
 * every tab's icon and label to a shared updateView runnable, which refills the one list adapter
 * and recolours the tabs. Picks are handed back through IPopUpBibleHistory. The chosen tab is kept
 * in a static field, so reopening the dialog shows the last tab.
 */
package com.prirotia.holyrics.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.modelinterface.ListViewVerseHistory;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParamBible;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopUpBibleHistory {

    /**
     * Shared by every dialog and kept newest first; loadHistory only creates an empty list here
     * and does not read the saved key.
     */
    private static List<String> HISTORY;
    /**
     * 0 is the app history, 1 the PC history and 2 the PC favorites, matching the first element of
     * each grid row.
     */
    private static int SELECTED_COLUMN = 0;

    private static void loadHistory() {
        if (HISTORY == null) {
            HISTORY = new ArrayList<>();
        }
    }

    public static List<String> getHistory() {
        loadHistory();
        return HISTORY;
    }

    public static void putHistory(Context context, String item) {
        loadHistory();
        // Removing before inserting turns a re-pick into a move, e.g. [A,B,C] with B becomes
        // [B,A,C] instead of gaining a duplicate.
        HISTORY.remove(item); // remove if exists
        if (HISTORY.isEmpty() || !HISTORY.get(0).equals(item)) {
            HISTORY.add(0, item);
        }
        // Drops the oldest entries from the tail until at most 30 remain.
        while (HISTORY.size() > 30) {
            HISTORY.remove(HISTORY.size() - 1);
        }
        saveHistory(context);
    }

    private static void clearHistory(Context context) {
        loadHistory();
        HISTORY.clear();
        saveHistory(context);
    }

    private static void saveHistory(Context context) {
        loadHistory();
        // Every change is written straight away as the items joined with ";".
        Utils.EnumKeyList.BIBLE_HISTORY.setKey(context, TextUtils.join(";", HISTORY.toArray(new String[]{})));
    }

    public static void open(IPopUpBibleHistory model) {
        loadHistory();
        final Context context = model.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // listView.list backs the dialog rows; updateView and the network callback clear and
        // refill it in place.
        final ListViewVerseHistory listView = new ListViewVerseHistory(context, new ArrayList<>());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The bounds check keeps a stale index from a list changed by a tab switch from
                // throwing.
                if (which >= 0 && which < listView.list.size()) {
                    String selected = listView.list.get(which);
                    // A pick from a PC tab is also moved into the app history, so it shows up on
                    // tab 0 afterwards.
                    putHistory(context, selected);
                    model.onSelected(selected);
                }
            }
        };
        builder.setSingleChoiceItems(listView, 0, listener);

        final AlertDialog dialog = builder.create();

        final LinearLayout titleLayout = (LinearLayout) LinearLayout.inflate(context, R.layout.title_bible_history, null);
        final LinearLayout linearLayoutEmptyList = titleLayout.findViewById(R.id.linearLayoutEmptyList);
        final LinearLayout llButtons = titleLayout.findViewById(R.id.linearLayoutButtons);
        final ImageButton imageButtonHistoryApp = titleLayout.findViewById(R.id.imageButtonHistoryApp);
        final TextView textViewHistoryApp = titleLayout.findViewById(R.id.textViewHistoryApp);
        final ImageButton imageButtonHistoryPC = titleLayout.findViewById(R.id.imageButtonHistoryPC);
        final TextView textViewHistoryPC = titleLayout.findViewById(R.id.textViewHistoryPC);
        final ImageButton imageButtonFavPC = titleLayout.findViewById(R.id.imageButtonFavPC);
        final TextView textViewFavPC = titleLayout.findViewById(R.id.textViewFavPC);
        // Each row holds the column index, icon and label; the same rows drive click wiring and
        // tab highlighting.
        final Object[][] grid = new Object[][]{{0, imageButtonHistoryApp, textViewHistoryApp}, {1, imageButtonHistoryPC, textViewHistoryPC}, {2, imageButtonFavPC, textViewFavPC}};
        Button buttonSend = titleLayout.findViewById(R.id.buttonSend);
        Button buttonClearHistory = titleLayout.findViewById(R.id.buttonClearHistory);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpFactory.confirmYesNoWithoutCancel(context, R.string.msg_send_list_to_pc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface confirmDialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            model.send();
                        }
                    }
                });
            }
        });

        buttonClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpFactory.confirmYesNoWithoutCancel(context, R.string.word_clear, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface confirmDialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // After clearing, the dialog is rebuilt from scratch so it shows the
                            // empty-list state.
                            dialog.dismiss();
                            clearHistory(context);
                            PopUpBibleHistory.open(model);
                        }
                    }
                });
            }
        });
        dialog.setCustomTitle(titleLayout);

        // PC tabs are allowed only when compareVersion(2, 13, 0) returns zero or less; otherwise
        // the remembered tab is forced back to 0.
        final boolean allowPCList = AppAccess.compareVersion(2, 13, 0) <= 0;
        if (!allowPCList) {
            SELECTED_COLUMN = 0;
        }
        final Runnable updateView = new Runnable() {
            @Override
            public void run() {
                try {
                    // Tapping a PC tab when it is not allowed resets the column and calls
                    // outdatedWB, leaving the list as it was.
                    if (!allowPCList && SELECTED_COLUMN > 0) {
                        SELECTED_COLUMN = 0;
                        HolyricsWS.outdatedWB(context, null);
                        return;
                    }
                    listView.list.clear();
                    Object[] obj = null;

                    if (SELECTED_COLUMN == 1) {
                        llButtons.setVisibility(View.GONE);
                        obj = grid[1];
                    } else if (SELECTED_COLUMN == 2) {
                        llButtons.setVisibility(View.GONE);
                        obj = grid[2];
                    } else {
                        // The send and clear buttons apply only to the app history and are hidden
                        // while it is empty.
                        listView.list.addAll(HISTORY);
                        llButtons.setVisibility(listView.list.isEmpty() ? View.GONE : View.VISIBLE);
                        obj = grid[0];
                    }
                    if (obj == null) {
                        return;
                    }
                    int colorNormal = Color.parseColor("#999999");
                    int colorFocused = UtilsUI.getColor(context, com.google.android.material.R.attr.colorAccent);

                    for (Object[] obj2 : grid) {
                        // The chosen row is found by reference equality and gets the accent
                        // colour; the others get grey.
                        int color = obj2 == obj ? colorFocused : colorNormal;
                        View[] v = new View[]{(View) obj2[1], (View) obj2[2]};
                        for (int i = 0; i < 2; i++) {
                            if (v[i] instanceof AppCompatImageButton) {
                                ((AppCompatImageButton) v[i]).setColorFilter(color);
                            }
                            if (v[i] instanceof AppCompatTextView) {
                                ((AppCompatTextView) v[i]).setTextColor(color);
                            }
                        }
                    }

                    listView.notifyDataSetChanged();
                    // The app tab needs no network, so it stops here after toggling the empty-list
                    // message.
                    if (SELECTED_COLUMN == 0) {
                        linearLayoutEmptyList.setVisibility(listView.list.isEmpty() ? View.VISIBLE : View.GONE);
                        return;
                    }

                    // Both PC tabs send the same getHistoryAndFavorites request with a 2000 ms
                    // timeout and pick the field matching the tab.
                    WebServiceUtils.sendPack(new SendParamBible() {
                        @Override
                        public Context getContext() {
                            return context;
                        }

                        @Override
                        public Pack getPack() {
                            return Pack.create().put("request", "getHistoryAndFavorites");
                        }

                        @Override
                        public void repeat() {
                            // A retry resends this same callback object, so the response still
                            // goes to this dialog's list.
                            WebServiceUtils.sendPack(this, true);
                        }

                        @Override
                        public void response(Pack pack) {
                            String listButton = "";
                            // SELECTED_COLUMN is read when the reply arrives, so if the user has
                            // switched back to tab 0 the reply is discarded.
                            if (SELECTED_COLUMN == 1) {
                                listButton = pack.getString("history", "");
                            } else if (SELECTED_COLUMN == 2) {
                                listButton = pack.getString("favorites", "");
                            } else {
                                return;
                            }
                            listView.list.clear();
                            // A blank string gives an empty list instead of one empty entry; other
                            // values split on ";" into entries.
                            if (!listButton.trim().isEmpty()) {
                                listView.list.addAll(Arrays.asList(listButton.split(";")));
                            }
                            linearLayoutEmptyList.setVisibility(listView.list.isEmpty() ? View.VISIBLE : View.GONE);
                            // The adapter is notified on the UI thread, since the reply may arrive
                            // on another thread.
                            Utils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void error(String error) {
                            Utils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public int getTimeOut() {
                            return 2_000;
                        }
                    }, true);
                } catch (Exception ex) {

                }
            }
        };
        // Icon and label of a row both select the same column and refresh the view.
        for (Object[] obj : grid) {
            ((View) obj[1]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SELECTED_COLUMN = (int) obj[0];
                    updateView.run();
                }
            });
            ((View) obj[2]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SELECTED_COLUMN = (int) obj[0];
                    updateView.run();
                }
            });
        }
        // The first fill runs before show so the dialog opens on the remembered tab.
        updateView.run();
        dialog.show();
    }

    public interface IPopUpBibleHistory {

        Context getContext();

        void onSelected(String item);

        void send();
    }
}
