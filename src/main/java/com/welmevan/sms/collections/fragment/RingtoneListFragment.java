/*
 * Base fragment for screens that list ringtones in either a ListView or a RecyclerView. A tap on a
 * row's status icon plays or pauses that ringtone through the shared RingtonePlayer singleton, a
 * tap on the favorite icon toggles the favorite, and other taps open DetailActivity. The fields
 * playingId, selectedPosition and activePosition track the row in use, and findViewAt maps a
 * position to its laid-out row so the spinner and detail button can be shown or hidden there.
 * Player callbacks reach the fragment through playerListener, which onResume installs, and
 * download or favorite changes reach it through the two EventListener fields. Subclasses supply
 * the layout through createView and initViews, while AsyncTasks that hold the fragment weakly
 * fetch apps and collections and pass them to onAppsLoaded and onCollectionsLoaded on the main
 * thread.
 */
package com.welmevan.sms.collections.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welmevan.sms.collections.BaseActivity;
import com.welmevan.sms.collections.DetailActivity;
import com.welmevan.sms.collections.ListHost;
import com.welmevan.sms.collections.MainApplication;
import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.RingtonePlayer;
import com.welmevan.sms.collections.adapter.RingtoneListAdapter;
import com.welmevan.sms.collections.adapter.RingtoneRecyclerAdapter;
import com.welmevan.sms.collections.events.EventListener;
import com.welmevan.sms.collections.events.EventMessage;
import com.welmevan.sms.collections.events.ViewBinder;
import com.welmevan.sms.collections.model.App;
import com.welmevan.sms.collections.model.Collection;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.prefs.AppConfig;
import com.welmevan.sms.collections.data.CollectionRepository;
import com.welmevan.sms.collections.util.AppHelper;
import com.welmevan.sms.collections.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * T must be both a BaseActivity and a ListHost. The host is read from getActivity() in onCreate
 * and receives the playback loading and completion callbacks and the collection titles.
 */
public abstract class RingtoneListFragment<T extends BaseActivity & ListHost> extends Fragment {

