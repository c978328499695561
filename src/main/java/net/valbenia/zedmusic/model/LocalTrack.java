/*
 * One on-device audio file as LocalMediaLoader reads it from MediaStore, with its playback state
 * in the list.
 */
package net.valbenia.zedmusic.model;

import android.graphics.Bitmap;

public class LocalTrack {
    public String mediaId;
    public Bitmap cover;
    public String artist;
    public String title;
    public String path;
    public String displayName;
    public Long duration;
    public String album;

    public PlaybackStates.PlaybackState state;
}
