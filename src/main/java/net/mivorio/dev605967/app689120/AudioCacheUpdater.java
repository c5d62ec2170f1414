package net.mivorio.dev605967.app689120;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of EXTRA_AUDIO_CACHE_FILENAME and writes that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.foregroundNotification(this));
        if ("net.mivorio.dev605967.app689120.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.KEY");
            String path = intent.getStringExtra("net.mivorio.dev605967.app689120.extra.PATH");
            // The registered map, else the saved one, else a new one
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (IOException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            Intent broadcastIntent;
            try {
                map.write(this, filename);
                // Hands back every extra, so AUTOPLAY and AUTOPLAY_INTENT reach the service.
                broadcastIntent = new Intent("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent = new Intent("net.mivorio.dev605967.app689120.AudioCacheUpdater.broadcast.ERROR");
                broadcastIntent.putExtra("net.mivorio.dev605967.app689120.extra.KEY", key);
            }
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        stopForeground(true);
    }
}
