/*
 * Stores a single download counter in the app's default shared preferences, under the key
 * "downloadCount".
 */
package net.valbenia.zedmusic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DownloadPrefs {

    public static int getDownloadCount(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Gives 0 when no count has been saved yet.
        int downloaded = pref.getInt("downloadCount", 0);
        return downloaded;
    }

    public static void setDownloadCount(Context ctx, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("downloadCount", count);
        // commit writes to storage synchronously before it returns.
        editor.commit();
    }

}
