/*
 * The adapter keeps a Playlist reference that setPlaylist swaps, and on each bind it reads the
 * list's size, items and current index afresh. The row holder forwards taps and long presses with
 * getAdapterPosition, so callbacks always get the row's position in the current data. The context
 * menu takes the screen listener's entries first, then the adapter's own when controlsAndCache is
 * set.
 */
package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, one row each, the current one in bold. A tap reports the row's
 * position; a long press builds the row's context menu through the screen's listener and adds
 * Play (group 14) on every row, Pause (16) and Stop (17) on the current one, and the cache entries
 * (groups 11 to 19) for items that can be downloaded. A screen with no controls or cache of its own gets none.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * When false, onCreateContextMenu returns right after the screen's listener, so rows show only
     * the screen's entries. The five-argument constructor sets it to true.
     */
    private final boolean controlsAndCache;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this(context, clickListener, contextMenuListener, playlist, rowLayout, true);
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout, boolean controlsAndCache)
    {
        this.controlsAndCache = controlsAndCache;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size and in which row is current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Returns null both without a list and for a row outside it, such as position 5 of a
        // 3-item list, so bind and the menu handle both alike.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // The bold row follows getCurrentIndex only when rows are rebound, as
        // Radio233842.playTrack does with notifyDataSetChanged. playlist is not null here: without
        // a list getItemCount returns 0, so no row gets bound.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can be NO_POSITION (-1) while a data change is pending.
            // Radio233842.playTrack ignores such a value through isValidIndex.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The screen's entries come first, so a header title it sets sits above the adapter's
            // entries.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (!controlsAndCache || item == null)
                return;
            // Every entry carries the row position as its item id and its action as the group id,
            // so a selection handler can recover both from the MenuItem alone.
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and Stop appear only on the row the list marks as current; for example, row 2
            // gets them when getCurrentIndex returns 2.
            if (position == playlist.getCurrentIndex())
            {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // The five cache entries appear only when the item reports isDownloadable.
            if (item.isDownloadable())
            {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
