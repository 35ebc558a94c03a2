/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * Each step records a LoadStatus in a volatile field and in a private SharedPreferences file, so
 * other components can poll it through readStatus and the isX helpers without a service instance.
 * Results go out as LocalBroadcastManager broadcasts. A successful load or expansion replaces the
 * static currentPlaylist, which later saves and expansions read. Cancel intents are caught in
 * onStartCommand, which marks the pending cache or expander as cancelled; onHandleIntent checks
 * those flags after the work returns. onCreate must run before any broadcast, because it sets
 * broadcastManager.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585655138_860375c6d2_PlaylistManager extends IntentService {

    /**
     * The state of the load operation.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * The cache in the current pending operation.
     */
    private volatile Playlist.PlaylistCache pendingCache;

    /**
     * The expander during the current expanding operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the current operation was cancelled.
     */
    private volatile boolean cancelled;

    /** @see LocalBroadcastManager */
    private LocalBroadcastManager broadcastManager;

    /** Name of the SharedPreferences file holding the status. */
    private static final String PREFERENCES_NAME = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager";

    /**
     * Built by createLoadIntent. It carries a filename and an age limit that loadPlaylist applies
     * to the cache timestamp.
     */
    private static final String ACTION_LOAD = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.action.LOAD";

    /**
     * Saves currentPlaylist to the file named in EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.action.SAVE";

    /** Expand the current playlist with tracks from resource arrays. */
    private static final String ACTION_EXPAND = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.action.EXPAND";

    /**
     * Acted on in onStartCommand on the main thread, so it can reach work already running on the
     * worker thread. onHandleIntent ignores it when it is later dequeued.
     */
    private static final String ACTION_CANCEL = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action: playlist not loaded.
     * @see LocalBroadcastManager
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: playlist loaded.
     * @see LocalBroadcastManager
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: playlist expanded.
     * @see LocalBroadcastManager
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: playlist saved.
     * @see LocalBroadcastManager
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: error.
     * @see LocalBroadcastManager
     */
    private static final String BROADCAST_ERROR = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.broadcast.ERROR";

    /**
     * Keys used both on request intents and on result broadcasts. FILENAME, PLAYLIST_ID and STATUS
     * are the ones that listeners receive.
     */
    private static final String EXTRA_FILENAME = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.STATUS";
    /**
     * The four resource ids name parallel string arrays, read with Resources.getStringArray during
     * expansion. A missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1585655138_860375c6d2_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles intents
        // strictly in arrival order.
        super("Audioplayer_1585655138_860375c6d2_PlaylistManager");
    }

    /** Create an intent for loading a playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585655138_860375c6d2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 overrides onHandleIntent's one-day default, and loadPlaylist treats any
        // maxAge <= 0 as accepting a cache of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load a playlist from a cache file, if there is one. */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can mark this
        // cache CANCELLED while load is still running on the worker thread.
        pendingCache = new Playlist.PlaylistCache();
        if (pendingCache != null) {
            try {
                // The time is taken before loading, so the time the load takes is not counted in
                // the cache age.
                long now = System.currentTimeMillis();
                pendingCache.load(this, filename);
                // If the cache ends cancelled without throwing, no status is set here and the
                // caller reports the cancel. FAILED without throwing is a loading error.
                if (!pendingCache.isCancelled() && pendingCache.state != Playlist.PlaylistCache.CacheState.FAILED) {
                    long cacheAge = now - pendingCache.timestamp;
                    // Example: with maxAge of 86,400,000 ms (one day) and a timestamp two hours
                    // old, cacheAge is 7,200,000, which is within the limit, so the cache is
                    // FRESH. A timestamp in the future gives a negative age, which counts as
                    // STALE.
                    if (maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge)) {
                        playlist = new Playlist(pendingCache, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before the caller stores it in
                        // currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (pendingCache.state == Playlist.PlaylistCache.CacheState.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to tell a missing cache from a read failure. The null return leads the caller to
                // send NOT_LOADED carrying NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        LoadStatus status = LoadStatus.UNKNOWN;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Falls back to UNKNOWN when the key is absent. A stored name that matches no
            // LoadStatus constant makes valueOf throw IllegalArgumentException.
            status = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Get the prefix of the keys in SharedPreferences used by the PlaylistManager class. */
    public static String getKeyPrefix() {
        // Equals PREFERENCES_NAME followed by a dot.
        return "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.";
    }

    /** The playlist most recently loaded or expanded. */
    private static Playlist currentPlaylist;

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so a value set here survives across service instances and is read
        // by later SAVE and EXPAND requests.
        currentPlaylist = playlist;
    }

    /** Save an existing playlist to a cache file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The cache being written replaces pendingCache, and onDestroy leaves it alone while
            // status is SAVING, so shutdown does not cancel a write in progress.
            pendingCache = new Playlist.PlaylistCache(playlist);
            try {
                pendingCache.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Set the load status. */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // The field supplies EXTRA_STATUS in broadcasts. The preference supplies readStatus for
        // callers outside the service.
        saveStatus("STATUS", status);
    }

    /** Broadcast that the playlist was saved. */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Save the load status in SharedPreferences. */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read back as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /** Broadcast that there was an error. */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before the call, such as NOT_FOUND or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted preference, not the volatile field, so they work from
        // any ContextWrapper.
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so no intent can be handled before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED on shutdown. A save is skipped so its file
        // write can finish.
        if (status != LoadStatus.SAVING
                && pendingCache != null
                && (pendingCache.state == Playlist.PlaylistCache.CacheState.PENDING
                        || pendingCache.state == Playlist.PlaylistCache.CacheState.RUNNING)) {
            pendingCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            // Stops expansion that is pending or running, so onHandleIntent can report
            // CANCELLED_EXPANDING.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request as
                // soon as the worker starts it.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before success, so a playlist loaded while a cancel
                    // arrived is discarded and never becomes currentPlaylist.
                    if (cancelled
                            || (pendingCache != null && pendingCache.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        completeIntent.putExtra(EXTRA_FILENAME, filename);
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(completeIntent);
                    } else {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completeIntent.putExtra(EXTRA_STATUS, status.name());
                        completeIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(completeIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here as well makes it visible
                // before the filename is read.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Taking a snapshot keeps the whole expansion, and the ids in its error
                // broadcasts, tied to one playlist even if currentPlaylist is replaced meanwhile.
                final Playlist startPlaylist = currentPlaylist;
                if (startPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String startId = startPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist would then report
                    // ERROR_SAVING after a successful expansion.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // A cancel that arrived earlier skips building altogether. The final `else if
                    // (!cancelled)` then avoids sending a second error.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startPlaylist.id);
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(startPlaylist.id,
                                    startPlaylist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = startPlaylist.description;
                            expander.artwork = startPlaylist.artwork;
                            expander.author = startPlaylist.author;
                            expander.category = startPlaylist.category;
                            // The result is built from startPlaylist's id, title and metadata plus
                            // tracks from the four parallel resource arrays.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after build, so a cancel during addTracks discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(completeIntent);
                        // The save runs after the EXPANDED broadcast, so listeners learn of the
                        // new playlist before the file write finishes.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, startId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued.
            // Cancelling here reaches the request in progress instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pendingCache != null) {
                    pendingCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which quits the IntentService looper, so
                // requests still queued are dropped.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
