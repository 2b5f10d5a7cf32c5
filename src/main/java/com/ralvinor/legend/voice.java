/*
 * Records voice clips to a file through one shared MediaRecorder kept in static fields, so only
 * one capture exists at a time. start(path) checks the record-audio permission, discards any
 * earlier recorder, sets up AMR-NB output and begins capturing. stop() ends the capture and
 * returns the elapsed seconds, cancel() ends it with no result, and getVolume() reads the current
 * level while recording. Every exit path goes through releaseRecorder(), which leaves recorder
 * null and recording false, so the static fields always show whether a live capture exists.
 */
package com.ralvinor.legend;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;

import java.io.IOException;

public class voice {

  /**
   * The one live recorder; it is null whenever no capture is set up, and every method checks that
   * first.
   */
  public static MediaRecorder recorder;
  /**
   * Wall-clock milliseconds, taken only once recording is confirmed; stop() subtracts it to get
   * the duration.
   */
  public static long startTime;
  /**
   * True only between a verified start() and the next stop, cancel or release; it decides whether
   * recorder.stop() is attempted.
   */
  public static boolean recording;

  /**
   * Tears down the recorder in nested guards so a failure in one step does not skip the next: stop
   * only if capturing, then reset and release, and finally clear both fields even if release
   * throws. With no recorder it does nothing, so repeated calls are harmless.
   */
  public static void releaseRecorder() {
    if (recorder != null) {
      try {
        if (recording) {
          try {
            recorder.stop();
          } catch (IllegalStateException e) {
            // 录音未开始或未正确启动
            android.util.Log.w("voice", "Recorder not in valid state to stop: " + e.getMessage());
          } catch (Exception e) {
            android.util.Log.w("voice", "Error stopping recorder", e);
          }
        }
      } catch (Exception e) {
        android.util.Log.w("voice", "Error in releaseRecorder", e);
      } finally {
        try {
          recorder.reset();
          recorder.release();
        } catch (Exception e) {
          android.util.Log.w("voice", "Error resetting/releasing recorder", e);
        } finally {
          recorder = null;
          recording = false;
        }
      }
    }
  }

  /**
   * Ends a capture without computing a duration. The flag is cleared before releaseRecorder() so
   * that method does not call stop() a second time on a recorder that already stopped or failed to
   * stop.
   */
  public static void cancel() {
    if (recorder == null) {
      return;
    }

    try {
      if (recording) {
        recorder.stop();
        recording = false;
      }
    } catch (IllegalStateException e) {
      // 录音未开始或未正确启动
      android.util.Log.w("voice", "Failed to stop recording during cancel", e);
    } finally {
      recording = false;
      releaseRecorder();
    }
  }

  /**
   * Turns the peak amplitude into a log-scaled level. For a peak of 100, 20·log10(100) = 40 and 40
   * / 90.3 ≈ 0.44. A peak of 1 or less, or a missing recorder, gives 0.
   */
  public static float getVolume() {
    if (recorder == null) {
      return 0;
    }
    float gain = recorder.getMaxAmplitude();
    float db = 0;
    if (gain > 1)
      db = (float) (20 * Math.log10(gain) / (90.3));
    return db;
  }

  /**
   * Without the permission this method always throws: either the request cannot be made, or it has
   * just been issued and the caller must retry after the user answers.
   */
  @SuppressLint("InlinedApi")
  public static void start(String path) throws IOException {
    // Check permission before starting recording
    if (!Mir2.hasRecordAudioPermission()) {
      if (!Mir2.checkAndRequestRecordAudioPermission()) {
        Mir2.showToast("需要录音权限才能使用语音功能，请在设置中授予权限", 3.0F);
        
        // If permission not granted, throw exception to stop recording process
        throw new SecurityException("RECORD_AUDIO permission not granted and cannot request");
      }
      // If permission request has been initiated but result is not obtained yet, throw exception
      // User will need to try again after granting permission
      Mir2.showToast("请授予录音权限以使用语音功能", 2.0F);
      throw new SecurityException("RECORD_AUDIO permission requested, please try again after user grants permission");
    }
    
    // Drops any earlier recorder so that a second start() does not leave the first one still
    // holding the microphone.
    releaseRecorder();
    
    try {
      recorder = new MediaRecorder();
      try {
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
      } catch (IllegalArgumentException e) {
        android.util.Log.w("voice", "VOICE_COMMUNICATION not supported, falling back to MIC", e);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      }

      // MediaRecorder needs this order: source, output format, encoder, output file, then
      // prepare() and start(). Changing the order raises IllegalStateException.
      recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      recorder.setOutputFile(path);
      recorder.prepare();
      recorder.start();
      
      // Verify recording started successfully by checking state
      try {
        // getMaxAmplitude() throws IllegalStateException when the recorder is not in a usable
        // state, so this call checks that start() took effect.
        recorder.getMaxAmplitude(); // This will throw if recorder is not in valid state
      } catch (IllegalStateException e) {
        android.util.Log.w("voice", "Recording may not have started properly (state check failed), cleaning up", e);
        releaseRecorder();
        throw new IllegalStateException("Recording failed to start properly: " + e.getMessage());
      }
      
      // The timestamp and flag are set only after the check passes, so a failed start never leaves
      // recording true.
      startTime = System.currentTimeMillis();
      recording = true;
    } catch (Exception e) {
      // 录音启动失败，清理资源并重置 recording 标志
      android.util.Log.e("voice", "Failed to start recording", e);
      // Every failure ends up here, including the IllegalStateException raised above. The recorder
      // is released again, which does nothing if it is already gone, and the exception is rethrown
      // to the caller.
      recording = false;
      releaseRecorder(); // This will reset recorder to null
      throw e;
    }
  }

  /**
   * Returns the capture length in seconds, or 0 when there was nothing valid to stop; in every
   * case the recorder is released afterwards. For example, stopping 2,500 ms after startTime gives
   * 2.5.
   */
  public static float stop() {
    if (recorder == null) {
      android.util.Log.w("voice", "stop() called but recorder is null");
      return 0;
    }
    
    if (!recording) {
      android.util.Log.w("voice", "stop() called but not recording");
      releaseRecorder(); // Clean up resources anyway
      return 0;
    }
    
    try {
      // Check if recorder is in a valid state before stopping
      try {
        // Probes the state first, so a recorder that has already stopped is released quietly
        // instead of failing inside stop().
        recorder.getMaxAmplitude(); // This will throw if recorder is not in recording state
      } catch (IllegalStateException e) {
        android.util.Log.w("voice", "Recorder not in recording state, may have already stopped", e);
        releaseRecorder();
        return 0;
      }
      
      // Now try to stop
      recorder.stop();
      // Measured after stop() returns, so the time spent finishing the file is included.
      float duration = (float) ((System.currentTimeMillis() - startTime) / 1000.0);
      // Reset recording state
      recording = false;
      releaseRecorder();
      return duration;
    } catch (IllegalStateException e) {
      // 录音状态异常，可能是录音未开始或已异常停止
      android.util.Log.e("voice", "Failed to stop recording - invalid state", e);
      recording = false;
      releaseRecorder(); // This will reset recorder to null
      return 0;
    } catch (Exception e) {
      android.util.Log.e("voice", "Unexpected error stopping recording", e);
      recording = false;
      releaseRecorder();
      return 0;
    }
  }

}
