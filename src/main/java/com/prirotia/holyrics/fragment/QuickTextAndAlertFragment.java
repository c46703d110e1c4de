/*
 * Lets the user open a quick-text screen and show or hide an alert text on the Holyrics server.
 * After WebServiceUtils.searchHolyrics calls back, it fetches the current alert text and state to
 * fill the field and toggle. Turning the toggle on sends an "alert" request with state true, and
 * turning it off retries a state-false request up to three times. In refresh and showAlert,
 * connection failures become error "failed" and other exceptions become "exception". The outcomes
 * are a password prompt with retry, a not-found dialog that can retry, or a try-again message. The
 * checked-change listener only restyles the alert field, so its look follows the toggle whether
 * the change came from the user or a server reply.
 */
package com.prirotia.holyrics.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.QuickTextActivity;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

public class QuickTextAndAlertFragment extends Fragment implements IFragment {

    private EditText editTextQuickText;
    private EditText editTextAlert;
    private Button buttonQuickText;
    private ToggleButton toggleButtonAlert;

    /**
     * Holds the state the user asked for; it is reset to match the toggle when a show or hide
     * request fails.
     */
    private boolean show;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_text_and_alert, container, false);
        editTextQuickText = view.findViewById(R.id.editTextQuickText);
        editTextAlert = view.findViewById(R.id.editTextAlert);
        buttonQuickText = view.findViewById(R.id.buttonQuickText);
        toggleButtonAlert = view.findViewById(R.id.toggleButtonAlert);

        init();

        return view;
    }

    private void init() {
        toggleButtonAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton flips its checked state before onClick runs, so isChecked() is
                // already the new state.
                show = toggleButtonAlert.isChecked();
                if (show) {
                    showAlert();
                } else {
                    actionExit();
                }
            }
        });
        toggleButtonAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Displayed colors mark the alert text as currently shown on the server.
                if (checked) {
                    editTextAlert.setBackgroundColor(UtilsUI.getColor(getContext(), R.attr.colorBackgroundDisplayed));
                    editTextAlert.setTextColor(UtilsUI.getColor(getContext(), R.attr.colorForegroundDisplayed));
                } else {
                    // The border drawable is the one picked by Img.attrToId from the two variants.
                    final int background = Img.attrToId(R.drawable.line_border_primary_dark_default, R.drawable.line_border_primary_dark_dark);
                    editTextAlert.setBackgroundResource(background);
                    editTextAlert.setTextColor(UtilsUI.getColor(getContext(), R.attr.colorPrimaryText));
                }
            }
        });
        buttonQuickText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), QuickTextActivity.class);
                // Wraps the typed quick text in a Music with id -1, so QuickTextActivity receives
                // it through the "music" extra.
                intent.putExtra("music", new Music(-1L, " ", " ", editTextQuickText.getText().toString(), "", "", "", "", 0L, "", "", "", "", null, false, 0L));
                startActivity(intent);
            }
        });
        WebServiceUtils.searchHolyrics(getContext(), new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        // The popup stays up until the reply is handled.
        final PopUpWaitingDelay popup = new PopUpWaitingDelay(getContext());
        popup.show();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    Pack pack = Pack.create()
                            .put("request", "getAlert")
                            .put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(getContext()));
                    AppAccess.setupPwd2(pack);
                    String res = pack.toJSon();
                    return HolyricsWS.getInstance(getContext()).webService(res, 8000);
                } catch (ConnectionFailedException e) {
                    // Both failure kinds are encoded as a Pack, so onPostExecute handles every
                    // outcome through one switch.
                    return Pack.create(false, "failed").toJSon();
                } catch (Exception e) {
                    return Pack.create(false, "exception").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Dismissed before parsing, so the popup closes even when an error follows.
                popup.dismiss();
                try {
                    Pack pack = Pack.create(result);
                    if (pack.isOk()) {
                        // If "wb" is false, the server is reported as outdated and the fields are
                        // left untouched.
                        if (!pack.getBoolean("wb")) {
                            HolyricsWS.outdatedWB(getContext(), null);
                        } else {
                            editTextAlert.setText(pack.getString("text", ""));
                            // setChecked fires the checked-change listener, which restyles the
                            // field, but not the click listener, so no alert request is sent.
                            toggleButtonAlert.setChecked(pack.getBoolean("state"));
                        }
                    } else {
                        // Passed to the password and not-found handlers so they can repeat the
                        // fetch.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        };
                        // Any other error code leaves the screen unchanged. A null code makes the
                        // string switch throw, which ends in the try-again message.
                        switch (pack.error()) {
                            case "invalid_password":
                                askPassword(runnable);
                                break;
                            case "failed":
                                WebServiceUtils.holyricsNotFound(getContext(), runnable);
                                break;
                            case "exception":
                                // Thrown only to reach the catch below and its try-again message.
                                throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    UtilsUI.errorTryAgain(getContext());
                }
            }
        }.execute();
    }

    private void askPassword(final Runnable callback) {
        WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.askPassword(getContext(), new Consumer<Boolean>() {
            @Override
            public void accept(Boolean val) {
                // The callback runs only when the prompt reports success.
                if (val) {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // While an alert is shown, back performs a click. That flips the toggle off, runs
        // actionExit, and consumes the back press.
        if (toggleButtonAlert.isChecked()) {
            toggleButtonAlert.performClick();
            return true;
        }
        return false;
    }

    @Override
    public void updateFragment() {

    }

    //Alert
    private Pack defPackAlert() {
        // Shared body for showing and hiding; callers add "state". The text is read from the field
        // each time the pack is built.
        Pack pack = Pack.create(true)
                .put("password", WebServiceUtils.EnumPasswordType.REMOTE_CONTROL.getPassword(getContext()))
                .put("request", "alert")
                .put("text", editTextAlert.getText().toString());
        AppAccess.setupPwd2(pack);
        return pack;
    }

    private void showAlert() {
        final PopUpWaitingDelay popup = new PopUpWaitingDelay(getContext());
        popup.show();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    // Sends state true with a 4000 timeout.
                    return HolyricsWS.getInstance(getContext()).webService(defPackAlert().put("state", true).toJSon(), 4000);
                } catch (ConnectionFailedException e) {
                    return Pack.create(false, "failed").toJSon();
                } catch (Exception e) {
                    return Pack.create(false, "exception").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                popup.dismiss();
                try {
                    Pack pack = Pack.create(result);
                    if (pack.isOk()) {
                        if (!pack.getBoolean("wb")) {
                            HolyricsWS.outdatedWB(getContext(), null);
                        } else {
                            // Confirms the toggle on; this is a no-op if the user's click already
                            // set it.
                            toggleButtonAlert.setChecked(true);
                        }
                    } else { //false
                        // Any failed show turns the toggle off. The retry runnable calls showAlert
                        // again, which sets it back on if it succeeds.
                        show = false;
                        toggleButtonAlert.setChecked(show);
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showAlert();
                            }
                        };
                        switch (pack.error()) {
                            case "invalid_password":
                                askPassword(runnable);
                                break;
                            case "failed":
                                WebServiceUtils.holyricsNotFound(getContext(), runnable);
                                break;
                            case "exception":
                                throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    // A dialog that cannot be cancelled and offers only Ok.
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.msg_error_try_again)
                            .setCancelable(false)
                            .setPositiveButton("Ok", null).show();
                }
            }
        }.execute();
    }

    private void actionExit() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                // Up to 3 attempts with a 2000 ms timeout each. The loop stops at the first call
                // that does not throw. After 3 failed attempts the toggle is set back on and an
                // error is shown.
                for (int i = 0; i < 3; i++) {
                    try {
                        // Each attempt builds a fresh pack. The reply is not inspected, so any
                        // return without an exception counts as success.
                        HolyricsWS.getInstance(getContext()).webService(defPackAlert().put("state", false).toJSon(), 2000);
                        return true;
                    } catch (Exception e) {
                        //error
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                // No dialog appears once the fragment is detached. Otherwise the toggle goes back
                // on, because hiding the alert was never confirmed.
                if (!ok && getContext() != null) {
                    show = true;
                    toggleButtonAlert.setChecked(show);
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.msg_error_try_again)
                            .setCancelable(false)
                            .setPositiveButton("Ok", null).show();
                }
            }
        }.execute();
    }
}
