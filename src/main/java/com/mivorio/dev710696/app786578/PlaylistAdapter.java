package com.mivorio.dev710696.app786578;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track: its title, the current track selected and whether it plays or
 * pauses. A tap selects the track; a long press opens the track's context menu, where the
 * screen's entries are followed by the playback entries that fit the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String state = "";
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state = "\u25B6";
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = "\u275A\u275A";
            }
        }
        holder.state.setText(state);
        holder.itemView.setSelected(playlist.getCurrentIndex() == position);
    }

    /**
     * Groups as the screens handle them: 14 play, 16 pause, 17 stop, 18 reset position; the item
     * id is the track's index.
     */
    private void addPlaybackEntries(ContextMenu menu, int index) {
        boolean current = playlist != null && playlist.isCurrentIndex(index);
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
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
    }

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
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, index);
            if (getItem(index) != null) {
                addPlaybackEntries(menu, index);
            }
        }
    }
}
