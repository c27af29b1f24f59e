package com.bellatec.com;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to the private file of that name: SAVED, ERROR when no
 * map is registered or the write fails, CANCELLED when onDestroy interrupts it.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground();
        String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = cancelled ? "CANCELLED" : "SAVED";
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        broadcast(intent, result);
    }
}
