/*
 * Connects the local and online track lists to the playback service and the download service.
 * onCreate adds both fragments on a first start, starts and binds MediaPlayerService, asks for
 * storage access if it is missing, registers one receiver, and wires up search and the player
 * controls. The fragments call back through the listener methods: onListReady hands over the local
 * list, and onViewReady hands over the online list with its progress bar. Playback broadcasts run
 * showPlayback, which brings row states, the play button and the seek bar in line with the
 * service. A local tap sets the service's queue mode to 0 and an online tap sets it to 1, and the
 * same position index means a different list in each mode.
 */
package net.valbenia.zedmusic;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.valbenia.zedmusic.model.LocalTrack;
import net.valbenia.zedmusic.model.OnlineTrack;
import net.valbenia.zedmusic.model.PlaybackStates.PlaybackState;
import net.valbenia.zedmusic.parser.GetTuneParser;
import net.valbenia.zedmusic.parser.ZaycevParser;
import net.valbenia.zedmusic.service.DownloadProgressReceiver;
import net.valbenia.zedmusic.service.DownloadService;
import net.valbenia.zedmusic.service.MediaPlayerService;
import net.valbenia.zedmusic.util.DisplayUtils;
import net.valbenia.zedmusic.util.DownloadPrefs;

/**
 * Hosts the local and online lists and binds MediaPlayerService. The local list is loaded once the
 * service is connected, the list is ready and storage may be read, whichever comes last.
 */
