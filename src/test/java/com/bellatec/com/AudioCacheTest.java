/*
 * Robolectric tests of the audio cache against a local HttpServer that serves a 100000-byte sound
 * and an HTML page. setUp resets statics for the "cache" and "other" cache files, starts an
 * AudioCacheService on "cache" and records the cache and downloader broadcasts, which the tests
 * compare by action. The worker services the cache starts are taken from the shadow application
 * and run one at a time by runStarted. Each test therefore steps through downloads, saves, loads,
 * merges and deletes in a fixed order.
 */
package com.bellatec.com;

import static com.bellatec.com.TestSupport.actions;
import static com.bellatec.com.TestSupport.context;
import static com.bellatec.com.TestSupport.idle;
import static com.bellatec.com.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix shared by the cache broadcast actions recorded in setUp.
     */
    private static final String BROADCAST = "com.bellatec.com.AudioCache.broadcast.";
    private final Application app = (Application) context();
    private final Map<String, String[]> routes = new HashMap<>();
    /**
     * 100000 'a' characters, more than one 65536-byte progress step, so a full download reports
     * PROGRESS exactly once.
     */
    private final String sound = new String(new char[100000]).replace('\0', 'a');
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        TestSupport.resetStatics("cache", "other");
        // External storage must read as mounted, as ExternalCacheChecker.isReady requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread, so a task such as
        // FileDeleteTask has deleted its files before execute returns. Its onPostExecute still
        // waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each route is given to TestSupport.serve as a status, a content type and a body.
        routes.put("/song.mp3", new String[] {"200", "audio/mpeg", sound});
        routes.put("/page", new String[] {"200", "text/html", "<html/>"});
        server = TestSupport.serve(routes);
        service = startCacheService();
        // Records only these actions, including the downloader's own PROGRESS broadcast.
        broadcasts = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", "com.bellatec.com.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private AudioCacheService startCacheService()
    {
        AudioCacheService started = Robolectric.buildService(AudioCacheService.class).create().get();
        ((ServiceBinder<AudioCacheService>) started.onBind(null)).getService().setCurrentFile("cache", false);
        runStarted(AudioCacheLoader.class);
        return started;
    }

    /**
     * Runs the next started service of that class as Android would, and returns its intent.
     */
    private Intent runStarted(Class<? extends IntentService> type)
    {
        // Started services of other classes are taken and skipped until one of the wanted class
        // comes up.
        Intent intent;
        do
            intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName()));
        // startCommand hands the intent to the IntentService, whose worker thread calls
        // onHandleIntent. idle() runs until the service stops itself, then once more for what it
        // posted.
        IntentService worker = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        while (!shadowOf(worker).isStoppedBySelf())
            idle();
        idle();
        return intent;
    }

    private void download(String uri, PendingIntent autoplay)
    {
        // AUTOPLAY is true only when a PendingIntent is passed.
        service.onStartCommand(new Intent("com.bellatec.com.AudioCache.action.DOWNLOAD").putExtra("com.bellatec.com.extra.FROM_URI", uri)
                .putExtra("com.bellatec.com.extra.AUTOPLAY", autoplay != null).putExtra("com.bellatec.com.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
    }

    @Test
    public void downloadPlaysCachesSavesLoadsAndDeletes() throws IOException
    {
        String uri = url(server, "/song.mp3");
        PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent("com.bellatec.com.soundboard.action.URL", null, app, SoundboardService.class), PendingIntent.FLAG_IMMUTABLE);
        download(uri, autoplay);
        // The DOWNLOAD action queues a FileDownloader request, and the test reuses the extras on
        // its intent.
        Intent request = shadowOf(app).getNextStartedService();
        // A hand-made PROGRESS of 65536 out of 100000 bytes has to show in the download
        // notification as the file name and the progress value.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bellatec.com.FileDownloader.broadcast.PROGRESS").putExtras(request)
                .putExtra("com.bellatec.com.extra.PROGRESS_BYTES", 65536L).putExtra("com.bellatec.com.extra.TOTAL_BYTES", 100000L));
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertEquals(new File(service.getFilePath(uri)).getName(), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(65536, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        // Running the downloader directly adds one real PROGRESS, so the recorded list holds two.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        assertEquals(Arrays.asList("PROGRESS", "PROGRESS", "DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
        String path = broadcasts.get(3).getStringExtra("com.bellatec.com.extra.TO_PATH");
        // The file at TO_PATH has to match the served body byte for byte, and the map entry is
        // marked downloaded.
        assertArrayEquals(sound.getBytes(), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isInCache(uri) && service.getItem(uri).downloaded);
        // The autoplay PendingIntent started SoundboardService, and the service left the
        // foreground once the download ended.
        assertEquals(SoundboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asking again for a cached URI answers ALREADY_IN_CACHE without downloading, and then a
        // saver writes the map.
        download(uri, null);
        runStarted(AudioCacheSaver.class);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE", "SAVED"), actions(broadcasts).subList(4, 6));
        // The "?2" query makes a distinct URI, so it gets its own download and save.
        download(uri + "?2", null);
        runStarted(FileDownloader.class);
        runStarted(AudioCacheSaver.class);
        assertTrue(shadowOf(service).isForegroundStopped());

        // After destroy and unregistering "cache", a new service loads the saved map, and both the
        // path and the second URI come back.
        service.onDestroy();
        AudioCacheService.register("cache", null);
        service = startCacheService();
        assertEquals("LOADED", actions(broadcasts).get(10));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.isInCache(uri + "?2"));
        // DELETE is followed by destroy and idle(); after that DELETED is recorded, the file is
        // gone and the map no longer holds the URI.
        service.onStartCommand(new Intent("com.bellatec.com.AudioCache.action.DELETE").putExtra("com.bellatec.com.extra.FROM_URI", uri), 0, 1);
        service.onDestroy();
        idle();
        assertEquals("DELETED", actions(broadcasts).get(11));
        assertFalse(new File(path).exists() || AudioCacheService.findMap("cache").isInCache(uri));
    }

    @Test
    public void refusedTypeGivesAnErrorAndNoFile()
    {
        // An HTML answer is refused: ERROR follows DOWNLOADING, the FILE extra names the type and
        // no file is left at TO_PATH.
        download(url(server, "/page"), null);
        Intent request = runStarted(FileDownloader.class);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(broadcasts));
        assertTrue(broadcasts.get(1).getStringExtra("com.bellatec.com.extra.FILE").contains("text/html"));
        assertFalse(new File(request.getStringExtra("com.bellatec.com.extra.TO_PATH")).exists());
    }

    @Test
    public void mergeAndDeleteLoadJoinsAnotherCacheFileKeepingItsCopy() throws IOException
    {
        File mine = new File(app.getFilesDir(), "mine.mp3");
        File theirs = new File(app.getFilesDir(), "theirs.mp3");
        assertTrue(mine.createNewFile() && theirs.createNewFile());
        // Both maps hold "shared" as downloaded, each at a different file, and "only-theirs"
        // exists only in the other map.
        service.cacheMap.setPath("shared", mine.getPath());
        service.setDownloaded("shared", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("shared", theirs.getPath());
        other.setDownloaded("shared", true);
        other.setProgress("only-theirs", 5);
        other.write(app, "other");

        // A merge-and-delete load of "other" adds its entries, keeps its path for "shared" and
        // deletes the replaced file. The "other" map file is then removed and reported as not
        // found.
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra("com.bellatec.com.extra.FILENAME", "other")
                .putExtra("com.bellatec.com.extra.MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        idle();
        assertEquals(Arrays.asList("LOADED", "DELETED"), actions(broadcasts));
        assertTrue(service.isAvailable("only-theirs") && theirs.exists());
        assertEquals(theirs.getPath(), service.getFilePath("shared"));
        assertFalse(mine.exists() || app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "other"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsMarkedThereByTheUpdater()
    {
        String uri = url(server, "/song.mp3");
        String path = new File(app.getFilesDir(), "song.mp3").getPath();
        // AUDIO_CACHE_FILENAME points this download at the "other" map. AudioCacheUpdater marks
        // the URI there and writes that file, while the current "cache" map stays without it.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent().putExtra("com.bellatec.com.extra.FROM_URI", uri)
                .putExtra("com.bellatec.com.extra.TO_PATH", path).putExtra("com.bellatec.com.extra.AUDIO_CACHE_FILENAME", "other"));
        idle();
        runStarted(AudioCacheUpdater.class);
        // Only PROGRESS and DOWNLOADED are recorded for this download.
        assertEquals(Arrays.asList("PROGRESS", "DOWNLOADED"), actions(broadcasts));
        assertTrue(AudioCacheService.findMap("other").isInCache(uri) && app.getFileStreamPath("other").exists());
        assertFalse(service.isAvailable(uri));
        // Loading "other" twice in a row passes when both loader runs complete.
        for (int i = 0; i < 2; i++)
        {
            service.onStartCommand(new Intent("com.bellatec.com.AudioCache.action.LOAD_CACHE").putExtra("com.bellatec.com.extra.FILENAME", "other"), 0, 1);
            runStarted(AudioCacheLoader.class);
        }
    }

    @Test
    public void apiCallsThroughTheBinderReachTheCurrentMap()
    {
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        // Through the binder, setStatus, setProgress and setDownloaded write to the current map.
        // Marking a key downloaded with no path leaves it available but not in cache.
        api.setStatus("k", CacheItem.CacheStatus.QUEUED);
        api.setProgress("k", 7);
        api.setDownloaded("k", true);
        assertTrue(api.isAvailable("k") && !api.isInCache("k"));
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getItem("k").status);
        assertEquals(7, api.getItem("k").progress);
        // enqueueDownload returns true, starts a FileDownloader and marks the URI QUEUED.
        assertTrue(api.enqueueDownload(url(server, "/song.mp3")));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getItem(url(server, "/song.mp3")).status);
    }
}
