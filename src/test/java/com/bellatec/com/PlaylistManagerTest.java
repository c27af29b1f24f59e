/*
 * Drives Audio530059_PlaylistManager through its LOAD, SAVE, EXPAND and CANCEL intents. run builds
 * a fresh service for each request, calls onHandleIntent on the test thread, then idles the main
 * looper so the queued local broadcasts reach the recorder. State shared across requests is the
 * manager's current playlist, AudioService.playlist, the saved files and the status stored in
 * shared preferences. setUp clears all but the files through resetStatics before registering the
 * recorder. The assertions compare action suffixes and the STATUS extra of the broadcasts.
 */
package com.bellatec.com;

import static com.bellatec.com.TestSupport.actions;
import static com.bellatec.com.TestSupport.context;
import static com.bellatec.com.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Also names the status preferences file once its trailing dot is dropped, as the status test
     * does.
     */
    private static final String PREFIX = "com.bellatec.com.Audio530059.PlaylistManager.";
    private static final String EXTRA = "com.bellatec.com.PlaylistManager.extra.";
    private static final String RAW = "android.resource://com.bellatec.com/raw/";
    private final ContextWrapper app = (ContextWrapper) context();
    private List<Intent> broadcasts;

    @Before
    public void setUp()
    {
        // Must come before record, because it drops the broadcast manager instance and record then
        // registers with the fresh one.
        TestSupport.resetStatics();
        broadcasts = TestSupport.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private ServiceController<Audio530059_PlaylistManager> run(Intent intent)
    {
        // Calling onHandleIntent directly keeps the work on the test thread. idle() then delivers
        // the broadcasts it queued.
        ServiceController<Audio530059_PlaylistManager> controller = Robolectric.buildService(Audio530059_PlaylistManager.class).create();
        controller.get().onHandleIntent(intent);
        idle();
        return controller;
    }

    private static Intent expandIntent(String fileName)
    {
        // Expands the current playlist with the app's sound arrays and, because of the last extra,
        // also saves the result under fileName.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlistOf(String... files)
    {
        // Passes the same array as files, titles, descriptions and types, so each title equals its
        // file. The playlist's id is "p".
        return new Playlist.PlaylistExpander("p", "f").expand(files, files, files, files).build();
    }

    private String lastStatus()
    {
        // Status of the most recent broadcast; a test must have produced at least one.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandAppendsNewSoundsSavesThemAndLoadGivesThemBack()
    {
        Playlist source = playlistOf(RAW + "high_tone", "x");
        Audio530059_PlaylistManager.setCurrentPlaylist(source);
        run(expandIntent("list"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = Audio530059_PlaylistManager.getCurrentPlaylist();
        // high_tone is already in the source, so only the other two sounds are appended, after the
        // existing entries.
        assertEquals(Arrays.asList(RAW + "high_tone", "x", RAW + "low_tone", RAW + "double_beep"), expanded.files);
        assertEquals(Arrays.asList(RAW + "high_tone", "x", "Low tone", "Double beep"), expanded.titles);
        // The source keeps its two entries: expansion builds a new playlist rather than changing
        // the one it was given.
        assertEquals(2, source.files.size());
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audio530059_PlaylistManager.readStatus(app));

        // Cleared so that whatever LOAD yields must come from the file saved by the expansion
        // above.
        Audio530059_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
        Playlist loaded = Audio530059_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.files, loaded.files);
        assertEquals(expanded.descriptions, loaded.descriptions);
        // The playlist id survives the save and load and is sent with the LOADED broadcast.
        assertEquals("p", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audio530059_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws IOException
    {
        Audio530059_PlaylistManager.setCurrentPlaylist(playlistOf("a"));
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // Backdating the file by 60000 ms exceeds the 1000 ms maximum age on the next load, so it
        // is reported STALE.
        app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 60000);
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals("STALE", lastStatus());
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals("NOT_FOUND", lastStatus());
        // Mode 0 is MODE_PRIVATE. These bytes are not a saved playlist, so loading them ends in
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("bad", 0))
        {
            out.write(new byte[] {0, 9, 'x'});
        }
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad"));
        assertEquals("ERROR_LOADING", lastStatus());
        // An empty file name is sent as ERROR rather than PLAYLIST_NOT_LOADED, though its status
        // is still ERROR_LOADING.
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), actions(broadcasts));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameAreErrors()
    {
        // setUp cleared the current playlist, so there is nothing to expand.
        run(expandIntent("list"));
        assertEquals("ERROR_EXPANDING", lastStatus());
        Audio530059_PlaylistManager.setCurrentPlaylist(playlistOf("a"));
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", lastStatus());
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelled()
    {
        Audio530059_PlaylistManager.setCurrentPlaylist(playlistOf("a"));
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "list"));
        for (Intent job : new Intent[] {new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "list"), expandIntent("list")})
        {
            ServiceController<Audio530059_PlaylistManager> controller = Robolectric.buildService(Audio530059_PlaylistManager.class).create();
            // The CANCEL arrives through onStartCommand before the job is handled, and the job
            // then ends as cancelled with an ERROR broadcast instead of its usual result.
            controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
            controller.get().onHandleIntent(job);
            idle();
        }
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), actions(broadcasts));
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesReadWhatTheServiceStored()
    {
        // commit() writes synchronously, so the status queries below already see EXPANDING.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio530059_PlaylistManager.isExpanding(app) && Audio530059_PlaylistManager.isLoadingOrExpanding(app) && Audio530059_PlaylistManager.isSavingOrExpanding(app));
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "none"));
        // The LOAD of a missing file replaces the stored status with NOT_FOUND, and none of the
        // three queries matches it.
        assertFalse(Audio530059_PlaylistManager.isExpanding(app) || Audio530059_PlaylistManager.isLoadingOrExpanding(app) || Audio530059_PlaylistManager.isSavingOrExpanding(app));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio530059_PlaylistManager.readStatus(app));
    }
}
