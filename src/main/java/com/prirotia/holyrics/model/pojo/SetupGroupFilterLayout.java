/*
 * Drives a group picker inside a given view. The constructor finds the label and container, then
 * setup(context) loads the profiles, puts an "all" entry first, keeps the current profile only if
 * it is still listed, and wires a click that opens a ListItemChooser. Picking an entry updates the
 * label and currentProfile and calls profileChanged, which subclasses implement. setup must run
 * before any click does anything.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.ProfileController;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.function.BiConsumer;

import java.util.ArrayList;
import java.util.List;

public abstract class SetupGroupFilterLayout {
    
    private final List<Profile> profiles;
    private TextView textViewFilterGroup;
    private LinearLayout linearLayoutGroup;
    private transient Profile currentProfile;
    
    public SetupGroupFilterLayout(View currentView, Profile profile) {
        this.profiles = new ArrayList<>();
        try {
            this.textViewFilterGroup = (TextView) currentView.findViewById(R.id.textViewFilterGroup);
            this.linearLayoutGroup = (LinearLayout) currentView.findViewById(R.id.linearLayoutGroup);
            // A null or ProfileAll argument becomes a fresh ProfileAll, so getProfile never
            // returns null after a normal construction.
            this.currentProfile = (profile == null) || (profile instanceof ProfileAll) ? new ProfileAll(currentView.getContext()) : profile;
        } catch (Exception ex) {
            // não deve ocorrer erros
        }
    }
    
    public SetupGroupFilterLayout(View currentView) {
        this(currentView, null);
    }
    
    /**
     * Overridable source of the profile list, which is read again on each setup.
     */
    public List<Profile> getProfiles() {
        return ProfileController.getAll();
    }
    
    /**
     * Exceptions are swallowed, so a missing view leaves the layout as it was.
     */
    public void setup(Context context) {
        try {
            setup_private(context);
        } catch (Exception ex) {
        }
    }
    
    private void setup_private(Context context) {
        this.profiles.clear();
        this.profiles.addAll(getProfiles());
        // With no profiles the whole group row is hidden, and currentProfile stays at its previous
        // value.
        if (this.profiles.isEmpty()) {
            linearLayoutGroup.setVisibility(View.GONE);
            return;
        }
        linearLayoutGroup.setVisibility(View.VISIBLE);
        ProfileAll all = new ProfileAll(context);
        // This check runs before the "all" entry is added, so a current profile that is no longer
        // returned by getProfiles falls back to the new "all" entry.
        if ((currentProfile == null) || !profiles.contains(currentProfile)) {
            currentProfile = all;
        }
        // Index 0 puts the "all" entry first in the chooser.
        profiles.add(0, all);
        textViewFilterGroup.setText(context.getString(R.string.word_group) + ": " + currentProfile);
        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The chooser uses the shared profiles list, so it shows whatever the last setup
                // call loaded.
                final ListItemChooser<Profile> liChooser = new ListItemChooser<>(context, profiles);
                liChooser.setTitle(R.string.word_group);
                liChooser.setConsumer(new BiConsumer<Integer, Profile>() {
                    @Override
                    public void accept(Integer index, Profile model) {
                        // A null selection leaves the label, the profile and the listener
                        // untouched.
                        if (model == null) {
                            return;
                        }
                        textViewFilterGroup.setText(context.getString(R.string.word_group) + ": " + model);
                        currentProfile = model;
                        profileChanged();
                    }
                });
                liChooser.show();
            }
            
        };
        textViewFilterGroup.setOnClickListener(clickListener);
    }
    
    public Profile getProfile() {
        return currentProfile;
    }
    
    abstract public void profileChanged();
    
}
