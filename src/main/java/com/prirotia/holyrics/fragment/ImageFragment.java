package com.prirotia.holyrics.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.modelinterface.ListViewImageList;
import com.prirotia.holyrics.util.AdsUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Images from the phone, shown on the computer. The chosen images are kept in IMAGE_URI_LIST, one
 * URI per line.
 */
public class ImageFragment extends Fragment implements IFragment, ListViewImageList.ListViewImageListener {

    private static final int IMAGE_CHOOSER = 7801;

    private final List<UriSelectable> list = new ArrayList<>();
    private ListView listView;
    private TextView textViewEmpty;
    private CheckBox checkBoxAll;
    private ListViewImageList listViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        listView = view.findViewById(R.id.listView);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        checkBoxAll = view.findViewById(R.id.checkBoxAll);
        view.findViewById(R.id.imageButtonAddImageFile).setOnClickListener(v -> addImages());
        view.findViewById(R.id.imageButtonRemoveSelected).setOnClickListener(v -> removeSelected());
        view.findViewById(R.id.buttonShowSelected).setOnClickListener(v -> showSelected());
        checkBoxAll.setOnClickListener(v -> {
            for (UriSelectable u : list) {
                u.setSelected(checkBoxAll.isChecked());
            }
            listViewAdapter.notifyDataSetChanged();
            updateState();
        });
        load();
        listViewAdapter = new ListViewImageList(getContext(), list, this);
        listView.setAdapter(listViewAdapter);
        updateState();
        return view;
    }

    private void load() {
        list.clear();
        for (String s : Utils.EnumKeyList.IMAGE_URI_LIST.getKey(getContext(), "").split("\n")) {
            if (!s.isEmpty()) {
                list.add(new UriSelectable(Uri.parse(s)));
            }
        }
    }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (UriSelectable u : list) {
            sb.append(u.uri.toString()).append('\n');
        }
        Utils.EnumKeyList.IMAGE_URI_LIST.setKey(getContext(), sb.toString());
    }

    private void updateState() {
        textViewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        checkBoxAll.setChecked(!list.isEmpty() && getSelected().size() == list.size());
    }

    private List<Uri> getSelected() {
        List<Uri> selected = new ArrayList<>();
        for (UriSelectable u : list) {
            if (u.isSelected()) {
                selected.add(u.uri);
            }
        }
        return selected;
    }

    private void addImages() {
        // OPEN_DOCUMENT, so that read access can be kept for the saved list.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Runnable runnable = () -> {
            try {
                startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_image)), IMAGE_CHOOSER);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getContext(), R.string.msg_error_file_manager_not_found, Toast.LENGTH_SHORT).show();
            }
        };
        // If showing the ad throws, the chooser opens directly.
        try {
            AdsUtils.showInterstitialSafePremium(getActivity(), AdsUtils.InterstitialAdGroup.ADD_IMAGE, runnable);
        } catch (Exception e) {
            runnable.run();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_CHOOSER && resultCode == Activity.RESULT_OK && data != null) {
            // Several images arrive as ClipData, a single one as the data URI.
            List<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                try {
                    getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ex) {
                    // not persistable: the image still works until the app closes
                }
                if (indexOf(uri) < 0) {
                    list.add(new UriSelectable(uri));
                }
            }
            save();
            listViewAdapter.notifyDataSetChanged();
            updateState();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int indexOf(Uri uri) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private void removeSelected() {
        if (getSelected().isEmpty()) {
            Toast.makeText(getContext(), R.string.msg_select_an_image, Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isSelected()) {
                try {
                    getContext().getContentResolver().releasePersistableUriPermission(list.get(i).uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ex) {
                    // no persisted grant was held for this image
                }
                list.remove(i);
            }
        }
        save();
        listViewAdapter.notifyDataSetChanged();
        updateState();
        Toast.makeText(getContext(), R.string.msg_image_deleted, Toast.LENGTH_SHORT).show();
    }

    private void showSelected() {
        List<Uri> selected = getSelected();
        if (selected.isEmpty()) {
            Toast.makeText(getContext(), R.string.msg_select_an_image, Toast.LENGTH_SHORT).show();
            return;
        }
        PopUpFactory.showImageFromUri(getContext(), selected);
    }

    /**
     * The row's action button shows that one image.
     */
    @Override
    public void action(UriSelectable uriSelectable) {
        PopUpFactory.showImageFromUri(getContext(), Collections.singletonList(uriSelectable.uri));
    }

    @Override
    public void checkboxPressed() {
        updateState();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void updateFragment() {
        if (listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An image of the list and whether it is ticked.
     */
    public static class UriSelectable {

        public final Uri uri;
        private boolean selected;

        public UriSelectable(Uri uri) {
            this.uri = uri;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
