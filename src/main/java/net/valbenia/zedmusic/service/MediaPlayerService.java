/*
 * Plays audio from one of two queues: a local track list (queueMode 0) or an online track list
 * (queueMode 1). It holds a single MediaPlayerWrapper, audio focus, a media session and a
 * foreground media notification. Clients bind and call LocalBinder.getService, which requests
 * focus, creates the session once and loads currentPath. Notification buttons send PendingIntents
 * back to this service; onStartCommand routes them through handleIntent to the session's transport
 * controls, whose callbacks call play, pause, skipNext, playPrevious and stop. Changes are
 * reported as action-only broadcasts and as state fields on the selected track; player is null
 * after stop and is rebuilt on the next load.
 */
package net.valbenia.zedmusic.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.valbenia.zedmusic.MainActivity;
import net.valbenia.zedmusic.R;
import net.valbenia.zedmusic.model.LocalTrack;
import net.valbenia.zedmusic.model.OnlineTrack;
import net.valbenia.zedmusic.model.PlaybackStates;
import net.valbenia.zedmusic.player.MediaPlayerWrapper;
import net.valbenia.zedmusic.tags.LogTag;
import net.valbenia.zedmusic.util.LocalMediaLoader;

/**
 * Extends the compat browser service, so media browser clients get a root from onGetRoot, while
 * in-app clients receive LocalBinder from onBind.
 */
public class MediaPlayerService extends MediaBrowserServiceCompat {

    private static final String LOG_TAG = LogTag.tagFor(MediaPlayerService.class);

    /**
     * The requested state, kept in state. It can read PLAYING while the player is silent: play and
     * resumePlayback set it before focus is checked, and pauseForInterruption leaves it untouched.
     * The call listener relies on this to decide whether to resume.
     */
    public enum PlayerState {
        PLAYING,
        PAUSED
    }

    /**
     * Local queue used when queueMode is 0. It is null until loadTracks runs and is replaced as a
     * whole on each reload.
     */
    List<LocalTrack> tracks;
    NotificationChannel notificationChannel;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private MediaSessionManager sessionManager;
    private MediaController.TransportControls transportControls;
    // support < 26
    private MediaControllerCompat.TransportControls compatControls;

    private MediaSessionCompat sessionCompat;
    private MediaSession mediaSession;
    private AudioFocusRequest focusRequest;
    private AudioAttributes audioAttributes;

    /**
     * Position in milliseconds where play and resumePlayback seek before starting. playTrack
     * resets it to 0, and pause, pauseForInterruption and stop overwrite it while the player is
     * playing.
     */
    private int pausePosition;
    /**
     * Path or URL of the selected track, set by playTrack. play refuses to run while it is null or
     * empty, and loadCurrentSource reloads from it after the player was released.
     */
    private String currentPath = null;
    /**
     * 0 selects tracks with trackIndex and 1 selects secondaryTracks with secondaryIndex. The
     * switch-based methods ignore other values, but playTrack and both notification builders treat
     * any non-zero value as the online queue.
     */
    private int queueMode = 0;
    private PlayerState state = PlayerState.PAUSED;
    /**
     * Set only by the call listener, so that a return to idle resumes playback only when the call
     * itself paused it.
     */
    private boolean pausedByCall = false;
    /**
     * -1 means no local track is selected. updateMetadata, setTrackState, loadTracks and the
     * notifications bounds-check it against tracks before reading.
     */
    private int trackIndex = -1;
    private int secondaryIndex = -1;
    List<OnlineTrack> secondaryTracks = new ArrayList<OnlineTrack>();
    private final IBinder binder = new LocalBinder();
    /**
     * When false, onCompletion stops instead of moving to the next track or looping.
     */
    private boolean autoAdvance = true;
    private boolean looping = false;
    private MediaPlayerWrapper player;
    /**
     * Built on the thread that constructs the service, which for Android services is the main
     * thread, so focus changes from the API 26 request arrive there.
     */
    private Handler handler = new Handler();

