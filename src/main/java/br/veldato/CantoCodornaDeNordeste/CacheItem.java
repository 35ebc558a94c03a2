package br.veldato.CantoCodornaDeNordeste;

/**
 * One entry of an AudioCacheMap: the file that an audio URL is cached in and its state.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The file of the entry, "" when it has none. */
    public String path = "";

    /** A pinned entry is never removed by the map to make room. */
    public boolean pinned;

    public Status status = Status.READY;

    public int progress;

    /** The entry that stands for a URL the cache does not know. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
