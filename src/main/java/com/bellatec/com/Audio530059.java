/*
 * Shows the soundboard list and routes taps and long presses to background services. onCreate
 * registers for playlist and cache broadcasts, binds the cache service and asks the playlist
 * manager to load the saved playlist. The receiver then either expands the built-in sounds, when
 * none was saved, or fills the list. A long press shows a progress dialog and fetches the item's
 * playlist on another thread. That fetch ends in a track-info dialog or a failure toast, whose
 * text passes through the trackInfo fields that onCreateDialog reads.
 */
package com.bellatec.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard: lists the sounds of the playlist, plays one on a tap (a remote one once the
 * audio cache holds it) and shows its track info on a long press.
 */
public class Audio530059 extends Activity
{
    /**
     * Private file the playlist manager loads from at start and saves to after expanding the
     * built-in sounds.
     */
    static final String PLAYLIST_FILE = "soundboard.playlist";
    /**
     * File name handed to the bound cache service as soon as the connection is made.
     */
    static final String CACHE_FILE = "soundboard.cache";

    /**
     * Error text kept by TrackInfoPlaylistListener for error codes -3 and -1.
     */
    String lastBadHtml;
    /**
     * Text of dialog 2: the display helpers set these fields, and onCreateDialog and
     * updateTrackInfoViews copy them into the views.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Set true each time dialog 2 is about to be shown.
     */
    boolean showingTrackInfo;
    private ListView listView;
    private SlidingPanel panel;
    /**
     * View of the current dialog 2; null before onCreateDialog(2) inflates it and again after
     * resetTrackInfoViews.
     */
    private View trackInfoView;

