/*
 * Holds the views of one song row. The constructor looks up the views once and sends row and
 * settings-button clicks, with the current adapter position, to the two listeners. bind fills the
 * row from a track and shows an equalizer in place of the cover while the track is playing or
 * paused.
 */
package net.valbenia.zedmusic.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.valbenia.zedmusic.R;
import net.valbenia.zedmusic.model.LocalTrack;
import net.valbenia.zedmusic.model.PlaybackStates.PlaybackState;
import net.valbenia.zedmusic.util.DisplayUtils;

public class SongViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Assigned only when a Playing track is bound, and holds the animation started at that time.
	 */
	AnimationDrawable equalizerAnimation;
	private TextView titleView;
	private TextView artistView;
	private TextView durationView;
	private ImageView artView;
	private ImageView equalizerView;
	private ImageButton settingsButton;

	/**
	 * Strongly related with the model!
	 * Sets the view's objects and defines the onclick listeners
	 *
	 * @param v The view of the song
	 * @param l Listener for clicks on the whole row
	 * @param s Listener for clicks on the settings button
	 */
	SongViewHolder(View v, final OnItemClickListener l,
				final OnItemClickListener s) {
		super(v);
		titleView = (TextView) itemView.findViewById(R.id.music_name);
		artistView = (TextView) itemView.findViewById(R.id.artist_name);
		durationView = (TextView) itemView.findViewById(R.id.duration);
		artView = (ImageView) itemView.findViewById(R.id.musicArt);
		equalizerView = (ImageView) itemView.findViewById(R.id.musicEqualizer);
		settingsButton = (ImageButton) itemView.findViewById(R.id.music_setting);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is NO_POSITION while the row is being removed or the adapter has
				// pending changes, so such clicks are dropped.
				if (getAdapterPosition() != RecyclerView.NO_POSITION) {
					s.onItemClick(v, getAdapterPosition());
				}
			}
		});
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getAdapterPosition() != RecyclerView.NO_POSITION) {
					l.onItemClick(v, getAdapterPosition());
				}
			}
		});
	}

	public void bind(LocalTrack song) {
		titleView.setText(song.title);
		artistView.setText(song.artist);
		durationView.setText(DisplayUtils.formatDuration(song.duration));

		if (song.state != PlaybackState.NotFocused) {

			// Both visibilities are set on every bind because a recycled holder may still show the
			// previous track's state.
			artView.setVisibility(View.GONE);
			equalizerView.setVisibility(View.VISIBLE);

			if (song.state == PlaybackState.Playing) {
				equalizerView.setBackgroundResource(R.drawable.ic_equalizer_play);
				// The cast needs ic_equalizer_play to inflate as an AnimationDrawable; any other
				// drawable throws ClassCastException here.
				equalizerAnimation = (AnimationDrawable) equalizerView.getBackground();
				equalizerAnimation.start();
			} else if (song.state == PlaybackState.Paused) {
				equalizerView.setBackgroundResource(R.drawable.ic_equalizer_paused1);
			}
		} else {
			artView.setVisibility(View.VISIBLE);
			equalizerView.setVisibility(View.GONE);
			// A track without a cover gets the placeholder image.
			if (song.cover == null) {
				artView.setImageResource(R.drawable.ic_no_art_image);
			} else {
				artView.setImageBitmap(song.cover);
			}
		}
	}
}
