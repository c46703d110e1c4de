/*
 * A checkbox bound to a boolean editable item: it shows the label and current value and writes
 * back each toggle.
 */
package com.prirotia.holyrics.model.inputparam;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.EditableItem;

public class InputBoolean extends InputParam<Boolean> {

    public InputBoolean(EditableItem<Boolean> editable) {
        super(editable);
    }

    @Override
    public View createView(Context context) {
        final CheckBox checkBox = (CheckBox) View.inflate(context, R.layout.popup_settings_boolean, null);
        checkBox.setText(getLabel());
        // The initial state is set before the listener is attached, so it is not written back as a
        // change.
        checkBox.setChecked(get());
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            set(isChecked);
        });
        return checkBox;
    }
}
