package com.telmedex

import android.net.Uri

data class Site(
    val name: String,
    val uri: Uri,
    val hasIndex: Boolean,
    val hasPhp: Boolean
)
