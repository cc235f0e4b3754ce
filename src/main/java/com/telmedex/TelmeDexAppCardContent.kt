/*
 * Renders the controls of a local static-site server as a Compose card and drives that server from
 * button clicks. All state lives in MutableState holders passed in by the caller, and the card
 * only reads and writes them. runningState decides which buttons are enabled, portState feeds
 * every address shown, statusState carries feedback text, and serverState holds the live
 * StaticSiteServer. Start builds a server from selectedState and the port, and Stop tears it down,
 * with the notification helpers called alongside so the notification follows runningState. Reading
 * these values during composition makes the card recompose whenever any of them changes.
 */
package com.telmedex

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the server control card: status line, addresses and start/stop/open/copy buttons.
@Composable
internal fun ColumnScope.TelmeDexAppCardContent(
    runningState: MutableState<Boolean>,
    portState: MutableState<String>,
    statusState: MutableState<String>,
    context: Context,
    selectedState: MutableState<Site?>,
    serverState: MutableState<StaticSiteServer?>,
) {
    // Everything below stacks top to bottom, aligned to the start edge, inside 16 dp of padding.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 9 dp dot: RoundedCornerShape(50) rounds each corner by half the side, so the
            // square draws as a circle colored by runningState.
            Box(
                Modifier
                    .size(9.dp)
                    .background(
                        if (runningState.value) {
                            Accent
                        } else {
                            Muted
                        },
                        RoundedCornerShape(50)
                    )
            )
            Spacer(Modifier.width(9.dp))
            // The headline uses the same Accent/Muted choice as the dot, so the two always agree
            // with runningState.
            Text(
                text = if (runningState.value) {
                    "СЕРВЕР РАБОТАЕТ"
                } else {
                    "СЕРВЕР ОСТАНОВЛЕН"
                },
                color = if (runningState.value) {
                    Accent
                } else {
                    Muted
                },
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(12.dp))
        // When running, shows the loopback address built from the raw port text; otherwise it
        // shows a ready message.
        Text(
            text = if (runningState.value) {
                "http://127.0.0.1:${portState.value}"
            } else {
                "Готов к запуску"
            },
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // statusState is the single feedback channel: every button writes its outcome or error
        // here, capped at two lines.
        Text(
            text = statusState.value,
            color = Muted,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Enabled only while stopped, so Start cannot be pressed again while runningState is
            // true.
            Button(
                onClick = {
                    val site = selectedState.value
                    val portNumber = portState.value.toIntOrNull()
                    if (site == null) {
                        statusState.value = "Сначала выберите проект"
                    } else {
                        // The port text must parse and fall in 1024..65535. "8080" passes, "80"
                        // fails the range check, and "abc" becomes null from toIntOrNull. Both
                        // failures show the same port message without touching the server.
                        if (portNumber != null &&
                            portNumber in 1024..65535
                        ) {
                            try {
                                // Any server still held in serverState is stopped before the new
                                // one is built.
                                serverState.value?.stop()
                                // A fresh server is built for each start from the selected site's
                                // uri and name plus the parsed port.
                                val server = StaticSiteServer(
                                    context,
                                    site.uri,
                                    site.name,
                                    portNumber
                                )
                                // State is updated only after start() returns, so a throwing start
                                // skips these assignments and goes to the catch.
                                server.start()
                                serverState.value = server
                                runningState.value = true
                                statusState.value = "Раздаётся ${site.name}"
                                // The notification receives the port as typed text, the same
                                // string used in the displayed addresses.
                                showServerNotification(context, portState.value, site.name)
                            } catch (error: Exception) {
                                // On failure the card is forced back to the stopped look and the
                                // notification is removed. The exception message is shown, or a
                                // fallback text when it has none.
                                runningState.value = false
                                hideServerNotification(context)
                                statusState.value = error.message ?: "Ошибка запуска"
                            }
                        } else {
                            statusState.value = "Порт должен быть 1024–65535"
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = !runningState.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Accent,
                    contentColor = Bg
                ),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("Запустить")
            }
            // Stops whatever server is held, then resets state and hides the notification even
            // when serverState was already null.
            OutlinedButton(
                onClick = {
                    serverState.value?.stop()
                    serverState.value = null
                    runningState.value = false
                    statusState.value = "Сервер остановлен"
                    hideServerNotification(context)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = runningState.value,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("Остановить")
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Sends a VIEW intent for the loopback address so a browser can open it. If no app
            // handles it, or any other exception occurs, statusState reports the failure instead
            // of the app crashing.
            OutlinedButton(
                onClick = {
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://127.0.0.1:${portState.value}")
                            )
                        )
                    } catch (error: Exception) {
                        statusState.value = "Не удалось открыть браузер"
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = runningState.value,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("Открыть")
            }
            // Copies the LAN address when lanIp returns one; a null result skips the copy and
            // reports the problem in statusState.
            OutlinedButton(
                onClick = {
                    val ip = lanIp(context)
                    if (ip != null) {
                        copyAddress(context, "http://$ip:${portState.value}")
                    } else {
                        statusState.value = "Не удалось определить IP Wi-Fi"
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = runningState.value,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("Копировать")
            }
        }
        // The LAN hint appears only while running, and lanIp is called again on each
        // recomposition, so the address is rebuilt every time the card redraws.
        if (runningState.value) {
            Spacer(Modifier.height(8.dp))
            // A null from lanIp becomes an unavailable message rather than an address.
            val ip = lanIp(context)
            val lanAddress =
                if (ip == null) {
                    "IP Wi-Fi недоступен"
                } else {
                    "http://$ip:${portState.value}"
                }
            Text(
                text = "Для других устройств: $lanAddress",
                color = Muted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
