package com.telmedex

import android.net.Uri

data class Site(
    val name: String,
    val uri: Uri,
    val hasIndexHtml: Boolean,
    val hasIndexPhp: Boolean
) {
    // What the folder can serve, as the panel and the rows show it.
    val details: String
        get() = when {
            hasIndexHtml -> "index.html"
            hasIndexPhp -> "только index.php — PHP не поддерживается"
            else -> "нет index.html"
        }
}
