/*
 * Fetches one URI per intent into a local file and reports each stage by broadcasting the request
 * intent. onHandleIntent may skip the fetch when the file already exists; otherwise it opens the
 * connection and rejects the answer by status or content type. An accepted body goes to copy,
 * which writes it and adds progress extras to that same intent before each PROGRESS broadcast. The
 * cancelled flag from AudioCacheWorker is checked between buffer reads and again at the end, where
 * an error or a cancel removes the target file.
 */
package com.bellatec.com;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH: DOWNLOADING, PROGRESS at most every 64 KiB, then DOWNLOADED;
 * ERROR with ERROR_MESSAGE for an HTTP error status, a content type in UNACCEPTABLE_MIME_TYPES
 * or a failed transfer; CANCELLED when onDestroy interrupts it. No partial file is left behind.
 */
public class FileDownloader extends AudioCacheWorker
{
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File toFile = new File(intent.getStringExtra("com.bellatec.com.extra.TO_PATH"));
        // Unless OVERWRITE is set, an existing target counts as already downloaded and no
        // connection is made.
        if (!intent.getBooleanExtra("com.bellatec.com.extra.OVERWRITE", false) && toFile.exists())
        {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        String error = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.bellatec.com.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.bellatec.com.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bellatec.com.extra.UNACCEPTABLE_MIME_TYPES");
            // Status is checked before content type, and any code of 400 or more becomes an error
            // without reading the body. The type is compared without parameters and in lower case,
            // so "Audio/MPEG; charset=x" is matched as "audio/mpeg".
            if (code >= 400)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                error = "Unacceptable content type " + type;
            else
                copy(connection.getInputStream(), toFile, connection.getContentLength(), intent);
        }
        catch (IOException ioexception)
        {
            // Failures while opening the connection, reading the status or copying all end here,
            // and the exception text becomes ERROR_MESSAGE.
            error = ioexception.toString();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        // An error outranks a cancel, and either one deletes whatever copy has written so far.
        if ((error != null) || cancelled)
        {
            toFile.delete();
            if (error != null)
                intent.putExtra("com.bellatec.com.extra.ERROR_MESSAGE", error);
            broadcast(intent, (error != null) ? "ERROR" : "CANCELLED");
        } else
            broadcast(intent, "DOWNLOADED");
    }

    private void copy(InputStream in, File toFile, long totalBytes, Intent intent) throws IOException
    {
        // Both streams close on exit, including when a cancel ends the loop early.
        try (InputStream input = in; OutputStream out = new FileOutputStream(toFile))
        {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int read;
            // The cancelled flag is read before each read, so a cancel takes effect within one
            // 8192-byte buffer; read returns -1 at the end of the stream.
            while (!cancelled && (read = input.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
                bytes += read;
                // For a 100000-byte body the first report comes once bytes reach 65536, for
                // example after eight full 8192-byte reads. The next report would need 131072
                // bytes, so exactly one PROGRESS is sent however the reads are chunked.
                if (bytes - reported >= PROGRESS_STEP)
                {
                    reported = bytes;
                    // The intent itself is changed, so later broadcasts of it, DOWNLOADED
                    // included, carry the last progress extras. TOTAL_BYTES is -1 when the server
                    // sent no length.
                    intent.putExtra("com.bellatec.com.extra.PROGRESS_BYTES", bytes);
                    intent.putExtra("com.bellatec.com.extra.TOTAL_BYTES", totalBytes);
                    broadcast(intent, "PROGRESS");
                }
            }
        }
    }
}
