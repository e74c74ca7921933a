/*
 * The cache service that MainActivity starts while the core has background work (downloads or a
 * confirmed LAN cache transfer): a foreground service that checks the work every second and stops
 * itself once it has ended. When the screen has closed meanwhile, it closes the core on its way out.
 */
package com.cymenix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.cymenix.core.Core

class CacheService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val watch = object : Runnable {
        override fun run() {
            if (core?.hasBackgroundWork() == true) handler.postDelayed(this, 1000)
            else {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("cache", "后台缓存", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "cache")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在后台缓存")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, notification)
        handler.removeCallbacks(watch)
        handler.post(watch)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(watch)
        if (closeWhenDone) {
            closeWhenDone = false
            core?.close()
            core = null
        }
        super.onDestroy()
    }

    companion object {
        /** The one core of the process, shared by the screen and this service. */
        @Volatile var core: Core? = null
        /** Set when the screen finished while work went on: the core is closed when it ends. */
        @Volatile var closeWhenDone = false
    }
}
