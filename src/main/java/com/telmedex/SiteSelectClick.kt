/*
 * Invoking it as a click handler writes its site into the shared selection.
 */
package com.telmedex

import androidx.compose.runtime.MutableState

class SiteSelectClick(private val site: Site, private val selected: MutableState<Site?>) : () -> Unit {
    override fun invoke() {
        selected.value = site
    }

}
