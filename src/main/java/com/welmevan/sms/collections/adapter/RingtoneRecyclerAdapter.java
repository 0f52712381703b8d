/*
 * Feeds a RecyclerView from one mixed list of Ringtone, Collection and App objects, choosing the
 * row layout by the item's class. Ringtone rows carry their ringtone and position as tags, and
 * they are reconnected to the shared RingtonePlayer when they show the ringtone it is playing.
 * Collection rows carry their Collection as the button's tag. Both kinds are then passed to their
 * own ViewBinder for click handling, while app rows only show a name. The static selectedViewHash
 * ties the player to one status icon across rebinds and recycling.
 */
package com.welmevan.sms.collections.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.RingtonePlayer;
import com.welmevan.sms.collections.events.ViewBinder;
import com.welmevan.sms.collections.model.App;
import com.welmevan.sms.collections.model.Collection;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of ringtones, collections and apps for a RecyclerView; ringtones come first, so a
 * ringtone's adapter position is its place in getItems().
 */
public class RingtoneRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_RINGTONE = 0;
    private static final int TYPE_COLLECTION = 1;
    private static final int TYPE_APP = 2;
    // The hash of the status icon that the player is bound to.
    public static int selectedViewHash;
    private final ViewBinder ringtoneBinder;
    private final ViewBinder collectionBinder;
    /**
     * Replaced as a whole by setItems and never edited in place.
     */
    private List<Object> items = new ArrayList<>();

    public RingtoneRecyclerAdapter(ViewBinder ringtoneBinder, ViewBinder collectionBinder) {
        this.ringtoneBinder = ringtoneBinder;
        this.collectionBinder = collectionBinder;
    }

    /**
     * Collections and apps are left out. A new list is built on each call, so changes to it do not
     * reach the rows.
     */
    public List<Ringtone> getItems() {
        List<Ringtone> ringtones = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Ringtone) {
                ringtones.add((Ringtone) item);
            }
        }
        return ringtones;
    }

    public Ringtone getItem(int position) {
        // Null for a position out of range or for one that holds a collection or an app.
        return position >= 0 && position < items.size() && items.get(position) instanceof Ringtone
                ? (Ringtone) items.get(position) : null;
    }

    public void setItems(List items) {
        // Copied, so later changes to the caller's list cannot alter the rows behind the adapter's
        // back. The raw List type lets callers mix the three item types in one list.
        this.items = new ArrayList<Object>(items);
        // A full refresh, since the adapter knows of no finer change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Anything that is neither a Ringtone nor a Collection is taken as an App, and
        // onBindViewHolder then casts it to App.
        return item instanceof Ringtone ? TYPE_RINGTONE : item instanceof Collection ? TYPE_COLLECTION : TYPE_APP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_RINGTONE) {
            return new RingtoneHolder(inflater.inflate(R.layout.item_ringtone, parent, false));
        } else if (viewType == TYPE_COLLECTION) {
            return new CollectionHolder(inflater.inflate(R.layout.item_collection, parent, false));
        }
        return new AppHolder(inflater.inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Object item = items.get(position);
        if (viewHolder instanceof RingtoneHolder) {
            // The tags are set before the binder runs, so its listeners can read them.
            bindRingtone((RingtoneHolder) viewHolder, (Ringtone) item, position);
            ringtoneBinder.onBind(viewHolder.itemView);
        } else if (viewHolder instanceof CollectionHolder) {
            CollectionHolder holder = (CollectionHolder) viewHolder;
            holder.collectionButton.setText(((Collection) item).getName());
            holder.collectionButton.setTag(item);
            collectionBinder.onBind(viewHolder.itemView);
        } else {
            ((AppHolder) viewHolder).nameText.setText(((App) item).getName());
        }
    }

    private void bindRingtone(RingtoneHolder holder, Ringtone ringtone, int position) {
        for (View view : new View[]{holder.container, holder.statusIcon, holder.playButton, holder.favoriteIcon, holder.detailButton}) {
            // Each clickable view carries the ringtone under a key and the position as its plain
            // tag, so a handler needs only the view it received. Because playButton is nameText,
            // the name view gets these tags as well.
            view.setTag(R.id.id_set_tag_save_ringtone, ringtone);
            view.setTag(position);
        }
        holder.nameText.setText(ringtone.getName());
        holder.favoriteIcon.setImageResource(AppHelper.isFavorite(holder.itemView.getContext(), ringtone)
                ? R.drawable.img_favorited_status : R.drawable.img_favorite_status);
        RingtonePlayer player = RingtonePlayer.getInstance();
        // Comparing as strings lets the player's id match the ringtone's id whatever type
        // getRingtoneId returns.
        if (String.valueOf(player.getRingtoneId()).equals(ringtone.getId())) {
            // The playing ringtone's row takes the player's views again.
            selectedViewHash = holder.statusIcon.hashCode();
            // The player now drives this row's spinner and icon, and updateStatusIcon redraws the
            // icon for the current state at once.
            player.bindViews(holder.progressBar, holder.statusIcon);
            player.updateStatusIcon(player.isPlaying() ? "playing" : "pause");
            // The detail button shows only on the playing row.
            holder.detailButton.setVisibility(View.VISIBLE);
        } else {
            // Rows are identified by the icon view's hashCode. A recycled holder that held the
            // player keeps the same view, and so the same hash.
            if (holder.statusIcon.hashCode() == selectedViewHash) {
                // A recycled row no longer shows the playing ringtone.
                selectedViewHash = 0;
                // Detached so that the player stops drawing on a row that now shows another
                // ringtone.
                player.bindViews(null, null);
            }
            // Every row except the playing one shows the plain or the download icon, chosen by
            // isOnline.
            holder.statusIcon.setImageResource(ringtone.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download_status);
            holder.progressBar.setVisibility(View.GONE);
            holder.detailButton.setVisibility(View.GONE);
        }
    }

    public static class RingtoneHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final ImageView statusIcon;
        public final View playButton;
        public final TextView nameText;
        public final ImageView favoriteIcon;
        public final View detailButton;
        public final ProgressBar progressBar;

        RingtoneHolder(View row) {
            super(row);
            // The holder is the row's tag, so code handed only the row view can get back to its
            // fields.
            row.setTag(this);
            container = row.findViewById(R.id.list_ringtone_layout);
            statusIcon = row.findViewById(R.id.icon_ringtone_status_left);
            nameText = row.findViewById(R.id.text_ringtone_name);
            // As in the list adapter, the name text is the play button.
            playButton = nameText;
            favoriteIcon = row.findViewById(R.id.img_favorite);
            detailButton = row.findViewById(R.id.btn_click_detail);
            progressBar = row.findViewById(R.id.progress_bar_ringtone);
        }
    }

    public static class CollectionHolder extends RecyclerView.ViewHolder {
        public final TextView collectionButton;

        CollectionHolder(View row) {
            super(row);
            // Tagged like RingtoneHolder, so the collection binder can reach the holder from the
            // row.
            row.setTag(this);
            collectionButton = row.findViewById(R.id.btn_collection);
        }
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        AppHolder(View row) {
            super(row);
            // App rows set no tag and get no binder, so they have no click handling here.
            nameText = row.findViewById(R.id.text_app_name);
        }
    }
}
