/*
 * Lets the user pick a root folder through the system document-tree picker, lists its subfolders
 * as Site entries, and starts or stops a StaticSiteServer for the chosen one on a port the user
 * sets. The folder URI, the port and the selected project name are saved in the
 * "telmedex_settings" SharedPreferences and read back on the next launch. Whenever rootUri
 * changes, scan rebuilds the site list. Starting the server posts an ongoing notification and
 * stopping cancels it, with both sides using one shared ID. The server card (TelmeDexAppCardContent)
 * shows the loopback address while the server runs, and the Wi-Fi address for other devices.
 */
package com.telmedex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createServerNotificationChannel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4102)
        }
        setContent { TelmeDexApp() }
    }

    private fun createServerNotificationChannel() {
        val channel = NotificationChannel(
            SERVER_CHANNEL_ID,
            "Состояние TelmeDex",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Показывает, когда локальный веб-сервер TelmeDex запущен"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}

/**
 * Channel the server notification is posted to; on API 26 and newer, a channel with this ID must
 * be registered before the notification can appear.
 */
private const val SERVER_CHANNEL_ID = "telmedex_server_status"

/**
 * Show and hide both use this ID, so cancel removes exactly what notify posted, and a second
 * notify replaces the first instead of stacking.
 */
private const val SERVER_NOTIFICATION_ID = 4101

/**
 * Posts the "server active" notification with the project name and the loopback URL, and returns
 * silently when notifications are not permitted.
 */
internal fun showServerNotification(context: Context, port: String, projectName: String) {
    // From API 33, POST_NOTIFICATIONS is a runtime permission, so without it the builder is never
    // reached; below 33 no check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) return

    // Ongoing stops the user from swiping the notification away while the server runs, and
    // onlyAlertOnce keeps a repeated post under the same ID quiet; BigTextStyle shows the two-line
    // text when the notification is expanded.
    val notification = NotificationCompat.Builder(context, SERVER_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("Изи Хост: сервер активен")
        .setContentText("$projectName · http://127.0.0.1:$port")
        .setStyle(
            NotificationCompat.BigTextStyle().bigText(
                "Проект «$projectName» раздаётся на порту $port.\nАдрес: http://127.0.0.1:$port"
            )
        )
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()

    // The permission can be revoked between the check above and this call, so a SecurityException
    // is still caught here.
    try {
        NotificationManagerCompat.from(context).notify(SERVER_NOTIFICATION_ID, notification)
    } catch (_: SecurityException) {
        // Нет разрешения на уведомления — просто не показываем.
    }
}

/**
 * Runs on stop; cancelling an ID that is not showing has no effect.
 */
internal fun hideServerNotification(context: Context) {
    NotificationManagerCompat.from(context).cancel(SERVER_NOTIFICATION_ID)
}


/**
 * Dark palette, internal so the whole module can see it; it feeds darkColorScheme and the
 * individual widgets below.
 */
internal val Bg = Color(0xFF101114)
internal val Panel = Color(0xFF1A1C21)
internal val Muted = Color(0xFF9297A2)
internal val Accent = Color(0xFF9BE37A)

// Lists only the direct child directories of the root, flags each one by a case-insensitive
// match on index.html or index.php (so "Index.HTML" counts), and sorts them by lowercase name;
// if fromTreeUri returns null, the list is empty.
internal fun scan(context: Context, prefs: SharedPreferences, sites: MutableState<List<Site>>, selected: MutableState<Site?>, uri: Uri) {
    sites.value = DocumentFile.fromTreeUri(context, uri)?.listFiles()?.filter { it.isDirectory }?.map { folder ->
        val children = folder.listFiles()
        Site(
            name = folder.name ?: "Без названия",
            uri = folder.uri,
            hasIndexHtml = children.any { it.name.equals("index.html", true) },
            hasIndexPhp = children.any { it.name.equals("index.php", true) }
        )
    }?.sortedBy { it.name.lowercase() } ?: emptyList()
    // Восстанавливаем сохранённый проект, если ещё ничего не выбрано
    val saved = prefs.getString("selected_project", null)
    // Restores a selection by name only while nothing is selected, so a rescan never overrides
    // a tap; if the saved folder is gone, selected stays null.
    if (selected.value == null && saved != null) selected.value = sites.value.firstOrNull { it.name == saved }
}

internal fun lanIp(context: Context): String? = try {
    val ip = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
    if (ip == 0) null else Formatter.formatIpAddress(ip)
} catch (_: Exception) { null }

internal fun copyAddress(context: Context, value: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("TelmeDex URL", value))
    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
}

// Tapping a row selects it; isSelected decides which row gets the check icon and the Accent tint.
@Composable
internal fun SiteRow(site: Site, isSelected: Boolean, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(site.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }, supportingContent = { Text(site.details) }, leadingContent = { Icon(if (isSelected) Icons.Default.CheckCircle else Icons.Default.Language, null, tint = if (isSelected) Accent else Muted) }, modifier = Modifier.clickable(onClick = onClick))
}

/**
 * All screen state lives in remember blocks, so it lasts across recompositions and is rebuilt from
 * prefs when the composable first enters composition.
 */
@Composable
fun TelmeDexApp() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("telmedex_settings", Context.MODE_PRIVATE) }
    // The saved string is parsed back into a Uri, and it stays readable after a restart only
    // because of the persistable permission taken when the folder was picked.
    var rootUri by remember { mutableStateOf(prefs.getString("root_uri", null)?.let(Uri::parse)) }
    val sitesState = remember { mutableStateOf<List<Site>>(emptyList()) }
    val sites by sitesState
    val selectedState = remember { mutableStateOf<Site?>(null) }
    val selected by selectedState
    // The port is kept as a String so the text field can hold partial or empty input; it becomes
    // an Int only when the server starts.
    val portState = remember { mutableStateOf(prefs.getString("port", "8080") ?: "8080") }
    var port by portState
    val serverState = remember { mutableStateOf<StaticSiteServer?>(null) }
    val runningState = remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("Выберите папку Host") }
    var status by statusState
    var showSettings by remember { mutableStateOf(false) }

    // A null uri means the picker was cancelled, and all state is left unchanged.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Persisting read access lets the saved root_uri still be opened after the app
            // restarts.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            rootUri = uri
            prefs.edit().putString("root_uri", uri.toString()).apply()
            // Scans at once; the LaunchedEffect keyed on rootUri also runs once the new value is
            // composed.
            scan(context, prefs, sitesState, selectedState, uri)
            status = "Папка подключена"
        }
    }

    // Runs on first composition with the restored root, and again every time rootUri changes.
    LaunchedEffect(rootUri) { rootUri?.let { scan(context, prefs, sitesState, selectedState, it) } }
    // Writes the selected name whenever the selection changes; scan reads it back to restore the
    // choice.
    LaunchedEffect(selected) { prefs.edit().putString("selected_project", selected?.name).apply() }
    // Saves on every edit, including an empty entry; the "8080" default applies only when the key
    // is absent, and an empty port is refused at start.
    LaunchedEffect(port) { prefs.edit().putString("port", port).apply() }

    MaterialTheme(colorScheme = darkColorScheme(primary = Accent, background = Bg, surface = Panel, onBackground = Color.White, onSurface = Color.White, onSurfaceVariant = Muted)) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
            Column(Modifier.fillMaxSize().statusBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Column {
                    Text("Изи Хост", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Text("Опубликуй сайт в локальной сети", color = Muted)
                }
                Surface(color = Panel, shape = RoundedCornerShape(24.dp)) {
                    Column {
                        ListItem(
                            headlineContent = { Text(selected?.name ?: "Проект не выбран", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { Text(selected?.let { "${it.details} · $status" } ?: status, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            leadingContent = { Icon(Icons.Default.Folder, null) },
                            trailingContent = { IconButton({ scan(context, prefs, sitesState, selectedState, rootUri ?: return@IconButton) }) { Icon(Icons.Default.Refresh, null) } }
                        )
                        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), Arrangement.spacedBy(10.dp)) {
                            Button({ folderPicker.launch(null) }, Modifier.weight(1f).height(52.dp), shape = RoundedCornerShape(16.dp)) { Text("Папка") }
                            OutlinedButton({ showSettings = true }, shape = RoundedCornerShape(16.dp)) { Text("Порт $port") }
                        }
                        // With no root folder yet the picker prompt shows; the hint shows only when
                        // the scan of a chosen root found no subfolders.
                        if (rootUri == null) { HorizontalDivider(color = Color(0xFF2B3035)); with(FolderPickerContent(folderPicker)) { Content() } }
                        else if (sites.isEmpty()) { HorizontalDivider(color = Color(0xFF2B3035)); Text("Положи проекты в папку Host и выбери её кнопкой выше.", Modifier.padding(16.dp), color = Muted) }
                        sites.forEach { site ->
                            HorizontalDivider(color = Color(0xFF2B3035))
                            SiteRow(site, site == selected, SiteSelectClick(site, selectedState))
                        }
                    }
                }
                Card(colors = CardDefaults.cardColors(containerColor = Panel), shape = RoundedCornerShape(24.dp)) {
                    TelmeDexAppCardContent(runningState, portState, statusState, context, selectedState, serverState)
                }
            }
        }
        if (showSettings) {
            // Keeps only digits and caps the field at five characters, so "80a80" becomes "8080";
            // each change is saved through the port LaunchedEffect.
            AlertDialog(onDismissRequest = { showSettings = false }, confirmButton = { TextButton(onClick = { showSettings = false }) { Text("Готово") } }, title = { Text("Порт") }, text = { OutlinedTextField(port, { value -> port = value.filter(Char::isDigit).take(5) }, singleLine = true) }, containerColor = Panel)
        }
    }
}
