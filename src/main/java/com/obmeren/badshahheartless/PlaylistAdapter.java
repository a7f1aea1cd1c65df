/*
 * Binds a Playlist to RecyclerView rows: the row count is the playlist size, or zero with no
 * playlist, and each row shows its track's title, activated when its position equals the
 * playlist's current index. Click and context-menu listeners are attached once per holder at
 * creation and read the holder's adapter position when the event fires, so a recycled row reports
 * where it is now. The activated state is set only on bind, so a change of current index shows
 * once the rows are rebound, for example after setPlaylist.
 */
package com.obmeren.badshahheartless;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Track list adapter. Each row (a TextView layout) shows a track title, is activated while it is
 * the playlist's current track, reports taps to the TrackSelectListener and builds its context
 * menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        /** Called with the tapped row's position; negative when the row has none. */
        void onTrackSelected(int position);
    }

    /**
     * trackIndex is the row's adapter position when the menu opens, -1 (RecyclerView.NO_POSITION)
     * while the row has none.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Its root view must be a TextView, because onBindViewHolder casts itemView to one.
     */
    private final int rowLayoutRes;
    /**
     * May be null, and then getItemCount reports zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the old and new lists are not compared item by item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A null playlist or an out-of-range position gives null instead of an exception.
        return (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so it follows moves; it is
                // -1 while the row is being removed.
                trackSelectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        ((TextView) holder.itemView).setText(item != null ? item.title : "");
        // With a current index of -1 no row is activated.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
