package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks by title in a row layout that holds a TextView with the id
 * track_row_title. The current track's row is shown activated and in bold. A tap and a long press
 * go to the screen's listeners with the track's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at a position, or null outside the list.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.track_row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
