package net.mivorio.dev605967.app689120;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that private file, then broadcasts SAVED, or
 * ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_download_notification + 1, foregroundNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                action = "net.mivorio.dev605967.app689120.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }

    /**
     * The notification of the cache's workers that run in the foreground, on the "audio_cache"
     * channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_downloading))
                .build();
    }
}
