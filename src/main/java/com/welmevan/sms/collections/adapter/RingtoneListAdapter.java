/*
 * Turns a list of ringtones into ListView rows built from item_ringtone, reusing rows through
 * their ListHolder tag. Each bind refreshes the name, the online or download icon and the favorite
 * icon, and resets the detail button and spinner. It then hands the row to the ViewBinder, whose
 * click handlers read the ringtone from the container's tag.
 */
package com.welmevan.sms.collections.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmevan.sms.collections.R;
import com.welmevan.sms.collections.events.ViewBinder;
import com.welmevan.sms.collections.model.Ringtone;
import com.welmevan.sms.collections.util.AppHelper;

import java.util.List;

/**
 * Ringtone rows for a ListView. Each row's tag is its ListHolder, whose container carries the
 * row's Ringtone; the binder wires the row's clicks.
 */
public class RingtoneListAdapter extends BaseAdapter {
    /**
     * Held as given, not copied, so the caller's changes show up on the next notifyDataSetChanged.
     */
    private final List<Ringtone> items;
    private final ViewBinder binder;

    public RingtoneListAdapter(List<Ringtone> items, ViewBinder binder) {
        this.items = items;
        this.binder = binder;
    }

    public List<Ringtone> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Ringtone getItem(int position) {
        // An out-of-range position gives null instead of throwing, unlike getView, which expects a
        // valid position.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id does not stay with its ringtone when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ringtone, parent, false);
            // A new row gets its holder once; recycled rows reuse it, so findViewById runs only
            // when a row is inflated.
            row.setTag(new ListHolder(row));
        }
        ListHolder holder = (ListHolder) row.getTag();
        Ringtone ringtone = items.get(position);
        // Rewritten on every bind, because a recycled row may have shown another position.
        holder.position = position;
        holder.container.setTag(ringtone);
        holder.nameText.setText(ringtone.getName());
        holder.statusIcon.setImageResource(ringtone.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download_status);
        holder.favoriteIcon.setImageResource(AppHelper.isFavorite(parent.getContext(), ringtone)
                ? R.drawable.img_favorited_status : R.drawable.img_favorite_status);
        // Both are hidden on every bind, so a recycled row does not keep the detail button or
        // spinner of the ringtone it showed before.
        holder.detailButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        // Called last, after every tag is set, so the listeners the binder adds see this row's
        // ringtone.
        binder.onBind(row);
        return row;
    }

    public static class ListHolder {
        public final View container;
        public final ImageView statusIcon;
        public final View playButton;
        public final TextView nameText;
        public final ImageView favoriteIcon;
        public final View detailButton;
        public final ProgressBar progressBar;
        public int position;

        ListHolder(View row) {
            container = row.findViewById(R.id.list_ringtone_layout);
            statusIcon = row.findViewById(R.id.icon_ringtone_status_left);
            nameText = row.findViewById(R.id.text_ringtone_name);
            // The name text doubles as the play button, so a tap on the name counts as the play
            // tap.
            playButton = nameText;
            favoriteIcon = row.findViewById(R.id.img_favorite);
            detailButton = row.findViewById(R.id.btn_click_detail);
            progressBar = row.findViewById(R.id.progress_bar_ringtone);
        }
    }
}
