package br.veldato.CantoCodornaDeNordeste;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file: audio URLs with the files they are cached in. It holds at most
 * its capacity of entries; past it the least recently used entry that is neither pinned nor
 * downloading is removed and its file deleted, which the DeleteListener is told of.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String uri, String file, boolean result);
    }

    /** The shared map of a service that has not made its own yet. */
    static final AudioCacheMap defaultCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /** The folder of the cached files in the app's storage. AudioCacheService sets it. */
    static String storageDirectory = "";

    DeleteListener deleteListener;
    AudioCacheApi.CacheStatusListener statusListener;
    private final int capacity;
    // Access order: the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasEntry(String uri) {
        return entries.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = entries.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** Whether the entry's file has been downloaded and is there. */
    synchronized boolean isStored(String uri) {
        CacheItem item = entries.get(uri);
        return item != null && item.path.length() > 0
                && (item.status == CacheItem.Status.READY || item.status == CacheItem.Status.DOWNLOADED)
                && new File(item.path).exists();
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /** Where a download of the URL goes: a file in the directory named after the URL. */
    String getTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (name != null ? "-" + name : "")).getPath();
    }

    /** The path of the stored file, "" when none is stored. */
    synchronized String getStoragePath(String uri) {
        return isStored(uri) ? getPath(uri) : "";
    }

    String getDirectory() {
        return storageDirectory;
    }

    synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Takes in the entries of another map; they replace entries of the same URL. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Copies, so that a change here does not reach the other map.
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                CacheItem from = entry.getValue(), to = new CacheItem();
                to.path = from.path;
                to.pinned = from.pinned;
                to.status = from.status;
                to.progress = from.progress;
                entries.put(entry.getKey(), to);
            }
        }
        trim(null);
    }

    /** The entry of the URL, made when there is none. */
    private CacheItem item(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            entries.put(uri, item);
            trim(uri);
        }
        return item;
    }

    /** Removes the least recently used entries past the capacity, but for the one named keep. */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        while (entries.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (entry.getKey().equals(keep) || item.pinned || item.status == CacheItem.Status.QUEUED
                    || item.status == CacheItem.Status.DOWNLOADING)
                continue;
            iterator.remove();
            File file = new File(item.path);
            if (item.path.length() > 0 && file.exists()) {
                boolean result = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleteResult(entry.getKey(), item.path, result);
            }
        }
    }

    /** Reads the map that save wrote to the app file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (InputStream in = context.openFileInput(filename)) {
            new DataInputStream(in).readFully(bytes);
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("uri"));
                item.path = object.getString("path");
                item.pinned = object.getBoolean("pinned");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    /** Writes the entries, least recently used first, to the app file. */
    synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("pinned", item.pinned).put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
