/*
 * Runs a started-only service that keeps the process in the foreground with an ongoing
 * notification. Every start command makes sure the low-importance channel exists, builds the
 * notification and promotes the service, declaring the media-playback type where the platform
 * supports it. START_STICKY asks the system to recreate the service after a kill, and onDestroy
 * takes the notification down.
 */
package com.ralrodex.smarttv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// 재생 유지용 서비스: 앱이 도는 동안 포그라운드 알림을 띄워 재생이 끊기지 않게 한다
class PlaybackKeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels exist only from API 26. Creating one again with the same id on each start does
        // not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "재생 유지",
                NotificationManager.IMPORTANCE_LOW,
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("재생 유지 중")
            .setOngoing(true)
            .build()
        // The startForeground overload that takes a foreground service type exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // MainActivity가 멈출 때까지 유지
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "playback_keep_alive"
        private const val NOTIFICATION_ID = 1001
    }
}
