/*
 * Draws the app's main screen from state holders supplied by the caller, so every button only
 * writes to those holders and recomposition redraws whatever reads them. Starting the server needs
 * both a selected site and a port that parses as an integer. Stopping calls stop, clears the
 * server reference and lowers running. The running flag is the one switch that decides whether the
 * port field, the start button or the stop button is enabled. Below the server card, the project
 * area is chosen by rootUri and the contents of sites.
 */
package com.telmedex

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Main screen: header, server card, project list and footer.
internal class TelmeDexAppContent(
private val showSettings: MutableState<Boolean>,
private val running: MutableState<Boolean>,
private val port: MutableState<String>,
private val status: MutableState<String>,
private val context: Context,
private val selected: MutableState<Site?>,
private val server: MutableState<StaticSiteServer?>,
private val prefs: SharedPreferences,
private val rootUri: MutableState<Uri?>,
private val sites: MutableState<List<Site>>,
private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
/**
 * As an operator, the caller renders this screen by calling the instance like a function. Each
 * read of a .value inside subscribes this composable to that state, so later writes trigger a
 * redraw.
 */
@Composable
operator fun invoke() {
// The Column fills the screen so that the weighted Spacer near the end can push the footer to the
// bottom.
Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 18.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
Row(verticalAlignment = Alignment.CenterVertically) {
Column(Modifier.weight(1f)) {
Text("Изи Хост", fontSize = 29.sp, fontWeight = FontWeight.Bold, maxLines = 1)
Text("LOCAL DEVELOPMENT", color = Muted, fontSize = 10.sp, letterSpacing = 2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
// This only sets showSettings to true. Nothing on this screen ever sets it back to false.
IconButton(onClick = { showSettings.value = true }) {
Icon(Icons.Rounded.Settings, null, tint = Muted)
}
}
Spacer(Modifier.height(22.dp))
Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Panel)) {
Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
// The label, its color and the globe icon below all switch on running.value alone.
Text(if (running.value) "LIVE" else "OFF", color = if (running.value) MaterialTheme.colorScheme.primary else Muted, fontWeight = FontWeight.Bold, fontSize = 11.sp)
Icon(Icons.Rounded.Language, null, tint = if (running.value) MaterialTheme.colorScheme.primary else Muted, modifier = Modifier.padding(top = 14.dp).size(32.dp))
// When nothing is selected, a placeholder is shown instead of a site name.
Text(selected.value?.name ?: "Выберите проект", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
// The status text is displayed here but never written by this screen.
Text(status.value, color = Muted, fontSize = 10.sp, textAlign = TextAlign.Center)
}
// The field can be edited only while stopped, so the port cannot change under a live server. Any
// text is accepted and is only parsed when Start is pressed.
OutlinedTextField(port.value, { port.value = it }, Modifier.fillMaxWidth(), enabled = !running.value, singleLine = true, label = { Text("Порт", color = Muted) }, shape = RoundedCornerShape(12.dp))
Button({
val site = selected.value
// toIntOrNull turns "8080" into 8080 and turns "80a" or "" into null. The range is not checked, so
// "99999" still parses.
val portNumber = port.value.toIntOrNull()
// If either value is missing, the click does nothing: no message appears and running stays false.
if (site != null && portNumber != null) {
server.value = StaticSiteServer(context, site, portNumber).also { it.start() }
// Once this is true, the port field and Start are disabled and Stop is enabled.
running.value = true
}
}, Modifier.fillMaxWidth().height(52.dp), enabled = !running.value, shape = RoundedCornerShape(12.dp)) {
Text("Запустить")
}
OutlinedButton({
// The safe call skips stop when no server is held. Afterwards the reference and the flag are
// cleared either way, which re-enables Start.
server.value?.stop()
server.value = null
running.value = false
}, Modifier.fillMaxWidth().height(48.dp), enabled = running.value, shape = RoundedCornerShape(12.dp)) {
Text("Остановить")
}
}
}
Spacer(Modifier.height(22.dp))
Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
Text("МОИ ПРОЕКТЫ", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, modifier = Modifier.weight(1f), maxLines = 1)
// Rescans the chosen Host folder, if one is set
TextButton({ rootUri.value?.let { scan(context, prefs, sites, selected, it) } }) {
Icon(Icons.Rounded.Refresh, null)
}
}
// With no root folder chosen, a picker prompt is shown. With a root but no sites, a message is
// shown. Otherwise the list of sites is shown.
if (rootUri.value == null) {
Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Panel)) {
Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
Icon(Icons.Rounded.Folder, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(38.dp))
Text("Выберите папку Host", fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
Text("Каждая папка внутри проекта. В папке должен быть index.html.", color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis)
// The picker is launched with no starting location. The chosen folder arrives in the launcher's
// result callback, not here.
Button({ folderPicker.launch(null) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
Icon(Icons.Rounded.FolderOpen, null, Modifier.size(18.dp))
Spacer(Modifier.width(8.dp))
Text("Выбрать папку", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
}
}
} else if (sites.value.isEmpty()) {
Text("Пока нет проектов. Создайте папку сайта внутри Host.", color = Muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
} else {
LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
// A row is highlighted when it equals selected.value, and tapping the row selects it. A running
// server keeps the site it was built with, so a new selection takes effect only on the next start.
items(sites.value) { site ->
SiteRow(site, selected.value == site, { selected.value = site })
}
}
}
// The weighted Spacer takes up the leftover height, which keeps the footer row at the bottom.
Spacer(Modifier.weight(1f))
Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
Icon(Icons.Rounded.Language, null, Modifier.size(14.dp), tint = Muted)
Spacer(Modifier.width(6.dp))
Text("Локальный хостинг · HTML / CSS / JS", color = Muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
}
}
}
