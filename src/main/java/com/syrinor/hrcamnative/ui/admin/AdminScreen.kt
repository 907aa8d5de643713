/*
 * Builds the terminal's admin area as Compose UI: a top bar with back navigation, a three-tab row,
 * and the content for the chosen tab. The settings and sounds tabs load their starting values from
 * the persistent stores once, keep them in local Compose state, and write each change back in
 * coroutines launched from the composable's scope. The settings tab runs face-API preparation on
 * the IO dispatcher while it briefly hosts the controller's web view. It also allows QR mode only
 * when the attendance policy accepts the current QR keys and trusted time, the same check
 * qrModeReady makes outside the UI.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AttendanceMode
import com.syrinor.hrcamnative.data.AttendanceModeStore
import com.syrinor.hrcamnative.data.KioskStore
import com.syrinor.hrcamnative.data.QrSecuritySnapshot
import com.syrinor.hrcamnative.data.QrSecurityStore
import com.syrinor.hrcamnative.data.SoundSettingsStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.faceapi.FaceApiWebViewController
import com.syrinor.hrcamnative.qr.AndroidTrustedTimeProvider
import com.syrinor.hrcamnative.qr.TrustedClock
import com.syrinor.hrcamnative.qr.TrustedNow
import com.syrinor.hrcamnative.ui.scan.SuccessFeedback
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared palette for every composable below. All values are fully opaque ARGB, so changing one
 * recolours every tab the same way.
 */
private val Bg = Color(0xFF0A0A0A)
private val Surface1 = Color(0xFF161A20)
internal val Accent = Color(0xFF10B981)
private val TextMain = Color(0xFFFFFFFF)
internal val TextMuted = Color(0xFFB6BCC4)
private val TextHint = Color(0xFF8A92A0)

/**
 * Reads one QR security snapshot, asks a new trusted clock for the time from the snapshot's
 * anchor, and returns the policy's canScan verdict. This repeats the qrAvailability check in
 * SettingsTab, so both must change together or the admin UI and this check will disagree.
 */
suspend fun qrModeReady(context: Context): Boolean {
    // first() suspends until the store emits, takes that one value and stops collecting, so key
    // changes made later are not seen by this call.
    val qrSnapshot = QrSecurityStore(context).first()
    val trustedNow = TrustedClock(AndroidTrustedTimeProvider(context)).now(qrSnapshot.anchor)
    // The policy gets two facts: at least one QR key is stored, and the trusted clock returned
    // Available rather than another TrustedNow case.
    return AttendanceModePolicy.availability(qrSnapshot.keys.isNotEmpty(), trustedNow is TrustedNow.Available).canScan
}

/**
 * onBack is wired to both the arrow icon and the text label, so tapping either one leaves the
 * admin area. selectedTab uses remember, not rememberSaveable, so the index lasts only as long as
 * this composition.
 */
@Composable
fun AdminScreen(onBack: () -> Unit) {
    var selectedTab by remember { mutableStateOf(0) }
    // The list order must match the when at the end of this composable: index 0 shows employees, 1
    // shows settings, and any other index shows sounds.
    val tabs = listOf("Сотрудники", "Настройки", "Звуки")

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Верхняя панель ---
        Row(
            Modifier
                .fillMaxWidth()
                .background(Surface1)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад к СКУД",
                    tint = TextMain,
                )
            }
            // The clickable label calls the same onBack as the icon, so the whole "back" text acts
            // as a tap target too.
            Text(
                "Назад к СКУД",
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(start = 4.dp),
                color = TextMain,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes up the free width and pushes the badge to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "АДМИН",
                modifier = Modifier.padding(end = 12.dp),
                color = TextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
            )
        }

        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = Surface1,
            contentColor = TextMain,
        ) {
            tabs.forEachIndexed { i, t ->
                Tab(
                    selected = selectedTab == i,
                    onClick = { selectedTab = i },
                    text = {
                        Text(
                            t,
                            fontWeight = if (selectedTab == i) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                )
            }
        }

        // Index 2, and any index outside the tab list, falls through to SoundsTab.
        when (selectedTab) {
            0 -> EmployeesScreen()
            1 -> SettingsTab()
            else -> SoundsTab()
        }
    }
}

