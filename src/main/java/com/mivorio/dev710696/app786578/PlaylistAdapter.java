/*
 * Binds a Playlist to RecyclerView rows and redraws them when the audio cache broadcasts a change.
 * Each bind reads the row's AudioItem, the playlist's current index and playback state, and the
 * cache item found by the track's uri. From these it writes the title, a state text and the row's
 * selected flag. Taps and long presses go through RowHolder to the two listener interfaces, and
 * long presses also get entries from addEntries. The cache receiver is registered only while the
 * adapter is attached to a RecyclerView.
 */
package com.mivorio.dev710696.app786578;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track: its title, the current track selected, whether it plays or
 * pauses and whether its file is downloaded. A tap selects the track; a long press opens the
 * track's context menu, where the screen's entries are followed by the playback and download
 * entries that fit the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Called with the tapped row's adapter position.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Called before the adapter adds its own entries, so the screen's items come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for each row; it must hold views with the ids row_title and
     * row_state.
     */
    private final int rowLayout;
    /**
     * May be null, and then the adapter shows no rows; setPlaylist replaces it.
     */
    private Playlist playlist;

    /**
     * Redraws the rows when the audio cache changes an item.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not read, so every row is rebound whichever item changed.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Both cache actions are matched with the default category; LocalBroadcastManager delivers
        // only broadcasts sent inside this process.
        IntentFilter filter = new IntentFilter("com.mivorio.dev710696.app786578.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev710696.app786578.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration in onAttachedToRecyclerView, so the receiver does not
        // outlive the list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Returns null with no playlist; with one, the index is passed on unchecked.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item gives an empty title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        String state = "";
        // The play or pause mark shows only on the current track; any other playback state leaves
        // it empty.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state = "\u25B6";
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = "\u275A\u275A";
            }
        }
        // Download status is appended after the mark, e.g. playing and downloaded gives the mark,
        // a space and row_downloaded; trim drops the leading space when there is no mark.
        CacheItem cached = getCacheItem(item);
        if (cached.downloaded) {
            state += " " + context.getString(R.string.row_downloaded);
        } else if (isDownloading(cached)) {
            state += " " + context.getString(R.string.status_downloading);
        }
        holder.state.setText(state.trim());
        // Selection follows the current index, so a selector background highlights the current
        // track.
        holder.itemView.setSelected(playlist.getCurrentIndex() == position);
    }

    /**
     * The audio cache's item of the track, an empty one when the cache has none.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // The map is looked up on every call, and when it is missing the result is an empty cache
        // item rather than an error.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        return map != null && item != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Queued counts as downloading, so both cases show the downloading status and offer cancel.
     */
    private static boolean isDownloading(CacheItem cached) {
        return cached.state == CacheItem.CacheItemState.QUEUED || cached.state == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * Groups as the screens handle them: 11 download and play, 12 download, 13 cancel download,
     * 14 play, 16 pause, 17 stop, 18 reset position, 19 delete the downloaded file; the item id
     * is the track's index.
     */
    private void addEntries(ContextMenu menu, int index, AudioItem item) {
        // Example: a cacheable, non-live, downloaded track that is not current and has progress 0
        // gets 11, 19 and 14; with progress above 0 it also gets 18.
        CacheItem cached = getCacheItem(item);
        if (item.isCacheable() && !item.type.isLiveStream()) {
            if (isDownloading(cached)) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(cached.downloaded ? 19 : 12, index, 0, cached.downloaded
                        ? R.string.audio_context_menu_delete_cached_file : R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist != null && playlist.isCurrentIndex(index);
        // Preparing counts as playing, so a track that is still loading offers pause instead of
        // play.
        boolean playing = current && (playlist.playbackState == AudioService.PlaybackState.Playing
                || playlist.playbackState == AudioService.PlaybackState.Preparing);
        boolean paused = current && playlist.playbackState == AudioService.PlaybackState.Paused;
        if (playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset is offered for a stored progress even when the track is not current.
        if (playing || paused || cached.progress > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Holds the row's two text views and routes taps and long presses back to the adapter's
     * listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            state = (TextView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the item's current adapter position, which can differ from
            // the bound one after changes not yet laid out.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, index);
            // Rows whose item is gone get only the screen's entries.
            if (getItem(index) != null) {
                addEntries(menu, index, getItem(index));
            }
        }
    }
}
