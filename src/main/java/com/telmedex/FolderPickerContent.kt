/*
 * Renders an empty-state prompt asking the user to connect a folder of sites, with a button that
 * fires the folder-picker launcher supplied by the caller. This class never sees the picked
 * folder: the result goes to the callback the launcher was registered with.
 */
package com.telmedex

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FolderPickerContent(private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.Folder, null, tint = Accent, modifier = Modifier.size(30.dp)); Spacer(Modifier.height(8.dp))
            // The title is capped at one line and the hint at two, both ending in an ellipsis, so
            // long text cannot grow the prompt's height.
            Text("Подключите папку с сайтами", fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Выберите Documents/Host или создайте её", color = Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            // Opens the system folder picker without an initial location
            Button(onClick = { folderPicker.launch(null) }) { Text("Выбрать папку") }
        }
    }

}