/**
 * Must be called during composition, because OutlinedTextFieldDefaults.colors is itself a
 * composable. Focused fields use Accent for the border, label and cursor, and unfocused fields use
 * muted tones.
 */
@Composable
private fun darkTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextMain,
    unfocusedTextColor = TextMain,
    focusedContainerColor = Surface1,
    unfocusedContainerColor = Surface1,
    cursorColor = Accent,
    focusedBorderColor = Accent,
    unfocusedBorderColor = TextHint,
    focusedLabelColor = Accent,
    unfocusedLabelColor = TextMuted,
)

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        color = TextMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.5.sp,
    )
}

/**
 * A when expression over the enum with no else branch must cover every case. Adding a
 * TerminalEnrollmentStatus value will stop compilation here until it gets a label.
 */
private fun terminalEnrollmentStatusText(status: TerminalEnrollmentStatus): String = when (status) {
    TerminalEnrollmentStatus.UNREGISTERED -> "не подключён"
    TerminalEnrollmentStatus.PENDING -> "ожидает подтверждения в CRM"
    TerminalEnrollmentStatus.APPROVED -> "подключён"
    TerminalEnrollmentStatus.REJECTED -> "запрос отклонён"
    TerminalEnrollmentStatus.REVOKED -> "доступ отключён"
    TerminalEnrollmentStatus.ERROR -> "ошибка подключения"
}

/**
 * Lets the admin edit the server URL and site ID, request or check terminal enrollment, run
 * face-API preparation, pick the attendance mode, and toggle kiosk mode. Stored values arrive in
 * two ways: as flows collected with the lifecycle, or as one-time reads in LaunchedEffect.
 */
