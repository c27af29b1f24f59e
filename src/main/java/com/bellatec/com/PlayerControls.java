package com.bellatec.com;

import android.media.MediaPlayer;

/**
 * Wraps the MediaPlayer of the current track.
 */
class PlayerControls
{
    enum Command {SEEK_TO}

    private final MediaPlayer player;

    PlayerControls(MediaPlayer mediaPlayer)
    {
        player = mediaPlayer;
    }

    /**
     * Seeking needs a duration, which a live stream does not have.
     */
    boolean supports(Command command)
    {
        return command == Command.SEEK_TO && player.getDuration() > 0;
    }

    void seekTo(int milliseconds)
    {
        player.seekTo(milliseconds);
    }

    void start()
    {
        player.start();
    }

    void pause()
    {
        player.pause();
    }

    void stop()
    {
        player.stop();
    }

    void release()
    {
        player.release();
    }

    int getCurrentPosition()
    {
        return player.getCurrentPosition();
    }
}
