package com.bellatec.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name: LOADED,
 * FILE_NOT_FOUND, ERROR, or CANCELLED when onDestroy interrupts it. FILENAME and
 * MERGE_AND_DELETE come back with the result.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.bellatec.com.extra.FILENAME");
        String result = "CANCELLED";
        try
        {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            if (!cancelled)
            {
                AudioCacheService.register(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            result = "ERROR";
        }
        broadcast(intent, result);
    }
}
