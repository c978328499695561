/*
 * Lists audio files on shared storage through MediaStore as LocalTrack objects, sorted by title.
 * It keeps only music of at least 12 seconds, leaves out paths containing "/whatsapp/", and can
 * filter on a text matched against title or artist. The "(zaycev.net)" marker is removed from the
 * text fields, and each track starts as NotFocused. It returns null when the query throws and an
 * empty list when nothing matches; the cursor is closed either way.
 */
package net.valbenia.zedmusic.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.valbenia.zedmusic.model.LocalTrack;
import net.valbenia.zedmusic.model.PlaybackStates;

public class LocalMediaLoader {

    public List<LocalTrack> queryLocalTracks(ContentResolver contentResolver, String queryText) {
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            // DURATION is in milliseconds, so 12000 keeps only tracks of 12 seconds or longer.
            String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND " + MediaStore.Audio.Media.DURATION + ">= 12000";

            // SQLite LIKE ignores ASCII case, so paths containing "/WhatsApp/" are excluded too.
            selection += " AND " + MediaStore.Audio.Media.DATA + " NOT LIKE '%/whatsapp/%'";

            String[] selectionArgs = null;
            //query
            if (!(queryText == null || queryText.trim().isEmpty())) {

                // The text is bound through the "?" placeholders, so quotes in it cannot break the
                // SQL. "%" and "_" in the text still act as wildcards. Blank text adds no filter,
                // but non-blank text is used untrimmed, so " rock " becomes "% rock %".
                selection += " AND (";
                selection += MediaStore.Audio.Media.TITLE + " LIKE ?";
                selection += " OR ";
                selection += MediaStore.Audio.Media.ARTIST + " LIKE ?) ";
                selectionArgs = new String[]{"%"+queryText+"%", "%"+queryText+"%"};

            }


            // The projection order sets the column indexes 0 to 6 read below; reordering it means
            // changing every getString and getLong index.
            cursor = contentResolver.query(
                    uri,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM},
                    selection,
                    selectionArgs,
                    MediaStore.Audio.Media.TITLE + " ASC");

            List<LocalTrack> tracks = new ArrayList<>();
            if (tracks != null) Log.i("Goldd", "" + tracks.size());
            else Log.i("Goldd", "Nulldur");
            // A null cursor or one with no rows gives an empty list, not null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    LocalTrack track = new LocalTrack();
                    track.mediaId = cursor.getString(0);
                    track.artist = cursor.getString(1);
                    // Removes every occurrence of the literal "(zaycev.net)" and nothing else, so
                    // "Song (zaycev.net)" becomes "Song " with its trailing space kept.
                    if (track.artist != null) track.artist = track.artist.replace("(zaycev.net)", "");
                    track.title = cursor.getString(2);
                    if (track.title != null) track.title = track.title.replace("(zaycev.net)", "");
                    track.path = cursor.getString(3);
                    track.displayName = cursor.getString(4);
                    if (track.displayName != null)
                        track.displayName = track.displayName.replace("(zaycev.net)", "");
                    // Duration stays in milliseconds, the unit DisplayUtils.formatDuration
                    // expects.
                    track.duration = cursor.getLong(5);
                    track.album = cursor.getString(6);
                    if (track.album != null)
                        track.album = track.album.replace("(zaycev.net)", "");
                    track.state = PlaybackStates.PlaybackState.NotFocused;

                    tracks.add(track);
                } while (cursor.moveToNext());
            }
            return tracks;
        } catch (Exception e) {
            Log.i("Goldd", "" + e.getMessage());
            return null;
        } finally {
            try {
                // Errors while closing are swallowed, so they never replace the list or null
                // already being returned.
                if (cursor != null && !cursor.isClosed()) cursor.close();
            } catch (Exception r) {
            }
        }

    }

}
