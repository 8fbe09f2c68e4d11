/*
 * Adapts a Playlist to a RecyclerView. The item count and getItem read through the current
 * playlist, and a null playlist reads as an empty list. setPlaylist swaps the playlist and redraws
 * every row. Each RowHolder looks up its two text views once and registers itself as the row's
 * click and context-menu listener. Row events therefore come back to the adapter's two callbacks,
 * keyed by the row's live adapter position.
 */
package com.mivorio.dev722938.app820717;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the current one activated. A tap on a row goes to the
 * ItemClickListener and a long press builds the row's context menu through the
 * ContextMenuCreator, both with the row's position (-1 for a row no longer in the list).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;
    /**
     * Layout resource inflated for every row. It must contain views with the ids title and
     * description, because RowHolder casts both of them to TextView.
     */
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. Null means there are no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuCreator contextMenuCreator, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may now show a different track, so all rows are rebound. Without this call, the
        // visible rows would keep the old playlist's titles.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, because holders are reused. Otherwise a recycled row would keep the
        // activated look from the position it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than bind time, so inserts or moves since
            // the last bind are taken into account.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
