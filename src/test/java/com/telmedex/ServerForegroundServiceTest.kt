package com.telmedex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.telmedex.stubs.FolderDocumentsProvider
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerForegroundServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host: File = Files.createTempDirectory("telmedex").resolve("Host").toFile().apply {
        File(this, "Site").mkdirs(); File(this, "Site/index.html").writeText("site")
    }
    private val port = ServerSocket(0).use { it.localPort }

    private fun startIntent(project: String? = "Site") = Intent(context, ServerForegroundService::class.java)
        .setAction(ServerForegroundService.ACTION_START)
        .putExtra(ServerForegroundService.EXTRA_TREE, FolderDocumentsProvider.register(host).toString())
        .putExtra(ServerForegroundService.EXTRA_PROJECT, project)
        .putExtra(ServerForegroundService.EXTRA_PORT, port)

    /** The server starts and fails on the service's own thread; waits up to five seconds. */
    private fun <T> await(what: String, value: () -> T?): T {
        repeat(100) { value()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("no $what")
    }

    private fun broadcast(action: String) = await(action) { shadowOf(context).broadcastIntents.firstOrNull { it.action == action } }

    @Test
    fun startServesInTheForegroundAndStopEndsIt() {
        val controller = Robolectric.buildService(ServerForegroundService::class.java, startIntent()).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        assertEquals("Остановить", notification.actions[0].title)
        assertEquals(ServerForegroundService.ACTION_STOP, shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        broadcast(ServerForegroundService.ACTION_STARTED)
        assertEquals("site", URL("http://127.0.0.1:$port/").readText())
        assertTrue(context.getSharedPreferences("telmedex_settings", Context.MODE_PRIVATE).getBoolean("server_running", false))

        controller.withIntent(Intent(ServerForegroundService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        assertFalse(context.getSharedPreferences("telmedex_settings", Context.MODE_PRIVATE).getBoolean("server_running", true))
        try {
            URL("http://127.0.0.1:$port/").readText(); fail("port still open")
        } catch (_: IOException) {
        }
    }

    @Test
    fun failedOrIncompleteStartsStopTheService() {
        ServerSocket(port).use {
            val controller = Robolectric.buildService(ServerForegroundService::class.java, startIntent()).create().startCommand(0, 1)
            val failed = broadcast(ServerForegroundService.ACTION_FAILED)
            assertTrue(failed.getStringExtra(ServerForegroundService.EXTRA_ERROR)!!.isNotBlank())
            await("stopSelf") { shadowOf(controller.get()).isStoppedBySelf.takeIf { it } }
        }
        val incomplete = Robolectric.buildService(ServerForegroundService::class.java, startIntent(project = null)).create().startCommand(0, 1)
        assertTrue(shadowOf(incomplete.get()).isStoppedBySelf)
        assertNull(shadowOf(incomplete.get()).lastForegroundNotification)
    }

    @Test
    fun manifestDeclaresTheService() {
        val info = context.packageManager.getServiceInfo(ComponentName(context, ServerForegroundService::class.java), 0)
        assertFalse(info.exported)
    }
}
