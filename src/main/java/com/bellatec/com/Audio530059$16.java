package com.bellatec.com;

/**
 * Listener for one item's playlist request; a result shows that item's track info.
 */
final class Audio530059$16
    implements PlaylistFetcher.PlaylistListener
{

    Audio530059$16(Audio530059 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onPlaylistError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            owner.lastBadHtml = s;
            return;
        }
    }

    @Override
    public void onPlaylistResult(PlaylistResult result)
    {
        owner.showTrackInfo(item, result);
    }

    final Audio530059 owner;
    final AudioItem item;
}
