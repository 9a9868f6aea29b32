package com.belrito.android.common.task;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.IOException;

import org.belrito.android.R;

/**
 * Object that manages playing support sounds during a call.
 */

public class CallTonePlayer {
  private static final String TAG = CallTonePlayer.class.getSimpleName();
  /** No tone. */
  public static final int NO_TONE = -1;
  /** Busy tone. */
  public static final int BUSY = 0;
  /** Outgoing ring tone. */
  public static final int OUTGOING = 2;
  /** Waiting call tone. */
  public static final int WAITING = 3;
  /** Handover tone. */
  public static final int HANDOVER = 4;

  /** Currently playing tone. */
  private int toneType = NO_TONE;
  private MediaPlayer mediaPlayer = null;

  /** current context. */
  private Context context;

  /**
   * Constructor.
   * 
   * @param context
   *          context.
   */
  public CallTonePlayer(Context context) {
    this.context = context;
  }

  /**
   * Play busy tone once.
   */
  public void playBusyTone() {
    playTone(BUSY, false);
  }

  /**
   * Play ringing tone on a loop.
   */
  public void playOutgoingTone() {
    playTone(OUTGOING, true);
  }

  /**
   * Play call waiting tone on a loop.
   */
  public void playWaitingTone() {
    playTone(WAITING, true);
  }

  /**
   * Play handover tone on a loop.
   */
  public void playHandoverTone() {
    playTone(HANDOVER, true);
  }

  /**
   * Plays a tone.
   * 
   * @param type
   *          type of tone to play.
   * @param looping
   *          true if played in looping.
   */
  private void playTone(int type, boolean looping) {
    // Releases any earlier player first, so each instance drives at most one player and an old
    // looping tone does not keep playing.
    stopTone(NO_TONE);
    toneType = type;
    Log.d(TAG, "playTone " + type + " " + this);
    // A new player is made for every tone and freed again in stopTone.
    mediaPlayer = new MediaPlayer();
    try {
      // The stream must be chosen before prepare; the voice call stream makes the tone follow
      // in-call volume and routing.
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
      setDataSource(type);
      mediaPlayer.setLooping(looping);
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (Exception e) {
      // Failures are only logged; toneType keeps the new type and the player stays assigned until
      // the next stopTone.
      Log.e(Log.getTagClient(getClass()), "", e);
    }
  }

  /**
   * Set the data source to the passed in type of tone.
   * 
   * @param type
   *          type of tone.
   * @throws IOException
   *           if the resource cannot be read.
   */
  private void setDataSource(int type) throws IOException {
    switch (type) {
      case BUSY:
        setDataSourceFromResource(mediaPlayer, R.raw.busy);
        break;
      case OUTGOING:
        setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
        break;
      case WAITING:
        setDataSourceFromResource(mediaPlayer, R.raw.waiting);
        break;
      case HANDOVER:
        setDataSourceFromResource(mediaPlayer, R.raw.reconnecting);
        break;
      // An unknown type sets no data source, so prepare throws in playTone and the error is logged
      // there.
      default:
    }
  }

  /**
   * Sets data source to given sound resource.
   * 
   * @param player
   *          player to configure.
   * @param resId
   *          resource id.
   * @throws IOException
   *           IO exception.
   */
  private void setDataSourceFromResource(MediaPlayer player, int resId) throws IOException {
    AssetFileDescriptor descriptor;
    descriptor = context.getResources().openRawResourceFd(resId);
    if (descriptor != null) {
      player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
              descriptor.getLength());
      // The descriptor can be closed once setDataSource returns.
      descriptor.close();
    }
  }

  /**
   * Stops the call tone passed as is parameter. If id == NO_TONE stops any
   * currently playing tone.
   * 
   * @param type
   *          type of tone to stop.
   */
  public void stopTone(int type) {
    Log.d(TAG, "stopTone " + type + " " + this);
    // A different type is ignored, so stopTone(BUSY) while OUTGOING plays does nothing; NO_TONE
    // stops whatever is playing.
    if ((this.toneType == type || NO_TONE == type) && this.mediaPlayer != null) {
      try {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.reset();
      } catch (Exception localException) {
        // The finally block still runs after this return, so the player is released even if stop
        // or reset throws.
        return;
      } finally {
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }
  }

  /**
   * Creates a looping player for the ringtone used by the Android phone,
   * falling back to the bundled ringtone.
   * 
   * @param context
   *          context.
   * @return the player, or null if no source could be set.
   */
  public static MediaPlayer getRingToneTypePhone(Context context) {
    String phoneRingToneStr = getPhoneRingToneStr(context);
    MediaPlayer ringtoneMediaPlayer = null;

    // The same player is reused for the bundled fallback below.
    ringtoneMediaPlayer = new MediaPlayer(); 
    if (!TextUtils.isEmpty(phoneRingToneStr)) {
      Uri uri = Uri.parse(phoneRingToneStr);
      try {
        ringtoneMediaPlayer.setDataSource(context, uri);
        ringtoneMediaPlayer.setLooping(true);
        // Returned looping but unprepared; the caller must prepare and start it.
        return ringtoneMediaPlayer;
      } catch (Exception e) {
        /* do nothing here this is handled by default */
      }
    }
    // Falls back to the bundled ringtone when there is no device ringtone or its URI cannot be
    // set.
    AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(R.raw.phone);
    try {
      ringtoneMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
              descriptor.getDeclaredLength());
      ringtoneMediaPlayer.setLooping(true);
    } catch (Exception e) {
      // Null means neither source could be set.
      ringtoneMediaPlayer = null;
      return ringtoneMediaPlayer;
    }
    return ringtoneMediaPlayer;
  }

  /**
   * Returns the URI of the device's ringtone.
   * 
   * @param context
   *          context.
   * @return ringtone URI as a string, or null if none.
   */
  public static String getPhoneRingToneStr(Context context) {
    Uri phoneRingToneUri = null;

    try {
      phoneRingToneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    } catch (Exception e) {
      /* do nothing here this is handled by default */
    }

    if (phoneRingToneUri == null) {
      try {
        // The settings default URI points to whatever ringtone is currently chosen.
        phoneRingToneUri = Settings.System.DEFAULT_RINGTONE_URI;
      } catch (Exception e) {
        /* do nothing here this is handled by default */
      }
      if (phoneRingToneUri == null) {
        return null;
      }
    }

    String phoneRingToneStr = phoneRingToneUri.toString();
    // An empty string becomes null, so callers only check for null.
    if (TextUtils.isEmpty(phoneRingToneStr)) {
      phoneRingToneStr = null;
    }

    return phoneRingToneStr;
  }

}