@Composable
private fun SettingsTab() {
    val context = LocalContext.current
    val store = remember { AppConfigStore(context) }
    val enrollmentStore = remember { TerminalEnrollmentStore(context) }
    val kioskStore = remember { KioskStore(context) }
    val qrSecurityStore = remember { QrSecurityStore(context) }
    val scope = rememberCoroutineScope()
    // Form fields start empty and are filled only after the LaunchedEffect below finishes reading
    // the stores.
    val serverUrlState = remember { mutableStateOf("") }
    var serverUrl by serverUrlState
    val siteIdTextState = remember { mutableStateOf("") }
    var siteIdText by siteIdTextState
    val syncMessageState = remember { mutableStateOf("") }
    var syncMessage by syncMessageState
    val syncRunningState = remember { mutableStateOf(false) }
    var syncRunning by syncRunningState
    val faceApiPreparingState = remember { mutableStateOf(false) }
    var showWebView by remember { mutableStateOf(false) }
    var kioskEnabled by remember { mutableStateOf(false) }
    // Starts as FACE until the stored mode is read, so the face card may look selected for a
    // moment even when QR is saved.
    var attendanceMode by remember { mutableStateOf<AttendanceMode>(AttendanceMode.FACE) }
    // Until the store emits, the snapshot has no keys, so QR mode looks unavailable during that
    // first frame.
    val qrSnapshot by qrSecurityStore.snapshot.collectAsStateWithLifecycle(initialValue = QrSecuritySnapshot(emptyMap(), null))
    val enrollment by enrollmentStore.enrollment.collectAsStateWithLifecycle(initialValue = TerminalEnrollmentSnapshot())
    val configState = store.config.collectAsStateWithLifecycle(initialValue = AppConfig("", 0))
    // Evaluated on every recomposition, so it follows each new QR snapshot. The trusted-time part
    // is checked again only when something triggers a recomposition.
    val qrAvailability = AttendanceModePolicy.availability(
        qrSnapshot.keys.isNotEmpty(),
        TrustedClock(AndroidTrustedTimeProvider(context)).now(qrSnapshot.anchor) is TrustedNow.Available,
    )

    // The controller is remembered for this composition. The runner is keyed on it, so a new
    // controller would also produce a new runner.
    val controller = remember { FaceApiWebViewController(context) }
    val preparationRunner = remember(controller) {
        AdminFaceApiPreparationRunner(context, controller)
    }

    // LaunchedEffect(Unit) runs once each time this tab enters composition. A stored siteId of 0
    // or less shows as an empty field: 0 gives "" and 42 gives "42".
    LaunchedEffect(Unit) {
        val cfg = store.config.first()
        serverUrl = cfg.serverUrl
        siteIdText = cfg.siteId.takeIf { it > 0 }?.toString() ?: ""
        kioskEnabled = kioskStore.enabled.first()
        attendanceMode = AttendanceModeStore(context).mode.first()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("ПОДКЛЮЧЕНИЕ К СЕРВЕРУ")

        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("URL сервера CRM") },
            placeholder = { Text("https://crm.example") },
            singleLine = true,
            colors = darkTextFieldColors(),
        )

        // Non-digit characters are dropped as the user types or pastes: "12a3" becomes "123" and
        // "-5" becomes "5".
        OutlinedTextField(
            value = siteIdText,
            onValueChange = { siteIdText = it.filter { ch -> ch.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("ID площадки (терминала)") },
            singleLine = true,
            colors = darkTextFieldColors(),
        )

        // Follows the enrollment flow, so the status text and its accent colour change as soon as
        // the store records a new status.
        Text(
            "Статус терминала: ${terminalEnrollmentStatusText(enrollment.status)}",
            color = if (enrollment.status == TerminalEnrollmentStatus.APPROVED) Accent else TextMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )

        Button(
            onClick = SaveSettingsAction(scope, store, enrollmentStore, context, siteIdTextState, serverUrlState, syncMessageState),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Accent,
                contentColor = Color.Black,
            ),
        ) {
            Text("Сохранить", fontWeight = FontWeight.Bold)
        }

        Button(
            onClick = CheckEnrollmentAction(scope, store, context, configState, syncMessageState, enrollmentStore),
            modifier = Modifier.fillMaxWidth(),
            enabled = !syncRunning,
            colors = ButtonDefaults.buttonColors(
                containerColor = Surface1,
                contentColor = TextMain,
            ),
        ) {
            // REJECTED and REVOKED offer a retry, PENDING and APPROVED offer a status check, and
            // UNREGISTERED and ERROR fall to the connect label.
            Text(
                when (enrollment.status) {
                    TerminalEnrollmentStatus.REJECTED, TerminalEnrollmentStatus.REVOKED -> "Повторить запрос"
                    TerminalEnrollmentStatus.PENDING, TerminalEnrollmentStatus.APPROVED -> "Проверить статус"
                    else -> "Подключить к CRM"
                },
                fontWeight = FontWeight.Bold,
            )
        }

        Button(
            onClick = {
                scope.launch {
                    // The web view is shown first, so the AndroidView below attaches the
                    // controller's view while preparation works with it.
                    showWebView = true
                    SettingsSyncAction(store, preparationRunner, context, syncMessageState, syncRunningState, faceApiPreparingState).runSync()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !syncRunning,
            colors = ButtonDefaults.buttonColors(
                containerColor = Surface1,
                contentColor = TextMain,
            ),
        ) {
            Text(
                if (syncRunning) "Готовим СКУД..." else "Синхронизировать сейчас",
                fontWeight = FontWeight.Bold,
            )
        }

        if (showWebView) {
            // factory runs only when this AndroidView enters composition, and it returns the
            // controller's current view. A height of 1dp keeps that view attached to the window
            // while it takes almost no space.
            AndroidView(
                factory = { controller.currentView },
                modifier = Modifier
                    .height(1.dp)
                    .fillMaxWidth(),
            )
        }

        // An empty message takes no space. Every action above replaces the one message rather than
        // adding to it.
        if (syncMessage.isNotBlank()) {
            Text(syncMessage, color = Accent, fontSize = 13.sp)
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Surface1)

        SectionLabel("РЕЖИМ ОТМЕТКИ")
        // The face card is always enabled. Tapping it updates the local state at once, then saves
        // the mode in the background.
        AttendanceModeCard(
            title = "Распознавание лица",
            mode = AttendanceMode.FACE,
            selectedMode = attendanceMode,
            onClick = {
                attendanceMode = AttendanceMode.FACE
                scope.launch { SetFaceAttendanceModeAction(context).runSetMode() }
            },
        )
        // The card and its radio button are both disabled when canSelect is false. The onClick
        // checks canSelect again before switching the mode or saving it.
        AttendanceModeCard(
            title = "QR-код",
            mode = AttendanceMode.QR,
            selectedMode = attendanceMode,
            enabled = qrAvailability.canSelect,
            onClick = {
                if (qrAvailability.canSelect) {
                    attendanceMode = AttendanceMode.QR
                    scope.launch { SetAttendanceModeToQr(context)(this) }
                }
            },
        )
        // Shown while QR is selected and canScan is false. Missing keys are reported first, and
        // only with keys present does the text ask for time sync.
        if (attendanceMode == AttendanceMode.QR && !qrAvailability.canScan) {
            Text(
                if (qrSnapshot.keys.isEmpty()) "QR выбран. Сначала синхронизируйте QR-ключи" else "QR выбран. Для сканирования синхронизируйте время",
                color = TextMuted,
                fontSize = 12.sp,
            )
        }

        SectionLabel("РЕЖИМ КИОСКА")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The switch flips local state and then saves the flag through kioskStore. It does
            // nothing else here.
            androidx.compose.material3.Switch(
                checked = kioskEnabled,
                onCheckedChange = { enabled ->
                    kioskEnabled = enabled
                    scope.launch { SetKioskEnabled(kioskStore, enabled)(this) }
                },
                colors = androidx.compose.material3.SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Accent,
                    uncheckedThumbColor = TextMuted,
                    uncheckedTrackColor = Surface1,
                ),
            )
            Spacer(Modifier.width(12.dp))
            Text("Закрепить экран (Lock Task)", color = TextMain, fontWeight = FontWeight.Medium)
        }
        Text(
            "Когда включено, приложение закрепляется на экране и нельзя выйти без пароля.",
            color = TextMuted,
            fontSize = 12.sp,
        )
    }
}