    /**
     * AUDIO FOCUS
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Registered by acquireAudioFocus on both API paths. GAIN only restores full volume
            // after ducking and does not restart playback. Permanent loss releases the player
            // through stop. Transient loss pauses without changing state. Ducking lowers the
            // volume to a tenth, and only while playing.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player == null)
                        loadCurrentSource();
                    //restore full volume
                    player.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    //Lost focus for an unbounded amount of time: stop playback and release media player
                    stop();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //Lost focus for a short time, but we have to stop
                    pauseForInterruption();

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player == null)
                        loadCurrentSource();
                    if (player.isPlaying())
                        player.setVolume(0.1f, 0.1f);
                    break;
            }
        }
    };
    /**
     * Audio output becoming noisy, for example headphones being unplugged, uses the full pause.
     * That sets state to PAUSED, so a call ending afterwards does not resume playback.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    /**
     * Maps the action strings set by createActionIntent onto the session's transport controls, so
     * notification buttons go through the same session callbacks as hardware media buttons.
     * Actions are compared ignoring case, and unknown actions do nothing. If no session exists
     * yet, the leftover notification is removed instead.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        // Uses the same API 26 split as getService, so it picks the controls of whichever session
        // initSession or initLegacySession created.
        if (Build.VERSION.SDK_INT >= 26) {
            if (transportControls == null) {
                cancelNotification();
                return;
            }

            String action = intent.getAction();
            if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_PLAY"))
                transportControls.play();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_PAUSE"))
                transportControls.pause();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_NEXT"))
                transportControls.skipToNext();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_PREV"))
                transportControls.skipToPrevious();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_STOP"))
                transportControls.stop();
        } else {
            if (compatControls == null) {
                cancelNotification();
                return;
            }

            String action = intent.getAction();
            if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_PLAY"))
                compatControls.play();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_PAUSE"))
                compatControls.pause();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_NEXT"))
                compatControls.skipToNext();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_PREV"))
                compatControls.skipToPrevious();
            else if (action.equalsIgnoreCase("net.valbenia.zedmusic.ACTION_STOP"))
                compatControls.stop();
        }
    }

    /**
     * Sends an implicit broadcast that carries only the action. Receivers get no extras and must
     * query the bound service for indexes or positions.
     */
    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * type also serves as the PendingIntent request code. 0 is play, 1 pause, 2 next, 3 previous
     * and 4 stop; any other value returns null. Every intent targets this service, so a tap
     * arrives in onStartCommand.
     */
    private PendingIntent createActionIntent(int type) {
        Intent actionIntent = new Intent(this, MediaPlayerService.class);
        PendingIntent intent = null;

        switch (type) {
            case 0:
                actionIntent.setAction("net.valbenia.zedmusic.ACTION_PLAY");
                intent = PendingIntent.getService(this, type,
                        actionIntent, 0);
                break;
            case 1:
                actionIntent.setAction("net.valbenia.zedmusic.ACTION_PAUSE");
                intent = PendingIntent.getService(this, type,
                        actionIntent, 0);
                break;
            case 2:
                actionIntent.setAction("net.valbenia.zedmusic.ACTION_NEXT");
                intent = PendingIntent.getService(this, type,
                        actionIntent, 0);
                break;
            case 3:
                actionIntent.setAction("net.valbenia.zedmusic.ACTION_PREV");
                intent = PendingIntent.getService(this, type,
                        actionIntent, 0);
                break;
            case 4:
                actionIntent.setAction("net.valbenia.zedmusic.ACTION_STOP");
                intent = PendingIntent.getService(this, type,
                        actionIntent, 0);
                break;
        }

        return intent;
    }

    /**
     * Creates the player lazily, and only while the field is null. stop nulls it, so the next load
     * builds a fresh wrapper with these same overrides.
     */
    private void initPlayer() {
        if (player == null) {
            player = new MediaPlayerWrapper(this) {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    super.onPrepared(mp);
                    // resumePlayback seeks to pausePosition before starting. That is 0 for a track
                    // chosen through playTrack, and the saved position when the source was
                    // reloaded after stop.
                    resumePlayback();
                }

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    super.onBufferingUpdate(mp, percent);
                }

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    // Only logs here. The wrapper's onError supplies the return value, and by
                    // MediaPlayer's contract a false result makes the completion listener run
                    // next.
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            Log.w("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            Log.w("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            Log.w("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                            break;
                    }

                    return super.onError(mp, what, extra);
                }

                @Override
                public void onCompletion(MediaPlayer mp) {
                    super.onCompletion(mp);

                    // Looping takes effect only when autoAdvance is also on. With looping true and
                    // autoAdvance false, the player is stopped and released when the track ends.
                    if (looping && autoAdvance) {
                        player.seekTo(0);
                        player.start();
                    } else {
                        if (autoAdvance)
                            skipNext();
                        else
                            MediaPlayerService.this.stop();
                    }
                }
            };

