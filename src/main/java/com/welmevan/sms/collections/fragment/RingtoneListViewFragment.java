/*
 * Builds the profile list once, in initViews. Favourites come from AppHelper.loadFavorites, then
 * local ringtones that are not already present are added, and the result is shown through a
 * RingtoneListAdapter. The inherited downloadListener stays registered with RingtoneObservers only
 * while the view exists.
 */
package com.welmevan.sms.collections.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmevan.sms.collections.MainActivity;
import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.adapter.RingtoneListAdapter;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.observers.RingtoneObservers;
import com.welmevan.sms.collections.util.AppHelper;

import java.util.List;

/**
 * The user's ringtones: the favourites, newest first, then the downloads that are not among them.
 */
public class RingtoneListViewFragment extends RingtoneListFragment<MainActivity> {

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void initViews(View view) {
        listType = "profile_collection";
        listView = view.findViewById(R.id.list_view);
        progressBar = view.findViewById(R.id.progress_bar_loading);
        // Paired with the removal in onDestroyView; without that removal the listener would
        // outlive the view it updates.
        RingtoneObservers.getObservers().add(downloadListener);
        List<Ringtone> items = AppHelper.loadFavorites(getContext());
        for (Ringtone ringtone : AppHelper.getLocalRingtones()) {
            // contains relies on Ringtone.equals, which compares ids. A local ringtone with a
            // favourite's id is left out, while one with no id never matches and is always added.
            if (!items.contains(ringtone)) {
                items.add(ringtone);
            }
        }
        listView.setAdapter(new RingtoneListAdapter(items, ringtoneClickListener));
    }

    @Override
    public void onDestroyView() {
        RingtoneObservers.getObservers().remove(downloadListener);
        super.onDestroyView();
    }
}
