/*
 * Keeps an ongoing notification up as a foreground service while at least one named user holds it.
 * start records the user, then either runs the callback at once if the service is already in the
 * foreground, or queues it and asks the system to start the service. onStartCommand posts the
 * notification, marks the service running and drains the queue. stop frees a user and ends the
 * service only when no users remain.
 */
package top.pmh13.mctier.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import top.pmh13.mctier.R
import top.pmh13.mctier.ui.L

/** Ongoing notification for voice and screen capture (Android 10+ needs it); runs while a user ("voice", "screen") holds it. */
class VoiceForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Build.VERSION_CODES.O on, so older devices
            // skip this.
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, L("语音与屏幕共享", "Voice and screen sharing"), NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(
            1,
            NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_crown).setContentTitle("MCTier")
                .setContentText(L("语音或屏幕共享进行中", "Voice or screen sharing is on")).setOngoing(true).build(),
        )
        running = true
        // The queue is copied and cleared before the callbacks run, so each queued callback runs
        // once.
        waiting.toList().also { waiting.clear() }.forEach { it() }
        // The system is not asked to recreate the service if it is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "voice"
        /**
         * A set, so starting twice with one name needs only one stop for that name.
         */
        private val users = mutableSetOf<String>()
        private val waiting = mutableListOf<() -> Unit>()
        private var running = false

        /** [then] runs once the service is in the foreground. Main thread only. */
        fun start(context: Context, user: String = "voice", then: (() -> Unit)? = null) {
            users += user
            // Already in the foreground: the callback runs at once and no new start is sent.
            if (running) return then?.invoke() ?: Unit
            then?.let(waiting::add)
            val intent = Intent(context, VoiceForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        fun stop(context: Context, user: String = "voice") {
            // Stopping a name that holds nothing, or while other names remain, does nothing.
            if (users.remove(user) && users.isEmpty()) {
                // Callbacks still waiting for the foreground are dropped.
                waiting.clear()
                running = false
                context.stopService(Intent(context, VoiceForegroundService::class.java))
            }
        }
    }
}
