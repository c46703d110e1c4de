/*
 * A settings input that offers only the values of a fixed list in a spinner, shows each one
 * through InputParam's formatter and writes the chosen item back into the editable item.
 */
package com.prirotia.holyrics.model.inputparam;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.EditableItem;

import java.util.List;

/**
 * Aceita apenas itens da lista fixa, a forma de representação é definida ao sobrescrever o método 'toString' de InputParam.
 */

public class InputArray<T> extends InputParam<T> {

    /**
     * Spinner positions index directly into this list, both for the initial selection and for the
     * value written back on selection.
     */
    private List<T> allowed;
    
    public InputArray(List<T> allowed, EditableItem<T> editable) {
        super(editable);
        this.allowed = allowed;
    }
    
    @Override
    public View createView(Context context) {
        final LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.popup_settings_array, null);
        TextView textView = (TextView) linearLayout.findViewById(R.id.textViewDefault);
        Spinner spinner = (Spinner) linearLayout.findViewById(R.id.spinnerDefault);
        textView.setText(getLabel());
        // The adapter delegates to this input's toString, so a formatter set through InputParam
        // applies to the spinner rows.
        spinner.setAdapter(new SpinnerAdapterArray<T>(context, allowed) {
            @Override
            public String toString(T value) {
                return InputArray.this.toString(value);
            }
        });
        // indexOf gives -1 when the current value is not in the list, so Math.max falls back to
        // the first item.
        spinner.setSelection(Math.max(allowed.indexOf(get()), 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    set(allowed.get(position));
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        return linearLayout;
    }
    
}
