package com.bellatec.com;

/**
 * One cached URI: its file, whether the file is complete, the download status and progress.
 */
public class CacheItem
{
    enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    volatile String path = "";
    volatile boolean downloaded;
    volatile CacheStatus status = CacheStatus.READY;
    volatile int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
