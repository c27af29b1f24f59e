/*
 * Runs an Android service that keeps a cache map for one current cache file: per download URI it
 * holds a cached file path, a status and a downloaded flag. It coordinates helper services that
 * download, save, load and update these maps. Requests arrive through onStartCommand actions or
 * the AudioCacheApi methods. Helpers report back by local broadcasts, which four inner receivers
 * turn into map updates and AudioCache.broadcast.* events for the app. Maps are shared with the
 * helpers by file name through a static registry. A count of running downloads keeps the service
 * in the foreground; when it drops to zero, a changed map is saved and the notification is
 * removed.
 */
package com.bellatec.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Shared by every instance of the service because it is static. It is created on the first
     * register call with a non-empty name, so findMap returns null until then.
     */
    private static Map<String, AudioCacheMap> mapRegistry;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose save is running, or "" when none is. startSaver skips a second save
     * of the same name, and each saver outcome for this name clears it.
     */
    private String savingFile;
    /**
     * Name of the file whose load is running, or "" when none is. startLoader skips a repeat load
     * of it, and the loader receiver clears it on every outcome.
     */
    private String loadingFile;
    /**
     * File that cacheMap belongs to. download() stamps it into each request, and saveIfChanged
     * saves under it. While it is "", startSaver ignores the save.
     */
    String currentFile = "";
    /**
     * A load to start once the running save ends. Each saver outcome starts it and clears it, and
     * startLoader clears it when it starts that file directly.
     */
    private String pendingLoad = "";
    /**
     * Set on every status change and on loads. hasChanges compares it with lastSaveTime: a change
     * at 1000 followed by a save that starts at 1200 and succeeds gives 1000 > 1200 = false, so
     * there is nothing to save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the running save started; a change after it is not in the saved file.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Each progress update therefore edits the
     * same foreground notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, it receives every status change after statusCallback has broadcast it.
     */
    private StatusCallback statusListener;
    /**
     * URIs with a download or updater step under way. It is null rather than empty when nothing is
     * pending, so every reader goes through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for every download() call that is not already pending; a call that starts no
     * FileDownloader lowers it again at once. onDownloadFinished lowers it and clamps it at 0.
     */
    private int activeDownloads;

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Reacts to the five FileDownloader broadcasts. Each branch acts only for a non-empty URI that
     * either was requested under the current file or is an entry of cacheMap. Broadcasts for other
     * URIs are dropped, except that DOWNLOADED still hands them to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bellatec.com.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFile into AUDIO_CACHE_FILENAME, so forCurrentFile is true for
            // downloads requested under the current cache file.
            boolean forCurrentFile = ((filename != null) && filename.equals(currentFile));
            // A DOWNLOADING report also marks the URI pending. A later DOWNLOADED, CANCELLED or
            // ERROR for it then counts as one finished download, even when this service did not
            // start it.
            if ("com.bellatec.com.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.bellatec.com.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.bellatec.com.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    {
                        Intent msg = new Intent();
                        msg.setAction("com.bellatec.com.AudioCache.broadcast.DOWNLOADING");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.bellatec.com.extra.FROM_URI", fromUri);
                        msg.putExtra("com.bellatec.com.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(msg);
                    }
                }
            }
            // DOWNLOADED has two parts. The first updates the current map. The second forwards
            // downloads made under another cache file to AudioCacheUpdater, so that file's saved
            // map can record them.
            if ("com.bellatec.com.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.bellatec.com.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (forCurrentFile || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.bellatec.com.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent runs as soon as the file is marked
                        // downloaded. A cancelled PendingIntent is ignored, and the download still
                        // counts as done.
                        if (intent.getBooleanExtra("com.bellatec.com.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra("com.bellatec.com.extra.AUTOPLAY_INTENT");
                            if (autoplay != null)
                            {
                                try
                                {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Computed before removePending, because removing the URI would make
                        // isPending false and the finished download would never be counted down.
                        boolean active = forCurrentFile || isPending(fromUri);

                        removePending(fromUri);
                        // The DOWNLOADED broadcast goes out before onDownloadFinished, which may
                        // start a save and leave the foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (active)
                        {
                            onDownloadFinished();
                        }
                    }
                    // Runs whether or not the first block ran. A URI that is also in cacheMap is
                    // still passed on. startUpdater does nothing when filename is null or empty.
                    if (!forCurrentFile)
                    {
                        String toPath = intent.getStringExtra("com.bellatec.com.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }

            }
            // Turns byte counts into the progress bar of the shared download notification. The
            // title is the last path segment of TO_PATH, so "/x/cache/a1.mp3" shows "a1.mp3". Both
            // longs are narrowed to int for setProgress.
            if ("com.bellatec.com.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.bellatec.com.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.bellatec.com.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bellatec.com.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.bellatec.com.extra.TO_PATH");
                    String title = (toPath != null) ? fileNameOf(toPath) : "";
                    {
                        Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        // Uses the same id as startForeground in download(), so this replaces the
                        // foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download only gets its status changed. It ends the foreground count only
            // if this service was tracking it.
            if ("com.bellatec.com.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.bellatec.com.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.contains(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentFile || isPending(fromUri))
                    {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            // The downloader's message is forwarded in the FILE extra, while broadcastErrorMessage
            // puts a message in ERROR_MESSAGE. Without a message, broadcastError sends an empty
            // FILE.
            if ("com.bellatec.com.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.bellatec.com.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.contains(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.bellatec.com.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent msg = new Intent();
                        msg.setAction("com.bellatec.com.AudioCache.broadcast.ERROR");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.bellatec.com.extra.FILE", errorMessage);
                        localBroadcast.sendBroadcast(msg);
                    }
                    else broadcastError();
                    if (forCurrentFile || isPending(fromUri))
                    {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of a save started by startSaver. Outcomes are matched on savingFile, so
     * a save whose name has since been replaced by a newer startSaver call is ignored. Every
     * matched outcome frees savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellatec.com.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile))
                {
                    // Only a successful save updates lastSaveTime, to the time it started. After a
                    // cancelled or failed save, hasChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // The queued load starts only after savingFile is cleared, so the load never
                    // overlaps the save that delayed it.
                    if ((pendingLoad != null) && (pendingLoad.length() > 0))
                    {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.bellatec.com.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingLoad != null) && (pendingLoad.length() > 0))
                    {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.bellatec.com.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if ((pendingLoad != null) && (pendingLoad.length() > 0))
                    {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Receives loader results. LOADED has three cases: a merge-and-delete load, a load of the
     * current file, or a load of a file that is not yet current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellatec.com.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    // A merge-and-delete load folds the file's map into the current one. The
                    // change time is set only when mergeCache found a registered map, so that the
                    // merged map counts as unsaved.
                    if (intent.getBooleanExtra("com.bellatec.com.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile))
                    {
                        // loadingFile is cleared only after this call. If no map is registered
                        // under filename, the startLoader inside setCurrentFile sees the same name
                        // in loadingFile and starts no second load.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoad))
                        {
                            pendingLoad = "";
                        }
                        // Marks the freshly loaded and merged map as changed, so the next
                        // saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile))
                    {
                        // The loader registered the map under its name, where setCurrentFile
                        // finds it.
                        loadingFile = "";
                    }
                }
            } else if ("com.bellatec.com.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.bellatec.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                // A missing merge source is only recorded in preferences, so wasNotFound reports
                // it later. No error goes to the app. A missing ordinary load is reported only if
                // it is the running one.
                if (intent.getBooleanExtra("com.bellatec.com.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.bellatec.com.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
                // Errors of merge-and-delete loads are dropped without a broadcast or a change to
                // loadingFile.
                if (!intent.getBooleanExtra("com.bellatec.com.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results, keyed by download URI. A URI is counted down only if it
     * is still pending, so repeated results cannot lower the count twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellatec.com.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.bellatec.com.extra.KEY");
                if ((key != null) && !key.isEmpty())
                {
                    String path = intent.getStringExtra("com.bellatec.com.extra.PATH");
                    if (intent.getBooleanExtra("com.bellatec.com.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplay = intent.getParcelableExtra("com.bellatec.com.extra.AUTOPLAY_INTENT");
                        if (autoplay != null)
                        {
                            try
                            {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending key also leaves the
                    // pending set and ends one counted download.
                    if (isPending(key))
                    {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bellatec.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.bellatec.com.extra.KEY");
                if ((key != null) && !key.isEmpty() && isPending(key))
                {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.bellatec.com.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.bellatec.com.extra.KEY");
                if ((key != null) && !key.isEmpty() && isPending(key))
                {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Declared above cacheMap because Java runs field initializers in text order. Below cacheMap,
     * it would still be null when the first map is built. Each map this service adopts gets this
     * callback, which turns its delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,toPath));
        }
    };

    /**
     * CacheMap object.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to every map the service adopts. Each status change stamps lastChangeTime, so
     * hasChanges sees it, then broadcasts it and forwards it to statusListener.
     */
    private StatusCallback statusCallback = new StatusCallback()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key,newStatus);
            // statusListener is read once into a local, so the null check and the call use the
            // same value.
            StatusCallback cb = statusListener;
            if (cb != null)
            {
                cb.onStatusChanged(key,newStatus);
            }
        }
    };

    /**
     * The status travels as the enum constant's name, so receivers must compare strings or use
     * valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus newStatus)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.STATUS_CHANGE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.STATUS", newStatus.name());
        msg.putExtra("com.bellatec.com.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(msg);
    }

    /**
     * Saves the current map under currentFile only when it changed since the last successful save
     * start. An empty currentFile makes startSaver do nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSaver(currentFile,cacheMap);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The builder is
     * ongoing and alerts only once, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a URI that is already there changes nothing.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sets the field back to null once the last URI is gone, so isPending and addPending depend on
     * the null state.
     */
    private void removePending(String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads running, the first finish lowers 2 to 1 and does nothing more.
     * The second lowers 1 to 0, saves a changed map and removes the notification. An extra call
     * from 0 clamps to 0 and runs the save and stop again.
     */
    private void onDownloadFinished()
    {
        activeDownloads -= 1;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private static String fileNameOf(String fromUri)
    {
        if (fromUri == null) return "";
        String filename = fromUri;
        int pos = filename.lastIndexOf('/');
        if (pos < 0)
        {
            pos = filename.lastIndexOf('\\');
        }
        if (pos >= 0)
        {
            filename = filename.substring(pos + 1);
        }
        return filename;
    }

    /**
     * Binds a map to a file name so findMap can return it. Passing a null map removes that name. A
     * null or empty name is ignored.
     */
    public static void register(String filename,AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (mapRegistry == null)
            {
                mapRegistry = new ConcurrentHashMap<>();
            }
            if (mapRegistry != null)
            {
                if (map != null)
                {
                    mapRegistry.put(filename, map);
                }
                else
                {
                    mapRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * map.
     */
    public static AudioCacheMap findMap(String filename)
    {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0))
        {
            if (mapRegistry != null)
            {
                map = mapRegistry.get(filename);
            }
        }
        return map;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a merge source file was not
     * found. apply() writes in the background, and the key is "notfound_" followed by the file
     * name.
     */
    private static void markNotFound(Context context,String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, defaulting to false. Unlike markNotFound, it calls
     * length() without a null check, so filename must not be null.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean wasNotFound(Context context,String filename)
    {
        boolean flag = false;
        if (filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null)
            {
                flag = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return flag;
    }

    /**
     * A change made after a save started is not covered by it. For example, a save starting at
     * 1200 and a change at 1300 leave 1300 > 1200, so this stays true after SAVED.
     */
    private boolean hasChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Takes over the cache map registered for the given file as the current
     * map, merging the current entries into it, then deletes that file,
     * marks it as not found and drops it from the registry.
     *
     * @param filename the file whose cache map is merged
     * @return true if a registered map was found and merged
     */
    private boolean mergeCache(String filename)
    {
        boolean success = false;
        // The current file itself is refused, since merging it would delete and mark as not found
        // the file this map is saved to.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile))
        {
            AudioCacheMap map = findMap(filename);
            if (map != null)
            {
                if (map != null)
                {
                    map.deleteCallback = deleteCallback;
                    map.statusCallback = statusCallback;
                    // The current entries are copied into the loaded map, which then replaces
                    // cacheMap. Re-registering it under currentFile makes later saves of
                    // currentFile write the merged result.
                    if (map != cacheMap && cacheMap != null)
                    {
                        map.merge(cacheMap);
                    }

                    cacheMap = map;
                    register(currentFile,cacheMap);
                }

                File f = getFileStreamPath(filename);
                String fname = f.getAbsolutePath();

                if (f.exists())
                {
                    // The result of the deletion is ignored.
                    FileDeleteTask.DeleteListener dl = new FileDeleteTask.DeleteListener()
                    {
                        @Override
                        public void onDeleted(boolean success)
                        {
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(dl);
                    deleteTask.execute(fname);
                }
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (mapRegistry != null))
                {
                    mapRegistry.remove(filename);
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel on Android O and later, makes sure a usable map with the
     * status callback exists, and registers each helper receiver once. Each receiver field is
     * non-null while it is registered.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is replaced with a fresh map, so status callbacks and deletes always
        // have a real map to act on.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null)
        {
            IntentFilter fileFilter = new IntentFilter("com.bellatec.com.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.bellatec.com.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("com.bellatec.com.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.bellatec.com.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.bellatec.com.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcast.registerReceiver(downloaderReceiver, fileFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter fileFilter = new IntentFilter("com.bellatec.com.AudioCacheSaver.broadcast.SAVED");
            fileFilter.addAction("com.bellatec.com.AudioCacheSaver.broadcast.CANCELLED");
            fileFilter.addAction("com.bellatec.com.AudioCacheSaver.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, fileFilter);
                // Clears savingFile and loadingFile when their receivers register, so no earlier
                // name can block the first save or load.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter fileFilter = new IntentFilter("com.bellatec.com.AudioCacheLoader.broadcast.LOADED");
            fileFilter.addAction("com.bellatec.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fileFilter.addAction("com.bellatec.com.AudioCacheLoader.broadcast.CANCELLED");
            fileFilter.addAction("com.bellatec.com.AudioCacheLoader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, fileFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter fileFilter = new IntentFilter("com.bellatec.com.AudioCacheUpdater.broadcast.SAVED");
            fileFilter.addAction("com.bellatec.com.AudioCacheUpdater.broadcast.CANCELLED");
            fileFilter.addAction("com.bellatec.com.AudioCacheUpdater.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, fileFilter);
            }
        }

    }

    /**
     * Unregisters the receivers first, then saves a changed map, then detaches the callbacks and
     * drops cacheMap. The outcome of this last save is not received here, and API calls made
     * afterwards fall back to their empty results.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches the start actions. Both intent and its action are dereferenced without a null
     * check. START and SET_ITEM only start the service. A missing FILENAME for SAVE_CACHE or
     * LOAD_CACHE falls back to currentFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.bellatec.com.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.bellatec.com.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
            {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, a save is requested only when hasChanges is true. Without it,
            // the map is saved every time.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bellatec.com.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges())
            {
                save(filename);
            }
        }
        else if (action.equals("com.bellatec.com.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
            {
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals("com.bellatec.com.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.bellatec.com.AudioCache.action.DOWNLOAD"))
        {
            download(intent.getStringExtra("com.bellatec.com.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bellatec.com.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bellatec.com.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bellatec.com.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.bellatec.com.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.bellatec.com.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not restart this service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The generic error carries an empty FILE extra, so receivers cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.FILE", "");
        localBroadcast.sendBroadcast(msg);
    }

    /**
     * Used for delete failures. The message goes in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.ERROR_MESSAGE", errorMessage);
        msg.putExtra("com.bellatec.com.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(msg);
    }

    final void broadcastDeleted(String fromUri,String toPath)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.FROM_URI", fromUri);
        msg.putExtra("com.bellatec.com.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(msg);
    }

    final void broadcastCancelled(String filename)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.FROM_URI", fromUri);
        msg.putExtra("com.bellatec.com.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(msg);
    }

    final void broadcastLoaded(String  filename)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(msg);
    }

    /**
     * Null-safe. It returns false for a null URI or when the pending set is absent.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Makes filename current. A registered map is adopted and, when doMerge is true, receives the
     * current entries. An unregistered name gets a new empty map and a load, with no merge. The
     * old map stays registered under its own name.
     */
    final void setCurrentFile(String filename,boolean doMerge)
    {
        AudioCacheMap nextMap = findMap(filename);
        if (nextMap == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            register(filename,cacheMap);
            startLoader(filename);
        }
        else
        {
            nextMap.deleteCallback = deleteCallback;
            nextMap.statusCallback = statusCallback;
            if (doMerge && (cacheMap != null) && (nextMap != cacheMap))
            {
                nextMap.merge(cacheMap);
            }
            cacheMap = nextMap;
        }
        currentFile = filename;
    }

    final void save(String filename)
    {
        startSaver(filename,cacheMap);
    }

    /**
     * Skips only a repeat of the running save. A different name replaces savingFile, so the
     * receiver then ignores the earlier save's outcome. The map is registered under filename
     * first, so findMap(filename) returns it, and saveStartTime is set before the saver starts.
     */
    private void startSaver(String filename,AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFile))
        {
            Intent msg = new Intent(this,AudioCacheSaver.class);
            register(filename,map);
            msg.putExtra("com.bellatec.com.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this,msg);
        }
    }

    void broadcastSaved(String filename)
    {
        Intent msg = new Intent();
        msg.setAction("com.bellatec.com.AudioCache.broadcast.SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.bellatec.com.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(msg);
    }

    /**
     * A load for the file already loading is skipped. The loader receiver clears loadingFile on
     * every outcome.
     */
    final void startLoader(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile))
        {
            Intent msg = new Intent(this,AudioCacheLoader.class);
            msg.putExtra("com.bellatec.com.extra.FILENAME", filename);
            loadingFile = filename;
            startService(msg);
            // A queued load of this same file is now running, so it is dropped from the queue.
            if (filename.equals(pendingLoad))
            {
                pendingLoad = "";
            }
        }
    }

    /**
     * Needs a non-empty source file, key and path, or nothing starts. All extras of the
     * downloader's broadcast are copied, including any autoplay ones, before the three named
     * extras are set over them.
     */
    private void startUpdater(String sourceFile,String key,String path,Intent sourceIntent)
    {
        if ((sourceFile != null) && !sourceFile.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty())
        {
            Intent msg = new Intent("com.bellatec.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null)
            {
                msg.putExtras(sourceIntent.getExtras());
            }
            msg.putExtra("com.bellatec.com.extra.AUDIO_CACHE_FILENAME", sourceFile);
            msg.putExtra("com.bellatec.com.extra.KEY", key);
            msg.putExtra("com.bellatec.com.extra.PATH", path);
            ContextCompat.startForegroundService(this,msg);
        }
    }

    /**
     * Returns true for a URI that is already pending without sending a new request. Otherwise the
     * service enters the foreground and counts one download, ended at once when no FileDownloader
     * starts. It returns false when cacheMap is null, fromUri is empty, or ExternalCacheChecker is
     * not ready.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean success = false;
        if (isPending(fromUri))
        {
            success = true;
        }
        else
        {
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            activeDownloads += 1;
            startForeground(R.id.audio_download_notification, notification);
            if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
            {
                // Only an entry whose file still exists is served from the cache. If the file is
                // gone, the code falls through and downloads it again. overwrite only skips this
                // check.
                if (!overwrite && cacheMap.isInCache(fromUri))
                {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File f = new File(toPath);
                    if (f.exists())
                    {
                        cacheMap.setStatus(fromUri,CacheItem.CacheStatus.READY);
                        Intent msg = new Intent();
                        msg.setAction("com.bellatec.com.AudioCache.broadcast.ALREADY_IN_CACHE");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.bellatec.com.extra.FROM_URI", fromUri);
                        msg.putExtra("com.bellatec.com.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(msg);
                        success = true;
                    }
                }
                // Nothing is requested while ExternalCacheChecker is not ready. The URI then stays
                // not pending, and the count is ended at once.
                if (!success && ExternalCacheChecker.isReady())
                {
                    cacheMap.setStatus(fromUri,CacheItem.CacheStatus.QUEUED);

                    {
                        File cacheDir = new File(cacheMap.getCacheDir());
                        // The result of mkdirs is not checked. A directory that cannot be created
                        // shows up later as a downloader error.
                        cacheDir.mkdirs();
                    }
                    {
                        // A new target path is created and stored in the map before the request is
                        // built, so TO_PATH below reads this path back.
                        String toPath = cacheMap.createFilePath(fromUri);
                        cacheMap.setPath(fromUri, toPath);
                    }
                    Intent msg = new Intent(this, FileDownloader.class);
                    msg.putExtra("com.bellatec.com.extra.FROM_URI", fromUri);
                    msg.putExtra("com.bellatec.com.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    msg.putExtra("com.bellatec.com.extra.ACCEPT_HEADER", "audio/*");
                    msg.putExtra("com.bellatec.com.extra.AUTOPLAY", autoplay);
                    // The receiver compares this name with currentFile. A download that ends after
                    // the current file has changed is therefore handed to the updater for this
                    // file.
                    msg.putExtra("com.bellatec.com.extra.AUDIO_CACHE_FILENAME", currentFile);
                    msg.putExtra("com.bellatec.com.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        msg.putExtra("com.bellatec.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false, whatever the caller passed.
                    msg.putExtra("com.bellatec.com.extra.OVERWRITE", false);
                    {
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        msg.putStringArrayListExtra("com.bellatec.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    }
                    startService(msg);
                    addPending(fromUri);
                    success = true;
                 }
            }
            // Ends the count at once when no download was started. For example, an already-cached
            // file takes activeDownloads from 0 to 1 and back to 0, which saves and leaves the
            // foreground.
            if (!isPending(fromUri))
            {
                onDownloadFinished();
            }
        }
        return success;
    }

    @Override
    public final boolean enqueueDownload(String fromUri)
    {
        // A plain download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as the entry is known and storage is ready. The outcome of an actual
     * file delete arrives later as a DELETED or ERROR broadcast. A missing file only resets the
     * entry, with no broadcast.
     */
    @Override
    public final boolean deleteCache(final String from)
    {
        boolean success = false;
        if ((cacheMap != null) && (from != null) && (from.length() > 0))
        {

            if (ExternalCacheChecker.isReady() && cacheMap.isInCache(from))
            {
                final String path = cacheMap.getFilePath(from);
                if ((path != null) && (path.length() > 0))
                {
                    File f = new File(path);
                    if (f.exists())
                    {
                        // The map is kept, since onDestroy may clear cacheMap before the delete ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask.DeleteListener dl = new FileDeleteTask.DeleteListener()
                        {
                            @Override
                            public void onDeleted(boolean success)
                            {
                                if (success)
                                {
                                    map.setDownloaded(from,false);
                                    map.setStatus(from,CacheItem.CacheStatus.READY);
                                    broadcastDeleted(from,path);
                                }
                                else
                                {
                                    broadcastErrorMessage(from,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(dl);
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setDownloaded(from,false);
                        cacheMap.setStatus(from,CacheItem.CacheStatus.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * After onDestroy, or whenever cacheMap is null, an empty CacheItem is returned instead of
     * null.
     */
    @Override
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key,status);
        }
    }

    @Override
    public final boolean isAvailable(String key)
    {
        boolean success = false;
        if (cacheMap != null)
        {
            success = cacheMap.contains(key);
        }
        return success;
    }

    @Override
    public final boolean isInCache(String key)
    {
        boolean success = false;
        if (cacheMap != null)
        {
            success = cacheMap.isInCache(key);
        }
        return success;
    }

    @Override
    public final String getFilePath(String key)
    {
        String path = "";
        if (cacheMap != null)
        {
            path = cacheMap.getFilePath(key);
        }
        return path;
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(key,downloaded);
        }
    }

    /**
     * Forwards to the current map and does nothing while cacheMap is null.
     */
    @Override
    public final void setProgress(String key, int size)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, size);
        }
    }

}
