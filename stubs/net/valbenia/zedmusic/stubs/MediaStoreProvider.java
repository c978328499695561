/*
 * Serves every query from one audio table whatever the URI, where the device's media store picks
 * its table by URI; writes are dropped, insert giving null and delete and update 0, where the
 * device's store would apply them.
 */
package net.valbenia.zedmusic.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"): an SQLite table of audio files,
 * filled from a catalog file, that answers queries with the given projection, selection,
 * arguments and sort order. The system property zedmusic.catalog names the catalog file.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {"artist", "title", "album", "_data", "duration", "is_music"};

    private SQLiteDatabase db;

    /**
     * The catalog's tracks, one array a line in the order of COLUMNS.
     */
    public static List<String[]> catalog() {
        return readCatalog("zedmusic.catalog", "stubs/local-catalog.txt");
    }

    /**
     * The fields of each line of the file that the property names, or of the default file; #
     * starts a comment.
     */
    static List<String[]> readCatalog(String property, String defaultFile) {
        List<String[]> tracks = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty(property, defaultFile)))) {
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    tracks.add(line.split("\\|"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return tracks;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, album TEXT,"
                + " _data TEXT, duration INTEGER, is_music INTEGER, _display_name TEXT)");
        for (String[] track : catalog()) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < COLUMNS.length; i++)
                values.put(COLUMNS[i], track[i]);
            values.put("_display_name", track[3].substring(track[3].lastIndexOf('/') + 1));
            db.insert("audio", null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    // Nothing in the app writes to the media store.
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
