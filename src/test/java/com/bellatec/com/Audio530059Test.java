/*
 * Robolectric tests of the Audio530059 activity, driven as a user would: launching from the
 * launcher intent, tapping and long-pressing list rows, and pressing stop. The activity binds to a
 * real AudioCacheService built in setUp, and the services it starts are read back from the shadow
 * application. Playlist jobs are run by hand through runStartedServices, while play, stop,
 * download and URL requests are checked only by action and extras. Track info tests poll with
 * waitFor because the dialog or toast shows up only after the long press has returned.
 */
package com.bellatec.com;

import static com.bellatec.com.TestSupport.context;
import static com.bellatec.com.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio530059Test
{
    private final Application app = (Application) context();
    private AudioCacheService cacheService;

    @Before
    public void setUp()
    {
        // The activity's cache file name goes to TestSupport.resetStatics before each test builds
        // anything.
        TestSupport.resetStatics(Audio530059.CACHE_FILE);
        // bindService for AudioCacheService is answered with this instance's binder, so the
        // activity talks to cacheService, which the currentFile check in the first test relies on.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private Audio530059 launch()
    {
        // Launching through the package's launcher intent also checks that Audio530059 is the
        // launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Audio530059.class.getName(), launcher.getComponent().getClassName());
        // setup drives create, start and resume, and after that any playlist jobs the activity
        // queued are run.
        ActivityController<Audio530059> controller = Robolectric.buildActivity(Audio530059.class, launcher).setup();
        runStartedServices();
        return controller.get();
    }

    /**
     * Runs each playlist job that was started, as Android would; other intents are dropped.
     */
    private void runStartedServices()
    {
        ShadowApplication shadow = shadowOf(app);
        idle();
        // Each started intent is taken once. Only playlist manager intents run, each on a fresh
        // manager instance, and idle() runs between them.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; idle())
        {
            if (intent.getComponent().getClassName().equals(Audio530059_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio530059_PlaylistManager.class).create().get().onHandleIntent(intent);
        }
    }

    /**
     * Adds ';' after each adapter item, so three rows read "a;b;c;".
     */
    private static String titles(Audio530059 activity)
    {
        ListView list = activity.findViewById(R.id.list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            text.append(list.getAdapter().getItem(i)).append(';');
        return text.toString();
    }

    @Test
    public void launcherStartShowsBuiltInSoundsThenTheSavedPlaylist()
    {
        // A fresh start shows the three built-in sounds, sets the cache file and writes the
        // playlist file.
        Audio530059 first = launch();
        assertEquals("Low tone;High tone;Double beep;", titles(first));
        assertEquals(Audio530059.CACHE_FILE, cacheService.currentFile);
        assertTrue(app.getFileStreamPath(Audio530059.PLAYLIST_FILE).exists());

        // Clearing the in-memory playlist makes the second launch read the saved file, which is
        // reported FRESH and gives the same titles.
        Audio530059_PlaylistManager.setCurrentPlaylist(null);
        Audio530059 second = launch();
        assertEquals(PlaylistStatus.FRESH, Audio530059_PlaylistManager.readStatus(second));
        assertEquals("Low tone;High tone;Double beep;", titles(second));
    }

    @Test
    public void tapPlaysTheSoundAndStopFadesThePanelOut()
    {
        Audio530059 activity = launch();
        ListView list = activity.findViewById(R.id.list);
        SlidingPanel panel = activity.findViewById(R.id.panel);
        // Position 1 is the second built-in sound, and it is passed as TRACK_INDEX in the PLAY
        // request.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.bellatec.com.soundboard.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.bellatec.com.extra.TRACK_INDEX", -1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's saved state is taken while it is visible and sent through a parcel and its
        // CREATOR, so it can be restored after the fade-out.
        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcelable saved = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);

        activity.findViewById(R.id.stop).performClick();
        assertEquals("com.bellatec.com.soundboard.action.STOP", shadowOf(app).getNextStartedService().getAction());
        // Stop starts a 500 ms animation; the panel stays VISIBLE until idle() lets the animation
        // finish, and then it is GONE.
        assertEquals(500, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        // Restoring the state that was saved while the panel was visible shows it again.
        panel.onRestoreInstanceState(saved);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void stopButtonTintFollowsItsPressedState()
    {
        TintableImageView stop = launch().findViewById(R.id.stop);
        // The tint is applied as an SRC_IN filter, with one color normally and another while
        // pressed.
        assertEquals(new PorterDuffColorFilter(0xFFE53935, PorterDuff.Mode.SRC_IN), stop.getColorFilter());
        stop.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFF7F0000, PorterDuff.Mode.SRC_IN), stop.getColorFilter());
    }

    @Test
    public void tapOnRemoteSoundDownloadsItThenPlaysTheCachedFile()
    {
        // A one-track playlist with an http file is saved under the activity's playlist file
        // before launch, so the list shows only Song.
        Audio530059_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "f")
                .expand(new String[] {"http://127.0.0.1:9/song.mp3"}, new String[] {"Song"}, new String[] {"Remote"}, new String[] {"sound"}).build());
        Robolectric.buildService(Audio530059_PlaylistManager.class).create().get().onHandleIntent(
                new Intent("com.bellatec.com.Audio530059.PlaylistManager.action.SAVE").putExtra("com.bellatec.com.PlaylistManager.extra.FILENAME", Audio530059.PLAYLIST_FILE));
        Audio530059 activity = launch();
        assertEquals("Song;", titles(activity));

        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // A remote track is not played straight away; the tap first asks the cache to DOWNLOAD its
        // URI.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.bellatec.com.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("http://127.0.0.1:9/song.mp3", download.getStringExtra("com.bellatec.com.extra.FROM_URI"));
        // Sending the cache's DOWNLOADED broadcast by hand, with CATEGORY_DEFAULT and a TO_PATH,
        // makes the activity start a URL request for that local path.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bellatec.com.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.bellatec.com.extra.TO_PATH", "/cache/song.mp3"));
        idle();
        Intent url = shadowOf(app).getNextStartedService();
        assertEquals("com.bellatec.com.soundboard.action.URL", url.getAction());
        assertEquals("/cache/song.mp3", url.getStringExtra("com.bellatec.com.extra.URL"));
    }

    /**
     * Polls for up to ten seconds, sleeping 10 ms and calling idle() on each round; the final
     * assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void longPress(ListView list, int position)
    {
        // Calls the long-click listener directly; a showing ProgressDialog confirms that the read
        // has started.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(AlertDialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressShowsFileMetadataOrElseTitleAndDescription() throws InterruptedException
    {
        Audio530059 activity = launch();
        ListView list = activity.findViewById(R.id.list);
        DataSource lowTone = DataSource.toDataSource(app, Uri.parse("android.resource://com.bellatec.com/raw/low_tone"));
        // Metadata is registered for the android.resource URI of the low_tone raw file, which is
        // the source a non-http track is read from.
        ShadowMediaMetadataRetriever.addMetadata(lowTone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(lowTone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(lowTone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        longPress(list, 0);
        waitFor(() -> activity.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Low tone", shadowOf(dialog).getTitle().toString());
        assertEquals("Tone Maker|Tones|2026", text(dialog, R.id.artist) + "|" + text(dialog, R.id.album) + "|" + text(dialog, R.id.year));

        // The flag is cleared so that the next wait sees the second dialog, not the first.
        activity.showingTrackInfo = false;
        longPress(list, 1);
        waitFor(() -> activity.showingTrackInfo);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("High tone", shadowOf(dialog).getTitle().toString());
        // High tone has no registered metadata, so the artist field is empty and its playlist
        // description is shown instead.
        assertEquals("|A short 880 Hz tone", text(dialog, R.id.artist) + "|" + text(dialog, R.id.description));
    }

    @Test
    public void failedTrackInfoReadShowsTheToast() throws InterruptedException
    {
        Audio530059 activity = launch();
        // The retriever throws for double_beep, and that failure has to end in the
        // unable_to_get_track_info toast with no track dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse("android.resource://com.bellatec.com/raw/double_beep")),
                new IllegalArgumentException("unreadable"));
        longPress(activity.findViewById(R.id.list), 2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
