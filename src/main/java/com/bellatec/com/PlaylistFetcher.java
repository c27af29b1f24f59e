/*
 * Resolves one sound's location into the URLs of a PlaylistResult on its own thread, and reports
 * only through PlaylistListener, on that thread. run makes at most one HTTP request and classifies
 * the answer by status, then content type and name. It ends by calling onPlaylistResult, after
 * onPlaylistError when something went wrong. readText turns a response body into a UTF-8 string,
 * both for parsing playlists and for error reports.
 */
package com.bellatec.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the URLs behind one sound's file on its own thread. A file that isn't http(s), or an
 * answer of another type, is its own single URL; a .pls or .m3u playlist gives its entries.
 * Errors: -1 an HTTP error status (with the body), -2 a failed connection (with the message),
 * -3 an HTML answer (with the HTML); an empty result follows each.
 */
class PlaylistFetcher extends Thread
{
    interface PlaylistListener
    {
        void onPlaylistError(String text, int code);

        void onPlaylistResult(PlaylistResult result);
    }

    private final String url;
    private final PlaylistListener listener;

    PlaylistFetcher(String fileUrl, PlaylistListener playlistListener)
    {
        url = fileUrl;
        listener = playlistListener;
    }

    static boolean isHttp(String url)
    {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    @Override
    public void run()
    {
        PlaylistResult result = new PlaylistResult();
        if (!isHttp(url))
            result.urls.add(url);
        else
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                // The content type is lowercased once, and a missing one becomes empty so the
                // contains checks below need no null test.
                String type = (connection.getContentType() != null) ? connection.getContentType().toLowerCase() : "";
                String name = url.toLowerCase();
                // The name test uses the whole URL, so a query string after .pls hides the
                // extension, although the content type can still mark the file as PLS.
                boolean pls = type.contains("scpls") || name.endsWith(".pls");
                // getErrorStream can be null, which readText turns into empty text. HTML is
                // checked before the playlist forms, so a .pls or .m3u URL answered with HTML
                // gives error -3.
                if (code >= 400)
                    listener.onPlaylistError(readText(connection.getErrorStream()), -1);
                else if (type.contains("html"))
                    listener.onPlaylistError(readText(connection.getInputStream()), -3);
                else if (pls || type.contains("mpegurl") || name.endsWith(".m3u"))
                {
                    // Splitting on \r?\n handles both LF and CRLF files.
                    for (String line : readText(connection.getInputStream()).split("\r?\n"))
                    {
                        line = line.trim();
                        // PLS entries look like File1=uri: the text after the first '=' is taken
                        // as the URL and other keys are skipped. M3U keeps every non-empty line
                        // that does not start with #.
                        if (pls && line.toLowerCase().startsWith("file") && line.contains("="))
                            result.urls.add(line.substring(line.indexOf('=') + 1).trim());
                        else if (!pls && !line.isEmpty() && !line.startsWith("#"))
                            result.urls.add(line);
                    }
                } else
                    result.urls.add(url);
            }
            catch (IOException ioexception)
            {
                // The result stays empty after this, and onPlaylistResult still follows below.
                listener.onPlaylistError(ioexception.toString(), -2);
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }
        listener.onPlaylistResult(result);
    }

    private static String readText(InputStream in) throws IOException
    {
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in)
        {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        }
        // Bytes are decoded as UTF-8 whatever charset the response declared.
        return out.toString("UTF-8");
    }
}
