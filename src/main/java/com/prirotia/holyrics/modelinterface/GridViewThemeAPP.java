/*
 * Shows app theme ids as grid cells that each forward their id to a click consumer. The id "null"
 * is the default theme, drawn as a button labelled with the default word. Any other id shows a
 * 320x180 preview from ThemeController as the image background.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.ThemeController;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.List;

public class GridViewThemeAPP extends BaseAdapter {
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final LayoutInflater inflater;
    private final List<String> list;
    private final Consumer<String> onclick;
    //</editor-fold>

    /**
     * Adapter para o gridview de temas do APP
     * @param context Contexto atual
     * @param list Lista de themes
     * @param onclick Evento para clique de item
     */
    public GridViewThemeAPP(Context context, List<String> list, Consumer<String> onclick) {
        // Kept by reference, so the grid reads the caller's list directly.
        this.list = list;
        inflater = LayoutInflater.from(context);
        this.onclick = onclick;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String id = list.get(position);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_theme, null);
        }

        Button button = (Button) convertView.findViewById(R.id.buttonTheme);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        
        // The literal string "null", not a null reference, marks the default entry.
        boolean isDefault = id.equals("null");
        button.setText((isDefault) ? inflater.getContext().getString(R.string.word_default) : "");
        button.setVisibility((isDefault) ? View.VISIBLE : View.GONE);
        // The background is cleared for the default entry, so a recycled cell does not keep an
        // earlier preview.
        imageView.setBackground(!isDefault ? ThemeController.getPreview(inflater.getContext(), id, 320, 180) : null);
        
        // A fresh listener is set on each bind, so a recycled cell reports the id it now shows.
        convertView.setOnClickListener(createOnClick(id));
        return convertView;
    }
    
    private View.OnClickListener createOnClick(String id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick.accept(id);
            }
        };
    }
    
}
