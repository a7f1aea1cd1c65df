/*
 * Runs soundboard playback on top of AudioService, answering its own intent actions and leaving
 * the playback-state hooks and metadata updates empty. A PLAY that arrives while a clip is already
 * playing seeks back to zero before the shared play handling, so repeated taps restart the clip.
 * Audio focus is tracked in audioFocus and changed only when the focus listener reports success,
 * using a cached AudioFocusRequest on API 26 and later and a music-stream request on older
 * systems. Once the player is prepared, the state turns to Playing, the notification shows the
 * title, and playback begins.
 */
package com.obmeren.badshahheartless;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

   protected AudioFocusRequest focusRequest = null;

   @Override final void handlePlay(Intent intent) {
      // Seeking needs a player that is present and declares SEEK_TO; otherwise play proceeds as
      // the parent handles it.
      if (this.playbackState == PlaybackState.Playing && this.player != null &&
              this.player.supports(PlayerCommands.Command.SEEK_TO))
         this.player.seekTo(0);
      super.handlePlay(intent);
   }
   @Override protected final void onPlaybackStopped() {}
   @Override protected final void updateMetadata(String text, long value) {}
   @Override protected final void onPlaybackPaused() {}
   @Override protected final void onTitleChanged(String s) {}
   @Override protected final void onPlaybackCompleted() {}
   @Override protected final void onPlaybackStarted() {}
   /**
    * Fixed IDs for the notification and its pending intent.
    */
   @Override final int getNotificationId() { return 1; }
   @Override final int getPendingIntentRequestCode() { return 2; }

   @Override public final String getPlayAction() {
      return "com.obmeren.badshahheartless.soundboard.action.PLAY"; }
   @Override public final String getPauseAction() {
      return "com.obmeren.badshahheartless.soundboard.action.PAUSE"; }
   @Override public final String getStopAction() {
      return "com.obmeren.badshahheartless.soundboard.action.STOP"; }
   @Override public final String getSkipAction() {
      return "com.obmeren.badshahheartless.soundboard.action.SKIP"; }
   @Override public final String getRewindAction() {
      return "com.obmeren.badshahheartless.soundboard.action.REWIND"; }

   @Override final AudioFocusRequest getAudioFocusRequest() {
      // Built once and reused, so the same object is passed when focus is requested and abandoned.
      // It asks for transient focus that allows ducking, accepts a delayed grant, and pauses
      // rather than lowering volume when ducked.
      if (this.focusRequest == null) this.focusRequest =
                 (new AudioFocusRequest.Builder(
                         AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(this.getAudioAttributes())
                 .setAcceptsDelayedFocusGain(true)
                 .setWillPauseWhenDucked(true)
                 .setOnAudioFocusChangeListener(focusChangeListener).build();
      return this.focusRequest; }
   @Override final void abandonAudioFocus() {
      // AudioFocusRequest exists only from API 26, so it is reached only inside this branch.
      if (Build.VERSION.SDK_INT >= 26) {
         // Focus is marked lost only if it was held and the abandon call returns true; a failed
         // call leaves the state Focused.
         if (this.audioFocus == AudioFocus.Focused && focusChangeListener != null &&
             focusChangeListener.abandonFocusRequest(this.getAudioFocusRequest()))
            this.audioFocus = AudioFocus.NoFocus;
      } else {
         if (this.audioFocus == AudioFocus.Focused && focusChangeListener != null &&
             focusChangeListener.abandonFocus())
            this.audioFocus = AudioFocus.NoFocus;
      }
   }
   @Override final void requestAudioFocus() {
      if (Build.VERSION.SDK_INT >= 26) {
         // Skipped while focus is held, so repeated plays do not ask again.
         if (this.audioFocus != AudioFocus.Focused && focusChangeListener != null &&
             focusChangeListener.requestFocus(this.getAudioFocusRequest()))
            this.audioFocus = AudioFocus.Focused;
      } else {
         if (this.audioFocus != AudioFocus.Focused && focusChangeListener != null &&
             focusChangeListener.requestStreamFocus(AudioManager.STREAM_MUSIC))
            this.audioFocus = AudioFocus.Focused;
      }
   }

   @Override public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this); }

   /**
    * A null intent or an unmatched action does nothing; the last three actions have no getter and
    * are handled only here.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.obmeren.badshahheartless.soundboard.action.PLAY".equals(action)) {
            this.handlePlay(intent);
         } else if ("com.obmeren.badshahheartless.soundboard.action.PAUSE".equals(action)) {
            this.pause(true);
         } else if ("com.obmeren.badshahheartless.soundboard.action.SKIP".equals(action)) {
            this.skip();
         } else if ("com.obmeren.badshahheartless.soundboard.action.STOP".equals(action)) {
            this.stopPlayback();
         } else if ("com.obmeren.badshahheartless.soundboard.action.REWIND".equals(action)) {
            this.rewind();
         } else if ("com.obmeren.badshahheartless.soundboard.action.URL".equals(action)) {
            this.playUrl(intent);
         } else if ("com.obmeren.badshahheartless.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            this.pauseIfPlaying();
         } else if ("com.obmeren.badshahheartless.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            this.playIfPaused(intent);
         }
      }
      // Not sticky: if the system kills the service, it is not recreated just to receive a null
      // intent.
      return Service.START_NOT_STICKY;
   }

   @Override public void onPrepared(MediaPlayer mp) {
      this.setPlaybackState(PlaybackState.Playing);
      // The notification text is the track title followed by the localized playing string in
      // parentheses.
      this.updateNotification(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
      this.startPlayer();
   }
}
