/*
 * Serves files from a user-picked Storage Access Framework folder over HTTP, passing /api/
 * requests to EasyDropApi and everything else to a static-file pipeline. A static request moves
 * through URL decoding, segment checks, project-root resolution, a DocumentFile walk one segment
 * at a time, an index-file fallback for folders, and a streamed response typed by file extension.
 * Across requests the code shares only the constructor's tree Uri and project name and the lazily
 * built API handler. The root is looked up again, and read permission requested again, on every
 * static request.
 */
package com.telmedex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale

/**
 * A very small static file server backed by *Storage Access Framework* URIs.
 *
 * The user picks a *folder* via the system file picker, and every file under
 * that folder becomes addressable by subfolder name.  The HTTP server then
 * walks the `DocumentFile` tree to serve real files.
 *
 * ### What we serve
 *  • `/api/...` requests are handed to [EasyDropApi]
 *  • `<projectName>/index.html` or `<projectName>/index.htm` at the project root
 *  • any other file by relative path (e.g. `/css/style.css`, `/images/logo.png`)
 *  • `.php` files are reported as NOT_IMPLEMENTED.
 *
 * ### Path traversal safety
 * Requested paths are decoded and split, and every segment is checked before
 * being passed to `DocumentFile.findFile`.  Segments `.` or `..`, or ones
 * containing a backslash or NUL, are rejected with 403.
 */