    /**
     * Only actions from the filter built in onCreate arrive here, so the final else handles
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandBuiltInSounds();
            else if ("com.bellatec.com.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) || "com.bellatec.com.AudioCache.broadcast.DOWNLOADED".equals(action))
                startService(new Intent("com.bellatec.com.soundboard.action.URL", null, Audio530059.this, SoundboardService.class)
                        .putExtra("com.bellatec.com.extra.URL", intent.getStringExtra("com.bellatec.com.extra.TO_PATH")));
            else
                showPlaylist();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ((ServiceBinder<AudioCacheService>) binder).getService().setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        listView = findViewById(R.id.list);
        panel = findViewById(R.id.panel);
        // The adapter holds the AudioItems built in showPlaylist, so the position maps straight to
        // one item.
        listView.setOnItemClickListener((parent, view, position, id) -> play((AudioItem) parent.getItemAtPosition(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            AudioItem item = (AudioItem) parent.getItemAtPosition(position);
            // The progress dialog opens before the fetch starts; every outcome of showTrackInfo
            // removes it again.
            showDialog(3);
            new PlaylistFetcher(item.file, new TrackInfoPlaylistListener(this, item)).start();
            // Returning true consumes the long press, so the item's tap listener does not also
            // start playback.
            return true;
        });
        findViewById(R.id.stop).setOnClickListener(view -> {
            startService(new Intent("com.bellatec.com.soundboard.action.STOP", null, this, SoundboardService.class));
            // The panel that play() made visible is hidden again once playback is stopped.
            panel.hide();
        });
        IntentFilter filter = new IntentFilter("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.bellatec.com.Audio530059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.bellatec.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.bellatec.com.AudioCache.broadcast.DOWNLOADED");
        // The cache workers add CATEGORY_DEFAULT to their broadcasts, and an intent only matches a
        // filter that holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's result broadcast
        // cannot arrive before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        startService(Audio530059_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: an empty one is expanded with the built-in sounds and saved.
     */
    private void expandBuiltInSounds()
    {
        // The current playlist is set before the EXPAND request, so the manager adds the resource
        // arrays to this empty playlist; its PLAYLIST_EXPANDED broadcast then reaches
        // showPlaylist.
        Audio530059_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("soundboard", "sounds").build());
        Intent intent = new Intent("com.bellatec.com.Audio530059.PlaylistManager.action.EXPAND", null, this, Audio530059_PlaylistManager.class);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.FILES_RES_ID", R.array.sound_files);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.TITLES_RES_ID", R.array.sound_titles);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.sound_descriptions);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.sound_track_types);
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saving the expanded playlist lets the next start load it instead of expanding again.
        intent.putExtra("com.bellatec.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist()
    {
        Playlist playlist = Audio530059_PlaylistManager.getCurrentPlaylist();
        List<AudioItem> items = new ArrayList<>();
        // Expects titles and descriptions to be at least as long as files; i becomes the item's
        // index, later sent as TRACK_INDEX.
        for (int i = 0; i < playlist.files.size(); i++)
            items.add(new AudioItem(i, playlist.files.get(i), playlist.titles.get(i), playlist.descriptions.get(i)));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    /**
     * A remote sound is downloaded into the cache first; its DOWNLOADED or ALREADY_IN_CACHE
     * broadcast then plays the cached file.
     */
    private void play(AudioItem item)
    {
        // An HTTP file goes to the cache first; any other file is played by its playlist index.
        if (PlaylistFetcher.isHttp(item.file))
            startService(new Intent("com.bellatec.com.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
                    .putExtra("com.bellatec.com.extra.FROM_URI", item.file));
        else
            startService(new Intent("com.bellatec.com.soundboard.action.PLAY", null, this, SoundboardService.class)
                    .putExtra("com.bellatec.com.extra.TRACK_INDEX", item.index));
        // The panel with the stop button is shown on both paths.
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the fetcher's thread; the dialogs are shown on the UI thread.
     */
    void showTrackInfo(AudioItem item, PlaylistResult result)
    {
        // A result without URLs gives dialog 2 with only the title and description.
        if (result.urls.isEmpty())
        {
            runOnUiThread(new TitleAndDescriptionDisplay(this, item));
            return;
        }
        try
        {
            // Only the first URL is read, on the fetcher's thread; any RuntimeException from
            // reading turns into the failure toast.
            TrackInfo info = TrackInfo.read(this, result.urls.get(0));
            runOnUiThread(() -> new TrackInfoDisplay(this, item).onTrackInfo(info));
        }
        catch (RuntimeException runtimeexception)
        {
            runOnUiThread(new TrackInfoFailureToast(this));
        }
    }

    void resetTrackInfoState()
    {
        // Empty strings, not null, so dialog 2 shows blank fields for anything not set later.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void updateTrackInfoViews()
    {
        // Called before any dialog 2 exists and after resetTrackInfoViews, so a null view means
        // there is nothing to fill.
        if (trackInfoView != null)
        {
            ((TextView) trackInfoView.findViewById(R.id.artist)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast)).setText(trackInfoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description)).setText(trackInfoDescription);
        }
    }

    /**
     * Drops dialog 2, so the next showDialog(2) builds it from the fields.
     */
    void resetTrackInfoViews()
    {
        // The title is only applied when onCreateDialog builds the dialog, so the cached dialog 2
        // must be dropped for a new item's title to appear.
        removeDialog(2);
        trackInfoView = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // A fresh view is inflated each time, and updateTrackInfoViews fills it from the
            // fields before the dialog is built.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            updateTrackInfoViews();
            return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3)
        {
            // Dialog 3 is the indeterminate wait shown during the long-press fetch.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any id other than 2 and 3 goes to the platform's default handling.
        return super.onCreateDialog(id);
    }

    /**
     * Listener for one item's playlist request; a result shows that item's track info.
     */
    static final class TrackInfoPlaylistListener
        implements PlaylistFetcher.PlaylistListener
    {

        TrackInfoPlaylistListener(Audio530059 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public void onPlaylistError(String text, int code)
        {
            // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
            if (code != -3 && code != -1)
            {
                return;
            } else
            {
                owner.lastBadHtml = text;
                return;
            }
        }

        @Override
        public void onPlaylistResult(PlaylistResult result)
        {
            // Runs on the fetcher's thread; showTrackInfo moves the UI work onto the UI thread.
            owner.showTrackInfo(item, result);
        }

        final Audio530059 owner;
        final AudioItem item;
    }

    /**
     * Fills the track-info fields for one item and swaps dialog 3 for dialog 2.
     */
    static final class TrackInfoDisplay
        implements TrackInfoCallback
    {

        TrackInfoDisplay(Audio530059 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog goes first, so it never stays open behind dialog 2.
            owner.removeDialog(3);
            // State is reset first, so no field from an earlier item survives into this one.
            owner.resetTrackInfoState();
            owner.trackInfoTitle = item.title;
            // A null result gives empty artist, album and year rather than null.
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // This fills the old view, which resetTrackInfoViews drops next; onCreateDialog(2)
            // fills the new view from the same fields.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.resetTrackInfoViews();
            // Because dialog 2 was removed, this builds a new dialog titled with item.title.
            owner.showDialog(2);
        }

        final Audio530059 owner;
        final AudioItem item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; every other field is empty.
     */
    static final class TitleAndDescriptionDisplay
        implements Runnable
    {

        TitleAndDescriptionDisplay(Audio530059 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public void run()
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            // Views are dropped before the fields are set, so the updateTrackInfoViews call below
            // finds a null view, and onCreateDialog fills the new one.
            owner.resetTrackInfoViews();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final Audio530059 owner;
        final AudioItem item;
    }

    /**
     * Dismisses dialog 3 and reports the failure in a toast.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {

        TrackInfoFailureToast(Audio530059 activity)
        {
            owner = activity;
        }

        @Override
        public void run()
        {
            // The progress dialog is removed before the toast, so the wait does not outlive the
            // failure.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio530059 owner;
    }
}