    protected ListView listView;
    protected RecyclerView recyclerView;
    protected CountDownTimer timer;
    /**
     * Id of the ringtone last started from this list, or -1 when none has been started.
     * ringtoneClickListener compares it as a string with each bound row's id so the playing row
     * keeps its detail button and player views.
     */
    protected int playingId = -1;
    protected String listType;
    /**
     * Row whose detail button and spinner are hidden before a new play starts, or -1 when there is
     * none. playRingtone and openDetail set it together with selectedPosition.
     */
    protected int activePosition = -1;
    /**
     * Row where showWaiting, hideWaiting and the detail button act. A value of -1 means no row,
     * and findViewAt returns null for it. Collection clicks and onResume reset it to -1.
     */
    protected int selectedPosition = -1;
    /**
     * Set by downloadListener to the row of the updated ringtone. onResume rebinds this view
     * through the adapter and then clears the selection.
     */
    protected View selectedView = null;
    protected ProgressBar progressBar;
    /**
     * Defaults to 7 and is replaced in onCreateView by the "max_listen" config value. With 7, a
     * play count of 8 sends a new tap to the detail screen when listenLimited is true, while a
     * count of 7 still plays in the list.
     */
    private int maxListen = 7;
    private boolean listenLimited;
    private T host;
    private View rootView = null;
    /**
     * Copies the online flag and file of an updated ringtone into the matching ListView item. It
     * only acts once a row has been selected. The position comes from indexOf on the adapter
     * items, so it depends on Ringtone equality. The list is not refreshed here; onResume does
     * that through selectedView.
     */
    protected EventListener<Ringtone> downloadListener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(EventMessage<Ringtone> event) {
            if (listView != null && listView.getAdapter() != null && selectedPosition >= 0) {
                if (event.getAction().equals("UpdateDownload") || event.getAction().equals("UpdateFavorite")) {
                    Ringtone ringtone = event.getData();
                    int position = ((RingtoneListAdapter) listView.getAdapter()).getItems().indexOf(ringtone);
                    Ringtone item = (Ringtone) listView.getAdapter().getItem(position);
                    if (item != null) {
                        // update download status
                        item.online(ringtone.isOnline()).file(ringtone.getFile());
                    }
                    selectedView = findViewAt(position);
                }
            }
        }
    };
    /**
     * RecyclerView version of downloadListener. Unlike the ListView path, it calls
     * notifyItemChanged at once, so the row rebinds with its new download or favorite state. Any
     * exception is logged and dropped.
     */
    protected EventListener<Ringtone> recyclerUpdateListener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(EventMessage<Ringtone> event) {
            try {
                if (recyclerView != null && recyclerView.getAdapter() != null && selectedPosition >= 0) {
                    if (event.getAction().equals("UpdateDownload") || event.getAction().equals("UpdateFavorite")) {
                        Ringtone ringtone = event.getData();
                        int position = ((RingtoneRecyclerAdapter) recyclerView.getAdapter()).getItems().indexOf(ringtone);
                        Ringtone item = ((RingtoneRecyclerAdapter) recyclerView.getAdapter()).getItem(position);
                        if (item != null) {
                            // update items
                            item.online(ringtone.isOnline()).file(ringtone.getFile());
                        }
                        if (recyclerView.getAdapter().getItemCount() > position) {
                            recyclerView.getAdapter().notifyItemChanged(position);
                        }
                    }
                }
            } catch (Exception e) {
                AppHelper.logException(e);
            }
        }
    };

    // Hides the detail button of the previously active item and restores its background.
    private void collapseItem(int position) {
        View view = findViewAt(position);
        // Does nothing unless the row at position is laid out and its detail button is already
        // hidden. Only then is the row at activePosition collapsed.
        if (view == null || view.findViewById(R.id.btn_click_detail).getVisibility() != View.GONE) {
            return;
        }
        View cView = findViewAt(activePosition);
        if (cView == null) {
            return;
        }
        cView.findViewById(R.id.btn_click_detail).setVisibility(View.GONE);
        cView.findViewById(R.id.progress_bar_waiting).setVisibility(View.GONE);
        if (cView.findViewById(R.id.btn_click_detail).getVisibility() == View.GONE) {
            // The restored background depends on listType: "collection_ringtone",
            // "profile_collection", or the default item background for any other type.
            if (listType.equals("collection_ringtone")) {
                cView.findViewById(R.id.list_ringtone_layout).setBackgroundResource(R.drawable.bg_ringtone_item_collection);
            } else {
                cView.findViewById(R.id.list_ringtone_layout).setBackgroundResource(listType.equals("profile_collection") ? R.drawable.bg_ringtone_item_profile : R.drawable.bg_ringtone_item);
            }
        }
    }

    protected void loadCollections(String query) {
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it on
        // the serial default executor. The query becomes params[0] and is used after loading to
        // drop the matching collection.
        new LoadCollectionsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    protected void loadApps() {
        // Without a network connection nothing is started, so no progress is shown and the adapter
        // is left as it is.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            new LoadAppsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected void playRingtone(ProgressBar progressBarWaiting, ImageView icon, Ringtone ringtone, int position) {
        try {
            // Hides the detail button and spinner of the previously active row first, so at most
            // that one row loses them before the new row shows its own.
            View view = findViewAt(activePosition);
            if (view != null) {
                view.findViewById(R.id.btn_click_detail).setVisibility(View.GONE);
                view.findViewById(R.id.progress_bar_waiting).setVisibility(View.GONE);
            }

            // A ringtone id that is not numeric throws NumberFormatException here. The catch block
            // below logs it, so nothing plays.
            int ringtoneId = Integer.valueOf(ringtone.getId());
            RingtonePlayer player = RingtonePlayer.getInstance();
            // A tap on the ringtone already loaded in the player toggles pause or resume. A tap on
            // any other ringtone either starts it or, past the listen limit, opens the detail
            // screen.
            if (player.getRingtoneId() != ringtoneId) {
                int playCount = AppHelper.getPlayCount();
                // Past the listen limit the ringtone is opened in the detail screen instead
                if (playCount > maxListen && listenLimited) {
                    openDetail(ringtone, true, position);
                } else {
                    // Records the tapped icon's hash in a static field of the recycler adapter
                    // before playback starts, then points all three tracking fields at the tapped
                    // row.
                    RingtoneRecyclerAdapter.selectedViewHash = icon.hashCode();
                    playingId = ringtoneId;
                    selectedPosition = position;
                    activePosition = position;
                    player.play(ringtone, getListHost(), progressBarWaiting, icon, listType);
                    AppHelper.trackPlay();
                }
            } else {
                player.togglePlayPause();
            }
            // Runs after both branches. In the limit branch openDetail has already set
            // selectedPosition to position, so the tapped row also gets the animated detail
            // button.
            View selectedRow = findViewAt(selectedPosition);
            if (selectedRow != null) {
                selectedRow.findViewById(R.id.btn_click_detail).setVisibility(View.VISIBLE);
                selectedRow.findViewById(R.id.btn_click_detail).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_show_btn_detail));
            }
        } catch (Exception e) {
            AppHelper.logException(e);
        }
    }

    /**
     * Maps player states to the spinner on the selected row and to host callbacks. onIdle shows
     * the spinner and reports loading only for online ringtones. Playing, stopped and error states
     * all hide the spinner, and only a stop reports completion to the host.
     */
    private RingtonePlayer.PlayerStateListener playerListener = new RingtonePlayer.PlayerStateListener() {
        @Override
        public void onPlaying(Ringtone item) {
            hideWaiting();
        }

        @Override
        public void onStopped(Ringtone item) {
            getListHost().onPlaybackCompleted();
            hideWaiting();
        }

        @Override
        public void onIdle(Ringtone item) {
            if (item != null && item.isOnline()) {
                getListHost().onPlaybackLoading();
                showWaiting();
            }
        }

        @Override
        public void onPaused(Ringtone item) {

        }

        @Override
        public void onResumed(Ringtone item) {

        }

        @Override
        public void onError(Ringtone item) {
            hideWaiting();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The unchecked cast is checked at runtime only against BaseActivity, the erasure of T.
        host = (T) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment's view is recreated, the earlier root is first detached from its old
        // parent and then replaced by a fresh view.
        if (this.rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The null container means createView does not attach the view itself; the returned root
        // is attached by the fragment framework.
        this.rootView = createView(inflater, null);
        try {
            initViews(rootView);
            // Each time the view is created, shared playback is paused and any pending timer is
            // cancelled before the listen-limit settings are reloaded.
            RingtonePlayer.getInstance().pause();
            cancelTimer();
            maxListen = AppConfig.getInstance().getInt("max_listen", maxListen);
            listenLimited = AppConfig.getInstance().isListenLimited();
        } catch (Exception e) {
            AppHelper.logException(e, "Error: ");
        }
        return this.rootView;
    }

    protected abstract void initViews(View view);

    @Override
    public Context getContext() {
        // Falls back to the application context when the fragment is not attached, so callers such
        // as openDetail and the tasks never get null.
        Context context = super.getContext();
        if (context == null) {
            context = MainApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    protected void onAppsLoaded(List<App> apps) {
        // Requires recyclerView to be set by initViews. The filtered list is given to the adapter
        // only when an adapter is present.
        List filteredApps = AppHelper.filterApps(apps);
        RingtoneRecyclerAdapter adapter = (RingtoneRecyclerAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItems(filteredApps);
        }
    }

    protected void onCollectionsLoaded(List<Collection> collections) {
        // Subclasses show the loaded collections.
    }

    protected void cancelTimer() {
        if (timer != null) timer.cancel();
    }

    protected void showProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    protected void showWaiting() {
        // Acts on selectedPosition. It is a no-op when that is -1 or when the row is not laid out;
        // the same holds for hideWaiting.
        View cView = findViewAt(selectedPosition);
        if (cView != null)
            cView.findViewById(R.id.progress_bar_waiting).setVisibility(View.VISIBLE);
    }

    protected void hideWaiting() {
        View cView = findViewAt(selectedPosition);
        if (cView != null)
            cView.findViewById(R.id.progress_bar_waiting).setVisibility(View.GONE);
    }

    protected void toggleFavorite(Ringtone ringtone, ImageView icon) {
        try {
            // A new favorite goes to the front, so the list stays newest-first.
            icon.setImageResource(AppHelper.toggleFavorite(getContext(), ringtone)
                    ? R.drawable.img_favorited_status : R.drawable.img_favorite_status);
        } catch (Exception e) {
            AppHelper.logException(e);
        }
    }

    protected void openCollection(String type, String collectionId) {
        // Subclasses open the chosen collection.
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses the shared player and cancels the timer, so playback does not
        // continue behind another screen.
        super.onPause();
        cancelTimer();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        try {
            cancelTimer();
            // After a return from the detail screen, the saved row is rebound through the
            // adapter's getView with selectedView as the convertView. Then the selection is
            // cleared and the list is refreshed. Only the ListView path does this.
            if (selectedView != null && selectedPosition >= 0) {
                listView.getAdapter().getView(selectedPosition, selectedView, listView);
                selectedPosition = -1;
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
            hideWaiting();
            // setStateListener is called on every resume, so player callbacks reach this fragment
            // again when it returns to the foreground.
            RingtonePlayer.getInstance().setStateListener(playerListener);
        } catch (Exception e) {
            AppHelper.logException(e, getClass().getSimpleName() + "update list view failed");
        }
        super.onResume();
    }

    protected void openDetail(Ringtone ringtone, boolean isPlay, int position) {
        // Collapses the expanded row, stops playback and points both positions at the opened row.
        // The detail screen then receives the ringtone as Gson JSON, its position and whether it
        // should play.
        collapseItem(position);
        RingtonePlayer.getInstance().stop();
        selectedPosition = position;
        activePosition = position;
        Intent intent = new Intent(getContext(), DetailActivity.class);
        intent.putExtra("KeyRingtone", new Gson().toJson(ringtone));
        intent.putExtra("KeyPositionRingtone", position);
        intent.putExtra("isPlay", isPlay);
        // NEW_TASK is needed because getContext() may return the application context, which cannot start an
        // activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        try {
            // After the activity is started, the whole list is handed to DetailActivity through a
            // static field. The ListView is checked first when both views exist. When an adapter
            // is null the method returns and ringtoneList keeps its previous value.
            List<Ringtone> ringtones = null;
            if (listView != null) {
                RingtoneListAdapter adapter = (RingtoneListAdapter) listView.getAdapter();
                if (adapter == null) return;
                ringtones = adapter.getItems();
            } else if (recyclerView != null) {
                RingtoneRecyclerAdapter adapter = (RingtoneRecyclerAdapter) recyclerView.getAdapter();
                if (adapter == null) return;
                ringtones = adapter.getItems();
            } else {
                return;
            }
            DetailActivity.ringtoneList = ringtones;
        } catch (Exception e) {
            AppHelper.logException(e);
        }
    }

    protected T getListHost() {
        return host;
    }

    /**
     * Removes every "#" and then returns the first collection, in repository order, whose id, name
     * or hashtag equals the text ignoring case. For example, "#Love" matches a collection named
     * "love". It returns null when nothing matches or when an exception is logged.
     */
    protected Collection findCollection(String hashtag) {
        try {
            hashtag = hashtag.replace("#", "");
            List<Collection> collections = CollectionRepository.getCollections();
            for (Collection collection : collections) {
                if (collection.getId().equalsIgnoreCase(hashtag) || collection.getName().equalsIgnoreCase(hashtag)
                        || collection.getHashtag().equalsIgnoreCase(hashtag)) {
                    return collection;
                }
            }
        } catch (Exception e) {
            AppHelper.logException(e);
        }
        return null;
    }

    protected void loadSmsCollections() {
        // The SMS screen loads collections with the query "smsringtone", so a collection matching
        // that text is the one removed after loading.
        loadCollections("smsringtone");
    }

    // Returns the item view shown at the given adapter position, or null if it is not laid out.
    protected View findViewAt(int position) {
        // The RecyclerView or the ListView, whichever the fragment has; -1 or any other negative
        // position, or a row that is not laid out, gives null.
        if (recyclerView != null && position >= 0) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) return holder.itemView;
        }
        if (listView != null && position >= 0) {
            // ListView children exist only for visible rows, so the child index is the offset from
            // the first visible position. For example, position 12 with first visible 10 gives
            // child 2. getChildAt returns null for an out-of-range index.
            return listView.getChildAt(position - listView.getFirstVisiblePosition());
        }
        return null;
    }

    /**
     * A single click listener serves all five views of a ListView row and dispatches by view id.
     * The status icon plays, the favorite icon toggles, and the container, play button and detail
     * button open the detail screen without autoplay. The ringtone and position are read from the
     * holder when the click happens.
     */
    protected ViewBinder ringtoneClickListener = new ViewBinder() {
        @Override
        public void onBind(View view) {
            final RingtoneListAdapter.ListHolder holder = (RingtoneListAdapter.ListHolder) view.getTag();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    Ringtone ringtone = (Ringtone) holder.container.getTag();
                    cancelTimer();
                    if (id == R.id.icon_ringtone_status_left) {
                        playRingtone(holder.progressBar, (ImageView) view, ringtone, holder.position);
                    } else if (id == R.id.img_favorite) {
                        toggleFavorite(ringtone, holder.favoriteIcon);
                    } else {
                        openDetail(ringtone, false, holder.position);
                    }
                }
            };
            holder.container.setOnClickListener(listener);
            holder.statusIcon.setOnClickListener(listener);
            holder.playButton.setOnClickListener(listener);
            holder.favoriteIcon.setOnClickListener(listener);
            holder.detailButton.setOnClickListener(listener);
            Ringtone ringtone = (Ringtone) holder.container.getTag();
            // When the row being bound shows the ringtone that is playing, its detail button is
            // shown again and the player is rebound to this row's spinner and icon, because
            // recycled rows lose them.
            if (ringtone != null && String.valueOf(playingId).equals(ringtone.getId())) {
                holder.detailButton.setVisibility(View.VISIBLE);
                RingtonePlayer.getInstance().bindViews(holder.progressBar, holder.statusIcon);
            }
        }
    };
    /**
     * A collection tap clears the row selection, pauses playback, opens the collection by id with
     * an empty type and sets the host title to its name. Any exception is logged only at debug
     * level.
     */
    protected ViewBinder collectionClickListener = new ViewBinder() {
        @Override
        public void onBind(View view) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        selectedPosition = -1;
                        RingtonePlayer.getInstance().pause();
                        Collection collection = (Collection) view.getTag();
                        openCollection("", collection.getId());
                        getListHost().setTitle(collection.getName());
                    } catch (Exception e) {
                        AppHelper.logDebug("exception " + e);
                    }
                }
            };
            RingtoneRecyclerAdapter.CollectionHolder holder = (RingtoneRecyclerAdapter.CollectionHolder) view.getTag();
            holder.collectionButton.setOnClickListener(listener);
        }
    };
    /**
     * RecyclerView version of ringtoneClickListener. The ringtone and position are read from tags
     * on the clicked view itself, so each of the five views must carry both the
     * id_set_tag_save_ringtone tag and an Integer position tag. It does not restore the playing
     * row on bind.
     */
    protected ViewBinder ringtoneTagClickListener = new ViewBinder() {
        @Override
        public void onBind(View view) {
            final RingtoneRecyclerAdapter.RingtoneHolder holder = (RingtoneRecyclerAdapter.RingtoneHolder) view.getTag();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelTimer();
                    int buttonId = view.getId();
                    Ringtone ringtone = (Ringtone) view
                            .getTag(R.id.id_set_tag_save_ringtone);
                    int position = (Integer) view.getTag();
                    if (buttonId == R.id.icon_ringtone_status_left) {
                        playRingtone(holder.progressBar, (ImageView) view, ringtone, position);
                    } else if (buttonId == R.id.img_favorite) {
                        toggleFavorite(ringtone, holder.favoriteIcon);
                    } else {
                        openDetail(ringtone, false, position);
                    }
                }

            };
            holder.container.setOnClickListener(listener);

            holder.statusIcon.setOnClickListener(listener);
            holder.playButton.setOnClickListener(listener);
            holder.favoriteIcon.setOnClickListener(listener);
            holder.detailButton.setOnClickListener(listener);
        }
    };

    /**
     * A static class holding a WeakReference, so a running task does not keep a destroyed fragment
     * in memory.
     */
    private static class LoadAppsTask extends AsyncTask<String, Integer, List<App>> {
        private WeakReference<RingtoneListFragment> fragmentRef;

        private LoadAppsTask(RingtoneListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<App> doInBackground(String... params) {
            return CollectionRepository.getApps();
        }

        @Override
        public void onPostExecute(List<App> apps) {
            super.onPostExecute(apps);
            RingtoneListFragment fragment = fragmentRef.get();
            // Results are dropped when the fragment is gone or getActivity() returns null.
            if (fragment == null || fragment.getActivity() == null || apps == null) {
                cancel(true);
            } else {
                fragment.hideProgress();
                // An empty list hides the progress bar but leaves the adapter unchanged.
                if (apps.size() > 0) {
                    fragment.onAppsLoaded(apps);
                }
            }
        }
    }

    /**
     * Loads either all collections or the default collections, depending on the filter setting.
     * The query is kept from doInBackground so onPostExecute can drop the collection that matches
     * it.
     */
    protected static class LoadCollectionsTask extends AsyncTask<String, Void, List<Collection>> {
        private String query;
        private WeakReference<RingtoneListFragment> fragmentRef;

        private LoadCollectionsTask(RingtoneListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Collection> doInBackground(String... params) {
            List<Collection> collections;
            RingtoneListFragment fragment = fragmentRef.get();
            // This check runs on the background thread. If the fragment is gone, the task is
            // cancelled and returns null.
            if (fragment == null || fragment.getActivity() == null) {
                cancel(true);
                collections = null;
            } else {
                query = params[0];
                if (AppConfig.getInstance().isFilterEnabled()) {
                    collections = CollectionRepository.getCollections();
                } else {
                    collections = CollectionRepository.getDefaultCollections();
                }
            }
            return collections;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread right after the task is created with a live
            // fragment, so the progress bar shows before loading starts.
            fragmentRef.get().showProgress();
        }

        @Override
        protected void onPostExecute(List<Collection> collections) {
            RingtoneListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.hideProgress();
                // A null result, such as one from a cancelled background step, hides the progress
                // bar without passing anything to the subclass.
                if (collections == null) return;
                try {
                    // Drop the collection that matches the query
                    if (AppConfig.getInstance().isFilterEnabled()) {
                        for (Collection collection : collections) {
                            if (collection.getId().equalsIgnoreCase(query)
                                    || collection.getName().equalsIgnoreCase(query)
                                    || collection.getHashtag().equalsIgnoreCase(query)) {
                                // Only the first match is removed. The break right after the
                                // removal ends the for-each loop before its iterator runs again,
                                // so no ConcurrentModificationException is thrown.
                                collections.remove(collection);
                                break;
                            }
                        }
                    }
                    fragment.onCollectionsLoaded(collections);
                } catch (Exception e) {
                    AppHelper.logException(e);
                }
            } else {
                cancel(true);
            }
        }
    }
}
