/*
 * One web search result built by a parser; source names that parser, and state starts as
 * NotFocused.
 */
package net.valbenia.zedmusic.model;

public class OnlineTrack {
    public String source;
    public String artist;
    public String title;
    public String url;
    public String duration;
    public String extraInfo;
    public String extraDetails;

    public PlaybackStates.PlaybackState state = PlaybackStates.PlaybackState.NotFocused;
}
