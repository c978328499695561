/*
 * Does on the calling thread what Android does across processes and threads: it builds
 * MediaPlayerService before anything binds it, delivers notification intents and session callbacks
 * by direct calls, and runs queued downloads in one pass.
 */
package net.valbenia.zedmusic.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.valbenia.zedmusic.MainActivity;
import net.valbenia.zedmusic.R;
import net.valbenia.zedmusic.service.DownloadService;
import net.valbenia.zedmusic.service.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's start of the app under Robolectric. It does Android's part and
 * nothing more: registers the media-store stand-in, grants storage, starts the sites' stand-in,
 * gives the MediaPlayer each local file's and online track's duration, creates MediaPlayerService
 * and hands its binder to bindService, then launches MainActivity; later it runs the DownloadService
 * intents that the app starts. Run as a test (README's start command), it prints the local list's
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ZedMusicLauncher {

    public MediaPlayerService service;
    public ActivityController<MainActivity> controller;

    public MainActivity start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A preparation delay of 0 makes each player ready at once, while preparing takes time on
        // a device.
        for (String[] track : MediaStoreProvider.catalog())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track[3]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(track[4]), 0));
        SitesServer.start();
        List<String[]> online = SitesServer.catalog();
        for (int id = 0; id < online.size(); id++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SitesServer.audioUrl(online.get(id), id)),
                    new ShadowMediaPlayer.MediaInfo(SitesServer.durationMillis(online.get(id)), 0));
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(new Intent(app, MediaPlayerService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Android's part of a notification button: its intent starts the service, and the system
     * hands the transport control that the service performed to its session, as Robolectric's
     * transport controls only record it.
     */
    public void press(PendingIntent button) {
        MediaController.TransportControls controls = ReflectionHelpers.getField(service, "transportControls");
        ReflectionHelpers.setField(shadowOf(controls), "lastPerformedAction", 0L);
        service.onStartCommand(shadowOf(button).getSavedIntent(), 0, 1);
        long action = shadowOf(controls).getLastPerformedAction();
        String method = action == PlaybackState.ACTION_PLAY ? "onPlay"
                : action == PlaybackState.ACTION_PAUSE ? "onPause"
                : action == PlaybackState.ACTION_SKIP_TO_NEXT ? "onNext"
                : action == PlaybackState.ACTION_SKIP_TO_PREVIOUS ? "onPrevious"
                : action == PlaybackState.ACTION_STOP ? "onStop" : null;
        if (method != null) {
            MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
            // The callback is called directly with a fixed caller package and ids, where a
            // device's system reaches the session through its binder.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), method,
                    ClassParameter.from(String.class, "com.android.systemui"),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        }
        idle();
    }

    /**
     * Android's part of the downloads: the DownloadService intents that the app started are handled,
     * in order, by one service instance, as the service's worker thread would.
     */
    public void runDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService downloads = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services leave the queue unrun, and DownloadService is never
            // destroyed, unlike an IntentService on a device.
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                if (downloads == null)
                    downloads = Robolectric.buildIntentService(DownloadService.class, intent).create().get();
                ReflectionHelpers.callInstanceMethod(downloads, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row of the local list as SongAdapter binds it: title, artist, duration.
     */
    public static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder, R.id.music_name) + " | " + text(holder, R.id.artist_name)
                    + " | " + text(holder, R.id.duration));
        }
        return rows;
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void launch() throws IOException {
        for (String row : rows(start()))
            System.out.println(row);
    }
}
