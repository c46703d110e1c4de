/*
 * Lets the user fill in and send one custom message received through the "customMessage" intent
 * extra, and closes the screen when that extra is missing or of another type. The title and an
 * HTML example are shown above an editable parameter view placed in the scroll view. On send, a
 * request pack is built from the message id, the username, the note and one "index_" entry per
 * parameter value. It is sent with the custom message password type, and a successful answer
 * closes the screen.
 */
package com.prirotia.holyrics.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.custommessage.CustomMessage;
import com.prirotia.holyrics.modelinterface.CustomMessageParamEditable;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParam;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.io.Serializable;
import java.util.Map;

public class CustomMessageActionActivity extends DefaultActivity {

    private TextView textViewTitle;
    private ScrollView scrollView;
    private Button buttonSend;
    private CustomMessage customMessage;
    private CustomMessageParamEditable params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_message);
        textViewTitle = (TextView) findViewById(R.id.textView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        buttonSend = (Button) findViewById(R.id.buttonSend);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        Serializable customSerializable = getIntent().getSerializableExtra("customMessage");
        // isInstance is false for null, so a missing extra also finishes the activity before init
        // runs.
        if (CustomMessage.class.isInstance(customSerializable)) {
            customMessage = (CustomMessage) customSerializable;
            init(myToolbar);
        } else {
            finish();
        }
    }

    private void init(Toolbar myToolbar) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The close icon calls askExit, which here just finishes the activity.
        myToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_close_left));
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askExit();
            }
        });
        // The title goes inside HTML tags and through Html.fromHtml, so any markup in the title is
        // rendered rather than shown as text.
        textViewTitle.setText(Html.fromHtml("<big><b>" + customMessage.getTitle() + "</b></big><br />" + customMessage.createMessageExampleHTML(this)));
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        // Closing the keyboard also moves focus to the send button, so the focus leaves the edited
        // field.
        params = new CustomMessageParamEditable(this, customMessage) {
            @Override
            public void closeKeyboard() {
                Utils.closeKeyboard(CustomMessageActionActivity.this);
                buttonSend.requestFocus();
            }
        };

        scrollView.addView(params);
    }

    private void send() {
        // Each call builds a new SendParam, so the pack is read from the parameter view at send
        // time.
        WebServiceUtils.sendPack(new SendParam() {

            @Override
            public Context getContext() {
                return CustomMessageActionActivity.this;
            }

            @Override
            public Pack getPack() {
                // Parameter values are added after the fixed keys; for example, an entry with key
                // 2 and value "x" is sent as "index_2" = "x".
                Pack pack = Pack.create()
                        .put("request", "customMessageAction")
                        .put("id", customMessage.id)
                        .put("name", Utils.getUsername(CustomMessageActionActivity.this))
                        .put("obs", params.getNote());
                for (Map.Entry entry : params.getValues().entrySet()) {
                    pack.put("index_" + entry.getKey(), entry.getValue());
                }
                return pack;
            }

            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CUSTOM_MESSAGE;
            }

            // Retrying runs send again, which rebuilds the pack from the values currently in the
            // parameter view.
            @Override
            public void repeat() {
                CustomMessageActionActivity.this.send();
            }

            @Override
            public void response(Pack pack) {
                if (pack.isOk()) {
                    PopUpFactory.toast(getContext(), R.string.word_sent);
                    CustomMessageActionActivity.this.finish();
                } else if ("error_msg".equals(pack.error())) {
                    PopUpFactory.toast(getContext(), getContext().getString(R.string.word_error) + "\n" + pack.getString("error_msg", ""));
                } else {
                    PopUpFactory.toast(getContext(), getContext().getString(R.string.msg_error_try_again));
                }
            }

            @Override
            public void error(String string) {

            }

            @Override
            public int getTimeOut() {
                return 2000;
            }
        });
    }
    
    /**
     * No confirmation is asked; the screen closes at once and the entered values are not kept.
     */
    private void askExit() {
        finish();
    }

}
