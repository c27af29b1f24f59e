/*
 * Receives one TrackInfo; TrackInfo.read returns null when a source has no metadata.
 */
package com.bellatec.com;

interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
