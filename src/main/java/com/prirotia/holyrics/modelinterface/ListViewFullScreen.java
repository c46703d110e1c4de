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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.SettingsCache;
import com.prirotia.holyrics.util.SlideLabelUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Supplier;

import java.util.ArrayList;
import java.util.List;

/**
 * Exibe a letra (slide lyrics) em tela cheia.
 */
public class ListViewFullScreen extends BaseAdapter {

    private int selectedIndex = 0;
    private final LayoutInflater inflater;

    private final List<ParagraphApp> list;
    private final Supplier<Integer> songKeyTransform;

    /**
     * Cria o adaptador.
     *
     * @param context              Contexto
     * @param list                 Lista de parágrafos a serem exibidos.
     * @param lv                   Lista (ListView) cujos cliques selecionam o parágrafo.
     * @param songKeyTransform     Transformação de tom (supplier).
     */
    public ListViewFullScreen(Context context, List<ParagraphApp> list, ListView lv, Supplier<Integer> songKeyTransform) {
        // The list is copied, so later changes to the caller's list do not reach this adapter.
        this.list = new ArrayList<>(list);
        inflater = LayoutInflater.from(context);
        // A tap passes a null ListView, so it only moves the highlight and never scrolls; only
        // selectNext/selectPrevious scroll.
        lv.setOnItemClickListener((adapterView, view, i, l) -> setSelectedIndex(i, null));
        this.songKeyTransform = songKeyTransform;
    }

    /**
     * Seleciona o parágrafo atual que será visualizado pelo usuário, centralizando-o verticalmente quando possível.
     * (Rolagem custom, análoga ao "selecionar próximo" e "selecionar anterior" ao controle remoto).
     *
     * @param position     Posição do parágrafo atual que será exibido.
     * @param lv           Lista (ListView) onde os slides são exibidos.
     */
    private void setSelectedIndex(int position, ListView lv) {
        int prevSelectedIndex = selectedIndex;
        // The requested position is passed to Utils.range with bounds 0 and size - 1. Redraw and
        // scrolling happen only when the resulting index actually changes.
        selectedIndex = Utils.range(position, 0, list.size() - 1);
        if (selectedIndex != prevSelectedIndex) {
            notifyDataSetChanged();
            if (lv != null) {
                // Scrolls so the row after the selected one starts at half the list height, which
                // keeps the selected row just above the middle. Example: with 10 rows and index 3
                // selected, row 4 goes to the center. For the last row the target stays at size -
                // 1. The scroll is posted so it runs after the current UI pass, and the height is
                // read at that time.
                lv.post(() -> lv.smoothScrollToPositionFromTop(Math.min(list.size() - 1, selectedIndex + 1),
                                                               lv.getHeight() / 2,
                                                               0));
            }
        }
    }

    /**
     * Seleciona o próximo parágrafo.
     * (Rolagem custom).
     *
     * @param lv     Lista (ListView) onde os slides são exibidos.
     */
    public void selectNext(ListView lv) {
        setSelectedIndex(selectedIndex + 1, lv);
    }

    /**
     * Seleciona o parágrafo anterior.
     * (Rolagem custom).
     *
     * @param lv     Lista (ListView) onde os slides são exibidos.
     */
    public void selectPrevious(ListView lv) {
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
        // A null paragraph is drawn as an empty ParagraphApp, so the row still renders.
        if (p == null) {
            p = new ParagraphApp();
        }

        final int textAlign = UtilsUI.getTextAlignH(Sets.VIEW_LYRICS_FULLSCREEN_TEXT_ALIGN);
        final boolean showSlideDescription = Sets.VIEW_LYRICS_FULLSCREEN_SHOW_SLIDE_DESCRIPTION.is();

        // A recycled row is reused only if its text alignment matches the current setting.
        // Otherwise the layout for the new alignment is inflated, so changing the alignment
        // setting takes effect on the next redraw.
        if (view == null || view.getTextAlignment() != textAlign) {
            final int layout = (textAlign == View.TEXT_ALIGNMENT_TEXT_START) ? R.layout.item_list_view_presentation_left : R.layout.item_list_view_presentation;
            view = inflater.inflate(layout, null);
        }

        final boolean selected = position == selectedIndex;
        final Context context  = view.getContext();

        // slide lyrics
        Spannable s;
        if (SettingsCache.isDisplayComment(context)) {
            // A null key transform supplier counts as a transform of 0.
            int transform = (songKeyTransform != null) ? songKeyTransform.get() : 0;
            s =
                p.toStringHTML(
                    getTextColor(context, selected),
                    UtilsUI.getCommentColor(context, selected),
                    transform
                );
        } else {
            s = new SpannableString(
                p.toStringWithoutComment()
            );
        }

        // slide description
        try {
            // The label is shown only on the first row of each slide-label group, meaning the
            // current row is not in the same group as the row before it. The first row is compared
            // with position -1.
            if (showSlideDescription && !SlideLabelUtils.isSameSlideLabelGroupCompat(list, position, position - 1)) {
                StringBuilder sb = new StringBuilder();
                String slideLabel = p.getSlideLabel();
                if (!slideLabel.isEmpty()) {
                    ParagraphApp.format(
                            slideLabel,
                            UtilsUI.getTextColor(Sets.VIEW_LYRICS_FULLSCREEN_SLIDE_DESCRIPTION_COLOR, selected),
                            selected,
                            false,
                            sb
                    );
                    s =
                        new SpannableString(
                            TextUtils.concat(
                                Html.fromHtml(
                                    sb.toString()
                                ),
                                "\n",
                                s
                            )
                        );
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Empty text is replaced by three lines of spaces, so an empty slide still has a visible,
        // tappable row.
        s = (s.length() > 0) ? s : new SpannableString(" \n \n ");

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(s);
        textView.setTextSize(Sets.VIEW_LYRICS_FULLSCREEN_FONT_SIZE.getInt());

        final Typeface typeface = (Sets.VIEW_LYRICS_FULLSCREEN_FONT_MONOSPACED.is()) ? Typeface.MONOSPACE : Typeface.DEFAULT;

        // Both branches set background, typeface and color, because recycled rows keep whatever
        // state their previous item left.
        if (selected) {
            textView.setBackgroundColor(UtilsUI.getColor(context, R.attr.colorBackgroundDisplayed));
            textView.setTypeface(typeface, Typeface.BOLD);
            textView.setTextColor(UtilsUI.getColor(context, R.attr.colorForegroundDisplayed));
        } else {
            textView.setBackground(null);
            textView.setTypeface(typeface, Typeface.NORMAL);
            textView.setTextColor(UtilsUI.getColor(context, R.attr.colorPrimaryText));
        }

        return view;
    }

    /**
     * Obtém a cor do texto.
     *
     * @param ctx         Contexto
     * @param selected    Flag: o slide está selecionado?
     * @return            Cor do texto no formato hexadecimal e de seis dígitos ("FFFFFF").
     */
    @SuppressWarnings("ResourceType")
    private String getTextColor(Context ctx, boolean selected) {
        final int c = UtilsUI.getColor(ctx, selected
            ? R.attr.colorForegroundDisplayed
            : R.attr.colorPrimaryText
        );
        // The mask drops the alpha byte, leaving six hex digits for the HTML. Example: 0xFF336699
        // becomes "336699".
        return String.format("%06X", 0xFFFFFF & c);
    }
}
