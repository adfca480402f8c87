/*
 * A video view that reports its playback state and speed to registered listeners. MediaPlayer
 * callbacks (prepared, info, error, completion) and the start, pause and setUri calls all move the
 * state through updatePlaybackState and the speed through updatePlaybackSpeed. The player passed
 * to onPrepared is kept, so a repeated prepare is recognised and its position can be saved.
 * storeState saves that position and restoreState seeks back to it paused, so they are meant to be
 * called as a pair.
 */
package com.eclipsesource.tabris.android.internal.toolkit.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

public class Video extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

  /**
   * Speed values sent to speed listeners: 0 when paused, stalled, failed or finished, and 1 when
   * playing.
   */
  public static final int PLAYBACK_SPEED_PAUSE = 0;
  public static final int PLAYBACK_SPEED_PLAY = 1;
  /**
   * Player from the last new onPrepared; setUri resets it to null.
   */
  private MediaPlayer mediaPlayer;
  private final List<IPlaybackStateListener> playbackStateListeners = new ArrayList<>();
  private final List<IPlaybackSpeedListener> playbackSpeedListeners = new ArrayList<>();
  private boolean autoPlay = true;
  private PlaybackState playbackState;
  private int storedVideoPosition;
  private float playbackSpeed;

  public Video(Context context) {
    this(context, null);
  }

  public Video(Context context, AttributeSet attrs) {
    super(context, attrs);
    showMediaController(true);
    setOnPreparedListener(this);
    setOnErrorListener(this);
    setOnCompletionListener(this);
    // Set without notifying, since no listener can be registered yet during construction.
    playbackState = PlaybackState.EMPTY;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // A prepare with the same player is ignored, so READY and autoplay happen once per player.
    if (this.mediaPlayer != mediaPlayer) {
      this.mediaPlayer = mediaPlayer;
      mediaPlayer.setOnInfoListener(this);
      updatePlaybackState(PlaybackState.READY);
      if (autoPlay) {
        start();
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    updatePlaybackState(PlaybackState.FINISH);
    updatePlaybackSpeed(PLAYBACK_SPEED_PAUSE);
  }

  @Override
  public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
    switch (what) {
      case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
      case MediaPlayer.MEDIA_INFO_BUFFERING_END:
        // When rendering starts or buffering ends, PLAY or PAUSE is picked from the player's real
        // state, not from the last call.
        if (mediaPlayer.isPlaying()) {
          updatePlaybackState(PlaybackState.PLAY);
          updatePlaybackSpeed(PLAYBACK_SPEED_PLAY);
        } else {
          updatePlaybackState(PlaybackState.PAUSE);
          updatePlaybackSpeed(PLAYBACK_SPEED_PAUSE);
        }
        break;
      case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        updatePlaybackState(PlaybackState.STALE);
        updatePlaybackSpeed(PLAYBACK_SPEED_PAUSE);
        break;
    }
    // Every info code counts as handled, including ones not listed in the switch.
    return true;
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    updatePlaybackState(PlaybackState.FAIL);
    updatePlaybackSpeed(PLAYBACK_SPEED_PAUSE);
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    return true;
  }

  @Override
  public void start() {
    // Speed 1 is always reported; PAUSE becomes PLAY and FINISH becomes OPEN for a replay, while
    // READY stays READY until onInfo reports rendering.
    updatePlaybackSpeed(PLAYBACK_SPEED_PLAY);
    if (playbackState == PlaybackState.PAUSE) {
      updatePlaybackState(PlaybackState.PLAY);
    } else if (playbackState == PlaybackState.FINISH) {
      updatePlaybackState(PlaybackState.OPEN);
    }
    super.start();
  }

  @Override
  public void pause() {
    updatePlaybackState(PlaybackState.PAUSE);
    updatePlaybackSpeed(PLAYBACK_SPEED_PAUSE);
    super.pause();
  }

  public void setUri(Uri uri) {
    // The old player is released by a new URI and unused without one. Dropping it makes the next
    // prepare count as new, so READY and autoplay happen again.
    mediaPlayer = null;
    if (uri == null) {
      updatePlaybackState(PlaybackState.EMPTY);
    } else {
      updatePlaybackState(PlaybackState.OPEN);
      setVideoURI(uri);
    }
  }

  public void showMediaController(boolean show) {
    if (show) {
      MediaController mediaController = new MediaController(getContext());
      mediaController.setAnchorView(this);
      setMediaController(mediaController);
    } else {
      setMediaController(null);
    }
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public void storeState() {
    updatePlaybackSpeed(PLAYBACK_SPEED_PAUSE);
    // With no prepared player, the saved position is 0.
    storedVideoPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
  }

  public void restoreState() {
    // Skipped while OPEN, before a player is ready; otherwise, for example, a saved 12000 ms seeks
    // to 12000 and leaves the video paused.
    if (playbackState != PlaybackState.OPEN) {
      seekTo(storedVideoPosition);
      pause();
    }
  }

  public float getPlaybackSpeed() {
    return playbackSpeed;
  }

  public PlaybackState getPlaybackState() {
    return playbackState;
  }

  @VisibleForTesting
  void setPlaybackState(PlaybackState playbackState) {
    this.playbackState = playbackState;
  }

  public void addPlaybackStateListener(IPlaybackStateListener playbackStateListener) {
    playbackStateListeners.add(playbackStateListener);
  }

  public void addPlaybackSpeedListener(IPlaybackSpeedListener playbackSpeedListener) {
    playbackSpeedListeners.add(playbackSpeedListener);
  }

  private void updatePlaybackState(PlaybackState playbackState) {
    // Setting the same state again notifies no listener, while updatePlaybackSpeed notifies even
    // when the speed is unchanged.
    if (playbackState != this.playbackState) {
      this.playbackState = playbackState;
      // The size is read on each pass, so a listener added while others are being notified is also
      // called.
      for (int i = 0; i < playbackStateListeners.size(); i++) {
        playbackStateListeners.get(i).playbackStateChanged(playbackState);
      }
    }
  }

  private void updatePlaybackSpeed(int playbackSpeed) {
    this.playbackSpeed = playbackSpeed;
    for (int i = 0; i < playbackSpeedListeners.size(); i++) {
      playbackSpeedListeners.get(i).playbackSpeedChanged(playbackSpeed);
    }
  }

  public interface IPlaybackStateListener {
    void playbackStateChanged(PlaybackState playbackState);
  }

  public interface IPlaybackSpeedListener {
    void playbackSpeedChanged(int playbackSpeed);
  }

  public enum PlaybackState {
    EMPTY, OPEN, READY, STALE, PLAY, PAUSE, FAIL, FINISH
  }
}
