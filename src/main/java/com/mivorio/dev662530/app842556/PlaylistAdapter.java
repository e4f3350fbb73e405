/*
 * Binds a Playlist, which may be null or replaced through setPlaylist, to RecyclerView rows. Each
 * bind reads the track from the playlist and its offline state from the shared AudioCacheMap. The
 * cache receiver is live only while the adapter is attached to a RecyclerView, and any of its
 * broadcasts rebinds every row. Row holders pass taps and menu requests to the two listeners with
 * the row's current adapter position.
 */
package com.mivorio.dev662530.app842556;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per track (R.id.title, R.id.description, R.id.cache_status) in the screen's
 * row layout. The current track's title is bold. A tap plays the track, a long press opens its
 * context menu: the screen's items, then the offline cache's (groups the screens handle: 12 save,
 * 13 cancel the download, 19 delete). Rows follow the cache's broadcasts.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;
    /**
     * The intent's contents are ignored: any matching cache broadcast rebinds all rows, so every
     * status label is read again from the cache.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The playlist may be null, and the list then shows no rows until setPlaylist supplies one.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Rebinds every row, because the new playlist can differ in length, order and current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Matches four cache actions, each built by appending the action name to the cache's
        // broadcast prefix.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"}) {
            filter.addAction("com.mivorio.dev662530.app842556.AudioCache.broadcast." + action);
        }
        // A filter accepts an intent only if it lists every category the intent carries, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on attach and released on detach, so the receiver, which holds this adapter,
        // is not kept after the list is gone.
        LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(cacheReceiver);
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, which also keeps onBindViewHolder from running with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent to get its layout params but not attached, because RecyclerView
        // adds the row itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Bold is decided at bind time, so a change of current track shows only after the rows are
        // bound again.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE, so the row leaves no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        AudioCacheMap cache = AudioCacheMap.shared();
        // The checks run in order: a saved copy wins over a queued or running download, which wins
        // over an error. A null cache or any other status leaves 0, which empties and hides the
        // label.
        int status = 0;
        if (cache != null && cache.isAvailable(item.uri)) {
            status = R.string.cache_status_saved;
        } else if (cache != null && (cache.getStatus(item.uri) == CacheItem.CacheState.QUEUED || cache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
            status = R.string.cache_status_downloading;
        } else if (cache != null && cache.getStatus(item.uri) == CacheItem.CacheState.ERROR) {
            status = R.string.cache_status_failed;
        }
        holder.cacheStatus.setText(status != 0 ? holder.cacheStatus.getContext().getString(status) : "");
        holder.cacheStatus.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class, not static, so it reads the adapter's current playlist and listeners.
     * getAdapterPosition gives the row's position in the data as it is now, not as it was when the
     * row was bound.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheStatus = (TextView) row.findViewById(R.id.cache_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is both the listener's index and the id of each cache item added, so a
            // menu handler can get the track back from the item id.
            int position = getAdapterPosition();
            menuListener.onCreateTrackMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            AudioCacheMap cache = AudioCacheMap.shared();
            // Cache actions are offered only for downloadable tracks that are not live streams;
            // other tracks get just the screen's items.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
                // At most one action is added, chosen in the same order as the row label: delete
                // when a copy is saved, cancel while queued or downloading, and save otherwise,
                // including after an error.
                if (cache != null && cache.isAvailable(item.uri)) {
                    menu.add(19, position, 0, R.string.delete_offline_copy);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.cancel_download);
                } else {
                    menu.add(12, position, 0, R.string.save_for_offline);
                }
            }
        }
    }
}
