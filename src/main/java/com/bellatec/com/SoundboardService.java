/*
 * Specializes AudioService for short soundboard clips: it supplies the soundboard action strings,
 * the system audio stream and player mode 2, and turns several inherited hooks into no-ops.
 * onStartCommand maps each action string onto an inherited playback method. A receiver registered
 * in onCreate and removed in onDestroy feeds a PAUSE intent into onStartCommand when audio becomes
 * noisy, for example when headphones are unplugged. Audio focus is requested as transient and
 * duckable, and focusState is moved to FOCUSED or UNFOCUSED only when the listener reports
 * success.
 */
package com.bellatec.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest audioFocusRequest = null;

	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {    	    	
	        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent call = new Intent("com.bellatec.com.soundboard.action.PAUSE", null, context, AudioService.class);
	            call.putExtra("com.bellatec.com.extra.IGNORE_PAUSE_IF_STOPPED", true);
	            // Calls onStartCommand directly, so the pause is handled at once inside this
	            // service without a startService round trip, and it reaches pause(true).
	            SoundboardService.this.onStartCommand(call, 0, 0);
	        }
        }
    };

	@Override
	public final String getPlayAction() { return "com.bellatec.com.soundboard.action.PLAY"; }
	@Override
	public final String getPauseAction() { return "com.bellatec.com.soundboard.action.PAUSE"; }
	@Override
	public final String getStopAction() { return "com.bellatec.com.soundboard.action.STOP"; }
	@Override
	public final String getSkipAction() { return "com.bellatec.com.soundboard.action.SKIP"; }
	@Override
	public final String getRewindAction() { return "com.bellatec.com.soundboard.action.REWIND"; }
	@Override
	final int getStreamType() { return AudioManager.STREAM_SYSTEM; }
	@Override
	final int getPlayerMode() { return 2; }
	@Override
	protected final void onSourceChanged(String source) {}
	@Override
	protected final void onTrackProgress(String source, long position) {}

	/**
	 * If a clip is already playing and the controls can seek, it jumps to position 0 before
	 * delegating, so pressing PLAY again restarts the sound; otherwise super.play handles it
	 * unchanged.
	 */
	@Override
	final void play(Intent intent) {
        // Restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing && playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO))
        	playerControls.seekTo(0);
		super.play(intent);
	}

	@Override
	final void requestAudioFocus() {
		// API 26 and later take an AudioFocusRequest object, while older releases take the
		// duration hint directly. Both branches skip the request when already FOCUSED, and the
		// null check on audioFocusListener runs first, so buildAudioFocusRequest is only reached
		// when a listener exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(buildAudioFocusRequest())) 
				focusState = FocusState.FOCUSED;
		}
		else{
			if (focusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
				focusState = FocusState.FOCUSED;
		}
	}

	@Override
	final AudioFocusRequest buildAudioFocusRequest () {
		if (audioFocusRequest == null)
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusListener)
					.build();
		return audioFocusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		// Abandons only while FOCUSED, and moves to UNFOCUSED only if the listener reports
		// success, so a failed abandon leaves the state FOCUSED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonFocus(buildAudioFocusRequest())) 
				focusState = FocusState.UNFOCUSED;
		}
		else {
			if (focusState == FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonFocus()) 
				focusState = FocusState.UNFOCUSED;
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

	@Override
	public void onCreate() { 
		super.onCreate();
		
	     try {
	        // Registered on the application context, so onDestroy must also unregister through the
	        // application context. Any exception is swallowed, and the service then runs without
	        // noisy-audio pausing.
	        getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	     } catch (Exception e) {}
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try {
	    	getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
    	} catch (Exception e) {}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
        // Called once the player is ready: the state becomes Playing and the notification shows
        // the track title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
	}

    /**
     * The resume, pause, stop and seek-complete hooks are no-ops for the soundboard.
     */
    @Override
    final protected void onResumeState() {}

    @Override
    final protected void onPauseState() {}

    @Override
    final protected void onStopState() {}

    @Override
    final protected void onSeekComplete() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, as is any action matching none of the strings below.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bellatec.com.soundboard.action.PLAY".equals(action))
            	play(intent);
            else if ("com.bellatec.com.soundboard.action.PAUSE".equals(action))
            	pause(true);
            else if ("com.bellatec.com.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.bellatec.com.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.bellatec.com.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.bellatec.com.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.bellatec.com.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            	pauseIfPlaying();
            else if ("com.bellatec.com.soundboard.action.PLAY_IF_PAUSED".equals(action))
            	playIfPaused(intent);
        }
        // The system does not recreate the service after killing it, because clips are short and
        // one-off.
        return START_NOT_STICKY;
    }
}
