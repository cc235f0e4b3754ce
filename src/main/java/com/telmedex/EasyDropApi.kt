/*
 * Serves a small HTTP file-drop API from a NanoHTTPD session, backed by one app-specific folder.
 * handle strips the "/api/" prefix and picks a handler by path and method: list, upload, download
 * or delete. Every name taken from the request goes through clean before it is joined to dir.
 * Upload also runs unique, so it takes a free name instead of reusing an existing one. Any
 * exception becomes a 500 plain-text reply carrying its message.
 */
package com.telmedex

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class EasyDropApi(context: Context) {
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so the internal files
     * folder is used instead; mkdirs creates it on first use.
     */
    private val dir: File = (context.getExternalFilesDir("EasyDrop") ?: File(context.filesDir, "EasyDrop")).also { it.mkdirs() }

    fun handle(s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // A URI without the prefix is left as it is, so it matches no branch and gets 404.
        val p = s.uri.removePrefix("/api/")
        return try {
            when {
                p == "files" && s.method == NanoHTTPD.Method.GET -> list()
                p == "upload" && s.method == NanoHTTPD.Method.PUT -> upload(s)
                // For "/api/files/a.txt" the handler receives "a.txt".
                p.startsWith("files/") && s.method == NanoHTTPD.Method.GET -> download(p.removePrefix("files/"))
                p.startsWith("files/") && s.method == NanoHTTPD.Method.DELETE -> delete(p.removePrefix("files/"))
                else -> text(NanoHTTPD.Response.Status.NOT_FOUND, "Not found")
            }
        } catch (e: Exception) { text(NanoHTTPD.Response.Status.INTERNAL_ERROR, e.message ?: "Error") }
    }

    private fun list(): NanoHTTPD.Response {
        val arr = JSONArray()
        // A null listFiles result yields "[]"; entries come newest first.
        dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }?.forEach {
            arr.put(JSONObject().put("name", it.name).put("size", it.length()).put("time", it.lastModified()))
        }
        return json(arr.toString())
    }

    private fun upload(s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val files = HashMap<String, String>()
        // For a PUT, parseBody writes the raw body to a temporary file and stores its path under
        // the "content" key.
        s.parseBody(files)
        val temp = files["content"]?.let(::File) ?: return text(NanoHTTPD.Response.Status.BAD_REQUEST, "Empty body")
        val name = unique(clean(s.parms["name"] ?: "file"))
        val target = File(dir, name)
        // Renaming can fail across filesystems, as from a cache folder to external storage, so the
        // code copies the file and then deletes the temporary one.
        if (!temp.renameTo(target)) { temp.copyTo(target, true); temp.delete() }
        return json(JSONObject().put("name", name).toString())
    }

    private fun download(raw: String): NanoHTTPD.Response {
        val f = File(dir, clean(raw))
        if (!f.isFile) return text(NanoHTTPD.Response.Status.NOT_FOUND, "Not found")
        val r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", FileInputStream(f), f.length())
        // URLEncoder turns spaces into "+", but the filename* parameter needs "%20", so "my
        // file.txt" is sent as "my%20file.txt".
        val enc = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
        r.addHeader("Content-Disposition", "attachment; filename*=UTF-8''$enc")
        return r
    }

    private fun delete(raw: String): NanoHTTPD.Response {
        val f = File(dir, clean(raw))
        // A missing name still answers ok, so deleting the same file twice looks the same to the
        // client.
        if (f.isFile) f.delete()
        return json("{\"ok\":true}")
    }

    // Replaces path separators and characters not allowed in file names, so the name stays inside dir
    private fun clean(n: String) = n.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").trim().trim('.').take(120).ifEmpty { "file" }

    /**
     * With "a.txt" taken, tries "a (1).txt", then "a (2).txt"; a name with no dot, such as
     * "notes", becomes "notes (1)".
     */
    private fun unique(n: String): String {
        if (!File(dir, n).exists()) return n
        val base = n.substringBeforeLast('.', n)
        val ext = n.substringAfterLast('.', "")
        var i = 1
        while (true) {
            val c = if (ext.isEmpty()) "$base ($i)" else "$base ($i).$ext"
            if (!File(dir, c).exists()) return c
            i++
        }
    }

    /**
     * no-store keeps clients from caching a listing that changes with every upload or delete.
     */
    private fun json(body: String) = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", body).apply { addHeader("Cache-Control", "no-store") }
    private fun text(st: NanoHTTPD.Response.Status, msg: String) = NanoHTTPD.newFixedLengthResponse(st, "text/plain", msg)
}
