package com.bellatec.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's IntentServices. Each reports its result as the local broadcast
 * "com.bellatec.com.NAME.broadcast.RESULT" carrying every extra of the request; work that
 * onDestroy interrupts ends in CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread.
     */
    volatile boolean cancelled;
    private final String name;

    AudioCacheWorker(String serviceName)
    {
        super(serviceName);
        name = serviceName;
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Workers started with startForegroundService call this first, on the "audio_cache" channel
     * that AudioCacheService creates.
     */
    void startForeground()
    {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.status_saving))
                .build());
    }

    void broadcast(Intent request, String result)
    {
        Intent msg = new Intent("com.bellatec.com." + name + ".broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
