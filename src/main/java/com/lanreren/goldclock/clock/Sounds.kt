package com.lanreren.goldclock.clock

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Short sound cues of the clock. */
object Sounds {
    /** The "money in" cue when a shift or a vacation day is banked; silent unless the ringer is on. */
    fun playMoney(ctx: Context) {
        val audio = ctx.getSystemService(AudioManager::class.java) ?: return
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 250)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 400)
        }
    }
}
