/*
 * Helpers for showing track durations as text and for hiding the on-screen keyboard.
 */
package net.valbenia.zedmusic.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.TimeUnit;

public class DisplayUtils {

    /**
     * Whole minutes first, then the seconds left over: 125000 ms gives "02:05". Minutes are not
     * folded into hours, so 3725000 ms gives "62:05".
     */
    public static String formatDuration(long duration) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    /**
     * Hides the soft keyboard for the window of the activity's currently focused view.
     */
    public static void hideKeyboard(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
    }
}
