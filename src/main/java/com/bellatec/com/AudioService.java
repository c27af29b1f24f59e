/*
 * Holds at most one MediaPlayer at a time, wrapped in PlayerControls, and moves it through the
 * PlaybackState values. Subclasses supply the action names, stream type, player mode, focus
 * handling and the callbacks run on each state change; onPrepared is also left to them, since this
 * abstract class does not implement it. play, playUrl, skip, rewind and stop are the entry points.
 * prepare replaces any earlier player and starts asynchronous preparation. setPlaybackState then
 * issues the start, pause or stop to the player, and the playlist comes from the static field set
 * by the two onPlaylist methods.
 */
package com.bellatec.com;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist handed over by Audio530059_PlaylistManager, or a single path or
 * URL, with a MediaPlayer. setPlaybackState is the one place that drives the player.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    /**
     * Only prepare sets Preparing; setPlaybackState acts on the other three states.
     */
    enum PlaybackState {Stopped, Preparing, Playing, Paused}

    enum FocusState {UNFOCUSED, FOCUSED}

    /**
     * Static, so the playlist reaches every instance of the service.
     */
    static Playlist playlist;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.UNFOCUSED;
    AudioFocusHelper audioFocusListener;
    PlayerControls playerControls;
    /**
     * -1 means no playlist track is current, as after playUrl.
     */
    int trackIndex = -1;
    /**
     * URI string of the last prepared source; it stays set after Stopped, so play without an index
     * can start it again.
     */
    String source;
    private String trackTitle = "";
    private String notificationText = "";

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();
    abstract int getStreamType();
    abstract int getPlayerMode();
    protected abstract void onSourceChanged(String source);
    protected abstract void onTrackProgress(String source, long position);
    abstract void requestAudioFocus();
    abstract AudioFocusRequest buildAudioFocusRequest();
    abstract void abandonAudioFocus();
    protected abstract void onResumeState();
    protected abstract void onPauseState();
    protected abstract void onStopState();
    protected abstract void onSeekComplete();

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        audioFocusListener = new AudioFocusHelper(this);
        // Notification channels exist from Android O on; updateNotification posts on this
        // "audio_service" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_service", getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        if (playerControls != null)
        {
            playerControls.release();
            playerControls = null;
        }
        super.onDestroy();
    }

    /**
     * With TRACK_INDEX, prepares that track unless it is the current one and not stopped. Without
     * it, resumes when paused or starts the current source again when stopped.
     */
    void play(Intent intent)
    {
        // Focus is requested before the branches, even when none of them ends up playing.
        requestAudioFocus();
        int index = intent.getIntExtra("com.bellatec.com.extra.TRACK_INDEX", -1);
        // With trackIndex 3: index 3 while Playing prepares nothing and falls through both later
        // branches; index 3 while Stopped, or index 4 in any state, prepares that track.
        if (index >= 0 && (index != trackIndex || playbackState == PlaybackState.Stopped))
            prepareTrack(index);
        else if (playbackState == PlaybackState.Paused)
            setPlaybackState(PlaybackState.Playing);
        else if (playbackState == PlaybackState.Stopped && source != null)
            prepare(Uri.parse(source), trackTitle);
    }

    void playUrl(Intent intent)
    {
        requestAudioFocus();
        trackIndex = -1;
        Uri uri = Uri.parse(intent.getStringExtra("com.bellatec.com.extra.URL"));
        // The URL's last path segment serves as the title.
        prepare(uri, uri.getLastPathSegment());
    }

    private void prepareTrack(int index)
    {
        trackIndex = index;
        // Needs a loaded playlist and an index below playlist.files.size().
        prepare(Uri.parse(playlist.files.get(index)), playlist.titles.get(index));
    }

    private void prepare(Uri uri, String title)
    {
        // The previous player is released before a new one replaces it, so only one is held.
        if (playerControls != null)
            playerControls.release();
        MediaPlayer player = new MediaPlayer();
        playerControls = new PlayerControls(player);
        source = uri.toString();
        trackTitle = title;
        playbackState = PlaybackState.Preparing;
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(mp -> onSeekComplete());
        // Mode 2 stops after each track; any other mode goes on through skip.
        player.setOnCompletionListener(mp -> {
            if (getPlayerMode() == 2)
                stop();
            else
                skip();
        });
        player.setAudioAttributes(getAudioAttributes());
        try
        {
            player.setDataSource(this, uri);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            // A source that cannot be set stops the service instead of preparing.
            stop();
            return;
        }
        onSourceChanged(source);
        player.prepareAsync();
    }

    void pause(boolean abandonFocus)
    {
        if (playbackState == PlaybackState.Playing)
        {
            setPlaybackState(PlaybackState.Paused);
            // The position is read after pausing and passed to the subclass with the source.
            onTrackProgress(source, playerControls.getCurrentPosition());
            // The focus helper passes false here, so a transient loss keeps focus.
            if (abandonFocus)
                abandonAudioFocus();
        }
    }

    void pauseIfPlaying()
    {
        // Does nothing unless playing; otherwise it pauses and also gives up focus.
        pause(true);
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    /**
     * Plays the next track of the playlist; after the last one, stops.
     */
    void skip()
    {
        // With trackIndex 2 and three files, 3 < 3 fails and the service stops; with a null
        // playlist it always stops.
        if (playlist != null && trackIndex + 1 < playlist.files.size())
            prepareTrack(trackIndex + 1);
        else
            stop();
    }

    void stop()
    {
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        // Removes the foreground notification and then ends the service.
        stopForeground(true);
        stopSelf();
    }

    void rewind()
    {
        // Seeking needs a player that is playing or paused and supports SEEK_TO.
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) && playerControls.supports(PlayerControls.Command.SEEK_TO))
            playerControls.seekTo(0);
    }

    void setPlaybackState(PlaybackState state)
    {
        // The state is stored first; Playing and Paused need a player, while Stopped also works
        // when none exists.
        playbackState = state;
        if (state == PlaybackState.Playing)
        {
            playerControls.start();
            onResumeState();
        } else if (state == PlaybackState.Paused)
        {
            playerControls.pause();
            onPauseState();
        } else if (state == PlaybackState.Stopped)
        {
            if (playerControls != null)
            {
                playerControls.stop();
                playerControls.release();
                playerControls = null;
            }
            onStopState();
        }
    }

    void setNotificationText(String text)
    {
        notificationText = text;
    }

    void updateNotification()
    {
        // Each call posts the notification under the same id, so it replaces the one before with
        // the current notificationText.
        startForeground(R.id.audio_notification, new NotificationCompat.Builder(this, "audio_service")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
    }

    String getTrackTitle()
    {
        return trackTitle;
    }

    AudioAttributes getAudioAttributes()
    {
        // The audio attributes follow the subclass's stream type.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }
}
