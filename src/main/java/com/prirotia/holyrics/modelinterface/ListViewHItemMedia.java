package com.prirotia.holyrics.modelinterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.HItemMedia;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lista de arquivos (agenda de mídia).
 */
public class ListViewHItemMedia extends BaseAdapter {

    /**
     * Cache of the rows currently visible. A null value means it must be rebuilt from
     * originalList.
     */
    private transient List<HItemMedia> filteredList;
    private final        List<HItemMedia> originalList;
    private final        LayoutInflater inflater;
    private final        int            paddingTopTitle;
    private final        int            paddingBottomTitle;
    private final ListViewHItemMediaListener listener;
    /**
     * Maps each item to its index in originalList. It is refilled on every rebuild and read by
     * getTitleChildCount.
     */
    private final transient Map<HItemMedia, Integer> mapItemIndex = new HashMap<>();

    public ListViewHItemMedia(
        Context                   context,
        List<HItemMedia>          list,
        ListViewHItemMediaListener listener
    ) {
        this.listener = listener;
        originalList = new ArrayList<>(list);
        inflater = LayoutInflater.from(context);
        paddingTopTitle = Utils.spToPx(20, context);
        paddingBottomTitle = Utils.spToPx(4, context);
    }

    /**
     * Gera/obtém a lista com os itens a serem exibidos.<br>
     * Controla quais itens ficarão ocultos (porque o título está colapsado) e quais ficarão visíveis.
     *
     * @return Lista com os itens a serem exibidos na UI.
     */
    private synchronized List<HItemMedia> getFilteredList() {
        if (filteredList != null) {
            return filteredList;
        }
        filteredList = new ArrayList<>();

        mapItemIndex.clear();
        HItemMedia lastTitle = null;

        for (int i = 0; i < originalList.size(); i++) {

            final HItemMedia item = originalList.get(i);

            mapItemIndex.put(item, i);

            if (item.isTitle()) {
                filteredList.add(item);
                // A collapsed title is followed by a glue row, and its children are left out.
                if (item.isTitleCollapsed()) {
                    filteredList.add(
                        HItemMedia.newCollapsedTitleGlue()
                    );
                }
                lastTitle = item;

            } else {
                // se o último título existe e está colapsado, o atual (item) está oculto; e, se não existe título (null), não está oculto, mas ainda está no topo.
                boolean isHidden = (lastTitle != null) && lastTitle.isTitleCollapsed();

                // se não está oculto, incluir
                if (!isHidden) {
                    filteredList.add(item);
                }
            }
        }

        return filteredList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return getFilteredList().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HItemMedia getItem(int i) {
        // Positions refer to the filtered list, not originalList.
        return getFilteredList().get(i);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("InflateParams") // ListView => passing "null"
    @Override
    public View getView(int position, View v, ViewGroup vg) {

        HItemMedia item = getItem(position);

        if (v == null) {
            v = inflater.inflate(R.layout.item_list_view_hitem_item, null);
        }

        final boolean isRunnable = item.isRunnable();
        final ImageView imageView = v.findViewById(R.id.imageView);
        final TextView textView = v.findViewById(R.id.textView);
        final Button buttonAction = v.findViewById(R.id.buttonAction);
        buttonAction.setOnClickListener(createButtonClickListener(item));

        if (item.isTitle()) {
            // Expanded titles are marked with a bullet and collapsed ones with "+". The name goes
            // through htmlToText before it is embedded in the HTML.
            String prefix = String.format("&nbsp;<br><b>&nbsp;<font face='monospace'>%s</font> %s</b>", (item.isTitleCollapsed() ? "+" : "\u2022"), StringUtils.htmlToText(item.name));

            // collapsed title shows the number of hidden items
            if (item.isTitleCollapsed()) {
                String suffix = FormatUtils.toGray("(" + getTitleChildCount(item) + ")");
                // This replaces the prefix above, appending the hidden-item count in gray.
                prefix = String.format("&nbsp;<br><b>&nbsp;<font face='monospace'>+</font> %s &nbsp;%s</b>", StringUtils.htmlToText(item.name), suffix);
            }

            // append padding top
            {
                final boolean isGlue = (position > 0 && getItem(position - 1).isCollapsedTitleGlue());
                // A title gets no top padding when it is the first row or comes right after a glue
                // row. Otherwise it gets 20sp on top; every title gets 4sp below.
                final int paddingTop = position <= 0 || isGlue
                                       ? 0
                                       : paddingTopTitle;
                v.setPadding(
                    v.getPaddingLeft(),
                    paddingTop,
                    v.getPaddingRight(),
                    paddingBottomTitle
                );
            }

            textView.setText(
                Html.fromHtml(prefix)
            );
            textView.setOnClickListener(v1 -> {
                item.toggleTitleCollapsed();
                // Clearing the cache forces getFilteredList to rebuild with the toggled state
                // before the redraw.
                filteredList = null;
                notifyDataSetChanged();
            });
        } else {
            // Recycled title rows carry title padding and a click listener, so both are reset
            // here.
            v.setPadding(
                v.getPaddingLeft(),
                0,
                v.getPaddingRight(),
                0
            );
            textView.setOnClickListener(null);
            textView.setText(
                Html.fromHtml(
                    item.toStringHTML(false)
                )
            );
        }

        // Visibility is changed only when it differs from the current state.
        if (isRunnable != (buttonAction.getVisibility() == View.VISIBLE)) {
            buttonAction.setVisibility(isRunnable ? View.VISIBLE : View.GONE);
        }

        if (isRunnable != (imageView.getVisibility() == View.VISIBLE)) {
            imageView.setVisibility(isRunnable ? View.VISIBLE : View.GONE);
        }

        if (isRunnable) {
            imageView.setImageDrawable(item.getThumb64(inflater.getContext()));
        }

        return v;
    }

    /**
     * Counts the items between this title and the next title, or the end of originalList. Example:
     * titles at 2 and 6 give 3 (items 3, 4 and 5). It returns 0 if the title is not in the map or
     * if anything throws.
     */
    private int getTitleChildCount(HItemMedia item) {
        try {
            Integer nullableTitleIndex = mapItemIndex.get(item);
            if (nullableTitleIndex == null) {
                return 0;
            }
            int titleIndex = nullableTitleIndex;
            int lastIndex  = titleIndex;

            for (int i = titleIndex + 1; i < originalList.size(); i++) {
                HItemMedia value = originalList.get(i);
                if(value.isTitle()) {
                    break;
                }
                lastIndex++;
            }
            return lastIndex - titleIndex;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Trata o evento ao clicar no "item de ação" (chevron à direita do item).
     *
     * @param h Item ao qual o processo refira-se.
     *
     * @return Tratamento do evento
     */
    private View.OnClickListener createButtonClickListener(final HItemMedia h) {
        return new View.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(View v) {
                listener.action(h);
            }
        };
    }

    /**
     * Listener (tratamento de eventos)
     */
    public interface ListViewHItemMediaListener {

        /**
         * Efetua o "item de ação" ao clicar no chevron (à direita do item, ao lado da seta de expansão [quando for pasta]).
         *
         * @param h Item no qual ocorreram o click.
         */
        public abstract void action(HItemMedia h);
    }
}