            // STREAM_MUSIC matches the stream named in the focus request below API 26.
            player.setStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Besides creating the player, it does nothing unless currentPath is set and audio focus is
     * granted. An exception leaves the player without a prepared source and is reported as
     * NOT_POSSIBLE_PLAY.
     */
    private void loadCurrentSource() {
        initPlayer();
        if (currentPath != null && currentPath.trim() != "" && acquireAudioFocus() == true) {
            try {
                player.setDataSource(currentPath);
                player.prepare();
                Thread.sleep(50);
            } catch (Exception ex) {
                ex.printStackTrace();
                broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_NOT_POSSIBLE_PLAY");
            }
        }
    }

    /**
     * Wraps from the first track to the last. With 5 tracks, index 0 becomes 4, and so does an
     * index of -1.
     */
    private void playPrevious() {
        // Only queueMode 0 and 1 are handled; any other mode leaves the indexes and playback
        // unchanged.
        switch (queueMode) {
            case 0:
                if (trackIndex <= 0)
                    trackIndex = tracks.size() - 1;
                else
                    trackIndex--;
                playTrack(trackIndex);
                // Sends the same SKIP_NEXT action as skipNext, so receivers cannot tell the
                // direction from the broadcast alone.
                broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_SKIP_NEXT");
                break;
            case 1:
                if (secondaryIndex <= 0)
                    secondaryIndex = secondaryTracks.size() - 1;
                else
                    secondaryIndex--;
                // playTrack checks queueMode again and stores this index as secondaryIndex, so
                // both queues share the call.
                playTrack(secondaryIndex);
                broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_SKIP_NEXT");
                break;
        }
    }

