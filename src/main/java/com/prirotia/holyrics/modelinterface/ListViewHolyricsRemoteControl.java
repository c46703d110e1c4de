package com.prirotia.holyrics.modelinterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.SlideLabelUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Exibe a letra/slide (lyrics) de forma legível em dispositivos móveis (celular/tablet).
 *
 * @param <T> A implementação ou casting do listener.
 */
public class ListViewHolyricsRemoteControl<T extends ListViewHolyricsRemoteControl.ListViewHolyricsRemoteControlListener> extends BaseAdapter {

    /**
     * Index of the selected paragraph. It starts at currentSlide, bounded to the list range.
     */
    private int selectedIndex = 0;
    private final T                 generics;
    private final LayoutInflater    inflater;

    private final List<ParagraphApp> list;

    /**
     * Cria o adaptador.
     *
     * @param context      Contexto
     * @param list         Lista de parágrafos a serem exibidos.
     * @param lv           Lista (ListView) cujos cliques selecionam o parágrafo.
     * @param generics     Callback: atualização de parágrafo selecionado.
     * @param currentSlide Parágrafo atual
     */
    public ListViewHolyricsRemoteControl(Context context, List<ParagraphApp> list, final ListView lv, T generics, int currentSlide) {
        this.generics = generics;
        this.list = new ArrayList<>(list);
        // Bounded with the size of the caller's list, which equals the size of the copy.
        selectedIndex = Utils.range(currentSlide, 0, list.size() - 1);
        inflater = LayoutInflater.from(context);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap passes a null ListView, so it selects and notifies the listener but never
                // scrolls.
                setSelectedIndex(i, null);
            }
        });
    }

    /**
     * Seleciona o parágrafo atual que será visualizado pelo usuário, centralizando-o verticalmente quando possível.
     * (Rolagem custom, análoga ao "selecionar próximo" e "selecionar anterior" ao controle remoto)
     *
     * @param position     Posição do parágrafo atual que será exibido.
     * @param lv           Lista (ListView) onde os slides são exibidos.
     */
    private void setSelectedIndex(int position, final ListView lv) {
        int prevSelectedIndex = selectedIndex;
        // The requested position is passed to Utils.range with bounds 0 and size - 1. Nothing
        // happens unless the resulting index changes, so repeated next/previous at either end
        // sends no callbacks.
        selectedIndex = Utils.range(position, 0, list.size() - 1);
        if (selectedIndex != prevSelectedIndex) {
            notifyDataSetChanged();
            // The listener is told twice, first with the index and then with the paragraph, each
            // time after notifyDataSetChanged.
            generics.itemSelected(selectedIndex);
            generics.itemSelected(list.get(selectedIndex));
            if (lv != null) {
                lv.post(new Runnable() {
                    /** {@inheritDoc} */
                    @Override
                    public void run() {
                        // Puts the row after the selected one at half the list height, so the
                        // selected row sits just above the middle. Example: with 10 rows and index
                        // 9 selected, the target stays at 9. The height is read when the posted
                        // task runs.
                        lv.smoothScrollToPositionFromTop(Math.min(list.size() - 1, selectedIndex + 1), lv.getHeight() / 2, 0);
                    }
                });
            }
        }
    }

    /**
     * Seleciona o próximo parágrafo.(Rolagem custom)
     *
     * @param lv     Lista (ListView) onde os slides são exibidos.
     */
    public void selectNext(final ListView lv) {
        setSelectedIndex(selectedIndex + 1, lv);
    }

    /**
     * Seleciona o parágrafo anterior. (Rolagem custom)
     *
     * @param lv     Lista (ListView) onde os slides são exibidos.
     */
    public void selectPrevious(final ListView lv) {
        setSelectedIndex(selectedIndex - 1, lv);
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

        ParagraphApp p = list.get(position);
        // A null paragraph is drawn as an empty ParagraphApp.
        if (p == null) {
            p = new ParagraphApp();
        }

        final int textAlign = UtilsUI.getTextAlignH(Sets.VIEW_LYRICS_PRESENTATION_TEXT_ALIGN);
        final boolean showSlideDescription = Sets.VIEW_LYRICS_PRESENTATION_SHOW_SLIDE_DESCRIPTION.is();

        // A recycled row is reused only if its text alignment matches the current setting.
        // Otherwise the matching layout is inflated again.
        if (view == null || view.getTextAlignment() != textAlign) {
            final int layout = (textAlign == View.TEXT_ALIGNMENT_TEXT_START) ? R.layout.item_list_view_presentation_left : R.layout.item_list_view_presentation;
            view = inflater.inflate(layout, null);
        }

        final boolean selected = (position == selectedIndex);
        final Context context = view.getContext();

        // slide lyrics
        Spannable s = p.toStringHTML(
            getTextColor(context, selected),
            UtilsUI.getCommentColor(context, selected)
        );

        // slide description
        try {
            // The label is shown only on the first row of a slide-label group. The first row
            // compares with position -1.
            if (showSlideDescription && !SlideLabelUtils.isSameSlideLabelGroupCompat(list, position, position - 1)) {
                StringBuilder sb       = new StringBuilder();
                String        slideLabel = p.getSlideLabel();
                if (!slideLabel.isEmpty()) {
                    ParagraphApp.format(
                            slideLabel,
                            UtilsUI.getTextColor(Sets.VIEW_LYRICS_PRESENTATION_SLIDE_DESCRIPTION_COLOR, selected),
                            selected,
                            false,
                            sb
                    );
                    s = new SpannableString(TextUtils.concat(Html.fromHtml(sb.toString()), "\n", s));
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // An empty slide becomes three lines of spaces, so the row stays visible and tappable.
        s = (s.length() > 0) ? s : new SpannableString(" \n \n ");

        final TextView textView = view.findViewById(R.id.textView);

        textView.setText(s);
        textView.setTextSize(Sets.VIEW_LYRICS_PRESENTATION_FONT_SIZE.getInt());

        final Typeface typeface = (Sets.VIEW_LYRICS_PRESENTATION_FONT_MONOSPACED.is()) ? Typeface.MONOSPACE : Typeface.DEFAULT;


        // Background and typeface are reset in both branches, because rows are recycled. The text
        // color comes from the HTML built above.
        if (selected) {
            textView.setBackgroundColor(UtilsUI.getColor(context, R.attr.colorBackgroundDisplayed));
            textView.setTypeface(typeface, Typeface.BOLD);
        } else {
            textView.setBackground(null);
            textView.setTypeface(typeface, Typeface.NORMAL);
        }

        return view;
    }

    /**
     * Obtém a cor do texto.
     *
     * @param context    Contexto
     * @param selected   Flag: o slide está selecionado?
     * @return           Cor do texto no formato hexadecimal e de seis dígitos ("FFFFFF").
     */
    @SuppressWarnings("ResourceType")
    private String getTextColor(Context context, boolean selected) {
        final int colorId = (selected
            ? R.attr.colorForegroundDisplayed
            : R.attr.colorPrimaryText);
        final int c = UtilsUI.getColor(context, colorId);
        // The mask drops the alpha byte. Example: 0xFF336699 becomes "336699".
        return String.format("%06X", 0xFFFFFF & c);
    }

    /**
     * Listener (implementação)
     */
    public interface ListViewHolyricsRemoteControlListener {

        /**
         * Callback: O parágrafo selecionado foi alterado.
         *
         * @param paragraphApp Parágrafo selecionado.
         */
        void itemSelected(final ParagraphApp paragraphApp);

        /**
         * Callback: the selected index changed. It is called just before the paragraph overload.
         */
        void itemSelected(final int position);

    }
}
