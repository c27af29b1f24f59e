/*
 * Runs SoundboardService with AudioService.playlist built from the app's sound arrays and
 * Robolectric's ShadowMediaPlayer doing the playback. Requests arrive through onStartCommand as
 * intents named ACTION plus a verb, with an optional track index. idle() then runs the queued work
 * on the main looper. play advances the looper clock, so the shadow player's position moves and
 * its completion can fire. The tests check playbackState, focusState, source and the text of the
 * foreground notification.
 */
package com.bellatec.com;

import static com.bellatec.com.TestSupport.context;
import static com.bellatec.com.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    private static final String ACTION = "com.bellatec.com.soundboard.action.";
    private SoundboardService service;

    @Before
    public void setUp()
    {
        Resources res = context().getResources();
        String[] files = res.getStringArray(R.array.sound_files);
        // Built with the same expander the playlist manager uses, so track indexes follow the
        // order of sound_files.
        AudioService.playlist = new Playlist.PlaylistExpander("p", "f").expand(files, res.getStringArray(R.array.sound_titles),
                res.getStringArray(R.array.sound_descriptions), res.getStringArray(R.array.sound_track_types)).build();
        // ShadowMediaPlayer only prepares sources with registered media info. MediaInfo(1000, 0)
        // gives each a 1000 ms duration and no preparation delay; the cache path is the one sent
        // with URL.
        for (String file : new String[] {files[0], files[1], files[2], "/cache/song.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(ACTION + action);
        // A negative index sends no extra, so the service acts on its current track.
        if (trackIndex >= 0)
            intent.putExtra("com.bellatec.com.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void play(int milliseconds)
    {
        // Moves the main looper clock forward and runs what falls due. Past 1000 ms this includes
        // the player's completion.
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    private String notificationText()
    {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The text is the track title followed by the state, e.g. "Low tone (Playing)".
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playShowsItsNotificationRestartsWhilePlayingAndSwitchesTracks()
    {
        assertSame(service, ((ServiceBinder<?>) service.onBind(null)).getService());
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Low tone (Playing)", notificationText());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        play(300);
        assertTrue(service.playerControls.getCurrentPosition() >= 300);
        // PLAY of the track already playing restarts it, so the position drops back below 300.
        send("PLAY", 0);
        assertTrue(service.playerControls.getCurrentPosition() < 300);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("PLAY", 1);
        assertEquals("High tone (Playing)", notificationText());
        assertEquals(AudioService.playlist.files.get(1), service.source);
        // The URL request is not followed by idle() here. The PLAY of track 1 that comes next
        // leaves the notification on High tone.
        service.onStartCommand(new Intent(ACTION + "URL").putExtra("com.bellatec.com.extra.URL", "/cache/song.mp3"), 0, 1);
        send("PLAY", 1);
        assertEquals("High tone (Playing)", notificationText());
    }

    @Test
    public void pauseResumeRewindSkipAndStop()
    {
        send("PLAY", 0);
        // Pausing also releases audio focus.
        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
        send("PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send("PAUSE_IF_PLAYING", -1);
        // PLAY with no index resumes the current track.
        send("PLAY", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        play(400);
        send("REWIND", -1);
        assertTrue(service.playerControls.getCurrentPosition() < 400);
        // Starting from track 0, two skips reach track 2 (Double beep). The third skip goes past
        // the last track and stops the service, removing the foreground notification and releasing
        // focus.
        send("SKIP", -1);
        send("SKIP", -1);
        assertEquals("Double beep (Playing)", notificationText());
        send("SKIP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
    }

    @Test
    public void urlPlaysTheFileAndStopsWhenItEnds()
    {
        service.onStartCommand(new Intent(ACTION + "URL").putExtra("com.bellatec.com.extra.URL", "/cache/song.mp3"), 0, 1);
        idle();
        assertEquals("song.mp3 (Playing)", notificationText());
        // 1100 ms passes the 1000 ms duration, so completion fires. A single URL then stops rather
        // than moving on to another track.
        play(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void becomingNoisyPausesOnlyWhilePlaying()
    {
        // A noisy broadcast while stopped changes nothing; the same broadcast while playing
        // pauses.
        context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        send("PLAY", 0);
        context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void transientFocusLossPausesUntilGainAndLastingLossGivesFocusUp()
    {
        send("PLAY", 0);
        // A transient loss pauses but keeps focus, so the following gain resumes playback.
        service.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        service.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // A lasting loss pauses and gives focus up, so the later gain leaves playback paused until
        // an explicit PLAY.
        service.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
        service.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY", -1);
        service.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
    }
}
