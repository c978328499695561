/*
 * The states a listed track can be shown in.
 */
package net.valbenia.zedmusic.model;

public class PlaybackStates {
    public enum PlaybackState {
        Playing,
        Paused,
        NotFocused,
        Preparing;
    }
}
