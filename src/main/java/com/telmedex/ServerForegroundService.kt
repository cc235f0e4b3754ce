/*
 * Runs StaticSiteServer inside a foreground service controlled by START and STOP intents. Every
 * read or write of the server field happens on one single-thread executor, so a start and a later
 * stop always run in the order they arrived. Success and failure go out as broadcasts limited to
 * this package, and a "server_running" flag in the "telmedex_settings" preferences records the
 * current state. The ongoing notification has a stop button that sends ACTION_STOP back to this
 * service, and tapping the notification opens MainActivity.
 */
package com.telmedex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ServerForegroundService : Service() {
    private var server: StaticSiteServer? = null
    /**
     * One worker thread means a STOP queued behind a START waits until that START has finished.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // On the server's own thread, so a start still under way is stopped, not missed.
                executor.submit { stopServer() }.get()
                // The get() above has already waited for the stop, so the notification goes away
                // only afterwards.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }

            ACTION_START -> {
                val treeUri = intent.getStringExtra(EXTRA_TREE)
                    ?.let(Uri::parse)
                val projectName = intent.getStringExtra(EXTRA_PROJECT)
                // The port falls back to 8080 when the extra is absent.
                val port = intent.getIntExtra(EXTRA_PORT, 8080)
                // Without a tree or a project name the service stops without going to the
                // foreground and sends no broadcast.
                if (treeUri == null || projectName.isNullOrBlank()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The notification is posted before the server work is queued, so it is visible
                // while the server is still starting.
                startForeground(NOTIFICATION_ID, buildNotification(projectName, port))
                executor.execute {
                    try {
                        // A START that arrives while a server is already running first closes the
                        // old one, so the new port and project replace it.
                        stopServer()
                        server = StaticSiteServer(this, treeUri, projectName, port).apply {
                            // In NanoHTTPD's start, the first argument is the socket read timeout
                            // in milliseconds, and false means the threads are not daemon threads.
                            start(60_000, false)
                        }
                        setRunning(true)
                        broadcast(ACTION_STARTED, null)
                    } catch (exception: Exception) {
                        setRunning(false)
                        broadcast(ACTION_FAILED, exception.message ?: "Не удалось запустить сервер")
                        stopServer()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun buildNotification(projectName: String, port: Int): Notification {
        // Different request codes keep the two PendingIntents apart, and FLAG_IMMUTABLE is
        // required on newer Android versions.
        val stopIntent = PendingIntent.getService(
            this,
            71,
            Intent(this, ServerForegroundService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val openIntent = PendingIntent.getActivity(
            this,
            72,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Изи Хост · сервер работает")
            .setContentText("$projectName · http://127.0.0.1:$port")
            .setContentIntent(openIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_pause, "Остановить", stopIntent)
            .build()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Состояние Изи Хост",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Показывает состояние локального веб-сервера"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun setRunning(value: Boolean) {
        getSharedPreferences("telmedex_settings", MODE_PRIVATE)
            .edit()
            .putBoolean("server_running", value)
            .apply()
    }

    private fun broadcast(action: String, error: String?) {
        // setPackage restricts delivery to receivers in this app; EXTRA_ERROR is null for
        // ACTION_STARTED.
        sendBroadcast(Intent(action).setPackage(packageName).putExtra(EXTRA_ERROR, error))
    }

    /**
     * Exceptions from stop are swallowed, so the field and the flag are reset in every case.
     */
    private fun stopServer() {
        try {
            server?.stop()
        } catch (e: Exception) {
        }
        server = null
        setRunning(false)
    }

    override fun onDestroy() {
        // This waits for the stop to finish on the worker thread before shutting the executor
        // down.
        executor.submit { stopServer() }.get()
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * The service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.telmedex.action.START"
        const val ACTION_STOP = "com.telmedex.action.STOP"
        const val ACTION_STARTED = "com.telmedex.action.STARTED"
        const val ACTION_FAILED = "com.telmedex.action.FAILED"
        const val EXTRA_TREE = "tree_uri"
        const val EXTRA_PROJECT = "project_name"
        const val EXTRA_PORT = "port"
        const val EXTRA_ERROR = "error"
        /**
         * These match MainActivity's channel and notification IDs, so both share one channel and a
         * post from either side replaces the other's notification.
         */
        private const val CHANNEL_ID = "telmedex_server_status"
        private const val NOTIFICATION_ID = 4101
    }
}
