package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a player screen hands it, on MediaPlayer: assets from the
 * playlist's folder, files and web addresses directly. Screens bind to it for its state and start
 * it with its actions; it tells them what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String P = "com.ixvalia.art.com.Siri.Siri.Voice.";
	private static final int MAX_RETRIES = 3;

	/**
	 * Failed attempts at the current track; it is retried until this passes MAX_RETRIES.
	 */
	public volatile int retryCount;

	private volatile boolean autoPlay;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean prepared;
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				retryCount = 0;
				startTrack(playlist.getCurrentItem());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				retryCount = 0;
				startTrack(playlist.getCurrentItem());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return P + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return P + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return P + "audio.action.STOP";
	}

	public String getNextAction() {
		return P + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return P + "audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service plays from this very object, so index changes on either side are seen by both.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * True while the track comes over the network rather than from the app or the device.
	 */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && !item.isAsset() && item.isUrlShareable();
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(P + "extra.SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}

	public String getNowPlayingText() {
		AudioItem item = currentItem;
		return item != null && item.title != null ? item.title : getString(R.string.no_track);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether playback resumes by itself when the audio focus that interrupted it comes back.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Resumes a paused track, or plays the track at index; an index outside the list plays the
	 * current track, or the first.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (state == PlaybackState.Paused && prepared && (index == -1 || playlist.isCurrentIndex(index))) {
			resume();
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		retryCount = 0;
		startTrack(playlist.getItem(index));
	}

	private void startTrack(AudioItem item) {
		release();
		if (item == null) {
			return;
		}
		currentItem = item;
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendNowPlayingText();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist != null ? playlist.folder : null));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void resume() {
		if (requestFocus()) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		stopSelf();
	}

	private void release() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private boolean requestFocus() {
		return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (requestFocus()) {
			mp.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * The playlist says what plays next under its shuffle and repeat modes; at its end playback
	 * stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			retryCount = 0;
			startTrack(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = currentItem;
		if (++retryCount <= MAX_RETRIES && item != null) {
			startTrack(item);
		} else {
			stop();
			Intent intent = broadcast("ERROR");
			intent.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track,
					item != null && item.title != null ? item.title : ""));
			sendBroadcast(intent);
		}
		return true;
	}

	/**
	 * A short loss of focus pauses and resumes on its return, unless a screen has since turned
	 * autoplay off; a lasting loss pauses.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoPlay && state == PlaybackState.Paused) {
				autoPlay = false;
				resume();
			}
		} else if (state == PlaybackState.Playing) {
			pause();
			autoPlay = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(P + "extra.STATE", newState.name());
		intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		AudioItem item = currentItem;
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(P + "extra.NOW_PLAYING_TEXT", item != null ? item.title : "");
		sendBroadcast(intent);
	}

	private Intent broadcast(String what) {
		Intent intent = new Intent(P + "broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