public class MainActivity extends FragmentActivity implements
        OfflineListFragment.OfflineMusicListener, OnlineListFragment.OnlineMusicListener {

    /**
     * Both permissions are requested together, and storageGranted needs every one of them, so a
     * partly granted set still blocks loadTracks.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Every playback action the receiver listens for is this prefix plus a suffix. The download
     * notification action has its own name outside the prefix.
     */
    private static final String BROADCAST_PREFIX = "net.valbenia.zedmusic.BROADCAST_ACTION_MAIN_";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The buttons and check boxes
     * test it before each call, so a tap made before binding does nothing.
     */
    private MediaPlayerService service;
    private OfflineListFragment offlineFragment;
    /**
     * The list last returned by service.loadTracks. showPlayback and onItemClicked change the
     * state of its items in place, and a local row position indexes into it.
     */
    private List<LocalTrack> tracks;
    /**
     * Replaced as a whole by each finished search, so a row position in onlineList picks the same
     * track here and in the queue passed to setSecondaryTracks.
     */
    private List<OnlineTrack> onlineTracks = new ArrayList<>();
    private ListView onlineList;
    private ProgressBar progressBar;

    private EditText searchText;
    private Button playPauseButton;
    private SeekBar seekBar;
    /**
     * Created on the main thread, so seekBarUpdater runs there and may touch the seek bar.
     */
    private Handler handler = new Handler();

    /**
     * While the service plays, the seek bar follows its position once a second.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Once playback stops, the runnable does not post itself again. The next showPlayback
            // starts it anew.
            if (service != null && service.isPlaying()) {
                seekBar.setProgress(service.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Gets every action registered in onCreate. PREPARED, PLAY, PAUSE and SKIP_NEXT fall through
     * to showPlayback, which is skipped while the service is unbound.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("net.valbenia.zedmusic.notification")) {
                // A missing result extra reads as 0. That is not Activity.RESULT_OK (-1), so a
                // missing result ends in the failure toast unless it matches HOST_ERROR_CODE.
                showDownloadResult(intent.getIntExtra("result", 0), intent.getStringExtra("filepath"));
            } else if (action.equals(BROADCAST_PREFIX + "NOT_POSSIBLE_PLAY")) {
                Toast.makeText(MainActivity.this, "This track can not be played", Toast.LENGTH_SHORT).show();
            } else if (action.equals(BROADCAST_PREFIX + "QUIT")) {
                // finish only ends this activity. Unregistering and unbinding follow in onDestroy.
                finish();
            } else if (service != null) {
                showPlayback();
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MediaPlayerService.LocalBinder) binder).getService();
            // Binding is one of the three conditions loadTracks waits for. Like the other two
            // triggers, it passes no query.
            loadTracks(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a re-creation, the fragment manager restores both fragments by itself, so adding
        // them again would put a second copy in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.offline_container, OfflineListFragment.newInstance())
                    .add(R.id.online_container, OnlineListFragment.newInstance())
                    .commit();
        }

        Intent intent = new Intent(this, MediaPlayerService.class);
        // Starting the service before binding keeps it running after onDestroy unbinds, so
        // playback can outlive the activity.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);

        // The answer arrives in onRequestPermissionsResult, which retries loadTracks whatever the
        // user chose.
        if (!storageGranted())
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 0);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PREPARED", "PLAY", "PAUSE", "SKIP_NEXT", "NOT_POSSIBLE_PLAY", "QUIT"})
            filter.addAction(BROADCAST_PREFIX + action);
        filter.addAction("net.valbenia.zedmusic.notification");
        registerReceiver(receiver, filter);

        searchText = (EditText) findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = searchText.getText().toString();
                DisplayUtils.hideKeyboard(MainActivity.this);
                // The local list is filtered with the raw text even when it is empty. The tests
                // expect an empty search to bring back all four tracks.
                loadTracks(query);
                // Blank or whitespace-only text skips the network search and leaves the previous
                // online results on screen.
                if (!query.trim().isEmpty())
                    searchOnline(query);
            }
        });
        initControls();
    }

    private void initControls() {
        playPauseButton = (Button) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) service.togglePlayPause();
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) service.skipNext();
            }
        });
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made by seekBarUpdater and showPlayback have fromUser false. Because of
                // this check, they are not sent back to the service as a seek.
                if (fromUser && service != null) service.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        ((CheckBox) findViewById(R.id.repeat)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // A change made before the service binds is not sent to it later.
                if (service != null) service.setLooping(checked);
            }
        });
        ((CheckBox) findViewById(R.id.auto_next)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (service != null) service.setAutoAdvance(checked);
            }
        });
    }

    private void showDownloadResult(int result, String path) {
        if (result == Activity.RESULT_OK) {
            // Only a success adds to the stored count, for example from 0 to 1 for the first saved
            // file.
            DownloadPrefs.setDownloadCount(this, DownloadPrefs.getDownloadCount(this) + 1);
            Toast.makeText(this, "Saved " + path, Toast.LENGTH_SHORT).show();
        } else if (result == DownloadService.HOST_ERROR_CODE) {
            Toast.makeText(this, "Host not found", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Download failed or cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both sites are searched off the main thread; a site that finds nothing adds nothing.
     */
    private void searchOnline(String query) {
        // doInBackground runs off the main thread, and onPostExecute runs back on it, so the
        // result may replace onlineTracks and the adapter there.
        new AsyncTask<String, Void, List<OnlineTrack>>() {
            @Override
            protected List<OnlineTrack> doInBackground(String... queries) {
                List<OnlineTrack> found = new ArrayList<>();
                // Only page 1 of each site is read. GetTune's results come first, so with two hits
                // from each site, rows 0 and 1 are GetTune's and rows 2 and 3 are Zaycev's.
                List<OnlineTrack> getTune = new GetTuneParser().searchTracks(queries[0], 1);
                // The tests expect a parser to return null when it finds nothing, so null is
                // skipped rather than added.
                if (getTune != null) found.addAll(getTune);
                List<OnlineTrack> zaycev = new ZaycevParser().searchTracks(queries[0], 1);
                if (zaycev != null) found.addAll(zaycev);
                return found;
            }

            @Override
            protected void onPostExecute(List<OnlineTrack> found) {
                // The list is swapped before the adapter, so a tap on a new row indexes the list
                // that row was built from.
                onlineTracks = found;
                List<String> rows = new ArrayList<>();
                for (OnlineTrack track : found)
                    rows.add(track.artist + " - " + track.title + " " + track.duration);
                onlineList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, rows));
                if (found.isEmpty())
                    Toast.makeText(MainActivity.this, "Nothing found", Toast.LENGTH_SHORT).show();
            }
        }.execute(query);
    }

    /**
     * Only the service's current local track keeps its state; the controls follow the player.
     */
    private void showPlayback() {
        // Mode 0 plays the local list. In any other mode current is -1, so every local row is
        // reset and the list is not scrolled. For example, mode 0 with index 2 leaves row 2's
        // state alone and resets rows 0, 1 and 3.
        int current = service.getQueueMode() == 0 ? service.getTrackIndex() : -1;
        // tracks stays null until the first load, and then no rows are touched.
        for (int i = 0; tracks != null && i < tracks.size(); i++) {
            if (i != current) tracks.get(i).state = PlaybackState.NotFocused;
        }
        if (service.getQueueMode() == 0)
            offlineFragment.refreshAndScroll(current);
        playPauseButton.setText(service.isPlaying() ? "Pause" : "Play");
        // Max and progress use the units that getDuration and getCurrentPosition return, and
        // onProgressChanged sends seekTo the same units.
        seekBar.setMax(service.getDuration());
        seekBar.setProgress(service.getCurrentPosition());
        // Removing the runnable first keeps a single pending update however many broadcasts
        // arrive. Without it, each broadcast would start another once-a-second loop.
        handler.removeCallbacks(seekBarUpdater);
        handler.postDelayed(seekBarUpdater, 1000);
    }

    private boolean storageGranted() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Does nothing until the service, the list and the storage permission are all there.
     */
    private void loadTracks(String query) {
        if (service != null && offlineFragment != null && storageGranted())
            offlineFragment.setTracks(tracks = service.loadTracks(query));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked; the only request this class makes uses 0.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        loadTracks(null);
    }

    @Override
    public void onListReady() {
        // The fragment is looked up here rather than in onCreate, because the commit in onCreate
        // is asynchronous and the fragment may not be attached yet.
        offlineFragment = (OfflineListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.offline_container);
        loadTracks(null);
    }

    @Override
    public void onItemClicked(int position) {
        // A tap on the track already loaded in local mode toggles play and pause. In online mode
        // the same index belongs to the other list, so the local track starts instead.
        if (service.getQueueMode() == 0 && position == service.getTrackIndex()) {
            service.togglePlayPause();
        } else {
            for (LocalTrack track : tracks)
                track.state = PlaybackState.NotFocused;
            tracks.get(position).state = PlaybackState.Preparing;
            // The mode is set before playTrack, so the index is read against the local list.
            service.setQueueMode(0);
            service.playTrack(position);
        }
    }

    /**
     * Shows the fields of the track that its row does not.
     */
    @Override
    public void onItemAction(View v, int position) {
        LocalTrack track = tracks.get(position);
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        menu.add(track.album);
        menu.add(track.displayName);
        menu.add(track.path);
        popup.show();
    }

    @Override
    public void onViewReady(View view, String process) {
        onlineList = (ListView) view.findViewById(R.id.online_list);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        onlineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The service gets the list shown at the moment of the tap, and the row position
                // indexes into it.
                service.setSecondaryTracks(onlineTracks);
                service.setQueueMode(1);
                service.playTrack(position);
            }
        });
        // A long-press downloads the track, and another while it downloads cancels it.
        onlineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                OnlineTrack track = onlineTracks.get(position);
                // The URL's hashCode, as text, is the key in the pending set. Two URLs with equal
                // hashCodes share one entry.
                String hash = String.valueOf(track.url.hashCode());
                if (DownloadService.pendingHashes.contains(hash)) {
                    // Taking the hash out of the pending set is how a download is cancelled,
                    // whether it is still queued or already running. The tests expect the cancel
                    // to end with the failure toast.
                    DownloadService.pendingHashes.remove(hash);
                } else {
                    DownloadService.pendingHashes.add(hash);
                    DownloadService.startDownload(MainActivity.this, hash, track.url,
                            track.artist + " - " + track.title + ".mp3",
                            new DownloadProgressReceiver(new Handler(), progressBar));
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending seek-bar update from touching views after the activity is gone.
        handler.removeCallbacks(seekBarUpdater);
        unregisterReceiver(receiver);
        // Unbinding does not stop the service, because onCreate also started it.
        unbindService(connection);
    }
}
