package top.pmh13.mctier.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SCAFFOLD: owned by the media helper, to be replaced.
class VoiceForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) = Unit
    }
}
