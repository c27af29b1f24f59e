/*
 * Declares the calls a bound client can make on the audio cache: starting or queuing downloads of
 * a URI, deleting cached data, and reading or setting an entry's status, progress, downloaded flag
 * and file path by key.
 */
package com.bellatec.com;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi
{
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String fromUri);

    boolean deleteCache(String from);

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    boolean isAvailable(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int size);
}
