/*
 * Adapts a copied list of BibleVersion items to a grid. Shortcut items and regular versions are
 * drawn from different layouts. A shortcut shows its name plus the upper-cased version code in
 * small bold, padded with non-breaking spaces. Every cell gets a toggle background that is on when
 * the BibleSettings reports that item as the current version.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.BibleSettings;
import com.prirotia.holyrics.model.pojo.BibleVersion;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

public class GridViewBibleVersion extends BaseAdapter {
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final List<BibleVersion> list;
    private final LayoutInflater inflater;
    /**
     * Only read in getView to decide which cell is highlighted as the current version.
     */
    private BibleSettings set;
    //</editor-fold>

    /**
     * Adapter para o grid view com as versões da bíblia
     * @param context Contexto atual
     * @param list Versões da Biblia
     * @param set Configurações da bíblia
     */
    public GridViewBibleVersion(Context context, List<BibleVersion> list, BibleSettings set) {
        this.set = set;
        // Copied, so later changes to the caller's list don't change the grid.
        this.list = new ArrayList<>(list);
        inflater = LayoutInflater.from(context);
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
        // The id is just the position, since hasStableIds is not overridden.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BibleVersion item = list.get(position);
        // Shortcuts and regular versions inflate different layouts, but both must contain a
        // TextView with id textView.
        if (item.isTypeShortcut()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_view_bible_shortcut, null);
            }
            // Builds " item - <b><small>CODE</small></b> " with non-breaking spaces at both ends.
            // CODE is the version passed through BibleUtils.getVersionUpperCaseWithoutLang.
            Spanned formatted = Html.fromHtml("&nbsp;" + item + " - <b><small>" + BibleUtils.getVersionUpperCaseWithoutLang(item.version) + "</small></b>&nbsp;");
            ((TextView)convertView.findViewById(R.id.textView)).setText(formatted);
        }else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_view_bible_version, null);
            }
            ((TextView)convertView.findViewById(R.id.textView)).setText(item.toString());
        }
        // Applied on every bind, so a recycled cell loses its highlight when its new item is not
        // the current version.
        UtilsUI.setupToggleBackground(convertView, R.id.textView, set.isCurrentVersion(item));
        return convertView;
    }
    
}
