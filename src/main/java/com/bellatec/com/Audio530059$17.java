package com.bellatec.com;

/**
 * Fills the track-info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio530059$17
    implements TrackInfoCallback
{

    Audio530059$17(Audio530059 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // State is reset first, so no field from an earlier item survives into this one.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoViews();
        owner.showDialog(2);
    }

    final Audio530059 owner;
    final AudioItem item;
}