/**
 * The whole row and the radio button share one onClick and one enabled flag. The card counts as
 * selected when its mode equals selectedMode.
 */
@Composable
private fun AttendanceModeCard(
    title: String,
    mode: AttendanceMode,
    selectedMode: AttendanceMode,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Surface1, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        RadioButton(selected = selectedMode == mode, onClick = onClick, enabled = enabled)
        Text(title, color = if (enabled) TextMain else TextMuted, fontWeight = FontWeight.Bold)
    }
}

/**
 * Lets the admin choose success and denial sounds from device documents, set each volume, preview
 * them, and reset to the built-in tone. Every change updates local state first and is then saved
 * to SoundSettingsStore.
 */
@Composable
private fun SoundsTab() {
    val context = LocalContext.current
    val store = remember { SoundSettingsStore(context) }
    val feedback = remember { SuccessFeedback(context) }
    val scope = rememberCoroutineScope()

    // A null URI means no custom file is chosen. SoundBlock then shows the built-in tone label and
    // hides the reset button.
    var successUri by remember { mutableStateOf<String?>(null) }
    var deniedUri by remember { mutableStateOf<String?>(null) }
    // Volumes start at 1f, which is full on the slider's 0..1 range, until the stored settings
    // load.
    var successVol by remember { mutableStateOf(1f) }
    var deniedVol by remember { mutableStateOf(1f) }

    LaunchedEffect(Unit) {
        val s = store.settings.first()
        successUri = s.successSoundUri
        deniedUri = s.deniedSoundUri
        successVol = s.successVolume
        deniedVol = s.deniedVolume
    }

    // Берём постоянное разрешение на чтение выбранного файла.
    val successPicked = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // If the provider refuses a persistable read grant, runCatching swallows the exception
            // and the URI is stored anyway.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // A cancelled picker returns null, which the check above ignores, so the previous
            // choice is kept.
            successUri = uri.toString()
            scope.launch { soundsTabPickSuccess(store, uri.toString()) }
        }
    }
    // Same flow as the success picker, but it writes the denial sound's state and store key.
    val deniedPicked = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            deniedUri = uri.toString()
            scope.launch { SetPickedDeniedSoundAction(store, uri.toString()).runSetPickedDenied() }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Preview reads the current local URI and volume, so it plays unsaved slider changes too.
        // The flag passed is true for the success block and false for the denial block.
        SoundBlock(
            title = "ЗВУК УСПЕХА",
            uriText = successUri,
            volume = successVol,
            onPick = { successPicked.launch(arrayOf("audio/*")) },
            onClear = { successUri = null; scope.launch { SetSuccessSoundAction(store).runSetSuccess() } },
            onVolumeChange = { successVol = it; scope.launch { SetSuccessVolumeAction(store, it).runSetSuccessVolume() } },
            onPreview = { feedback.preview(successUri, successVol, true) },
        )
        HorizontalDivider(color = Surface1)
        // Same wiring as the success block, bound to the denial URI, volume and store methods.
        SoundBlock(
            title = "ЗВУК ОТКАЗА",
            uriText = deniedUri,
            volume = deniedVol,
            onPick = { deniedPicked.launch(arrayOf("audio/*")) },
            onClear = { deniedUri = null; scope.launch { SetDeniedSoundAction(store).runSetDenied() } },
            onVolumeChange = { deniedVol = it; scope.launch { SetDeniedVolumeAction(store, it).runSetDeniedVolume() } },
            onPreview = { feedback.preview(deniedUri, deniedVol, false) },
        )
        Text(
            "Звуки воспроизводятся как «будильник» (поток ALARM) — громкость не зависит от ползунка медиа и слышна в шумной проходной.",
            color = TextMuted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Holds no state of its own. The caller supplies all values and callbacks, so the same block
 * serves both sounds.
 */
@Composable
private fun SoundBlock(
    title: String,
    uriText: String?,
    volume: Float,
    onPick: () -> Unit,
    onClear: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onPreview: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SectionLabel(title)
        // A chosen URI is shown as its shortened file name. With no URI, a fixed built-in-tone
        // label is shown instead.
        val label = uriText?.let { shortenUri(it) } ?: "Не выбран — встроенный тон"
        Text(
            label,
            color = if (uriText == null) TextMuted else TextMain,
            fontSize = 13.sp,
            fontWeight = if (uriText == null) FontWeight.Normal else FontWeight.Medium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = onPick,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
            ) { Text("Выбрать", fontWeight = FontWeight.Bold) }
            Button(
                onClick = onPreview,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Surface1, contentColor = TextMain),
            ) { Text("Прослушать", fontWeight = FontWeight.Bold) }
        }
        // The reset button appears only when a custom URI is set.
        if (uriText != null) {
            Button(
                onClick = onClear,
                colors = ButtonDefaults.buttonColors(containerColor = Surface1, contentColor = TextMuted),
            ) { Text("Сбросить к встроенному") }
        }
        // toInt() truncates, so 0.337 shows as 33% and 0.999 shows as 99%.
        Text("Громкость: ${(volume * 100).toInt()}%", color = TextMain, fontSize = 13.sp)
        // Each drag step calls onVolumeChange, and each call in SoundsTab starts a store write.
        Slider(
            value = volume,
            onValueChange = onVolumeChange,
            valueRange = 0f..1f,
            colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent, inactiveTrackColor = Surface1),
        )
    }
}

private fun shortenUri(uri: String): String {
    val last = uri.substringAfterLast('/').let {
        // A malformed escape such as "%zz" makes URLDecoder throw, and the raw segment is returned
        // instead.
        runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
    }
    // A URI ending in '/' leaves a blank segment, so the full URI is shown instead.
    return last.ifBlank { uri }
}
