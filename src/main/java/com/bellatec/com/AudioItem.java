package com.bellatec.com;

/**
 * One sound of the list: its index in the playlist, file, title and description.
 */
class AudioItem
{
    final int index;
    final String file;
    final String title;
    final String description;

    AudioItem(int trackIndex, String trackFile, String trackTitle, String trackDescription)
    {
        index = trackIndex;
        file = trackFile;
        title = trackTitle;
        description = trackDescription;
    }

    /**
     * The list shows the title.
     */
    @Override
    public String toString()
    {
        return title;
    }
}
