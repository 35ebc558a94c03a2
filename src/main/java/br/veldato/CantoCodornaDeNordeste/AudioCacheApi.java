package br.veldato.CantoCodornaDeNordeste;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService (through ServiceBinder) makes on the cache.
 */
public interface AudioCacheApi {

    /**
     * Told of each change of an entry's status.
     */
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    String getCurrentPath();

    boolean downloadDefault(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean hasEntry(String uri);

    boolean deleteCache(String uri);

    CacheItem getCacheItem(String uri);

    boolean isStored(String uri);

    void setPinned(String uri, boolean pinned);

    void setStatus(String uri, CacheItem.Status status);

    String getCachePath(String uri);

    String getStoragePath(String uri);

    void setProgress(String uri, int progress);

    void setProgressWithStatus(String uri, int progress, CacheItem.Status status);
}
