/*
 * Connects the platform AudioManager to an AudioService. Both requestFocus forms and both
 * abandonFocus forms return true only when the manager answers AUDIOFOCUS_REQUEST_GRANTED; the int
 * form registers this object as the listener for the service's stream type. Focus changes arrive
 * in onAudioFocusChange, which calls back into the service's pause, playIfPaused and
 * abandonAudioFocus.
 */
package com.bellatec.com;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService. A transient loss pauses the service and
 * keeps focus, and the next gain resumes it; a lasting loss pauses it and gives focus up.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True only between a transient loss that paused playback and the next gain or lasting loss,
     * so a gain after any other pause does not restart play.
     */
    private boolean pausedByTransientLoss;

    AudioFocusHelper(AudioService audioService)
    {
        service = audioService;
        audioManager = (AudioManager) audioService.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request)
    {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int durationHint)
    {
        return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request)
    {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            if (pausedByTransientLoss)
            {
                pausedByTransientLoss = false;
                // An empty intent has no TRACK_INDEX, so play gets -1 and resumes the paused track
                // instead of preparing another.
                service.playIfPaused(new Intent());
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            // The flag is cleared so that no later gain can resume after focus was given up.
            pausedByTransientLoss = false;
            service.pause(false);
            service.abandonAudioFocus();
        } else if (service.playbackState == AudioService.PlaybackState.Playing)
        {
            // AUDIOFOCUS_LOSS_TRANSIENT and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            pausedByTransientLoss = true;
            // pause(false) keeps the focus request, so the later gain still reaches this listener.
            service.pause(false);
        }
    }
}