    private void initTelephony() {
        // Manage incoming phone calls during playback.
        // Pause MediaPlayer on incoming call,
        // Resume on hang up.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    //if at least one call exists or the phone is ringing
                    //pause the MediaPlayer
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Pauses without touching state. If music was playing, state still reads
                        // PLAYING, which is what lets the idle case below restart it.
                        pauseForInterruption();
                        pausedByCall = true;
                        break;

                    // Playback restarts only if nothing set state to PAUSED during the call. For
                    // example, a user pause, a noisy-output event or a stop during the call keeps
                    // it paused.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (pausedByCall == true) {
                            pausedByCall = false;
                            if (MediaPlayerService.this.state.equals(PlayerState.PLAYING))
                                play();
                        }
                        break;
                }
            }
        };

        /**
         * Start listening for PhoneState changes
         */
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Called by play, resumePlayback, playTrack, loadCurrentSource and getService, so focus is
     * requested again before each load or start. On API 26 and later the attributes and request
     * are built once and reused, which lets abandonAudioFocus release the same request. Delayed
     * gain is accepted, but a delayed result is not GRANTED, so this returns false and the caller
     * skips its step.
     */
    private boolean acquireAudioFocus() {
        int focus = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            if (audioAttributes == null) {
                audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
            }
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener, handler)
                        .build();
            }

            focus = audioManager.requestAudioFocus(focusRequest);
        } else {
            focus = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        return focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Returns true when there is nothing to abandon, meaning no AudioManager or no request built
     * yet. Otherwise it returns true only if the system reports the request as granted.
     */
    private boolean abandonAudioFocus() {
        boolean success = true;
        if (audioManager != null) {
            // Abandon audio focus
            if (Build.VERSION.SDK_INT >= 26) {
                success = (focusRequest == null) || (AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        == audioManager.abandonAudioFocusRequest(focusRequest));
            } else {
                success = (focusListener == null) || (AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        == audioManager.abandonAudioFocus(focusListener));
            }
        }
        return success;
    }

    /**
     * Registered once from onCreate and paired with unregisterReceiver in onDestroy.
     */
    private void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);
    }

    /**
     * Below API 26. setSessionToken exposes this compat session to MediaBrowser clients. Skip
     * callbacks refresh metadata after the index has moved. As in initSession, setting
     * sessionManager marks the session as created.
     */
    private void initLegacySession() {
        if (sessionManager == null) {
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            sessionCompat = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
            setSessionToken(sessionCompat.getSessionToken());
            compatControls = sessionCompat.getController().getTransportControls();
            sessionCompat.setActive(true);
            // These flags let the compat session receive media buttons and transport-control
            // calls, which is how compatControls in handleIntent reach the callback below.
            sessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            sessionCompat.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    super.onPause();
                    pause();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    play();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    skipNext();
                    // skipNext has already moved the index, so the metadata describes the new
                    // track even while it is still loading.
                    updateMetadata();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    playPrevious();
                    updateMetadata();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    // Full shutdown: stop releases the player, the notification is removed, the
                    // activity is told to quit and the service stops. The session itself is
                    // released later in onDestroy.
                    stop();
                    cancelNotification();
                    broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_QUIT");
                    MediaPlayerService.this.stopSelf();
                }
            });
        }
    }

    /**
     * The API 26 and later counterpart of initLegacySession, built on the framework session. Its
     * token is passed only to the notification's MediaStyle; only the legacy path calls
     * setSessionToken.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initSession() {

        if (sessionManager == null) {
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            mediaSession = new MediaSession(getApplicationContext(), "AudioPlayer");
            transportControls = mediaSession.getController().getTransportControls();
            mediaSession.setActive(true);
            // Handling media buttons and transport controls routes transportControls calls from
            // handleIntent into the callback below.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPause() {
                    super.onPause();
                    pause();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    play();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    skipNext();
                    updateMetadata();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    playPrevious();
                    updateMetadata();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    stop();
                    cancelNotification();
                    broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_QUIT");
                    MediaPlayerService.this.stopSelf();
                }
            });
        }
    }

    /**
     * Publishes the selected track of the active queue to whichever session exists for this API
     * level. Online tracks carry only artist and title. An index that is out of range leaves the
     * previous metadata in place.
     */
    private void updateMetadata() {
        switch (queueMode) {
            case 0:
                if (tracks != null && trackIndex > -1 && trackIndex < tracks.size()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        mediaSession.setMetadata(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_ARTIST, tracks.get(trackIndex).artist)
                                .putString(MediaMetadata.METADATA_KEY_ALBUM, tracks.get(trackIndex).album)
                                .putString(MediaMetadata.METADATA_KEY_TITLE, tracks.get(trackIndex).title)
                                .build());
                    } else {
                        sessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadata.METADATA_KEY_ARTIST, tracks.get(trackIndex).artist)
                                .putString(MediaMetadata.METADATA_KEY_ALBUM, tracks.get(trackIndex).album)
                                .putString(MediaMetadata.METADATA_KEY_TITLE, tracks.get(trackIndex).title)
                                .build());
                    }
                }
                break;
            case 1:
                if (secondaryTracks != null && secondaryIndex > -1 && secondaryIndex < secondaryTracks.size()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        mediaSession.setMetadata(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_ARTIST, secondaryTracks.get(secondaryIndex).artist)
                                .putString(MediaMetadata.METADATA_KEY_TITLE, secondaryTracks.get(secondaryIndex).title)
                                .build());
                    } else {
                        sessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadata.METADATA_KEY_ARTIST, secondaryTracks.get(secondaryIndex).artist)
                                .putString(MediaMetadata.METADATA_KEY_TITLE, secondaryTracks.get(secondaryIndex).title)
                                .build());
                    }
                }
                break;
        }

    }

    /**
     * Creates the channel once per service instance. The id is the one both notification builders
     * pass, and the channel is configured to stay silent and visible on the lock screen.
     */
    @RequiresApi(26)
    private void ensureNotificationChannel() {
        if (notificationChannel == null) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = "1251";
            // The user-visible name of the channel.
            CharSequence name = "Media playback";
            // The user-visible description of the channel.
            String description = "Media playback controls";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            notificationChannel.setDescription(description);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            // With no sound, vibration or lights, the frequent reposts on play and pause stay
            // quiet.
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Cancels by the same id that both notification builders pass to startForeground.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1011);
    }

    /**
     * Replaces the local queue with a fresh query and keeps the selection by path: the current
     * track's path is saved first, then looked up in the new list. For example, if the current
     * track was at index 7 and the filter moves it to index 2, trackIndex becomes 2 and its state
     * is set from the player. If the track is absent, trackIndex becomes -1. A null or empty
     * result leaves trackIndex as it was. LOADED is broadcast in every case.
     */
    public List<LocalTrack> loadTracks(String queryFilter) {
        String currentTrackPath = "";
        if (tracks != null && trackIndex > -1 && trackIndex < tracks.size())
            currentTrackPath = tracks.get(getTrackIndex()).path;

        tracks = new LocalMediaLoader().queryLocalTracks(MediaPlayerService.this.getContentResolver(), queryFilter);

        if (tracks != null && tracks.size() > 0) {
            // find index
            int newIndex = -1;
            for (int index = 0; index < tracks.size(); index++) {
                if (tracks.get(index).path.equals(currentTrackPath)) {
                    if (player != null && player.isPlaying())
                        tracks.get(index).state = PlaybackStates.PlaybackState.Playing;
                    else
                        tracks.get(index).state = PlaybackStates.PlaybackState.Paused;
                    newIndex = index;
                    break;
                }
            }

            // Runs only for a non-empty result, so the index always refers to the list just
            // loaded.
            setTrackIndex(newIndex);
        }

        broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_LOADED");

        return tracks;
    }

    /**
     * Called from onPrepared. Unlike play it needs no currentPath, and it broadcasts PREPARED
     * instead of PLAY, so receivers can tell a fresh load from a resume. Without a player it does
     * nothing. If the player is already playing or focus is refused, it still sets state to
     * PLAYING but does not start.
     */
    public void resumePlayback() {
        if (player != null) {

            state = PlayerState.PLAYING;
            if (!player.isPlaying() && acquireAudioFocus() == true) {
                player.seekTo(pausePosition);
                player.start();
                setTrackState(PlaybackStates.PlaybackState.Playing);
                updateNotification(PlayerState.PLAYING);
                broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_PREPARED");
            }
        }
    }

    /**
     * index must be valid for the list selected by queueMode, or the exception is caught and
     * NOT_POSSIBLE_PLAY is broadcast. Local paths are prepared on the calling thread. Online URLs
     * go through an AsyncTask whose onPostExecute loads the source back on the main thread.
     * Playback itself is started by onPrepared through resumePlayback.
     */
    public void playTrack(int index) {
        initPlayer();
        // A newly chosen track always starts from the beginning. pause and stop overwrite this
        // value later.
        pausePosition = 0;

        try {

            if (queueMode == 0) {
                // The index is stored before the lookup, so an out-of-range index remains in
                // trackIndex even though the catch reports NOT_POSSIBLE_PLAY.
                trackIndex = index;
                currentPath = tracks.get(trackIndex).path;

                Log.w("aye", player.getState().toString());

                if (currentPath != null && currentPath.trim() != "" && acquireAudioFocus() == true) {
                    player.setDataSource(currentPath);
                    player.prepare();
                    Thread.sleep(50);
                }
            } else {
                secondaryIndex = index;
                currentPath = secondaryTracks.get(secondaryIndex).url;

                Log.w("aye", player.getState().toString());

                if (currentPath != null && currentPath.trim() != "" && acquireAudioFocus() == true) {
                    // doInBackground only hands currentPath back unchanged, so the URL reaches
                    // onPostExecute on the main thread, where loadCurrentSource prepares it.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            return currentPath;
                        }

                        @Override
                        protected void onPostExecute(String path) {
                            currentPath = path;
                            if (path != null && path != "") {
                                loadCurrentSource();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (player != null)
                                    player.pause();
                                broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_NOT_POSSIBLE_PLAY");
                            }
                        }
                    }.execute();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_NOT_POSSIBLE_PLAY");
        }

    }

    /**
     * Keeps the caller's list object itself. secondaryIndex is not reset, so callers set it
     * through setSecondaryIndex or playTrack.
     */
    public void setSecondaryTracks(List<OnlineTrack> tracks) {
        secondaryTracks = tracks;
    }

    /**
     * Marks only the selected entry of the active queue; other entries are not touched. A track
     * with a null or empty path or URL is also skipped.
     */
    public void setTrackState(PlaybackStates.PlaybackState state) {
        switch (queueMode) {
            case 0:
                if (tracks != null && trackIndex > -1 && trackIndex < tracks.size()) {
                    LocalTrack track = tracks.get(trackIndex);
                    if (track != null && track.path != null && track.path != "")
                        track.state = state;
                }
                break;
            case 1:
                if (secondaryTracks != null && secondaryIndex > -1 && secondaryIndex < secondaryTracks.size()) {
                    OnlineTrack track = secondaryTracks.get(secondaryIndex);
                    if (track != null && track.url != null && track.url != "")
                        track.state = state;
                }
                break;
        }
    }

    /**
     * Both variants end in startForeground, so each play, pause or stop reposts the notification
     * and keeps the service in the foreground.
     */
    public void updateNotification(PlayerState state) {
        if (Build.VERSION.SDK_INT >= 26)
            showMediaNotification(state);
        else
            showLegacyNotification(state);
    }

    /**
     * Read by onCompletion together with looping.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /**
     * Resumes from pausePosition. With no player, after stop or before any load, it reloads
     * currentPath first; the isPlaying check then avoids a second start if onPrepared already
     * started the track. A null or empty currentPath only broadcasts NOT_POSSIBLE_PLAY.
     */
    public void play() {
        if (currentPath != null && !currentPath.isEmpty()) {

            if (player == null)
                loadCurrentSource();
            state = PlayerState.PLAYING;
            if (!player.isPlaying() && acquireAudioFocus() == true) {
                player.seekTo(pausePosition);
                player.start();
                setTrackState(PlaybackStates.PlaybackState.Playing);
                updateNotification(PlayerState.PLAYING);
                broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_PLAY");
            }

        } else
            broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_NOT_POSSIBLE_PLAY");
    }

    /**
     * Only stores the index. Nothing is loaded, played or redrawn.
     */
    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    /**
     * The play/pause button follows state: PLAYING shows the pause icon wired to ACTION_PAUSE, and
     * PAUSED shows the play icon wired to ACTION_PLAY. Actions are added as stop, previous,
     * play/pause and next, so compact-view indices 0, 2 and 3 show stop, play/pause and next.
     * mediaSession must exist, which getService ensures through initSession.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void showMediaNotification(PlayerState state) {

        PendingIntent playIntent = null;
        int resId = android.R.drawable.ic_media_pause;
        if (state == PlayerState.PLAYING) {
            playIntent = createActionIntent(1);
        } else if (state == PlayerState.PAUSED) {
            resId = android.R.drawable.ic_media_play;
            playIntent = createActionIntent(0);
        }

        Bitmap image = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_large_notification);

        Intent notificationIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Tapping the notification body opens MainActivity; SINGLE_TOP reuses the activity when it
        // is already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, notificationIntent, 0);

        ensureNotificationChannel();

        Icon iconPrev = Icon.createWithResource(this, android.R.drawable.ic_media_previous);
        Icon iconPlay = Icon.createWithResource(this, resId);
        Icon iconNext = Icon.createWithResource(this, android.R.drawable.ic_media_next);
        Icon iconStop = Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel);


        Notification.Action actionPrev = new Notification.Action.Builder(
                iconPrev,
                "previous",
                createActionIntent(3)
        ).build();
        Notification.Action actionPlayPause = new Notification.Action.Builder(
                iconPlay,
                state == PlayerState.PAUSED ? "play" : "pause",
                playIntent
        ).build();
        Notification.Action actionNext = new Notification.Action.Builder(
                iconNext,
                "next",
                createActionIntent(2)
        ).build();
        Notification.Action actionStop = new Notification.Action.Builder(
                iconStop,
                "stop",
                createActionIntent(4)
        ).build();

        Notification.Builder builder = new Notification.Builder(this, "1251");

        builder.setShowWhen(false)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 2, 3)
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(image)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(actionStop)
                .addAction(actionPrev)
                .addAction(actionPlayPause)
                .addAction(actionNext);

        // Only a playing notification is marked ongoing.
        if (state == PlayerState.PLAYING)
            builder.setOngoing(true);

        // Artist and title are shown only when the active queue's index is in range; otherwise the
        // notification has no text.
        if (queueMode == 0) {
            if (tracks != null && trackIndex > -1 && trackIndex < tracks.size())
                builder.setContentText(tracks.get(trackIndex).artist).setContentTitle(tracks.get(trackIndex).title);
        } else {
            if (secondaryTracks != null && secondaryIndex > -1 && secondaryIndex < secondaryTracks.size())
                builder.setContentText(secondaryTracks.get(secondaryIndex).artist).setContentTitle(secondaryTracks.get(secondaryIndex).title);
        }

        startForeground(1011, builder.build());
    }

    /**
     * Takes effect only together with autoAdvance, as onCompletion checks both.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Sets state to PAUSED even without a player, so a call that ends later will not resume. The
     * position is read after pausing, so play continues from that point. Track state, notification
     * and the PAUSE broadcast follow whenever a player exists, even if it was not playing.
     */
    public void pause() {
        state = PlayerState.PAUSED;
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                pausePosition = player.getCurrentPosition();
            }
            setTrackState(PlaybackStates.PlaybackState.Paused);
            updateNotification(PlayerState.PAUSED);
            broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_PAUSE");
        }
    }

    public void setSecondaryIndex(int index) {
        secondaryIndex = index;
    }

    /**
     * The same layout as showMediaNotification, built with NotificationCompat and the compat
     * session token. Below API 26 the builder ignores the channel id, and no channel is created on
     * this path.
     */
    public void showLegacyNotification(PlayerState state) {
        PendingIntent playIntent = null;
        int resId = android.R.drawable.ic_media_pause;
        if (state == PlayerState.PLAYING) {
            playIntent = createActionIntent(1);
        } else if (state == PlayerState.PAUSED) {
            resId = android.R.drawable.ic_media_play;
            playIntent = createActionIntent(0);
        }

        Bitmap image = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_large_notification);

        Intent notificationIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1251");

        builder.setShowWhen(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(sessionCompat.getSessionToken())
                        .setShowActionsInCompactView(0, 2, 3)
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(image)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "stop",
                        createActionIntent(4))
                .addAction(android.R.drawable.ic_media_previous, "previous",
                        createActionIntent(3))
                .addAction(resId, state == PlayerState.PAUSED ? "play" : "pause", playIntent)
                .addAction(android.R.drawable.ic_media_next, "next",
                        createActionIntent(2));

        if (state == PlayerState.PLAYING)
            builder.setOngoing(true);

        if (queueMode == 0) {
            if (tracks != null && trackIndex > -1 && trackIndex < tracks.size())
                builder.setContentText(tracks.get(trackIndex).artist).setContentTitle(tracks.get(trackIndex).title);
        } else {
            if (secondaryTracks != null && secondaryIndex > -1 && secondaryIndex < secondaryTracks.size())
                builder.setContentText(secondaryTracks.get(secondaryIndex).artist).setContentTitle(secondaryTracks.get(secondaryIndex).title);
        }

        startForeground(1011, builder.build());
    }

    /**
     * Same as pause except that state is left unchanged. That is what lets the call listener,
     * through pausedByCall, restart playback when the call ends.
     */
    public void pauseForInterruption() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                pausePosition = player.getCurrentPosition();
            }
            setTrackState(PlaybackStates.PlaybackState.Paused);
            updateNotification(PlayerState.PAUSED);
            broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_PAUSE");
        }
    }

    /**
     * Switches which list and index the queue-aware methods use. It does not stop the player or
     * change currentPath.
     */
    public void setQueueMode(int mode) {
        queueMode = mode;
    }

    /**
     * Releases and nulls the player but keeps pausePosition. A later play() recreates the player,
     * and onPrepared seeks back to that position.
     */
    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                pausePosition = player.getCurrentPosition();
            }
            player.stop();
            player.release();
            player = null;
            // Without a player, none of these updates happen and nothing is broadcast.
            state = PlayerState.PAUSED;
            setTrackState(PlaybackStates.PlaybackState.Paused);
            updateNotification(PlayerState.PAUSED);
            broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_PAUSE");
        }
    }

    /**
     * Ignored without a player. pausePosition is not updated, so a seek while paused is overridden
     * when play seeks back to the saved pause point.
     */
    public void seekTo(int pos) {
        if (player != null)
            player.seekTo(pos);
    }

    /**
     * Wraps from the last track to the first. With 5 tracks, index 4 becomes 0, and an index of -1
     * also becomes 0 because it is not the last index and is incremented. A null or empty queue
     * does nothing.
     */
    public void skipNext() {
        switch (queueMode) {
            case 0:
                if (tracks != null && tracks.size() > 0) {
                    if (trackIndex == tracks.size() - 1)
                        trackIndex = 0;
                    else
                        trackIndex++;
                    playTrack(trackIndex);
                    broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_SKIP_NEXT");
                }
                break;

            case 1:
                if (secondaryTracks != null && secondaryTracks.size() > 0) {
                    if (secondaryIndex == secondaryTracks.size() - 1)
                        secondaryIndex = 0;
                    else
                        secondaryIndex++;
                    playTrack(secondaryIndex);
                    broadcast("net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_SKIP_NEXT");
                }
                break;
        }
    }

    /**
     * MediaPlayer actions
     */
    public void togglePlayPause() {
        // With no player this only reloads currentPath. Playback then begins through onPrepared if
        // the load succeeds.
        if (player != null) {
            if (player.isPlaying())
                pause();
            else
                play();
        } else
            loadCurrentSource();
    }

    public boolean isPlaying() {
        return player == null ? false : player.isPlaying();
    }

    /**
     * Without a player this returns 1 rather than the saved pausePosition.
     */
    public int getCurrentPosition() {
        return player == null ? 1 : player.getCurrentPosition();
    }

    /**
     * Without a player this returns 100.
     */
    public int getDuration() {
        return player != null ? player.getDuration() : 100;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getSecondaryIndex() {
        return secondaryIndex;
    }

    public int getQueueMode() {
        return queueMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A media browser binds with the browser service action and needs the browser's binder.
        if (SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        // Any other bind gets LocalBinder for direct calls into this service.
        return binder;
    }

    @Override
    public void onCreate() {
        // Only the call listener and noisy receiver are set up here. The session and player wait
        // for the first getService call.
        super.onCreate();
        initTelephony();
        registerNoisyReceiver();
    }

    /**
     * stop() runs before focus is abandoned. The listener and receiver registered in onCreate are
     * removed here, and the session is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null)
            stop();

        abandonAudioFocus();

        if (Build.VERSION.SDK_INT >= 26) {
            if (mediaSession != null)
                mediaSession.release();
        } else {
            if (sessionCompat != null) {
                sessionCompat.release();
            }
        }

        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        cancelNotification();
        unregisterReceiver(noisyReceiver);
    }

    /**
     * Media Session
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Accepts every client with the same root id and no extras.
        LogTag.log(LOG_TAG, "OnGetRoot: clientPackageName=" + clientPackageName,
                "; clientUid=" + clientUid + " ; rootHints=", rootHints);
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogTag.log(LOG_TAG, "OnLoadChildren: parentMediaId=", parentMediaId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each tap on a notification action arrives here through startService. START_NOT_STICKY
        // means the system does not recreate the service with a null intent after the process is
        // killed.
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * Removes the notification whenever the last client unbinds. The session stays for the
     * notification's buttons and the next bind, until onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        cancelNotification();
        return super.onUnbind(intent);

    }

    /**
     * Given to in-process clients by onBind. Its getService call also initializes the session and
     * the player.
     */
    public class LocalBinder extends Binder {
        /**
         * Requests focus on every call. On refusal it calls stopSelf but still continues and
         * returns the service. The session is created and the first source is loaded only once,
         * guarded by sessionManager; an exception there is printed and also leads to stopSelf.
         */
        public MediaPlayerService getService() {

            if (!acquireAudioFocus())
                stopSelf();

            if (sessionManager == null) {
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        initSession();
                    } else {
                        initLegacySession();
                    }
                    loadCurrentSource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopSelf();
                }
            }
            return MediaPlayerService.this;
        }
    }
}
