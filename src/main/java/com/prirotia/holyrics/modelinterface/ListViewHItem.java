package com.prirotia.holyrics.modelinterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.HItem;
import com.prirotia.holyrics.util.EnumHItemType;
import com.prirotia.holyrics.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a file/folder listing. Folders can be expanded, and each item except prefix items
 * has an action button.
 */
public class ListViewHItem extends BaseAdapter {

    private final List<HItem> list;
    private final EnumHItemType hItemType;
    private final LayoutInflater inflater;
    /**
     * The highlight object is kept for the adapter's lifetime. setHighlight only changes its
     * filter, and rows pick up the change when they are redrawn.
     */
    private HighlightAdapter highlight = new HighlightAdapter();
    private final ListViewHItemListener listener;

    /**
     * Cria o adaptador.
     *
     * @param context    Contexto.
     * @param list       Lista de arquivos/pastas a serem listados.
     * @param hItemType  Tipo (song, bible, video, audio etc.)
     * @param listener   Tratamento de eventos
     * @param filter     Filtro a ser aplicado na demarcação (highlight)
     */
    public ListViewHItem(Context context, List<HItem> list, EnumHItemType hItemType, ListViewHItemListener listener, String filter) {
        this.listener = listener;
        // The list is copied, so later changes to the caller's list do not reach this adapter.
        this.list = new ArrayList<>(list);
        this.hItemType = hItemType;
        inflater = LayoutInflater.from(context);
        setHighlight(filter);
    }

    /**
     * Atualiza o filtro (highlight).
     *
     * @param newHighlight Novo filtro a ser aplicado na demarcação (highlight)
     */
    public void setHighlight(String newHighlight) {
        this.highlight.setHighlight(newHighlight);
    }

    /** {@inheritDoc} */
    @Override
    public int getCount() {
        return list.size();
    }

    /** {@inheritDoc} */
    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /** {@inheritDoc} */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup vg) {

        final HItem h = list.get(position);

        if (view == null) {
            view = inflater.inflate(R.layout.item_list_view_hitem_item, null);
        }
        final Button button = view.findViewById(R.id.buttonAction);
    
        String name = h.name;
    
        // prefix item: no action button and no expand arrow
        if(h.isPrefixItem()) {
            button.setOnClickListener(null);
            button.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.imageViewExpand).setVisibility(View.GONE);
        } else {
            button.setOnClickListener(createButtonClickListener(h));
            button.setVisibility(View.VISIBLE);
            // Other items show only the name extracted by FileUtils.extractName.
            name = FileUtils.extractName(name);
            view.findViewById(R.id.imageViewExpand).setVisibility(h.dir ? View.VISIBLE : View.GONE);
        }
        
        TextView textView = view.findViewById(R.id.textView);
        highlight.apply(inflater.getContext(), textView, name);

        ImageView thumb = view.findViewById(R.id.imageView);
        // Expand listeners are attached to the text and thumbnail only for folders.
        if (h.dir) {
            View.OnClickListener clickItem = createItemClickListener(h);
            textView.setOnClickListener(clickItem);
            thumb.setOnClickListener(clickItem);
        } else {
            textView.setOnClickListener(null);
            thumb.setOnClickListener(null);
        }

        // The thumbnail is hidden only for non-folder items of an audio type.
        thumb.setVisibility(!hItemType.isAudio() || h.dir ? View.VISIBLE : View.GONE);
        thumb.setImageDrawable(h.getThumb64(inflater.getContext()));

        return view;
    }

    /**
     * Trata o evento ao clicar em uma pasta.
     *
     * @param h     Item a ser expandido.
     * @return      Tratamento do evento.
     */
    private View.OnClickListener createItemClickListener(final HItem h) {
        return new View.OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                listener.expand(h);
            }
        };
    }

    /**
     * Trata o evento ao clicar no "item de ação" (chevron à direita do item).
     *
     * @param h     Item ao qual o processo refira-se.
     * @return      Tratamento do evento
     */
    private View.OnClickListener createButtonClickListener(final HItem h) {
        return new View.OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                listener.action(h);
            }
        };
    }

    /**
     * Listener (tratamento de eventos)
     */
    public interface ListViewHItemListener {

        /**
         * Expande a pasta.
         *
         * @param h Item (pasta) a ser expandida.
         */
        public abstract void expand(HItem h);

        /**
         * Efetua o "item de ação" ao clicar no chevron (à direita do item, ao lado da seta de expansão [quando for pasta]).
         *
         * @param h Item no qual ocorreram o click.
         */
        public abstract void action(HItem h);
    }
}
