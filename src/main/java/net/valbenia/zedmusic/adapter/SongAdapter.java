/*
 * Feeds a list of local tracks to a RecyclerView: every row is inflated from one layout and
 * wrapped in a SongViewHolder that is given both click listeners, and binding copies the track at
 * the row's position into that holder.
 */
package net.valbenia.zedmusic.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.valbenia.zedmusic.R;
import net.valbenia.zedmusic.model.LocalTrack;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<LocalTrack> songs = new ArrayList<>();
	private OnItemClickListener rowClickListener;
	private OnItemClickListener settingsClickListener;

	public SongAdapter(OnItemClickListener rowClickListener,
				OnItemClickListener settingsClickListener, List<LocalTrack> songs) {
		this.rowClickListener = rowClickListener;
		this.settingsClickListener = settingsClickListener;
		this.songs = songs;
	}

	@Override
	public int getItemCount() {
		// A null list is shown as an empty list instead of failing.
		return songs == null ? 0 : songs.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		if (viewHolder instanceof SongViewHolder) {
			((SongViewHolder) viewHolder).bind(songs.get(i));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
		// attachToRoot is false because RecyclerView adds the row itself; the parent is passed
		// only so the row gets its layout params.
		View itemView = layoutInflater.inflate(R.layout.recycler_view_list_item,
					viewGroup, false);
		return new SongViewHolder(itemView, rowClickListener, settingsClickListener);
	}
}
