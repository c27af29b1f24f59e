/*
 * Runs as an IntentService that loads, expands and saves one playlist on a worker thread and
 * reports each outcome as a local broadcast. Each LOAD, EXPAND or SAVE request moves a status that
 * is held in a field and also persisted in shared preferences, so the static helpers can query
 * progress without a reference to the service. A successful load or expansion replaces a static
 * current playlist, which later EXPAND and SAVE requests act on, and hands the playlist to
 * AudioService. A CANCEL request is acted on in onStartCommand on the main thread, marking the
 * loader and expander cancelled so the worker's checks turn the outcome into a cancelled status.
 */
package com.bellatec.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.bellatec.com.Playlist.PlaylistExpander;
import com.bellatec.com.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530059_PlaylistManager extends IntentService
{

    /**
     * The name passed to super names the IntentService worker thread; status starts as UNKNOWN
     * until the first request sets it.
     */
    public Audio530059_PlaylistManager()
    {
        super("Audio530059_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a maximum age of 0, so the file is accepted however old it is,
     * unlike a LOAD intent without that extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.bellatec.com.Audio530059.PlaylistManager.action.LOAD", null, context, Audio530059_PlaylistManager.class);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status (NOT_FOUND, STALE or
     * ERROR_LOADING). A fresh PlaylistFile replaces playlistLoader each call, so onStartCommand
     * and onDestroy can cancel the load in progress.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        playlistLoader = new PlaylistFile();
        PlaylistFile loader = playlistLoader;
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before reading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A playlist is built only when the loader is neither cancelled nor failed.
                // Otherwise null is returned and the status stays unchanged.
                if (!playlistLoader.isCancelled() && playlistLoader.state != PlaylistFile.PlaylistFileState.FAILED)
                {
                    // Example: with the one-day default of 86,400,000 ms, a file modified 25 hours
                    // earlier gives age 90,000,000, which is over the limit and yields STALE. A
                    // negative age, from a modification time later than now, is also STALE.
                    long age = now - playlistLoader.lastModified;
                    // a non-positive maximum age disables the staleness check
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the two catches; the normal paths have already returned.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, giving UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.bellatec.com.Audio530059.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use the
     * shorter com.bellatec.com.PlaylistManager.extra prefix.
     */
    public static String getPrefix()
    {
        return "com.bellatec.com.Audio530059.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request reads; the field is static, so it
     * outlives any one service instance in the process.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise it goes straight to
     * ERROR_SAVING and an error broadcast. On success it ends in SAVED and a PLAYLIST_SAVED
     * broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistFile(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                PlaylistFile writer = playlistLoader;
                // The writer's state records the write's progress: RUNNING while writing, then
                // FINISHED or FAILED.
                writer.state = PlaylistFile.PlaylistFileState.RUNNING;
                DataOutputStream dataoutputstream = null;
                try
                {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    writer.write(dataoutputstream);
                    writer.state = PlaylistFile.PlaylistFileState.FINISHED;
                }
                catch (IOException ioexception)
                {
                    writer.state = PlaylistFile.PlaylistFileState.FAILED;
                    // Rethrown so the outer catch skips the SAVED status and broadcast.
                    throw ioexception;
                }
                finally
                {
                    // The stream is flushed and closed even after a failed write, and closed even
                    // after a failed flush. An IOException from flush or close also reaches the
                    // outer catch.
                    if (dataoutputstream != null)
                    {
                        try
                        {
                            dataoutputstream.flush();
                        }
                        finally
                        {
                            dataoutputstream.close();
                        }
                    }
                }
                // Only reached once the write, flush and close have all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        // Reached for a rejected argument or after any IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and persists it under STATUS; commit writes synchronously, so a
     * readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.bellatec.com.Audio530059.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status as it stands now, so callers set the error or cancelled
     * status first, then call this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.bellatec.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, not the field, so they work from any
     * ContextWrapper in the app.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING; every other status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.LOADING)
        {
            if (playliststatus != PlaylistStatus.EXPANDING)
                return false;
        }
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.SAVING)
        {
            if (playliststatus != PlaylistStatus.EXPANDING)
                return false;
        }
        return true;
    }

    /**
     * The broadcast manager must exist before any request is handled, because every branch of
     * onHandleIntent broadcasts through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still PENDING or RUNNING is marked CANCELLED unless the status is SAVING, so a
        // save under way keeps its writer's state.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == PlaylistFile.PlaylistFileState.PENDING || playlistLoader.state == PlaylistFile.PlaylistFileState.RUNNING))
            playlistLoader.state = PlaylistFile.PlaylistFileState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Requests run one at a time on the worker thread; each ends in one broadcast (LOADED,
     * NOT_LOADED, EXPANDED, SAVED or ERROR), with EXPAND followed by a save when that is
     * requested.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.bellatec.com.Audio530059.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.bellatec.com.PlaylistManager.extra.FILENAME");
            // A missing extra gives one day.
            long maxAgeMillis = intent.getLongExtra("com.bellatec.com.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
            if (fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so even a loaded playlist is
                // discarded once the service, loader or expander has been cancelled.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null)
                {
                    // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.bellatec.com.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The loaded playlist becomes current only on this success path, so a failed load
                // keeps the previous one.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.bellatec.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
        } else
        if ("com.bellatec.com.Audio530059.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the current playlist, so a LOAD or setCurrentPlaylist must come
            // first.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each of the four extras must name a string-array resource, because all four are
            // passed to getStringArray; 0 is only the fallback when the extra is absent.
            int filesResId = intent.getIntExtra("com.bellatec.com.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bellatec.com.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bellatec.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bellatec.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.bellatec.com.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null file name also passes this test; savePlaylist then rejects it and the request
            // ends in ERROR_SAVING.
            if (!"".equals(fileName) && intent.getBooleanExtra("com.bellatec.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            Playlist playlist = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else
            if (source != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    playlistExpander = new PlaylistExpander(source.id, source.folder);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        PlaylistExpander expander = playlistExpander;
                        // The expander starts from the source playlist's existing lists, and
                        // expand adds the resource arrays to them before build creates the new
                        // playlist.
                        expander.titles = source.titles;
                        expander.descriptions = source.descriptions;
                        expander.files = source.files;
                        expander.trackTypes = source.trackTypes;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a CANCEL that arrives mid-expansion gives
            // CANCELLED_EXPANDING even if a playlist was built.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, so the added sounds can be played.
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                expandedIntent.putExtra("com.bellatec.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // The save follows the PLAYLIST_EXPANDED broadcast, so the status goes EXPANDED,
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, fileName);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else
        if ("com.bellatec.com.Audio530059.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.bellatec.com.PlaylistManager.extra.FILENAME"));
            return;
        }
        // the CANCEL action is handled in onStartCommand
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.bellatec.com.Audio530059.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag is never cleared, so for the rest of this instance every later LOAD or
            // EXPAND ends in a cancelled status.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistFile.PlaylistFileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by super; in onHandleIntent it matches no action and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * The volatile fields are written on one thread and read on another: the worker sets the
     * loader, expander and status, while onStartCommand and onDestroy read them on the main
     * thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistFile playlistLoader;
    private volatile PlaylistStatus status;
    /**
     * Shared by every instance in the process and kept after the service is destroyed, so a new
     * instance expands or saves the playlist a previous one loaded.
     */
    private static Playlist currentPlaylist;
}
