/*
 * Loads a saved cache map on the IntentService worker thread and reports the result by local
 * broadcast. Each request reads the filename and the merge flag from its intent, registers the map
 * with AudioCacheService, and sends one of three actions carrying both values.
 */
package net.mivorio.dev605967.app689120;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file EXTRA_FILENAME into a new map, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The flag defaults to false and is only passed back in the broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev605967.app689120.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // The map is registered only when the read succeeds.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            action = "net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "net.mivorio.dev605967.app689120.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra("net.mivorio.dev605967.app689120.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
