/*
 * Drives local playback through the activity's views and the bound service, using Robolectric
 * shadows. It covers search filtering, row taps that play, pause or report an unplayable file,
 * seeking, next, and repeat and auto-next at a track's end. It also covers the notification
 * buttons, audio focus, noisy audio and call state, the details popup, and MediaPlayerWrapper's
 * two-player states. Each action is followed by idling the main looper, so the service's
 * broadcasts reach MainActivity before anything is asserted.
 */
package net.valbenia.zedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.valbenia.zedmusic.player.MediaPlayerWrapper;
import net.valbenia.zedmusic.player.MediaPlayerWrapper.PlayerState;
import net.valbenia.zedmusic.service.MediaPlayerService;
import net.valbenia.zedmusic.stubs.ZedMusicLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ZedMusicLauncher launcher = new ZedMusicLauncher();
    private MainActivity activity;
    private MediaPlayerService service;

    @Before
    public void start() throws Exception {
        activity = launcher.start();
        service = launcher.service;
    }

    private View row(int position) {
        // Scrolling first binds the row, so findViewHolderForAdapterPosition has a holder even for
        // a row that was off screen.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        ZedMusicLauncher.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        ZedMusicLauncher.idle();
    }

    private String notificationTitle() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void searchFiltersTheList() {
        EditText text = activity.findViewById(R.id.search_text);
        shadowOf(activity).setCurrentFocus(text);
        // A tap on the field gives it focus; Robolectric leaves getCurrentFocus to the test.
        text.setText("kiro");
        tap(R.id.search_button);
        assertEquals(Arrays.asList("Afterglow | Kiro Banks | 03:04", "Blue Hour | Kiro Banks | 02:05"),
                ZedMusicLauncher.rows(activity));

        text.setText("");
        tap(R.id.search_button);
        assertEquals(4, ZedMusicLauncher.rows(activity).size());
    }

    private void tapRow(int position) {
        row(position).performClick();
        ZedMusicLauncher.idle();
    }

    @Test
    public void tappingARowPlaysAndPausesIt() {
        tapRow(1);
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());
        assertEquals("Blue Hour", notificationTitle());
        // Only the playing row shows the equalizer.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.musicEqualizer).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.musicEqualizer).getVisibility());

        // A second tap on the playing row pauses it and a third resumes it, because onItemClicked
        // toggles for the current local index.
        tapRow(1);
        assertFalse(service.isPlaying());
        tapRow(1);
        assertTrue(service.isPlaying());

        // An IOException for this file's data source is expected to reach MainActivity as
        // NOT_POSSIBLE_PLAY, which it shows as this toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/Midnight Train.mp3"), new IOException("unreadable"));
        tapRow(2);
        assertEquals("This track can not be played", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // 100 ms past the duration, so the completion callback is due when the looper idles.
        ShadowLooper.idleMainLooper(service.getDuration() + 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void controlsSkipRepeatAndAutoNext() {
        tapRow(3);
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // fromUser must be true, because MainActivity sends a seek only for user changes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ZedMusicLauncher.idle();
        assertEquals(5000, service.getCurrentPosition());
        // Next from the last row, 3, wraps to row 0.
        tap(R.id.next);
        assertEquals(0, service.getTrackIndex());
        assertTrue(service.isPlaying());

        // With repeat on, the end of track 0 restarts it. With repeat off again, the end moves to
        // track 1, since auto-next is still on.
        tap(R.id.repeat);
        playToEnd();
        assertEquals(0, service.getTrackIndex());
        assertTrue(service.isPlaying());

        tap(R.id.repeat);
        playToEnd();
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        // With auto-next turned off, playback stops at the end of track 1.
        tap(R.id.auto_next);
        playToEnd();
        assertEquals(1, service.getTrackIndex());
        assertFalse(service.isPlaying());
    }

    private void notificationAction(int index) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Action indexes as the assertions use them: 0 quits, 1 goes back, 2 toggles play and
        // pause, 3 skips ahead.
        launcher.press(notification.actions[index].actionIntent);
    }

    @Test
    public void notificationButtonsControlPlayback() {
        tapRow(0);
        notificationAction(2);
        assertFalse(service.isPlaying());
        notificationAction(2);
        assertTrue(service.isPlaying());
        notificationAction(3);
        assertEquals("Blue Hour", notificationTitle());
        notificationAction(1);
        assertEquals("Afterglow", notificationTitle());
        // The buttons keep working after the list unbinds and the next track posts them again.
        service.onUnbind(new Intent(activity, MediaPlayerService.class));
        playToEnd();
        assertEquals("Blue Hour", notificationTitle());
        notificationAction(2);
        assertFalse(service.isPlaying());
        notificationAction(0);
        assertFalse(service.isPlaying());
        // Quit pauses playback, and the QUIT broadcast makes the activity finish.
        assertTrue(activity.isFinishing());
    }

    private MediaPlayer currentPlayer() {
        // Reads two private fields in turn: the service's player, then that player's
        // currentPlayer.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "currentPlayer");
    }

    @Test
    public void interruptionsPauseAndResume() {
        tapRow(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(activity.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.1, and regaining focus restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(currentPlayer()).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(currentPlayer()).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        // Playback restarts here, so the permanent loss that follows has something to stop.
        service.play();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());

        tapRow(1);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ZedMusicLauncher.idle();
        assertFalse(service.isPlaying());

        service.play();
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // Playback that is paused by hand during a call must stay paused when the call ends, even
        // after the button was toggled twice.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tap(R.id.play_pause);
        tap(R.id.play_pause);
        service.pause();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());
    }

    @Test
    public void settingsButtonShowsTheTrackDetails() {
        // The popup items follow onItemAction's order: album, display name, then path.
        row(3).findViewById(R.id.music_setting).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("Open Skies", menu.getItem(0).getTitle());
        assertEquals("Nadia Vale - Summer Road .mp3", menu.getItem(1).getTitle());
        assertEquals("/sdcard/Music/Nadia Vale - Summer Road (zaycev.net).mp3", menu.getItem(2).getTitle());
    }

    @Test
    public void wrapperSkipsInvalidCallsAndResetsThroughTheOtherPlayer() throws Exception {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(activity);
        // Without a data source, pause and prepare are skipped and the state stays IDLE.
        wrapper.pause();
        wrapper.prepare();
        assertEquals(PlayerState.IDLE, wrapper.getState());
        wrapper.setDataSource("/sdcard/Music/Afterglow.mp3");
        // start before prepare is skipped too, so the state stays INITIALIZED.
        wrapper.start();
        assertEquals(PlayerState.INITIALIZED, wrapper.getState());

        // A new source goes to the other player, and the first one is reset to IDLE.
        wrapper.setDataSource("/sdcard/Music/Blue Hour.mp3");
        MediaPlayer[] players = ReflectionHelpers.getField(wrapper, "players");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players[0]).getState());
        assertEquals(DataSource.toDataSource("/sdcard/Music/Blue Hour.mp3"), shadowOf(players[1]).getDataSource());
        wrapper.prepare();
        ZedMusicLauncher.idle();
        // prepare on the second player ends in STARTED, and that player plays without a separate
        // start call.
        assertEquals(PlayerState.STARTED, wrapper.getState());
        assertTrue(players[1].isPlaying());
    }
}
