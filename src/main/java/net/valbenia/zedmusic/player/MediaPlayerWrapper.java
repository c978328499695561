package net.valbenia.zedmusic.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Based on the MediaPlayer state machine
 *
 */
public class MediaPlayerWrapper {
	/*
     * Enum of the custom states of the MediaPlayer
     */
	public enum PlayerState {
		/**
		 * Mirrors the MediaPlayer state machine; each method checks it so calls invalid in the
		 * current state are skipped instead of reaching the player.
		 */
		IDLE,
		ERROR,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		STOPPED,
		PLAYBACK_COMPLETE,
		PAUSED
	}

	private static String TAG = "MediaPlayerWrapper";
	private PlayerState state;
	/**
	 * Two players alternate: reset resets the current one and switches to the other, which was
	 * reset one cycle earlier or never used.
	 */
	private MediaPlayer[] players;
	private MediaPlayer currentPlayer;
	private MediaPlayerWrapper listener;
	int index = 0;

	public MediaPlayerWrapper(Context context) {
		state = PlayerState.IDLE;
		players = new MediaPlayer[2];
		// The on* hooks below run on this object, or on a subclass that overrides them.
		listener = this;
		// Both players share these listeners, so callbacks from either one update the single state
		// field.
		for (int i = 0; i < 2; i++) {
			players[i] = new MediaPlayer();
			// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off during playback; it
			// needs the WAKE_LOCK permission.
			players[i].setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			players[i].setOnPreparedListener(preparedListener);
			players[i].setOnCompletionListener(completionListener);
			players[i].setOnBufferingUpdateListener(bufferingListener);
			players[i].setOnErrorListener(errorListener);
			players[i].setOnInfoListener(infoListener);
		}
		currentPlayer = players[0];
	}

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "on prepared");
			state = PlayerState.PREPARED;
			// The hook runs while the state is still PREPARED, before playback begins.
			listener.onPrepared(mp);
			// Playback starts as soon as preparation ends, so prepare() alone is enough to play.
			mp.start();
			state = PlayerState.STARTED;
		}
	};

	/*
     * TODO This method can be freely used in actual code implementations
     */
	public void onPrepared(MediaPlayer mp) {
		return;
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "on completion");
			state = PlayerState.PLAYBACK_COMPLETE;
			listener.onCompletion(mp);
		}
	};

	/*
     * TODO This method can be freely used in actual code implementations
     */
	public void onCompletion(MediaPlayer mp) {
		return;
	}

	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "on buffering update");
			listener.onBufferingUpdate(mp, percent);
		}
	};

	/*
     * TODO This method can be freely used in actual code implementations
     */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		return;
	}

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "on error");
			state = PlayerState.ERROR;
			listener.onError(mp, what, extra);
			// Returning false makes MediaPlayer call the completion listener too, which then
			// replaces ERROR with PLAYBACK_COMPLETE.
			return false;
		}
	};

	/*
     * TODO This method can be freely used in actual code implementations
     */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "on info");
			listener.onInfo(mp, what, extra);
			return false;
		}
	};

	/*
     * TODO This method can be freely used in actual code implementations
     */
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/*
     * Sets the data source of the MediaPlayer
     *
     * @param path is the file path
     * @throws IOException when the player cannot take the path; the state is then IDLE
     */
	public void setDataSource(String path) throws IOException {
		if (state == PlayerState.IDLE) {
			try {
				currentPlayer.setDataSource(path);
				state = PlayerState.INITIALIZED;
			} catch (Exception exception) {
				exception.printStackTrace();
				throw exception;
			}
		} else {
			// setDataSource is valid only in IDLE, so any other state first goes through reset
			// and the switch to the other player.
			reset();
			try {
				currentPlayer.setDataSource(path);
				state = PlayerState.INITIALIZED;
			} catch (Exception exception) {
				exception.printStackTrace();
				throw exception;
			}
		}
	}

	/*
     * Prepares the MediaPlayer asynchronously (Non blocking)
     */
	public void prepare() {
		Log.d(TAG, "prepareAsync()");
		// prepareAsync is valid only from INITIALIZED or STOPPED; other states skip the call, as
		// the player there has no data source or is already prepared.
		if (EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED).contains(state)) {
			currentPlayer.prepareAsync();
			state = PlayerState.PREPARING;
		}
	}

	/*
     * Checks if the MediaPlayer is in a valid playback state
     * and plays the media file
     */
	public void start() {
		Log.d(TAG, "start()");
		if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
				PlayerState.PLAYBACK_COMPLETE).contains(state)) {
			currentPlayer.start();
			state = PlayerState.STARTED;
		}
	}

	/*
     * Returns if the MediaPlayer is playing
     */
	public boolean isPlaying() {
		Log.d(TAG, "isPlaying()");
		// ERROR and PREPARING are excluded, so isPlaying is not called in them and false is
		// returned.
		return EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
				PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED,
				PlayerState.PLAYBACK_COMPLETE).contains(state) ? currentPlayer.isPlaying()
				: false;
	}

	public int getDuration() {
		// Outside these states 100 is returned without querying the player.
		return (currentPlayer != null && EnumSet.of(PlayerState.PREPARED,
				PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED)
				.contains(state)) ? (currentPlayer.getDuration()) : 100;
	}

	public int getCurrentPosition() {
		return (currentPlayer != null && EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED,
				PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
				PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETE)
				.contains(state)) ? (currentPlayer.getCurrentPosition()) : 0;
	}

	/*
     * Checks if the MediaPlayer is in a valid playback state
     * and pauses the playback
     */
	public void pause() {
		Log.d(TAG, "pause()");
		if (currentPlayer == null)
			return;
		if (EnumSet.of(PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE)
				.contains(state)) {
			currentPlayer.pause();
			state = PlayerState.PAUSED;
		}
	}

	/*
     * Checks if the MediaPlayer is in a valid playback state
     * and stops the playback
     */
	public void stop() {
		Log.d(TAG, "stop()");

		if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.STOPPED,
				PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE)
				.contains(state)) {
			currentPlayer.stop();
			state = PlayerState.STOPPED;
		}
	}

	/*
     * Resets the MediaPlayer to Idle state
     */
	public void reset() {
		Log.d(TAG, "reset()");
		// The index is logged before it changes, so the log names the player being reset.
		Log.w("RESET", "reset" + index);
		players[index].reset();

		// Toggles between 0 and 1: with index 1, players[1] is reset and players[0] becomes
		// current.
		index = (index + 1) % 2;
		currentPlayer = players[index];
		state = PlayerState.IDLE;
	}

	/*
     * Checks if the MediaPlayer is not in an End State, which is a state in
     * which the MediaPlayer will not do anything anymore and will be subject
     * to Garbage Collection
     *
     * @param position must be declared in msec within limits
     */
	public void seekTo(int position) {
		Log.d(TAG, "seekTo()");
		if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
				PlayerState.PLAYBACK_COMPLETE).contains(state)) {
			// The position is in milliseconds.
			currentPlayer.seekTo(position);
		}
	}

	/*
     * Returns the state of the MediaPlayer
     */
	public PlayerState getState() {
		Log.d(TAG, "getState()");
		return state;
	}

	/*
     * Sets the volume of the left and right audio channels of the MediaPlayer
     */
	public void setVolume(float lVolume, float rVolume) {
		Log.d(TAG, "setVolume()");
		if (EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
				PlayerState.STARTED, PlayerState.STOPPED, PlayerState.PAUSED,
				PlayerState.PLAYBACK_COMPLETE).contains(state)) {
			currentPlayer.setVolume(lVolume, rVolume);
		}
	}

	/*
     * Sets the type of stream
     */
	public void setStreamType(int stream) {
		if (EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
				PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED,
				PlayerState.PLAYBACK_COMPLETE).contains(state)) {
			currentPlayer.setAudioStreamType(stream);
		}
	}

	/*
     * Releases the MediaPlayer
     */
	public void release() {
		Log.d(TAG, "release()");
		// Both players are released, and no method creates new ones, so the wrapper is unusable
		// afterwards.
		for (int i = 0; i < 2; i++) {
			players[i].release();
		}
	}
}
