/*
 * Plays alert sounds through one SoundPool, one sound at a time, and picks between competing
 * sounds by their order in SoundType. At start-up each clip's length is measured and each clip is
 * loaded into the pool. playSound stops the current sound and starts the new one. For sounds with
 * a timeout or no looping, it then schedules stopSound for that type. currentSound and playSoundId
 * record what is playing until a stop clears them.
 */
package com.ralvirex.driverapp.controllers

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.Timer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.TimerTask
import kotlin.jvm.JvmStatic

object SoundController {
  private const val SOUND_POOL_RATE = 1.0f
  private const val LOOP = -1
  private const val NO_LOOP = 0
  private const val FULL_VOLUME = 1.0f
  private const val SOUND_POOL_PRIORITY = 1
  private const val NOTIFICATION_MAX_STREAMS = 5

  private var timeoutTimer: TimerTask? = null

  /**
   * Entry order is the priority: a playing sound blocks any entry declared before it. So
   * NEW_MESSAGE is dropped while JOB_OFFER plays, but JOB_OFFER stops NEW_MESSAGE.
   */
  enum class SoundType(val soundResId: Int,
                       val isFullVolume: Boolean,
                       val timeout: Long? = null,
                       val shouldLoop: Boolean = false) {
    APP_VOLUME_CHANGE(R.raw.volumetone, false),
    ZONE(R.raw.zonetone, false),
    WAIT(R.raw.waittone, false),
    NEW_BID(R.raw.newbid, false),
    JOB_PREVIEW(R.raw.jobpreview, false),
    NEW_MESSAGE(R.raw.newmessage, false),
    METER_NOT_STARTED(R.raw.tick_tock, true),
    DISCONNECTED(R.raw.disconnectedtone, true),
    URGENT_MESSAGE(R.raw.urgentmessage, true, 4000, true),
    DEFAULT_USER_ENQUIRY(R.raw.urgentmessage, true, shouldLoop = true),
    BID_BUSY(R.raw.joboffer, true, 10000, true),
    LEGACY_JOB_USER_ENQUIRY(R.raw.joboffer, true, shouldLoop = true),
    JOB_USER_ENQUIRY_NO_LOOP(R.raw.joboffer, true),
    JOB_USER_ENQUIRY(R.raw.joboffer, true, shouldLoop = true),
    JOB_OFFER_NO_LOOP(R.raw.joboffer, true),
    JOB_OFFER(R.raw.joboffer, true, shouldLoop = true)
  }

  private var playSoundId: Int? = null
  private var currentSound: SoundType? = null
  private val notificationSoundPool: SoundPool
  private val soundIdMap: Map<SoundType, Int>
  val soundDuration: Map<SoundType, Long>

  private val mainApplication: MainApplication
    get() = DataStore.getMainApplication()

  private val appVolume: Float
    get() = SettingsController.appVolume / 100.0f

  init {
    val audioAttrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    notificationSoundPool = SoundPool.Builder()
      .setMaxStreams(NOTIFICATION_MAX_STREAMS)
      .setAudioAttributes(audioAttrs)
      .build()

    // Each clip's length is read once here through MediaPlayer and later times the stop of
    // non-looping sounds.
    soundDuration = SoundType.entries.associateWith { getSoundDuration(it.soundResId) }
    soundIdMap = SoundType.entries.associateWith {
      notificationSoundPool.load(mainApplication, it.soundResId, SOUND_POOL_PRIORITY)
    }
  }

  @JvmStatic
  fun playSound(soundType: SoundType) {
    try {
      if (!soundType.isFullVolume && appVolume <= 0) {
        // Don't play a notification sound if the volume is 0
        return
      }

      if (currentSound != null && currentSound!! > soundType) {
        // If a sound is already playing with a higher priority, don't play the new sound
        return
      }

      // Replaying the sound already current does nothing, so a looping sound is not restarted and
      // its timer keeps running.
      if (currentSound != soundType) {
        // Stop the current sound so we can start the new one
        stopSound()

        // Configuring player
        val volume = getVolume(soundType.isFullVolume)

        playSoundId =
          notificationSoundPool.play(soundIdMap[soundType]!!, volume, volume, SOUND_POOL_PRIORITY,
            if (soundType.shouldLoop) LOOP else NO_LOOP, SOUND_POOL_RATE)
        currentSound = soundType

        // Looping sounds without a timeout play until stopped explicitly. For example,
        // URGENT_MESSAGE loops and stops after 4000 ms, while NEW_BID stops after its measured
        // clip length.
        if (soundType.timeout != null || !soundType.shouldLoop) {
          val soundDuration = soundType.timeout ?: soundDuration[soundType] ?: 1000L
          timeoutTimer = Timer.schedule(soundDuration, true) {
            // Stopping by type leaves a newer sound alone if it has already replaced this one.
            stopSound(soundType)
          }
        }
      }
    } catch (e: Exception) {
      FirebaseCrashlytics.getInstance().recordException(e)
    }
  }

  @JvmStatic
  fun stopSound(type: SoundType) {
    if (currentSound != type) return

    stopSound()
  }

  @JvmStatic
  fun stopSound() {
    playSoundId?.let {
      notificationSoundPool.stop(it)
    }
    playSoundId = null
    currentSound = null

    // Cancelling the pending timer keeps it from later ending a sound started after this stop.
    timeoutTimer?.cancel()
    timeoutTimer = null
  }

  private fun getVolume(isFullVolume: Boolean): Float {
    return if (isFullVolume) {
      FULL_VOLUME
    } else {
      appVolume
    }
  }

  private fun getSoundDuration(rawId: Int): Long {
    val mp = MediaPlayer.create(MainApplication.getContext(), rawId)
    return mp.duration.toLong().also { mp.release() }
  }

  /**
   * Stays set for a non-looping sound until its scheduled stop runs, which is timed from the clip
   * length.
   */
  fun currentlyPlaying(): SoundType? {
    return currentSound
  }
}
