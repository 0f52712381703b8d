/*
 * Drives one RecyclerView through a single RingtoneRecyclerAdapter, swapping its items as the
 * screen changes. listType records what is shown: home_ringtone for home, collection_ringtone once
 * a collection is open. Home first shows the default ringtones, then onCollectionsLoaded adds the
 * collections after them. openCollection replaces everything with one collection's ringtones. The
 * collection observer is added in initViews and removed in onDestroyView.
 */
package com.welmevan.sms.collections.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welmevan.sms.collections.MainActivity;
import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.adapter.RingtoneRecyclerAdapter;
import com.welmevan.sms.collections.data.CollectionRepository;
import com.welmevan.sms.collections.model.Collection;
import com.welmevan.sms.collections.model.Ring;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.observers.CollectionObservers;

import java.util.ArrayList;
import java.util.List;

/**
 * The main list: the default ringtones followed by the collections; a tapped collection shows its
 * ringtones. In "apps" mode it lists the other apps instead.
 */
public class RingtoneRecyclerFragment extends RingtoneListFragment<MainActivity> {
    public static final String MODE_HOME = "home";
    public static final String MODE_APPS = "apps";

    /**
     * The mode goes into the arguments bundle, which Android restores with the fragment, so
     * initViews always reads it from there.
     */
    public static RingtoneRecyclerFragment newInstance(String mode) {
        RingtoneRecyclerFragment fragment = new RingtoneRecyclerFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar_loading);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new RingtoneRecyclerAdapter(ringtoneTagClickListener, collectionClickListener));
        CollectionObservers.getObservers().add(recyclerUpdateListener);
        // A mode other than apps, or no mode in the bundle, shows home.
        if (MODE_APPS.equals(getArguments().getString("mode"))) {
            listType = "home_ringtone";
            loadApps();
        } else {
            showHome();
        }
    }

    public void showHome() {
        listType = "home_ringtone";
        // Clears the selected row, since the list under it is being replaced.
        selectedPosition = -1;
        ((RingtoneRecyclerAdapter) recyclerView.getAdapter()).setItems(CollectionRepository.getDefaultRingtones());
        // The defaults are already in the adapter when this load starts; onCollectionsLoaded then
        // replaces them with the defaults plus the collections.
        loadSmsCollections();
    }

    public boolean isShowingCollection() {
        return "collection_ringtone".equals(listType);
    }

    @Override
    protected void onCollectionsLoaded(List<Collection> collections) {
        // Skipped while a collection is open, so a collection list that arrives late does not
        // overwrite its ringtones.
        if (!isShowingCollection()) {
            // A fresh list with the defaults first. For example, 3 defaults and 2 collections give
            // 5 rows, with the collections at positions 3 and 4.
            List<Object> items = new ArrayList<>(CollectionRepository.getDefaultRingtones());
            items.addAll(collections);
            ((RingtoneRecyclerAdapter) recyclerView.getAdapter()).setItems(items);
        }
    }

    @Override
    protected void openCollection(String type, String collectionId) {
        // An unknown id leaves both the list and listType unchanged.
        Collection collection = findCollection(collectionId);
        if (collection == null) {
            return;
        }
        listType = "collection_ringtone";
        List<Ringtone> ringtones = new ArrayList<>();
        for (Ring ring : collection.getRingtones()) {
            // The index is the list size before the add, so ringtones are numbered 0, 1, 2 in
            // collection order; each Ring's path becomes the url.
            ringtones.add(Ringtone.newRingtone(ring.getId(), ring.getName(), ring.getPath()).setIndex(ringtones.size()));
        }
        ((RingtoneRecyclerAdapter) recyclerView.getAdapter()).setItems(ringtones);
    }

    @Override
    public void onDestroyView() {
        // Balances the add in initViews, so a destroyed view gets no more updates.
        CollectionObservers.getObservers().remove(recyclerUpdateListener);
        super.onDestroyView();
    }
}
