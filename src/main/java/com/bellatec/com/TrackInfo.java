package com.bellatec.com;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Artist, album and year of one track.
 */
class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String trackArtist, String trackAlbum, String trackYear)
    {
        artist = trackArtist;
        album = trackAlbum;
        year = trackYear;
    }

    /**
     * Reads the metadata of a URL or file; null when it has none of the three. A source that
     * can't be read throws a RuntimeException, as MediaMetadataRetriever does.
     */
    static TrackInfo read(Context context, String url)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (PlaylistFetcher.isHttp(url))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(context, Uri.parse(url));
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return (artist == null && album == null && year == null) ? null : new TrackInfo(artist, album, year);
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
    }
}
