/*
 * Exercises the online side of MainActivity against the stub sites: the combined search, each
 * parser on its own, streaming a result, downloads with cancel and failure, and the progress
 * receiver. Each test starts the activity through ZedMusicLauncher and makes AsyncTask work run
 * inline. This lets search() click the button, idle the main looper and then read the adapter
 * rows. Downloads run only when launcher.runDownloads is called, so a test can cancel one before
 * it starts.
 */
package net.valbenia.zedmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valbenia.zedmusic.model.OnlineTrack;
import net.valbenia.zedmusic.parser.GetTuneParser;
import net.valbenia.zedmusic.parser.ZaycevParser;
import net.valbenia.zedmusic.service.DownloadProgressReceiver;
import net.valbenia.zedmusic.service.DownloadService;
import net.valbenia.zedmusic.service.MediaPlayerService;
import net.valbenia.zedmusic.stubs.SitesServer;
import net.valbenia.zedmusic.stubs.ZedMusicLauncher;
import net.valbenia.zedmusic.util.DownloadPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * Each test gets a fresh launcher, and its service is read after start.
     */
    private ZedMusicLauncher launcher = new ZedMusicLauncher();
    private MainActivity activity;
    private MediaPlayerService service;
    private ListView list;

    @Before
    public void start() throws Exception {
        activity = launcher.start();
        service = launcher.service;
        list = activity.findViewById(R.id.online_list);
        // The searches' background work runs as it is executed, so each test sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private List<String> search(String query) {
        EditText text = activity.findViewById(R.id.search_text);
        // Focus is set by hand, as a tap on the field would set it.
        shadowOf(activity).setCurrentFocus(text);
        text.setText(query);
        activity.findViewById(R.id.search_button).performClick();
        ZedMusicLauncher.idle();
        List<String> rows = new ArrayList<>();
        // Before any search the adapter is null, and the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private void longPress(int position) {
        // The view is null because the listener uses only the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void searchListsBothSites() {
        assertEquals(Arrays.asList("Kiro Banks - Night Drive 2:41", "Kiro Banks - Neon Night 3:10"), search("kiro night"));
        // An empty result still replaces the adapter, so the rows from the previous search are
        // gone.
        assertEquals(Arrays.asList(), search("nothing like it"));
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        // A track listed without an artist link keeps its row and the rest of the search.
        assertEquals(Arrays.asList(" -  2:00", " - Untitled Jam (Demo) 1:45"), search("untitled"));
        // Each word reaches the site whole, with &, # and the rest of it.
        assertEquals(Arrays.asList("The Lanterns - Rock & Roll #9 2:30", "The Lanterns - Rock & Roll #9 (Live) 2:45"),
                search("rock & roll #9"));
        // Only the Live track holds both words, in whatever order they are typed.
        assertEquals(Arrays.asList("The Lanterns - Rock & Roll #9 (Live) 2:45"), search("live & rock"));
    }

    @Test
    public void parsersReadEachSitesPage() {
        // Surrounding and inner whitespace, a tab included, is dropped before the query reaches
        // the site.
        OnlineTrack getTune = new GetTuneParser().searchTracks(" summer \t road ", 1).get(0);
        assertEquals(Arrays.asList("Nadia Vale", "Summer Road", "3:35", "http://get-tune.cc/download/0.mp3"),
                Arrays.asList(getTune.artist, getTune.title, getTune.duration, getTune.url));
        List<OnlineTrack> zaycev = new ZaycevParser().searchTracks("kiro  banks", 1);
        assertEquals(1, zaycev.size());
        assertEquals(Arrays.asList("Kiro Banks", "Neon Night", "3:10", "http://zaycev.net/audio/3.mp3"),
                Arrays.asList(zaycev.get(0).artist, zaycev.get(0).title, zaycev.get(0).duration, zaycev.get(0).url));
        // Both parsers return null rather than an empty list when nothing matches, which is the
        // case searchOnline checks for.
        assertNull(new GetTuneParser().searchTracks("nothing", 1));
        assertNull(new ZaycevParser().searchTracks("nothing", 1));
        assertNull(new JsonLoader().fetchJson("http://get-tune.cc/search/f/summer/page/1/"));
    }

    @Test
    public void tappingAResultStreamsIt() {
        search("summer");
        // Tapping row 0 hands the result list to the service and switches it to queue mode 1.
        list.performItemClick(null, 0, 0);
        ZedMusicLauncher.idle();
        assertEquals(1, service.getQueueMode());
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Summer Road", notification.extras.getString(Notification.EXTRA_TITLE));

        // Next moves within the online list, so index 1 is the Live version.
        activity.findViewById(R.id.next).performClick();
        ZedMusicLauncher.idle();
        assertEquals(1, service.getSecondaryIndex());
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Summer Road (Live)", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * A download started and run as a long-press does it, with the hash pending.
     */
    private void download(String hash, String url, String fileName) {
        // As onItemLongClick does, the hash joins the pending set before the download starts.
        DownloadService.pendingHashes.add(hash);
        DownloadService.startDownload(activity, hash, url, fileName,
                new DownloadProgressReceiver(new Handler(), activity.findViewById(R.id.download_progress)));
        launcher.runDownloads();
    }

    @Test
    public void longPressDownloadsAndAgainCancels() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        search("summer");
        // The second download is queued behind the first and cancelled before it starts.
        longPress(0);
        // The second long-press on row 1 removes its hash before runDownloads, so that download
        // never writes its file.
        longPress(1);
        longPress(1);
        launcher.runDownloads();
        ProgressBar progress = activity.findViewById(R.id.download_progress);
        // The bar ends at 100 for the finished first download.
        assertEquals(100, progress.getProgress());
        assertArrayEquals(SitesServer.audio(SitesServer.catalog().get(0)),
                Files.readAllBytes(new File(music, "Nadia Vale - Summer Road.mp3").toPath()));
        assertFalse(new File(music, "Nadia Vale - Summer Road (Live).mp3").exists());
        assertEquals("Download failed or cancelled", ShadowToast.getTextOfLatestToast());
        // Only the one finished download adds to the count.
        assertEquals(1, DownloadPrefs.getDownloadCount(activity));

        // A file name that leads out of the music folder must leave no file there.
        download("outside", "http://get-tune.cc/download/0.mp3", "../x.mp3");
        assertFalse(new File(music, "../x.mp3").exists());

        // A failed download leaves no file, and a long-press can start it again.
        download("missing", "http://get-tune.cc/download/missing.mp3", "missing.mp3");
        assertFalse(new File(music, "missing.mp3").exists());
        // The hash leaves the pending set on failure, so a later long-press adds it again and
        // starts a new download.
        assertFalse(DownloadService.pendingHashes.contains("missing"));

        int toasts = ShadowToast.shownToastCount();
        download("nohost", "https://no-such-host.invalid/x.mp3", "nohost.mp3");
        assertEquals("Host not found", ShadowToast.getTextOfLatestToast());
        // Exactly one toast appears for the unknown host: the host message, with no failure toast
        // after it.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void progressReceiverTakesOnlyProgress() {
        ProgressBar progress = activity.findViewById(R.id.download_progress);
        DownloadProgressReceiver receiver = new DownloadProgressReceiver(new Handler(), progress);
        Bundle data = new Bundle();
        data.putInt("progress", 40);
        // Any code other than PROGRESS_CODE is ignored, so the bar stays at 0.
        receiver.send(5, data);
        ZedMusicLauncher.idle();
        assertEquals(0, progress.getProgress());
        receiver.send(DownloadService.PROGRESS_CODE, data);
        ZedMusicLauncher.idle();
        assertEquals(40, progress.getProgress());
    }
}
