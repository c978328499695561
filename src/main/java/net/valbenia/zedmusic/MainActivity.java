package net.valbenia.zedmusic;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import net.valbenia.zedmusic.service.MediaPlayerService;

/**
 * Hosts the local and online lists and binds MediaPlayerService. The local list is loaded once the
 * service is connected, the list is ready and storage may be read, whichever comes last.
 */
public class MainActivity extends FragmentActivity implements
        OfflineListFragment.OfflineMusicListener, OnlineListFragment.OnlineMusicListener {

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MediaPlayerService service;
    private OfflineListFragment offlineFragment;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MediaPlayerService.LocalBinder) binder).getService();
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

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.offline_container, OfflineListFragment.newInstance())
                    .add(R.id.online_container, OnlineListFragment.newInstance())
                    .commit();
        }

        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);

        if (!storageGranted())
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 0);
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
            offlineFragment.setTracks(service.loadTracks(query));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        loadTracks(null);
    }

    @Override
    public void onListReady() {
        offlineFragment = (OfflineListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.offline_container);
        loadTracks(null);
    }

    @Override
    public void onItemClicked(int position) {
    }

    @Override
    public void onItemAction(View v, int position) {
    }

    @Override
    public void onViewReady(View view, String process) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }
}
