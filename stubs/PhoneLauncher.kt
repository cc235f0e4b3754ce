/*
 * The app's start under Robolectric, standing in for the phone's touchscreen and system folder
 * picker, no more. It registers the documents stand-in over the folder in -Dhost.folder, launches
 * MainActivity, then taps in order the on-screen texts in -Dhost.taps (";" between them),
 * answering the folder picker with that folder when the app opens it, and prints the screen's text
 * after each tap. At the end it saves target/screen.png and keeps the app, and any server it
 * started, alive for -Dhost.seconds. Surefire runs it only when named: -Dtest=PhoneLauncher.
 */
package com.telmedex.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.telmedex.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class PhoneLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val tree = FolderDocumentsProvider.register(File(System.getProperty("host.folder") ?: error("-Dhost.folder is missing")))
        printScreen("start")
        System.getProperty("host.taps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { text ->
            compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            if (picker?.intent?.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
                shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
            }
            compose.waitForIdle()
            printScreen(text)
        }
        saveScreen(File("target/screen.png"))
        Thread.sleep((System.getProperty("host.seconds") ?: "0").toLong() * 1000)
    }

    private fun printScreen(after: String) {
        println("== $after")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(texts(it).joinToString(" | ")) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap(::texts)

    private fun saveScreen(file: File) {
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${file.absolutePath}")
    }
}
