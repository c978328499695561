/*
 * Checks the local list against the MediaStore stub. The started activity should show every track
 * in title order as "title | artist | mm:ss". LocalMediaLoader should match the filter against
 * title or artist, ignoring case, with a blank filter keeping everything.
 */
package net.valbenia.zedmusic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valbenia.zedmusic.model.LocalTrack;
import net.valbenia.zedmusic.stubs.MediaStoreProvider;
import net.valbenia.zedmusic.stubs.ZedMusicLauncher;
import net.valbenia.zedmusic.util.LocalMediaLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalListTest {

    @Test
    public void startShowsTheMusicInTitleOrder() throws Exception {
        MainActivity activity = new ZedMusicLauncher().start();

        // A duration over an hour still shows in minutes, as in 61:40.
        assertEquals(Arrays.asList(
                "Afterglow | Kiro Banks | 03:04",
                "Blue Hour | Kiro Banks | 02:05",
                "Midnight Train | The Lanterns | 61:40",
                "Summer Road  | Nadia Vale | 03:35"), ZedMusicLauncher.rows(activity));
    }

    private static List<String> titles(String filter) {
        // Registers the stub under the "media" authority, so the loader's content resolver queries
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        List<String> titles = new ArrayList<>();
        for (LocalTrack track : new LocalMediaLoader().queryLocalTracks(
                RuntimeEnvironment.getApplication().getContentResolver(), filter))
            titles.add(track.title);
        return titles;
    }

    @Test
    public void loaderFiltersByTitleOrArtist() {
        // "kiro" finds both tracks by the artist Kiro Banks, and "TRAIN" finds the title Midnight
        // Train, so matching ignores case and covers both fields.
        assertEquals(Arrays.asList("Afterglow", "Blue Hour"), titles("kiro"));
        assertEquals(Arrays.asList("Midnight Train"), titles("TRAIN"));
        // A single space matches every track, and text found in neither field matches none.
        assertEquals(4, titles(" ").size());
        assertEquals(0, titles("nothing like it").size());
    }
}
