/*
 * Binds a RecyclerView to a Playlist, one row per track. Attaching binds to the cache service,
 * whose connection callback stores the CacheBinding and redraws every row; detaching unbinds and
 * drops it, so onBindViewHolder must work whether cache is set or null. Each ViewHolder finds its
 * optional TextViews once and reports taps and long-presses to the two listeners with the row's
 * current adapter position.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row layout holds the TextViews R.id.title and
 * R.id.description and may hold a TextView R.id.cache_state. While the adapter is attached it is
 * bound to AudioCacheService: each row shows its track's cache state, and the row whose track the
 * player is on (PLAYING, STREAMING or PAUSED in the cache) is activated; without the cache, the
 * playlist's current index is. A tap goes to the ItemClickListener, a long-press builds the row's
 * context menu through the ContextMenuListener.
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

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheBinding cache;
    private boolean bound;

    /**
     * The cache is only touched when the binder is a ServiceBinder: a soft reference that still
     * holds a CacheBinding sets it, and a cleared reference or another type sets it to null.
     * notifyDataSetChanged then redraws the rows so they show cache states as soon as the service
     * is reachable.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if (service instanceof ServiceBinder)
            {
                Object ref = ((ServiceBinder) service).serviceRef.get();
                cache = (ref instanceof CacheBinding) ? (CacheBinding) ref : null;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Rows are not redrawn here, so they keep their last shown state until they are bound
            // again.
            cache = null;
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        this.context = context;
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
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        // The flag stops a second attach from binding twice; when bindService returns false the
        // flag stays false, so detaching will not unbind a connection that was never made.
        if (!bound)
        {
            bound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        if (bound)
        {
            context.unbindService(cacheConnection);
            bound = false;
        }

        // Cleared even when nothing was bound, so rows bound after detaching fall back to the
        // playlist's current index.
        cache = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows an empty list instead of failing.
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

        // A position with no track returns early, so the recycled row keeps whatever it showed
        // before.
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
            // The description row collapses when the text is empty; item.description must not be
            // null here, or length() throws.
            holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }

        // With no cache, or a track the cache does not know, the state is NONE; describe maps that
        // to "", which hides the cache_state view.
        CacheItem cacheItem = (cache != null) ? cache.getItem(item.uri) : null;
        CacheItem.CacheState state = (cacheItem != null) ? cacheItem.state : CacheItem.CacheState.NONE;
        String text = describe(state);

        if (holder.cacheState != null)
        {
            holder.cacheState.setText(text);
            holder.cacheState.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }

        // Example: with the cache bound, a PAUSED track's row is activated even when it is not the
        // playlist's current index. playlist cannot be null on the fallback path, because getItem
        // returned a track.
        boolean current = (cache != null)
                ? (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
                        || state == CacheItem.CacheState.PAUSED)
                : playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
    }

    /**
     * PLAYING and STREAMING share one label; NONE and any state not listed give "", which
     * onBindViewHolder treats as hidden.
     */
    private String describe(CacheItem.CacheState state)
    {
        switch (state)
        {
            case QUEUED:
                return context.getString(R.string.cache_state_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_state_downloading);
            case DOWNLOADED:
                return context.getString(R.string.cache_state_downloaded);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            case PLAYING:
            case STREAMING:
                return context.getString(R.string.cache_state_playing);
            case PAUSED:
                return context.getString(R.string.cache_state_paused);
            default:
                return "";
        }
    }

    /**
     * Inner, not static, so it can reach the adapter's listeners. Any of the three TextViews may
     * be null when the row layout lacks that id, and each use checks for it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's position after any moves since it was bound, or
            // NO_POSITION while an update is pending or the row is being removed; such taps are
            // dropped.
            int position = getAdapterPosition();

            if (clickListener != null && position != RecyclerView.NO_POSITION)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            // With no listener or no valid position the menu stays empty.
            int position = getAdapterPosition();

            if (menuListener != null && position != RecyclerView.NO_POSITION)
            {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
