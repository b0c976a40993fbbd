package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row layout holds the TextViews R.id.title and
 * R.id.description and may hold a view R.id.cache_state. The row of the current track is
 * activated. A tap goes to the ItemClickListener, a long-press builds the row's context menu
 * through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);

        if (item == null)
        {
            return;
        }

        if (holder.title != null)
        {
            holder.title.setText(item.title);
        }

        if (holder.description != null)
        {
            holder.description.setText(item.description);
            holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View cacheState;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheState = row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int position = getAdapterPosition();

            if (clickListener != null && position != RecyclerView.NO_POSITION)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            int position = getAdapterPosition();

            if (menuListener != null && position != RecyclerView.NO_POSITION)
            {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
