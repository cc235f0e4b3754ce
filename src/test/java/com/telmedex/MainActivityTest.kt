package com.telmedex

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.telmedex.stubs.FolderDocumentsProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val host: File = Files.createTempDirectory("telmedex").resolve("Host").toFile()
    private val prefs get() = compose.activity.getSharedPreferences("telmedex_settings", Context.MODE_PRIVATE)

    @Before
    fun sites() {
        File(host, "beta").mkdirs(); File(host, "beta/index.html").writeText("<h1>beta</h1>")
        File(host, "Alpha").mkdirs(); File(host, "Alpha/Index.HTML").writeText("<h1>alpha</h1>")
        File(host, "gamma").mkdirs(); File(host, "gamma/index.php").writeText("<?php")
        File(host, "notes.txt").writeText("not a site")
    }

    /** Clicks through the semantics action, as the card lies below Robolectric's small screen. */
    private fun tap(text: String) = compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().assertExists()

    /** Answers the system folder picker that the last tap opened. */
    private fun pick(folder: File?) {
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val result = folder?.let { Intent().setData(FolderDocumentsProvider.register(it)) }
        shadowOf(compose.activity).receiveResult(request.intent, if (folder == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        compose.waitForIdle()
    }

    private fun setPort(port: String) {
        tap("Порт ")
        compose.onNode(hasSetTextAction()).performTextReplacement(port)
        tap("Готово")
    }

    private fun start(site: String): Int {
        tap("Папка"); pick(host); tap(site)
        val port = ServerSocket(0).use { it.localPort }
        setPort(port.toString()); tap("Запустить")
        return port
    }

    @Test
    fun launchCreatesChannelAsksForNotificationsAndShowsTheScreen() {
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)
        assertTrue(notifications.getNotificationChannel("telmedex_server_status") != null)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions[0])
        shown("Изи Хост"); shown("Подключите папку с сайтами"); shown("Готов к запуску")
    }

    @Test
    fun pickedFolderIsKeptScannedAndRescanned() {
        tap("Выбрать папку"); pick(null)
        shown("Подключите папку с сайтами"); assertNull(prefs.getString("root_uri", null))

        val empty = Files.createTempDirectory("telmedex").resolve("Empty").toFile().apply { mkdirs() }
        tap("Выбрать папку"); pick(empty)
        shown("Папка подключена"); shown("Положи проекты в папку Host")

        tap("Папка"); pick(host)
        val uri = FolderDocumentsProvider.register(host)
        assertEquals(uri.toString(), prefs.getString("root_uri", null))
        assertTrue(compose.activity.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission })
        val rows = compose.onAllNodes(SemanticsMatcher("site row") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text in setOf("Alpha", "beta", "gamma", "delta") }
        }).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text }
        assertEquals(listOf("Alpha", "beta", "gamma"), rows)
        compose.onAllNodesWithText("index.html").assertCountEquals(2)
        shown("только index.php")

        File(host, "delta").mkdirs()
        compose.onNode(SemanticsMatcher("icon button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null
        }).performClick()
        shown("delta"); shown("нет index.html")
    }

    @Test
    fun selectionAndPortAreSavedAndRestored() {
        tap("Папка"); pick(host); tap("beta")
        compose.onAllNodesWithText("beta").assertCountEquals(2)
        setPort("90a91x234")
        shown("Порт 90912")
        assertEquals("beta", prefs.getString("selected_project", null))
        assertEquals("90912", prefs.getString("port", null))

        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.onAllNodesWithText("beta").assertCountEquals(2)
        shown("Порт 90912")
    }

    @Test
    fun startServesTheSiteAndStopClosesIt() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val port = start("beta")
        shown("Раздаётся beta"); shown("http://127.0.0.1:$port")
        assertEquals("<h1>beta</h1>", URL("http://127.0.0.1:$port/").readText())
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)

        tap("Остановить")
        shown("Сервер остановлен")
        assertEquals(0, notifications.allNotifications.size)
        try {
            URL("http://127.0.0.1:$port/").readText(); fail("port still open")
        } catch (_: java.io.IOException) {
        }
    }

    @Test
    fun startRefusesWithoutSiteOrWithBadPortAndReportsATakenPort() {
        tap("Папка"); pick(host)
        tap("Запустить"); shown("Сначала выберите проект")
        tap("beta"); setPort("80"); tap("Запустить"); shown("Порт должен быть 1024–65535")
        ServerSocket(0).use { taken ->
            setPort(taken.localPort.toString()); tap("Запустить")
            shown("Address already in use"); shown("Готов к запуску")
        }
    }

    @Test
    fun openAndCopyTheAddress() {
        val port = start("beta")
        shadowOf(compose.activity.application).clearNextStartedActivities()
        tap("Открыть")
        val view = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://127.0.0.1:$port", view.dataString)
        shadowOf(compose.activity.application).checkActivities(true)
        tap("Открыть"); shown("Не удалось открыть браузер")

        tap("Копировать"); shown("Не удалось определить IP Wi-Fi"); shown("IP Wi-Fi недоступен")
        val wifi = compose.activity.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("192.168.1.23"))
        })
        tap("Копировать")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("http://192.168.1.23:$port", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast())
        tap("Остановить")
    }
}
