/*
 * Binds each track of a Playlist to a RecyclerView row showing its title and a playback-state
 * icon. Rows read the playlist at bind time. A new playlist is installed through setPlaylist,
 * which redraws every row. A change to the same playlist's current index or playbackState shows
 * only after the caller notifies the adapter. Clicks and context-menu requests go to the two
 * listeners with the row's adapter position.
 */
package com.ixrador.kidssngoffln;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row for each track of a playlist: its title, and an icon for its playback state (the current
 * track shows play while it plays and pause while it is paused).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TintableImageView stateIcon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            stateIcon = view.findViewById(R.id.state_icon);
            title = view.findViewById(R.id.title);
        }
    }

    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * May be null, in which case getItemCount gives 0 and no row is bound.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the holder when the click happens, not when the holder
                // is created, because holders are reused for other rows.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Like the click, this reports the row the holder shows at the moment the menu
                // opens.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // Only the current row shows the playlist's state; every other row counts as Stopped.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Preparing counts as playing, so a track that is still loading already shows the
        // activated play icon.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        holder.stateIcon.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Playing shows the play icon activated and Paused shows the pause icon selected. Stopped
        // hides the icon but keeps its space, since it is INVISIBLE and not GONE.
        holder.stateIcon.setVisibility(playing || state == AudioService.PlaybackState.Paused ? View.VISIBLE : View.INVISIBLE);
        holder.stateIcon.setActivated(playing);
        holder.stateIcon.setSelected(state == AudioService.PlaybackState.Paused);
    }
}
