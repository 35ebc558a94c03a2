/*
 * Records a finished download in a cache file, whether or not that cache is the one held in
 * memory. It uses the registered map when there is one, else loads the file, else starts an empty
 * map. It then gives the key's entry the path, pins it, marks it DOWNLOADED and saves the whole
 * map back to the file. Like AudioCacheSaver, it runs in the foreground with the same
 * notification.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * through its map when that is in memory. It answers SAVED or ERROR with the request's extras:
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A null map means the cache is not registered in memory; loading the file keeps its
            // other entries, so the save below does not wipe them.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, a fresh map makes the save create the file holding this
                    // one entry.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.PATH"));
            // Pinning keeps the entry from being removed when the map trims itself past its
            // capacity.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The save happens even when the map is the registered one. An IOException other than
            // FileNotFoundException from load skips all of these steps and answers ERROR.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back, so a receiver gets KEY, PATH and the autoplay fields of the request
        // it made.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
