/*
 * Writes one in-memory cache map to its app file on the IntentService worker thread and reports
 * the outcome by local broadcast. The map is looked up in AudioCacheService's registry by FILENAME
 * when the intent is handled. When getCache gives null, or the write throws, the answer is ERROR.
 * onCreate puts the service in the foreground before any intent is handled, and AudioCacheUpdater
 * reuses showSavingNotification for the same purpose.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files.
 * It answers SAVED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground itself.
     */
    static void showSavingNotification(Service service) {
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so it runs once per service instance and before the first
        // onHandleIntent.
        showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default and stays when the map is null or save throws; only a save that
        // returns sets SAVED.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is carried back, while the loader and updater return every extra of the
        // request.
        broadcast.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
