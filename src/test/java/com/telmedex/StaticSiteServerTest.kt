package com.telmedex

import com.telmedex.stubs.FolderDocumentsProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StaticSiteServerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host: File = Files.createTempDirectory("telmedex").resolve("Host").toFile()
    private val site = File(host, "Site")
    private var server: StaticSiteServer? = null
    private var port = 0

    private class Reply(val code: Int, val type: String?, val body: String, val connection: HttpURLConnection)

    private fun write(path: String, text: String) = File(site, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun serve(tree: File, projectName: String) {
        port = ServerSocket(0).use { it.localPort }
        server = StaticSiteServer(context, FolderDocumentsProvider.register(tree), projectName, port).apply { start() }
    }

    private fun request(path: String, method: String = "GET", body: String? = null): Reply {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Reply(connection.responseCode, connection.contentType, stream?.use { it.readBytes().decodeToString() }.orEmpty(), connection)
    }

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun servesTheProjectsIndex() {
        write("index.html", "<h1>home</h1>")
        serve(host, "Site")
        val reply = request("/")
        assertEquals(200, reply.code)
        assertEquals("<h1>home</h1>", reply.body)
        assertEquals("text/html; charset=utf-8", reply.type)
        assertEquals("nosniff", reply.connection.getHeaderField("X-Content-Type-Options"))
        assertEquals("no-cache", reply.connection.getHeaderField("Cache-Control"))
    }

    @Test
    fun resolvesPathsFoldersTypesAndRefusals() {
        write("index.html", "home"); write("docs/index.htm", "docs"); File(site, "empty").mkdirs()
        write("css/style.css", "body{}"); write("js/app.js", "1"); write("img/logo.svg", "<svg/>"); write("LICENSE", "MIT")
        write("page.php", "<?php secret")
        serve(host, "Site")
        assertEquals("docs", request("/docs/").body)
        assertEquals(404, request("/empty/").code)
        assertEquals("text/css; charset=utf-8", request("/css/style.css").type)
        assertEquals("application/javascript; charset=utf-8", request("/js/app.js").type)
        assertEquals("image/svg+xml", request("/img/logo.svg").type)
        assertEquals("application/octet-stream", request("/LICENSE").type)
        assertEquals("body{}", request("/CSS/Style.CSS").body)
        assertEquals(403, request("/css/../index.html").code)
        assertEquals(403, request("/%2e%2e/Site/index.html").code)
        // NanoHTTPD decodes the path once before serve; serve's own decoding then meets "%zz".
        assertEquals(400, request("/%25zz").code)
        assertEquals(404, request("/missing.html").code)
        val php = request("/page.php")
        assertEquals(501, php.code)
        assertFalse(php.body.contains("secret"))
    }

    @Test
    fun findsTheProjectRootEachWay() {
        write("index.html", "site")
        serve(site, "Site")
        assertEquals("site", request("/").body)
        stop()
        val decomposed = File(host, "Cafe\u0301 ").apply { mkdirs() }
        File(decomposed, "index.html").writeText("cafe")
        serve(host, "Café")
        assertEquals("cafe", request("/").body)
        stop()
        serve(host, "Nope")
        assertEquals(404, request("/").code)
    }

    @Test
    fun fileDropStoresListsDownloadsAndDeletes() {
        serve(host, "Site")
        assertEquals("a.txt", org.json.JSONObject(request("/api/upload?name=a.txt", "PUT", "first").body).getString("name"))
        assertEquals("a (1).txt", org.json.JSONObject(request("/api/upload?name=a.txt", "PUT", "second").body).getString("name"))
        assertEquals("_x_y_z.txt", org.json.JSONObject(request("/api/upload?name=../x/y:z.txt", "PUT", "third").body).getString("name"))
        val dir = context.getExternalFilesDir("EasyDrop")!!
        File(dir, "a.txt").setLastModified(1_000_000); File(dir, "a (1).txt").setLastModified(3_000_000); File(dir, "_x_y_z.txt").setLastModified(2_000_000)

        val list = JSONArray(request("/api/files").body)
        assertEquals(listOf("a (1).txt", "_x_y_z.txt", "a.txt"), (0 until list.length()).map { list.getJSONObject(it).getString("name") })
        assertEquals(5, list.getJSONObject(2).getLong("size"))
        assertEquals(1_000_000, list.getJSONObject(2).getLong("time"))

        val download = request("/api/files/a%20(1).txt")
        assertEquals("second", download.body)
        assertEquals("attachment; filename*=UTF-8''a%20%281%29.txt", download.connection.getHeaderField("Content-Disposition"))

        request("/api/files/a.txt", "DELETE")
        assertFalse(File(dir, "a.txt").exists())
        assertEquals(404, request("/api/files/a.txt").code)
        assertEquals(404, request("/api/other").code)
    }
}
