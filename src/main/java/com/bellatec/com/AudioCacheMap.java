package com.bellatec.com;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by key (a URI). It is shared by the service and the worker threads, so the items
 * are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap
{
    interface DeleteCallback
    {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteCallback deleteCallback;
    volatile StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback callback)
    {
        deleteCallback = callback;
    }

    boolean contains(String key)
    {
        return items.containsKey(key);
    }

    CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem itemToChange(String key)
    {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setStatus(String key, CacheItem.CacheStatus status)
    {
        itemToChange(key).status = status;
        StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    void setDownloaded(String key, boolean downloaded)
    {
        itemToChange(key).downloaded = downloaded;
    }

    void setPath(String key, String path)
    {
        itemToChange(key).path = path;
    }

    void setProgress(String key, int progress)
    {
        itemToChange(key).progress = progress;
    }

    boolean isInCache(String key)
    {
        CacheItem item = getItem(key);
        return item.downloaded && (item.path.length() > 0);
    }

    String getFilePath(String key)
    {
        return getItem(key).path;
    }

    /**
     * The app's "audio" folder in external storage.
     */
    String getCacheDir()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bellatec.com/files/audio").getAbsolutePath();
    }

    /**
     * The name starts with a UUID made from the key, so each key gets its own file, and ends with
     * the key's last path segment.
     */
    String createFilePath(String key)
    {
        return new File(getCacheDir(), UUID.nameUUIDFromBytes(key.getBytes()) + "_" + new File(key).getName()).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks. Where both hold a downloaded file of one key
     * at different paths, this map's file stays and the other's is deleted.
     */
    void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            CacheItem mine = items.putIfAbsent(key, theirs);
            if ((mine != null) && mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path))
            {
                new FileDeleteTask(success -> {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onDeleteResult(key, theirs.path, success);
                }).execute(theirs.path);
            }
        }
    }

    /**
     * Writes the items to the app's private file: count, then key, path, downloaded, status and
     * progress of each.
     */
    void write(Context context, String fileName) throws IOException
    {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
        {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads what write wrote; a missing file throws FileNotFoundException.
     */
    void read(Context context, String fileName) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = itemToChange(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
    }
}
