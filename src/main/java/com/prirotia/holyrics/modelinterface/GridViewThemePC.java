/*
 * Shows desktop Theme objects as grid cells whose image is decoded from theme.theme with
 * Img.decodeFrom64. A click on a cell passes that Theme to the consumer given to the constructor.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Theme;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.List;

public class GridViewThemePC extends BaseAdapter {
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final LayoutInflater inflater;
    private final List<Theme> list;
    private final Consumer<Theme> onclick;
    //</editor-fold>

    /**
     * Adapter para o gridview de temas do PC
     * @param context Contexto atual
     * @param list Lista de themes
     * @param onclick Evento para clique de item
     */
    public GridViewThemePC(Context context, List<Theme> list, Consumer<Theme> onclick) {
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
        Theme theme = list.get(position);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_view_theme, null);
        }
        
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        
        // The image is decoded again on every bind, including when a recycled cell is reused for
        // the same theme.
        imageView.setBackground(Img.decodeFrom64(inflater.getContext(), theme.theme));
        
        // The listener is replaced on each bind, so the click reports the Theme now shown in this
        // cell.
        convertView.setOnClickListener(createOnClick(theme));
        return convertView;
    }
    
    private View.OnClickListener createOnClick(Theme theme) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick.accept(theme);
            }
        };
    }
    
}
