/*
 * Drives the playlist manager intent service under Robolectric and checks, for the save, load,
 * expand and cancel actions, both the local broadcast it sends and the status it stores in shared
 * preferences. Each test sends intents through run, which creates the service, handles one intent,
 * destroys it and then idles the main looper so that queued local broadcasts reach the receiver
 * registered in setUp. The manager's current playlist and AudioService.playlist are static state
 * shared across tests, so setUp clears both, and tests compare them by identity after a load or
 * expand.
 */
package br.veldato.CantoCodornaDeNordeste;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every action and broadcast name: action builds names as P + "action." + name, and
     * setUp listens for P + "broadcast." + name.
     */
    private static final String P = "br.veldato.CantoCodornaDeNordeste.Audioplayer_1585655138_860375c6d2.PlaylistManager.";
    /**
     * Prefix of every extra key the service reads or writes, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String E = "br.veldato.CantoCodornaDeNordeste.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in arrival order; tests read the last one through
     * assertLast, or the first one where a single run sends more than one broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // All five broadcast names are registered, so whichever outcome a run reports, the
        // receiver records it.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // A filter matches an intent only when every category the intent carries is in the filter,
        // so adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Static state outlives a single test, so both the manager's current playlist and the
        // player's playlist are reset before each one.
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        // The broadcast manager is a per-application singleton, so the receiver is removed after
        // each test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * One-track playlist with every metadata field set, so a save and load round trip can compare
     * each field.
     */
    private static Playlist birds() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("birds", "Birds");
        expander.description = "Songs";
        expander.artwork = "birds.png";
        expander.author = "Ana";
        expander.category = "nature";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
    }

    private Intent action(String name) {
        // Explicit intent aimed at the manager class, with an action name under P and no data URI.
        return new Intent(P + "action." + name, null, app, Audioplayer_1585655138_860375c6d2_PlaylistManager.class);
    }

    private Intent expand() {
        // Expand request naming four string-array resources; the expand test expects track i to
        // take element i of the files and types arrays.
        return action("EXPAND").putExtra(E + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(E + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void run(Intent intent) {
        // Runs one intent synchronously through a full service lifecycle; without the looper idle
        // afterwards, the local broadcasts posted to the main thread would not be delivered and
        // broadcasts would stay empty.
        Robolectric.buildIntentService(Audioplayer_1585655138_860375c6d2_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the last broadcast and the status it carries, which is also the stored one. */
    private Intent assertLast(String action, LoadStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast." + action, last.getAction());
        assertEquals(status, Audioplayer_1585655138_860375c6d2_PlaylistManager.readStatus(app));
        // Only some broadcasts carry a STATUS extra; when one does, it must be the enum constant's
        // name.
        if (last.hasExtra(E + "STATUS"))
            assertEquals(status.name(), last.getStringExtra(E + "STATUS"));
        return last;
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() {
        // Save writes the manager's current playlist, so it is set first, then cleared afterwards
        // so the load below can only get it back from the file.
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(birds());
        run(action("SAVE").putExtra(E + "FILENAME", "birds.json"));
        assertEquals("birds.json", assertLast("PLAYLIST_SAVED", LoadStatus.SAVED).getStringExtra(E + "FILENAME"));
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(null);

        // A successful load reports FRESH and publishes the same instance to AudioService.
        run(Audioplayer_1585655138_860375c6d2_PlaylistManager.createLoadIntent(app, "birds.json"));
        assertEquals("birds", assertLast("PLAYLIST_LOADED", LoadStatus.FRESH).getStringExtra(E + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1585655138_860375c6d2_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        // Fields are joined with | so that one assertion checks all five in order.
        assertEquals("Birds|Songs|birds.png|Ana|nature", String.join("|", playlist.title, playlist.description, playlist.artwork, playlist.author, playlist.category));
        Playlist.Track track = playlist.tracks.get(0);
        assertEquals("a.mp3|A|First|audio", String.join("|", track.file, track.title, track.description, track.trackType));
    }

    @Test
    public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws IOException {
        // A name with no file behind it reports NOT_FOUND.
        run(Audioplayer_1585655138_860375c6d2_PlaylistManager.createLoadIntent(app, "none.json"));
        assertLast("PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND);

        new Playlist.PlaylistCache(birds()).save(app, "old.json");
        // Backdates the file by 7,200,000 ms (two hours); with a maximum age of 3,600,000 ms (one
        // hour) the load must report STALE instead of loading it.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 7200000));
        run(action("LOAD").putExtra(E + "FILENAME", "old.json").putExtra(E + "MAX_AGE_MILLISECS", 3600000L));
        assertLast("PLAYLIST_NOT_LOADED", LoadStatus.STALE);

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A lone bracket cannot be parsed as JSON, so this file exists yet fails with
            // ERROR_LOADING rather than NOT_FOUND.
            out.write("[".getBytes(UTF_8));
        }
        run(Audioplayer_1585655138_860375c6d2_PlaylistManager.createLoadIntent(app, "broken.json"));
        assertLast("PLAYLIST_NOT_LOADED", LoadStatus.ERROR_LOADING);

        // An empty filename reports through the ERROR broadcast instead of PLAYLIST_NOT_LOADED,
        // and neither playlist is set afterwards.
        run(action("LOAD").putExtra(E + "FILENAME", ""));
        assertLast("ERROR", LoadStatus.ERROR_LOADING);
        assertNull(Audioplayer_1585655138_860375c6d2_PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void saveNeedsAPlaylistAndAName() {
        // First there is no current playlist, then a playlist but no FILENAME extra; both report
        // ERROR_SAVING and no file is written.
        run(action("SAVE").putExtra(E + "FILENAME", "none.json"));
        assertLast("ERROR", LoadStatus.ERROR_SAVING);
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(birds());
        run(action("SAVE"));
        assertLast("ERROR", LoadStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void expandMakesAPlaylistOfTheArrayTracks() {
        Playlist start = birds();
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(start);
        // With SAVE_AFTER_EXPANDING the run sends more than one broadcast: the first is the expand
        // broadcast, while the stored status ends at SAVED, so assertLast cannot check both.
        run(expand().putExtra(E + "SAVE_AFTER_EXPANDING", true).putExtra(E + "FILENAME", "expanded.json"));
        assertEquals(LoadStatus.SAVED, Audioplayer_1585655138_860375c6d2_PlaylistManager.readStatus(app));
        assertEquals("birds", broadcasts.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audioplayer_1585655138_860375c6d2_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Expanding keeps the current playlist's id and metadata and takes its tracks from the
        // resource arrays, with a track count equal to the files array's length.
        assertEquals("birds|Birds|Songs|birds.png|Ana|nature", String.join("|", expanded.id, expanded.title, expanded.description, expanded.artwork, expanded.author, expanded.category));
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).file);
        assertEquals(types[2], expanded.tracks.get(2).trackType);

        // Loading the file written after expanding restores every expanded track.
        run(Audioplayer_1585655138_860375c6d2_PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals(files.length, Audioplayer_1585655138_860375c6d2_PlaylistManager.getCurrentPlaylist().tracks.size());

        // Without the save flag the last broadcast is the expand one and the status stays
        // EXPANDED; with no current playlist the same request fails with ERROR_EXPANDING.
        run(expand());
        assertLast("PLAYLIST_EXPANDED", LoadStatus.EXPANDED);
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(null);
        run(expand());
        assertLast("ERROR", LoadStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpand() throws IOException {
        new Playlist.PlaylistCache(birds()).save(app, "birds.json");
        Audioplayer_1585655138_860375c6d2_PlaylistManager.setCurrentPlaylist(birds());
        // Two queued jobs, each paired by index with the cancelled status it must end in.
        Intent[] work = {Audioplayer_1585655138_860375c6d2_PlaylistManager.createLoadIntent(app, "birds.json"), expand()};
        LoadStatus[] ends = {LoadStatus.CANCELLED_LOADING, LoadStatus.CANCELLED_EXPANDING};
        for (int i = 0; i < work.length; i++) {
            IntentServiceController<Audioplayer_1585655138_860375c6d2_PlaylistManager> controller =
                    Robolectric.buildIntentService(Audioplayer_1585655138_860375c6d2_PlaylistManager.class, work[i]).create();
            // The cancel arrives through onStartCommand after create but before handleIntent runs
            // the queued job, so that job must end with the matching cancelled status on the ERROR
            // broadcast.
            controller.get().onStartCommand(action("CANCEL"), 0, 1);
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertLast("ERROR", ends[i]);
        }
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        String prefix = Audioplayer_1585655138_860375c6d2_PlaylistManager.getKeyPrefix();
        // The preferences file is named by the key prefix minus its last character, and the status
        // is stored under the bare key STATUS.
        SharedPreferences preferences = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, Audioplayer_1585655138_860375c6d2_PlaylistManager.readStatus(app));
        // Writes each status name straight into preferences: EXPANDING counts for all three
        // helpers, LOADING only for loading-or-expanding, SAVING only for saving-or-expanding.
        preferences.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1585655138_860375c6d2_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1585655138_860375c6d2_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1585655138_860375c6d2_PlaylistManager.isSavingOrExpanding(app));
        preferences.edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audioplayer_1585655138_860375c6d2_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1585655138_860375c6d2_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1585655138_860375c6d2_PlaylistManager.isSavingOrExpanding(app));
        preferences.edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1585655138_860375c6d2_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1585655138_860375c6d2_PlaylistManager.isSavingOrExpanding(app));
    }
}
