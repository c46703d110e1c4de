/*
 * Vertical form built from a CustomMessage: one text field per parameter, with a suggestion picker
 * for multi-value ones, followed by a note field. Every keystroke writes the field's full text
 * either into map under the parameter's key or into note. Callers read these values through
 * getValues and getNote. Only the constructor taking a CustomMessage builds the form; the other
 * three leave customMessage null and add no fields.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.custommessage.CustomMessage;
import com.prirotia.holyrics.custommessage.CustomMessageParam;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.function.Supplier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CustomMessageParamEditable extends LinearLayout {

    /**
     * Keeps keys in the order the parameters were iterated and is prefilled with "" per key, so
     * untouched fields still appear in getValues.
     */
    private final LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
    private String note = "";

    private CustomMessage customMessage;

    public CustomMessageParamEditable(Context context) {
        super(context);
    }

    public CustomMessageParamEditable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMessageParamEditable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomMessageParamEditable(Context context, CustomMessage message) {
        super(context);
        this.customMessage = message;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        init(context);
    }

    private void init(Context c) {
        final Context context = c;
        Set<Map.Entry<Integer, CustomMessageParam>> paramsSet = customMessage.getParamsMap().entrySet();
        // Each entry is final so that its listener and supplier can capture it.
        for (final Map.Entry<Integer, CustomMessageParam> entry : paramsSet) {
            map.put(entry.getKey(), "");
            // Writes this field's latest text under the parameter's key.
            Consumer<String> c1 = new Consumer<String>() {
                @Override
                public void accept(String param) {
                    map.put(entry.getKey(), param);
                }
            };
            String name = entry.getValue().getName();
            View view;
            if (entry.getValue().isMultipleValue()) {
                // The supplier defers reading suggestions until the picker is opened, so each
                // click uses the parameter's current list.
                view = createViewStrings(context, name, new Supplier<List<String>>() {
                    @Override
                    public List<String> get() {
                        return entry.getValue().getSuggestions();
                    }
                }, c1);
            } else {
                view = createViewString(context, name, c1);
            }
            // Parameters flagged number-only get the phone keypad input type.
            if (entry.getValue().isOnlyNumber()) {
                ((EditText) view.findViewById(R.id.editText)).setInputType(InputType.TYPE_CLASS_PHONE);
            }
            addView(view);
        }
        // The note field is added last and stores into note instead of map. Its IME option is then
        // switched to done, replacing the next action set inside createViewString, because no
        // field follows it.
        View v1 = createViewString(context, context.getString(R.string.word_note__obs), new Consumer<String>() {
            @Override
            public void accept(String param) {
                note = param;
            }
        });
        ((TextView) v1.findViewById(R.id.editText)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((TextView) v1.findViewById(R.id.editText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, go, next and send all close the keyboard through both Utils and the
                // subclass hook, and return true to consume the action; any other action returns
                // false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    Utils.closeKeyboard(context, v);
                    closeKeyboard();
                    return true;
                }
                return false;
            }
        });
        addView(v1);
    }

    /**
     * Inflates one labelled text field whose watcher reports the full current text on every
     * change, so the consumer never receives a partial edit.
     */
    private View createViewString(final Context context, String hint, final Consumer<String> c) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_editable_string, null);
        ((TextInputLayout) view.findViewById(R.id.textInputLayout)).setHint(hint);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                c.accept(editText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Lets the keyboard move focus to the next field.
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return view;
    }

    /**
     * Works like createViewString, plus a suggestions icon that opens a ListItemChooser over the
     * supplier's list.
     */
    private View createViewStrings(final Context context, String hint, final Supplier<List<String>> supplier, final Consumer<String> c) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_editable_strings, null);
        ((TextInputLayout) view.findViewById(R.id.textInputLayout)).setHint(hint);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                c.accept(editText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ((ImageView) view.findViewById(R.id.imageViewSuggestions)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BiConsumer<Integer, String> biConsumer = new BiConsumer<Integer, String>() {
                    @Override
                    public void accept(Integer index, String item) {
                        // A null or negative index leaves the text unchanged. Otherwise setText
                        // fires the watcher, so the chosen item also reaches the consumer, and the
                        // cursor moves to the end.
                        if (index != null && index >= 0) {
                            editText.setText(item);
                            editText.setSelection(editText.getText().length());
                        }
                    }
                };
                new ListItemChooser<>(context, supplier.get())
                        .setConsumer(biConsumer)
                        .show();
            }
        });
        return view;
    }

    /**
     * Hook run when the note field's editor action closes the keyboard.
     */
    public abstract void closeKeyboard();

    /**
     * Returns a copy, so callers cannot change the form's stored values.
     */
    public LinkedHashMap<Integer, String> getValues() {
        return new LinkedHashMap<>(map);
    }

    public String getNote() {
        // Returns "" rather than null.
        return note == null ? "" : note;
    }

}
