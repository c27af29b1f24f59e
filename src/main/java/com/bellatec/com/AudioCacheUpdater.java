package com.bellatec.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, whose map is
 * the registered one, else the one in that file, else a new one; then saves the file and
 * registers the map. SAVED, ERROR or CANCELLED carries the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground();
        if (!"com.bellatec.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.bellatec.com.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bellatec.com.extra.KEY");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null)
            {
                map = new AudioCacheMap(null);
                try
                {
                    map.read(this, filename);
                }
                catch (FileNotFoundException filenotfoundexception)
                {
                    // a cache file that was never saved starts empty
                }
            }
            map.setPath(key, intent.getStringExtra("com.bellatec.com.extra.PATH"));
            map.setDownloaded(key, true);
            map.write(this, filename);
            AudioCacheService.register(filename, map);
            result = cancelled ? "CANCELLED" : "SAVED";
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        broadcast(intent, result);
    }
}
