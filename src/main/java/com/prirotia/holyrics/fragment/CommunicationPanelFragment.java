/*
 * Lets the user send a presentation text and a separate alert text to the remote service, each
 * with a show/hide toggle, plus a display-ahead option for the text. On creation the views are
 * bound, listeners attached, and refresh() asks the service for the current panel state, which
 * update() copies into the views. Switching a toggle on sends a communicationPanelAction pack
 * through WebServiceUtils.sendPack. Switching it off runs exitAlert or exitText, which call
 * HolyricsWS directly on a background thread with show forced to false. Every pack is built from
 * the live view state at the moment it is sent.
 */
package com.prirotia.holyrics.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public class CommunicationPanelFragment extends Fragment implements IFragment, View.OnClickListener {

    /**
     * Assigned in onCreateView; most other methods read them, so they must not run before the view
     * exists.
     */
    private EditText editTextText, editTextAlert;
    private CheckBox checkBoxDisplayAhead;
    private ToggleButton toggleButtonText, toggleButtonAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_communication, container, false);
        editTextText = (EditText) view.findViewById(R.id.editTextText);
        checkBoxDisplayAhead = (CheckBox) view.findViewById(R.id.checkBoxDisplayAhead);
        editTextAlert = (EditText) view.findViewById(R.id.editTextAlert);
        toggleButtonText = (ToggleButton) view.findViewById(R.id.toggleButtonTextShow);
        toggleButtonAlert = (ToggleButton) view.findViewById(R.id.toggleButtonAlert);
        // init runs only after all five views are found, because it attaches listeners to them and
        // the update that refresh triggers writes into them.
        init();
        return view;
    }

    private void init() {
        // The click listener fires only for user clicks and performClick, so setChecked calls made
        // in code never send a request.
        toggleButtonAlert.setOnClickListener(this);
        // This fires on any change of checked state, including setChecked from update() and the
        // response callbacks, so the edit text's border and color always follow the toggle.
        toggleButtonAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setupBackground(editTextAlert, isChecked);
            }
        });
        toggleButtonText.setOnClickListener(this);
        toggleButtonText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setupBackground(editTextText, isChecked);
            }
        });
        checkBoxDisplayAhead.setOnClickListener(this);
        // refresh runs after the listeners are in place, so the state it loads also restyles the
        // edit texts.
        refresh();
    }

    @SuppressWarnings("deprecation")
    private void setupBackground(EditText editText, boolean checked) {
        // There are four borders. checked picks the show_on pair and unchecked picks the
        // primary_dark pair, and MainActivity.DARK_THEME chooses the dark or default one within
        // each pair.
        editText.setBackgroundResource((checked ? (MainActivity.DARK_THEME ? R.drawable.line_border_show_on_dark : R.drawable.line_border_show_on_default) : (MainActivity.DARK_THEME ? R.drawable.line_border_primary_dark_dark : R.drawable.line_border_primary_dark_default)));
        editText.setTextColor(UtilsUI.getColor(getContext(), checked ? R.attr.colorForegroundDisplayed : R.attr.colorPrimaryText));
    }

    @Override
    public void onClick(View view) {
        // A CompoundButton flips its state before calling the click listener, so isChecked here is
        // the state the user has just chosen.
        if (view == toggleButtonAlert) {
            if (toggleButtonAlert.isChecked()) {
                actionAlert();
            } else {
                exitAlert();
            }
        } else if (view == toggleButtonText) {
            if (toggleButtonText.isChecked()) {
                actionPresentation();
            } else {
                exitText();
            }
        } else if (view == checkBoxDisplayAhead) {
            actionPresentation();
        }
    }

    private void refresh() {
        // Loads the panel state. repeat runs the whole request again, and errors are dropped, so
        // the views keep whatever they held.
        WebServiceUtils.sendPack(new SendParam() {
            @Override
            public Context getContext() {
                return CommunicationPanelFragment.this.getContext();
            }

            @Override
            public Pack getPack() {
                return Pack.create().put("request", "getCommunicationPanel");
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
            }

            @Override
            public void repeat() {
                refresh();
            }

            @Override
            public void response(Pack pack) {
                update(pack);
            }

            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                return 400;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but showHelp shows the dialog only while the stored flag is still
        // "false".
        showHelp();
    }

    private void showHelp() {
        try {
            // The flag is stored as a string, and a missing key reads as "false", so the first
            // start shows the dialog. It is set to "true" before the dialog is built, so a failure
            // while showing still counts as shown. Any exception, for example from a detached
            // fragment, is swallowed.
            if (Utils.EnumKeyList.COMMUNICATION_PANEL_HELP_DISPLAYED.getKey(getContext(), "false").equals("false")) {
                Utils.EnumKeyList.COMMUNICATION_PANEL_HELP_DISPLAYED.setKey(getContext(), "true");
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.msg_communication_panel)
                                .setMessage(R.string.msg_help_communication_panel)
                                .setPositiveButton(R.string.word_ok, null).show();
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    private void update(Pack pack) {
        try {
            // Missing texts become an empty string. If reading any field throws, the catch leaves
            // every view unchanged.
            update(pack.getString("presentation-text", ""), pack.getBoolean("presentation-show"), pack.getBoolean("presentation-displayAhead"), pack.getString("alert-text", ""), pack.getBoolean("alert-show"));
        } catch (Exception ex) {

        }
    }

    private void update(String textText, boolean textShow, boolean textDisplayAhead, String alertText, boolean alertShow) {
        try {
            // The setChecked calls here fire the checked-change listeners, which restyle the edit
            // texts, but not the click listeners, so loading state sends nothing back. If a call
            // throws part-way, the later views keep their old values.
            editTextText.setText(textText);
            toggleButtonText.setChecked(textShow);
            checkBoxDisplayAhead.setChecked(textDisplayAhead);
            editTextAlert.setText(alertText);
            toggleButtonAlert.setChecked(alertShow);
        } catch (Exception ex) {

        }
    }

    @Override
    public void updateFragment() {

    }

    @Override
    public boolean onBackPressed() {
        // Back first hides a shown alert. performClick flips the toggle off and runs onClick,
        // which calls exitAlert. Returning true marks the press as handled; otherwise false leaves
        // it to the caller.
        if(toggleButtonAlert.isChecked()){
            toggleButtonAlert.performClick();
            return true;
        }else{
            return false;
        }
    }

    private void actionAlert() {
        // onError clears the toggle before the password prompt; the retry asks for this state again.
        final boolean show = toggleButtonAlert.isChecked();
        // response sets the toggle to the reply's ok flag, so a refused show turns the toggle back
        // off.
        WebServiceUtils.sendPack(new SendParam() {
            @Override
            public Context getContext() {
                return CommunicationPanelFragment.this.getContext();
            }

            @Override
            public Pack getPack() {
                return defaultPackAlert();
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
            }

            @Override
            public void repeat() {
                toggleButtonAlert.setChecked(show);
                actionAlert();
            }

            @Override
            public void response(Pack pack) {
                toggleButtonAlert.setChecked(pack.isOk());
            }

            @Override
            public void onError() {
                toggleButtonAlert.setChecked(false);
            }

            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                return 400;
            }
        });
    }

    private Pack defaultPackAlert() {
        // Newlines in the alert text become spaces, so "line one\nline two" is sent as "line one
        // line two". The presentation text is sent as typed. setupPwd2 is applied once all fields
        // are set.
        Pack pack = Pack.create()
                .put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(getContext()))
                .put("request", "communicationPanelAction")
                .put("action", "alert")
                .put("text", editTextAlert.getText().toString().replace("\n", " "))
                .put("show", toggleButtonAlert.isChecked());
        AppAccess.setupPwd2(pack);
        return pack;
    }

    /**
     * Bypasses sendPack and calls the service directly on a background thread. It makes up to 3
     * attempts, 2000 each, and stops at the first that does not throw. After 3 failures the
     * toggle is set back on and an error is shown.
     */
    private void exitAlert() {
        // Builds the alert pack but overrides show to false, whatever the toggle says. A call
        // counts as a success when it does not throw; the reply's content is never checked.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Pack pack = defaultPackAlert();
                pack.put("show", false);
                for (int i = 0; i < 3; i++) {
                    try {
                        HolyricsWS.getInstance(getContext()).webService(pack.toJSon(), 2000);
                        return true;
                    } catch (Exception ex) {
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // A null context means the fragment is detached, so the toggle and the error
                // dialog are left alone.
                if (!ok && getContext() != null) {
                    toggleButtonAlert.setChecked(true);
                    UtilsUI.errorTryAgain(getContext());
                }
            }
        }.execute();
    }

    private void actionPresentation() {
        // onError clears the toggle before the password prompt; the retry asks for this state again.
        final boolean show = toggleButtonText.isChecked();
        // Unlike actionAlert, the response here can only switch the toggle off, and only when it
        // is on and the reply is not ok. An ok reply to a hide or to a display-ahead change leaves
        // the toggle as it is.
        WebServiceUtils.sendPack(new SendParam() {
            @Override
            public Context getContext() {
                return CommunicationPanelFragment.this.getContext();
            }

            @Override
            public Pack getPack() {
                return defaultPackPresentation();
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.REMOTE_CONTROL;
            }

            @Override
            public void repeat() {
                toggleButtonText.setChecked(show);
                actionPresentation();
            }

            @Override
            public void response(Pack pack) {
                if (toggleButtonText.isChecked() && !pack.isOk()) {
                    toggleButtonText.setChecked(false);
                }
            }

            @Override
            public void onError() {
                toggleButtonText.setChecked(false);
            }

            @Override
            public void error(String msg) {
            }

            @Override
            public int getTimeOut() {
                return 400;
            }
        });
    }

    private Pack defaultPackPresentation() {
        // displayAhead and show come from the live checkbox and toggle, so the pack carries
        // whatever the user last set.
        Pack pack = Pack.create()
                .put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(getContext()))
                .put("request", "communicationPanelAction")
                .put("action", "presentation")
                .put("displayAhead", checkBoxDisplayAhead.isChecked())
                .put("text", editTextText.getText().toString())
                .put("show", toggleButtonText.isChecked());
        AppAccess.setupPwd2(pack);
        return pack;
    }

    private void exitText() {
        // Uses the same loop as exitAlert, up to three calls that stop at the first one not
        // throwing, but the result is discarded. After three failures the toggle stays off and no
        // error is shown.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Pack pack = defaultPackPresentation();
                pack.put("show", false);
                for (int i = 0; i < 3; i++) {
                    try {
                        HolyricsWS.getInstance(getContext()).webService(pack.toJSon(), 2000);
                        break;
                    } catch (Exception ex) {
                    }
                }
                return null;
            }
        }.execute();
    }
}
