package com.prirotia.holyrics.modelinterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.fragment.ImageFragment.UriSelectable;
import com.prirotia.holyrics.util.ImageCache;
import com.prirotia.holyrics.util.Utils;

import java.util.List;

/**
 * Exibe a lista de imagens.
 */
public class ListViewImageList extends BaseAdapter {

    private final List<UriSelectable> list;
    private final LayoutInflater inflater;
    private final ListViewImageListener listener;

    public ListViewImageList(Context context, List<UriSelectable> list, ListViewImageListener listener) {
        this.listener = listener;
        // The caller's list is used directly, not copied, so changes to it show after
        // notifyDataSetChanged.
        this.list = list;
        this.inflater = LayoutInflater.from(context);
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
    @SuppressLint("InflateParams") // ListView => passing "null"
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        UriSelectable uriSelectable = list.get(Utils.range(i, 0, list.size()));

        if (view == null) {
            view = inflater.inflate(R.layout.item_list_view_image_item, null);
        }

        // Listeners are rebuilt on every bind, so a recycled row always acts on the item it
        // currently shows.
        view.findViewById(R.id.buttonAction).setOnClickListener(createButtonClickListener(uriSelectable, R.id.buttonAction, null));

        // checkbox (select/deselect image)
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        // The checkbox is set from the item's own state, not from whatever the recycled view last
        // showed.
        checkBox.setChecked(uriSelectable.isSelected());
        checkBox.setOnClickListener(createButtonClickListener(uriSelectable, R.id.checkBox, checkBox));

        // image view (toggles the checkbox)
        ImageView imageView = view.findViewById(R.id.imageView);
        ImageCache.get(inflater.getContext(), uriSelectable.uri, imageView);
        imageView.setOnClickListener(createButtonClickListener(uriSelectable, R.id.imageView, checkBox));

        return view;
    }

    /**
     * Trata o evento ao clicar no botão de ação, no checkbox ou na imagem.
     *
     * @param uriSelectable Item ao qual o processo possa aplicar.
     * @param id            Id da view clicada.
     * @param checkBox      Checkbox do item (pode ser null).
     * @return              Tratamento do evento.
     */
    private View.OnClickListener createButtonClickListener(final UriSelectable uriSelectable, final int id, final CheckBox checkBox) {
        return new View.OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                // id tells which view was clicked. checkBox is null only for the action button.
                if (id == R.id.buttonAction) {
                    listener.action(uriSelectable);
                } else if ((id == R.id.checkBox) || (id == R.id.imageView)) {
                    // The checkbox toggles itself when it is clicked, but the image does not, so
                    // an image click flips the checkbox here. In both cases the item then copies
                    // the checkbox state.
                    if ((id == R.id.imageView) && (checkBox != null)) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                    uriSelectable.setSelected(checkBox != null && checkBox.isChecked());
                    listener.checkboxPressed();
                }

            }
        };
    }

    /**
     * Listener (tratamento de eventos).
     */
    public interface ListViewImageListener {

        /**
         * Efetua o "item de ação" ao clicar no botão de ação do item.
         *
         * @param uriSelectable Item no qual ocorreram o click.
         */
        void action(UriSelectable uriSelectable);

        /**
         * Callback ao clicar no checkbox ou sobre a imagem (alterna o estado do checkbox).
         */
        void checkboxPressed();

    }
}
