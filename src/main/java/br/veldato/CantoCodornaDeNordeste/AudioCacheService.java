/*
 * Keeps an in-memory audio cache map for the selected cache file and drives downloads, loads,
 * saves and per-file updates, which run in other services and report back through app-local
 * broadcasts. Public methods and onStartCommand actions change the current AudioCacheMap, and four
 * inner receivers take the downloader, saver, loader and updater results and rebroadcast them
 * under AudioCache actions. The receivers and API methods share the currentFilename and cache
 * pair, the in-flight savingFilename, loadingFilename and queuedFilename, the pendingUrls set and
 * foregroundCount, which keeps the service in the foreground while tracked downloads run. A change
 * stamps lastActivityMillis and a finished save stamps lastIdleMillis. When the foreground count
 * reaches zero or the service is destroyed, the current map is saved only if activity is newer.
 * The static cacheMaps registry keeps maps for several file names in memory so they can be swapped
 * or merged.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by passing each item query or change to the current map. Each of these
 * methods returns an empty value or does nothing once cache is null, which is the case after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate. Receiver registration and every broadcast helper use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name under which the current map is registered and saved. It is empty until selectCache sets
     * it. download tags each request with it, so a later result can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver skips a second save of the same name, and
     * saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadCache drops a repeat request for this name, and
     * loader results for any other name only end in a no-op.
     */
    private String loadingFilename;
    /**
     * Name to load once the save in flight ends. The saver receiver starts this load after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Map that all API calls, status updates and downloader results act on. selectCache and merge
     * loads replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cache;
    /**
     * Extra listener that itemStatusListener calls after broadcasting a status change, but only
     * when it is non-null.
     */
    private AudioCacheApi.CacheStatusListener listener;
    /**
     * A null receiver means it is not registered. onCreate registers each receiver only when it is
     * null, and onDestroy unregisters each one and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and every foreground start edit one notification
     * shown under audio_download_notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet matched by a finished download, or by a
     * request that started none. It is clamped so it never goes below zero.
     */
    private int foregroundCount;
    /**
     * The registry is static, so registered maps outlive one service instance. It is a
     * ConcurrentHashMap created by the first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // Different cache instances for different sets of files.
    /**
     * Both timestamps start at zero, so nothing is due until a status change, a load or a merge
     * stamps this one.
     */
    private long lastActivityMillis; // Timestamp for late changes to the cache.
    private long lastIdleMillis; // Timestamp for having saved the cache the last time.
    /**
     * The set is null whenever it would be empty, because every removal drops an emptied set. An
     * ArraySet holds a URL only once, and download returns early for a URL already in it.
     */
    private Set<String> pendingUrls; // Pending downloads from URLs.
    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file that is not
     * current. SAVED announces the key as downloaded. SAVED, CANCELLED and ERROR each release the
     * foreground hold for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.KEY");
                // A missing or empty key ignores the whole result, including autoplay.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.PATH");
                    // Autoplay intent.
                    boolean autoplay = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY", false);
                    // The autoplay intent fires before the pending check, so it runs even for a
                    // key that was never counted. A cancelled PendingIntent is ignored and the
                    // result is still processed.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Silently ignore.
                            }
                        }
                    }
                    // Only a pending key lowers the count, and the key is removed first. A key
                    // reported twice therefore lowers the count only once.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: two tracked downloads give a count of 2. The first result
                        // brings it to 1 and the service stays in the foreground. The second
                        // brings it to 0, which saves the cache if due and removes the
                        // notification. Clamping at zero means the next
                        // startForegroundNotification starts again from 1.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfDue();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Unlike SAVED, a cancelled update sends no broadcast. The key only leaves the
                // pending set and gives back its share of the foreground count.
                String key = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfDue();
                        stopForeground(true);
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancellation: it sends no broadcast and only
                // releases a pending key.
                String key = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfDue();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge-and-delete load folds the current map into the
     * loaded map, registers that map under currentFilename, deletes the loaded file and marks it
     * not found. A plain load selects the current name's map and announces it. Any other name only
     * ends the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        // Load-and-merge operation. Merge with the current cache and delete file.
                        boolean update = false;
                        // Merging the current file into itself is excluded, so a merge result for
                        // currentFilename changes nothing and sends no broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Merge and update only if a corresponding cache is already in memory.
                            AudioCacheMap mergeCache = getCache(filename);
                            if (mergeCache != null) {
                                mergeCache.deleteListener = cacheListener;
                                mergeCache.statusListener = itemStatusListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current. When both are the same object, only the
                                // listeners are re-hooked.
                                if (mergeCache != cache) {
                                    if (cache != null)
                                        mergeCache.mergeFrom(cache);
                                }
                                cache = mergeCache;
                                // Example: current name a, loaded name b. The map for b absorbs
                                // a's map and is registered under a, replacing it there. File b is
                                // deleted, notfound_b is set, and the registry entry for b is
                                // removed, so the merged data is later saved as a.
                                registerCache(currentFilename, cache);
                                // Delete old file from storage.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion is asynchronous and its outcome is ignored. The
                                    // not-found mark below is written whether or not the file
                                    // actually goes away.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // It doesn't matter if the file was actually deleted
                                            // or not.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Mark the merged file as not found.
                                markNotFound(AudioCacheService.this, filename);
                                // Remove corresponding cache from memory.
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Set only once a merge has happened, so a LOADED broadcast always
                                // follows a change to the current map.
                                update = true;
                            }
                        }
                        // Broadcast change.
                        if (update) {
                            // Stamping activity makes hasPendingSave true, so the merged map is
                            // saved under currentFilename when the foreground count next reaches
                            // zero, on onDestroy, or on a SAVE_CACHE request.
                            lastActivityMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Load operation.
                        if (filename.equals(currentFilename)) {
                            // loadingFilename is cleared only after this call. So if selectCache
                            // finds no map and calls loadCache, the name still equals
                            // loadingFilename and no second load starts. A file that is not current
                            // only ends the load in flight; its map stays registered under its name.
                            selectCache(filename, true);
                            // A queued load for this name is dropped because the name has just
                            // been loaded.
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            // Broadcast change.
                            lastActivityMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                // Only a result for the load in flight is announced, so a result for an earlier
                // name cannot cancel the current load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.MERGE_AND_DELETE", false);
                // A merge load that finds no file only marks the name not found. It sends no
                // broadcast and leaves loadingFilename alone, because merge loads are not tracked
                // there.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean merge_and_delete = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!merge_and_delete) {
                    String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFilename. Every outcome ends the save and then
     * starts the queued load, if one is set. Only SAVED stamps lastIdleMillis, which makes
     * hasPendingSave false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: with activity stamped at 1000 ms and this save ending at 1500 ms,
                    // 1000 > 1500 is false, so no save is due. A status change at 1600 ms makes
                    // one due again.
                    lastIdleMillis = System.currentTimeMillis();
                    // Broadcast change.
                    Intent intent2 = new Intent();
                    intent2.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                    // savingFilename is cleared before the queued load starts, so a new save of
                    // the same name is accepted from here on.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load starts only after the save has ended, whatever the
                        // outcome.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result applies to the current map when its tagged cache
     * filename is currentFilename, or when the current map already has the URL. A DOWNLOADED
     * result for any other file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while a is current, then b is selected. The result is
            // tagged a, so it updates b's map only if that map has the URL.
            boolean forCurrentCache = filename != null && filename.equals(currentFilename);
            if ("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
                // DOWNLOADING marks the URL pending even if download did not start it, so its
                // final result can release the foreground count.
                if (url != null && url.length() > 0 && (forCurrentCache || cache.hasEntry(url))) {
                    String path = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if (forCurrentCache || cache.hasEntry(url)) {
                        String path = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH");
                        // A recently downloaded item is always considered pinned.
                        cache.setPinned(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Silently ignore.
                                }
                            }
                        }
                        // active is computed before the URL leaves pendingUrls, because removing
                        // it first would make isPending false.
                        boolean active = forCurrentCache || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // The broadcast follows the DOWNLOADED status, so listeners see the item
                        // as downloaded when they react.
                        broadcastDownloaded(url, path);
                        if (active) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfDue();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map also had the URL. A download for another
                    // file is then shown in the current map and also recorded in its own file.
                    if (!forCurrentCache) {
                        // The download belongs to another cache file: record it through the updater.
                        String path = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                url != null && url.length() > 0 &&
                                path != null && path.length() > 0) {
                            // All downloader extras are copied, including the autoplay ones, and
                            // then the filename, key and path are set. The updater's reply arrives
                            // at AudioCacheUpdaterReceiver, which releases the pending URL.
                            Intent saveIntent = new Intent("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.KEY", url);
                            saveIntent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                        else if (isPending(url)) {
                            // No cache file was selected when it was requested, so there is no
                            // file to record it in and no updater to release it.
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                            // This takes the same release path as a finished download: the count
                            // drops, and at zero the cache is saved if due and the notification is
                            // removed.
                            stopForegroundNotification();
                        }
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification text and bar. Item status and the pending
                // set are left unchanged.
                String url = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cache.hasEntry(url)) {
                        long downloadedBytes = intent.getLongExtra("br.veldato.CantoCodornaDeNordeste.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("br.veldato.CantoCodornaDeNordeste.extra.TOTAL_BYTES", 0);
                        final int id = R.id.audio_download_notification;
                        String path = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH");
                        // The basename comes after the last slash, or after the last backslash
                        // when there is no slash. Example: a path ending in /audio/x.mp3 gives
                        // x.mp3. A path with neither separator is used whole, and a null path
                        // leaves the text empty.
                        String basename = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos < 0) {
                                basename = path;
                            } else {
                                basename = path.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Using the foreground notification's id replaces its content instead of
                        // posting a second notification.
                        notificationManager.notify(id, notification);
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The CANCELLED status is set only when the result applies to the current map.
                    if (forCurrentCache || cache.hasEntry(url))
                        cache.setStatus(url, CacheItem.Status.CANCELLED);
                    // Unlike DOWNLOADED, a cancelled URL leaves pendingUrls only when the
                    // download counts as active, even if the current map has no entry for it.
                    boolean active = forCurrentCache || isPending(url);
                    if (active) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfDue();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cache.hasEntry(url)) {
                        cache.setStatus(url, CacheItem.Status.ERROR);
                        // A non-empty downloader message is rebroadcast in the FILE extra of an
                        // AudioCache ERROR. Without one, the generic error with an empty FILE is
                        // sent.
                        String errorMessage = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        else
                            broadcastError();
                    }
                    // Released even if the current map has no entry for the URL.
                    boolean active = forCurrentCache || isPending(url);
                    if (active) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfDue();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates: in the constructor, in onCreate
     * and in selectCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("br.veldato.CantoCodornaDeNordeste.AudioCache.action.START")) {
        }
        else if (action.equals("br.veldato.CantoCodornaDeNordeste.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFilename. If both are empty, startSaver
            // receives no usable name and does nothing.
            String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Use current one.
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when activity is newer than the last
            // completed save. Without it the save always starts, unless that name is already being
            // saved.
            boolean pending_changes_only = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.ONLY_IF_CHANGED", false);
            if (!pending_changes_only || hasPendingSave())
                saveCache(filename);
        }
        else if (action.equals("br.veldato.CantoCodornaDeNordeste.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Use current one.
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // This uses the same fallback. loadCache ignores an empty name and the name already
            // loading.
            loadCache(filename);
        }
        else if (action.equals("br.veldato.CantoCodornaDeNordeste.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("br.veldato.CantoCodornaDeNordeste.AudioCache.action.DOWNLOAD")) {
            // The autoplay intent travels with the download request and comes back in the
            // downloader's DOWNLOADED result, which then fires it.
            String uri = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("br.veldato.CantoCodornaDeNordeste.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI");
            // Deletion goes through deleteCache, which needs connectivity and a stored entry and
            // reports its result by broadcast.
            deleteCache(uri);
        }

        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both assignments are static, so every connectivity check and every AudioCacheMap in the
        // process uses this context and this audio directory under the app's files.
        ConnectivityChecker.context = getApplicationContext();
        AudioCacheMap.storageDirectory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The channel id matches the one in
        // getNotificationBuilder, and the channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cache == null || cache == AudioCacheMap.defaultCache) {
            // Need to hook the "delete-cache" listener.
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // The status listener is set on whichever map is current, so its changes stamp activity
        // and get broadcast.
        cache.statusListener = itemStatusListener;
        // Each action these receivers handle must be in their filters. An action added to a sender
        // but not to a filter never reaches the service.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.PROGRESS");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.CANCELLED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The in-flight name is reset along with registration, so a leftover name cannot block
            // startSaver.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("br.veldato.CantoCodornaDeNordeste.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no result is handled after teardown starts. The
        // due save then starts and the map is detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This is the last chance to save. startSaver registers the map under currentFilename, so
        // it stays reachable through the registry after cache is set to null.
        saveCurrentIfDue();
        if (cache != null) {
            // The map may stay in cacheMaps after this service is gone. Detaching its listeners
            // stops it from calling back into the destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Utility methods.

    private void startForegroundNotification(Notification notification) {
        // Every call counts, even when a download is already holding the foreground.
        // startForeground with the same id only updates the notification.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void stopForegroundNotification() {
        // Lowers the count again. At zero the cache is saved if due and the notification removed.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfDue();
            stopForeground(true);
        }
    }

    /**
     * Static, so any code can register a map. An empty or null name is ignored, and a null map
     * removes the entry.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cache != null) {
                // Replaces any cache already registered under this name.
                cacheMaps.put(filename, cache);
            }
            else {
                // NULL was passed to remove the cache from memory.
                cacheMaps.remove(filename);
            }
        }

    }

    /**
     * Turns AudioCacheMap delete results into broadcasts. A failure carries a localized message
     * that names the file.
     */
    private final AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String file, boolean result) {
            if (result)
                broadcastDeleted(uri, file);
            else {
                // Unable to delete resource.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Every item status change stamps lastActivityMillis, which makes the cache due for saving. It
     * then broadcasts the change and tells the extra listener, if one is set.
     */
    private final AudioCacheApi.CacheStatusListener itemStatusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(final String uri, CacheItem.Status status) {
            lastActivityMillis = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }
    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * startSaver also skips it when currentFilename is empty or that save is already in flight.
     */
    private void saveCurrentIfDue() {
        if (hasPendingSave()) {
            startSaver(currentFilename, cache);
        }
    }


    /**
     * Writes a boolean flag under the filename with a notfound_ prefix in the app-private
     * preferences file for this service. apply commits asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as a completed save
     * counts as saved.
     */
    private boolean hasPendingSave() {
        return lastActivityMillis > lastIdleMillis;
    }

    /**
     * The map is registered under the name it is saved as before the saver starts. Example: with a
     * being saved, another request for a is ignored, but a request for b starts and replaces
     * savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The builder is ongoing, alerts only once and shows no time, so frequent progress updates
     * stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Methods that are visible only within the same app.

    void saveCache(String filename) {
        // Saves the current map under the given name, even if another map was registered under it.
        // startSaver replaces that registration.
        startSaver(filename, cache);
    }

    /**
     * Makes the map for filename current. Example with merge set: the current map holds item A and
     * the registered map holds item B, so the registered map absorbs A and becomes current. A name
     * that is not in memory instead gets a new empty map and a load, and the current items are not
     * carried over.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap selected = getCache(filename);
        if (selected == null) {
            // Not in memory: create an empty cache and load it from storage.
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cache.statusListener = itemStatusListener;
            registerCache(filename, cache);
            // The loader reports back asynchronously through a local broadcast, so currentFilename
            // is already set below when the LOADED result is checked against it.
            loadCache(filename);
        }
        else {
            // Update old ones.
            selected.deleteListener = cacheListener;
            selected.statusListener = itemStatusListener;
            if (merge && cache != null && selected != cache) {
                selected.mergeFrom(cache);
            }
            cache = selected;
        }
        currentFilename = filename;
    }

    void loadCache(String filename) {
        // Only one load is tracked. A repeat request for the name in flight is dropped, and a
        // request for another name replaces loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Each broadcast helper sends an app-local intent in the DEFAULT category and puts the URI and
     * path in the same extras the downloader uses.
     */
    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI", uri);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI", uri);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI", url);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, and the URI goes in the FILE extra.
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.STATUS", status.name());
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra and no message.
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.ERROR_MESSAGE", message);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI", uri);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("br.veldato.CantoCodornaDeNordeste.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use and dropped again whenever a removal empties it.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    /**
     * Safe with a null URL or a missing set, and in both cases returns false.
     */
    boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    // Public API methods.

    public AudioCacheService() {
        // Field initializers run after super(), so cacheListener already exists here. The map is
        // usable before onCreate, which attaches its status listener.
        super();

        cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    }


    public String getCurrentPath() {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public boolean downloadDefault(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a stored file still exists, or when a
     * download starts. It returns false for a null map or URI, or when there is no connectivity,
     * and in those cases the foreground count is restored.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL returns before the count is raised, so a repeat request never leaves an
        // extra hold.
        if (isPending(uri))
            return true;
        // This runs before the checks below, so every call past the pending check raises
        // foregroundCount; the calls that start no download lower it again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        if (cache != null && uri != null && uri.length() > 0) {
            // An entry that is stored but whose file is missing falls through and is downloaded
            // again. With overwrite set, the stored check is skipped entirely.
            if (!overwrite && cache.isStored(uri)) {
                String file = cache.getPath(uri);
                File theFile = new File(file);
                if (theFile.exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, file);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored, and a directory that already exists is fine.
                new File(cache.getDirectory()).mkdirs();
                // The temporary path is recorded in the map before the request, so the TO_PATH
                // extra below reads that recorded path.
                String path = cache.getTempPath(uri);
                cache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI", uri);
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY", autoplay);
                // The request is tagged with the current cache file, so its results can be matched
                // to this map after another file is selected.
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false, whatever was passed in. The argument
                // here only decides whether the stored-file check runs.
                intent.putExtra("br.veldato.CantoCodornaDeNordeste.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                // Exclude HTML.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("br.veldato.CantoCodornaDeNordeste.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URL becomes pending after startService. Results come back as later
                // broadcasts, so it is in the set before any of them is handled.
                addPendingUrl(uri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    public boolean hasEntry(String uri) {
        if (cache != null)
            return cache.hasEntry(uri);
        else
            return false;
    }

    /**
     * Returns true whenever the entry is stored and connectivity is present, even when the path is
     * empty and nothing is done. Otherwise it returns false without touching the map.
     */
    public boolean deleteCache(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() &&
                cache.isStored(uri)) {
            // Only if stored, the deletion process will proceed. Then, upon completion, a broadcast
            // will notify the activity.
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final AudioCacheMap itemCache = cache;
                    // The outcome is reported by broadcast from the callback and not by the return
                    // value.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The callback runs later, maybe after onDestroy or a change of
                                // cache, so it updates the map that held the item.
                                itemCache.setPinned(uri, false);
                                itemCache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                // Unable to delete resource.
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    // The file is already gone, so the item is only unpinned and marked READY,
                    // with no DELETED broadcast.
                    cache.setPinned(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Without a map this returns CacheItem.empty() and not null.
     */
    public CacheItem getCacheItem(String uri) {
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    public boolean isStored(String uri) {
        if (cache != null)
            return cache.isStored(uri);
        else
            return false;
    }

    /**
     * This and the setters below change only the current map and do nothing when it is null.
     */
    public void setPinned(String uri, boolean pinned) {
        if (cache != null)
            cache.setPinned(uri, pinned);
    }

    public void setStatus(String uri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    public String getCachePath(String uri) {
        if (cache != null)
            return cache.getPath(uri);
        else
            return "";
    }

    public String getStoragePath(String uri) {
        if (cache != null)
            return cache.getStoragePath(uri);
        else
            return "";
    }

    public void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressWithStatus(uri, progress, status);
    }

}