class StaticSiteServer(
    private val context: Context,
    private val treeUri: Uri,
    private val projectName: String,
    port: Int
) : NanoHTTPD("0.0.0.0", port) {

    constructor(context: Context, site: Site, port: Int) : this(context, site.uri, site.name, port)

    // Lazy so the EasyDrop API is only created when the first /api/* request lands.
    private val api: EasyDropApi by lazy { EasyDropApi(context) }

    override fun serve(session: IHTTPSession): Response {
        // API routes always win over static-file serving — /api/* is reserved.
        if (session.uri.startsWith("/api/")) {
            // The API gets the whole session, query string included, because this return comes
            // before any path handling.
            return api.handle(session)
        }
        // Strip the query string — it's not part of a file path.
        val rawPath = session.uri.substringBefore('?').removePrefix("/")
        // URLDecoder also turns '+' into a space, so /my+page.html looks for 'my page.html'. A
        // malformed escape such as '%zz' throws here and becomes a 400.
        val decoded = try {
            URLDecoder.decode(rawPath, "UTF-8")
        } catch (e: Exception) {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad URL"
            )
        }

        // Reject any path-traversal attempt before doing anything else —
        // these tokens have no legitimate use in a content URL.
        val segments = decoded.split('/').filter { it.isNotBlank() }
        // The checks run on decoded segments, so an encoded '%2e%2e' is seen as '..'. Blank
        // segments from doubled or trailing slashes are already gone, so '/a//b/' walks just 'a'
        // and then 'b'.
        val unsafe = segments.any { seg ->
            seg == "." || seg == ".." || seg.contains('\\') || seg.contains('\u0000')
        }
        if (unsafe) {
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden path"
            )
        }

        // This runs on every request, so the project folder is found again each time rather than
        // cached.
        val projectRoot = resolveProjectRoot()
            ?: return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_PLAINTEXT,
                "Project not found. treeUri=$treeUri, projectName=[$projectName]"
            )

        // Walk the DocumentFile tree one segment at a time, falling back to a
        // case-insensitive name match.
        var cursor: DocumentFile? = projectRoot
        // A request for '/' has no segments, so the loop is skipped and the cursor stays on the
        // project root, which then goes to the index lookup below.
        for (seg in segments) {
            // An exact findFile is tried first. Only on a miss is the full child list scanned, and
            // the first name that matches ignoring case wins, so with both 'Logo.png' and
            // 'logo.png' present, 'LOGO.PNG' gets whichever one listFiles returns first.
            cursor = cursor?.findFile(seg)
                ?: cursor?.listFiles().orEmpty().firstOrNull { it.name.equals(seg, ignoreCase = true) }
            if (cursor == null) {
                return newFixedLengthResponse(
                    Response.Status.NOT_FOUND, MIME_PLAINTEXT,
                    "Not found: $seg"
                )
            }
        }

        // Resolve a directory path to its default index file.
        val target: DocumentFile? = if (cursor != null && cursor.isDirectory) {
            // index.html is preferred when both exist. A folder with neither gives a 404, never a
            // listing.
            cursor.findFile("index.html") ?: cursor.findFile("index.htm")
                ?: return newFixedLengthResponse(
                    Response.Status.NOT_FOUND, MIME_PLAINTEXT, "index.html or index.htm not found")
        } else {
            cursor
        }

        // An entry that is not a directory but whose isFile is false also ends here as a 404.
        if (target == null || !target.isFile) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }

        // PHP files: answer 501 so the user knows why they don't see their page.
        val name = target.name.orEmpty()
        // The extension test ignores case, so 'Page.PHP' is refused too, and the file is never
        // opened.
        if (name.endsWith(".php", ignoreCase = true)) {
            return newFixedLengthResponse(
                Response.Status.NOT_IMPLEMENTED,
                MIME_PLAINTEXT,
                "PHP runtime is not bundled in this build yet."
            )
        }

        val mime = mimeFor(target.name)
        // Any failure to open the document, including a SecurityException, becomes null and then a
        // 404 rather than a 500.
        val stream: InputStream? = try {
            context.contentResolver.openInputStream(target.uri)
        } catch (e: Exception) {
            Log.w(TAG, "openInputStream failed for ${target.uri}", e)
            null
        }
        if (stream == null) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Cannot read file")
        }

        // With chunked transfer the document's length is never queried; the open stream goes
        // straight to NanoHTTPD to send.
        return newChunkedResponse(Response.Status.OK, mime, stream).apply {
            // nosniff: never let the browser MIME-sniff a resource.
            addHeader("X-Content-Type-Options", "nosniff")
            // no-cache: always revalidate with the server.
            addHeader("Cache-Control", "no-cache")
        }
    }

    /**
     * Resolve the project root folder.  Strategy:
     *   0) If the normalised [projectName] is empty, use the picked folder.
     *   1) If the picked Uri is itself a folder whose name already matches
     *      [projectName], use it as the root.
     *   2) Otherwise look for a child with the same name.
     *   3) As a fallback look for a child folder whose normalised name matches.
     */
    private fun resolveProjectRoot(): DocumentFile? {
        // Re-take the persistable read grant before each lookup.
        ensurePersistablePermission()

        // DocumentFile.fromTreeUri wraps the folder that was picked.
        val root = DocumentFile.fromTreeUri(context, treeUri)
        // Callers turn this null into the 404 that echoes the tree Uri and project name.
        if (root == null) {
            Log.w(TAG, "fromTreeUri returned null for $treeUri")
            return null
        }
        val wanted = normalize(projectName)
        // A name made only of whitespace also normalises to empty, so it too serves the picked
        // folder itself.
        if (wanted.isEmpty()) return root

        // Case 1: the picked Uri IS the project folder.
        if (normalize(root.name.orEmpty()).equals(wanted, ignoreCase = true)) {
            return root
        }

        // Case 2: direct child named projectName.
        root.findFile(projectName)?.let { return it }

        // Case 3: NFC-normalised, trimmed, case-insensitive match among child folders.
        root.listFiles().forEach { child ->
            if (child.isDirectory &&
                normalize(child.name.orEmpty()).equals(wanted, ignoreCase = true)
            ) return child
        }
        // This is reached only when no child matched by any of the three ways.
        return null
    }

    /**
     * takePersistableUriPermission throws SecurityException when the Uri was not granted as
     * persistable. That case is ignored, so the lookup goes on with whatever access already
     * exists.
     */
    private fun ensurePersistablePermission() {
        try {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            // No persistable grant available for this Uri; ignored.
        } catch (e: Exception) {
            // Other failures are only logged at debug level, and the request still goes on.
            Log.d(TAG, "takePersistableUriPermission failed: ${e.message}")
        }
    }

    /** Normalise a folder name for fuzzy comparison: NFC + trim. */
    private fun normalize(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC).trim()

    /**
     * The extension is the text after the last dot, lowercased in the root locale, so 'app.min.JS'
     * maps to JavaScript. A null name or a name with no dot gives an empty extension, which falls
     * to application/octet-stream.
     */
    private fun mimeFor(filename: String?): String {
        val ext = filename?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
        return when (ext) {
            "html", "htm" -> "text/html; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "js", "mjs" -> "application/javascript; charset=utf-8"
            "json", "map" -> "application/json; charset=utf-8"
            "xml" -> "application/xml; charset=utf-8"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "ico" -> "image/x-icon"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            "eot" -> "application/vnd.ms-fontobject"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            "pdf" -> "application/pdf"
            "wasm" -> "application/wasm"
            "txt" -> "text/plain; charset=utf-8"
            else -> "application/octet-stream"
        }
    }

    companion object {
        private const val TAG = "StaticSiteServer"
    }
}
