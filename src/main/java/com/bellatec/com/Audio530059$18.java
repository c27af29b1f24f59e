package com.bellatec.com;

/**
 * Shows dialog 2 with only the item's title and description; every other field is empty.
 */
final class Audio530059$18
    implements Runnable
{

    Audio530059$18(Audio530059 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio530059 owner;
    final AudioItem item;
}
