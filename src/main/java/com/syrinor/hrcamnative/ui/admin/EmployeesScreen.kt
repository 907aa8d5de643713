/*
 * Shows the configured site's employees as a live list, and a tap on an avatar opens a full-screen
 * preview. EmployeesScreen reads the app config once, then collects the repository flow for that
 * site into Compose state. Each emission replaces the whole list and clears the loading flag.
 * EmployeeRow and PhotoPreviewDialog both load the photo from localPhotoPath only when that file
 * exists, and otherwise draw a person icon. Both take their status label from embeddingStatus and
 * its colour from statusColor. The dialog is driven by previewEmp: a non-null value shows it, and
 * dismissing sets it back to null.
 */
package com.syrinor.hrcamnative.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.EmployeeRepository
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Экран «Сотрудники» — срез локальной таблицы сотрудников текущей площадки через
 * [EmployeeRepository.observeBySite], поэтому список обновляется реактивно.
 *
 * Аватарки берём из локального файла по `localPhotoPath`. При нажатии на
 * аватарку открываем [PhotoPreviewDialog] со статусом готовности векторов.
 */
@Composable
fun EmployeesScreen() {
    val context = LocalContext.current

    // Holds the latest list emitted by the flow; it starts empty, so the header reads 0 until the
    // first emission arrives.
    var employees by remember { mutableStateOf<List<EmployeeEntity>>(emptyList()) }
    // Stays true until the first emission, so if the flow never emits, the screen keeps showing
    // the loading text.
    var loading by remember { mutableStateOf(true) }
    // Holds the entity captured at tap time, so an open dialog keeps showing that snapshot even if
    // the list is refreshed underneath it.
    var previewEmp by remember { mutableStateOf<EmployeeEntity?>(null) }

    // Keyed on Unit, this starts once when the screen enters composition and does not restart on
    // recomposition. Leaving the screen cancels it, which also stops the collect below.
    LaunchedEffect(Unit) {
        // first() takes only the current config, so a siteId change made while this screen stays
        // open is not picked up until it is re-entered.
        val config = AppConfigStore(context).config.first()
        val repo = EmployeeRepository(AppDatabase.get(context).employeeDao())
        // collect suspends for as long as the flow is active. Each emission is a full list for the
        // site, not a delta.
        repo.observeBySite(config.siteId).collect { list ->
            employees = list
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A))
            .padding(16.dp),
    ) {
        Text(
            text = "Сотрудники в штате: ${employees.size}",
            color = Color.White,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(bottom = 12.dp),
        )

        // Loading is checked before emptiness, so the "database empty" hint is not flashed before
        // the first result arrives.
        when {
            loading -> Text(text = "Загрузка...", color = Color(0xFFB6BCC4))
            employees.isEmpty() -> Text(
                text = "База пуста. Откройте «Настройки» и нажмите «Синхронизировать сейчас».",
                color = Color(0xFFB6BCC4),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps row identity across list updates. Lazy lists reject duplicate
                // keys, so ids must be unique within one emission.
                items(employees, key = { it.id }) { employee ->
                    EmployeeRow(
                        entity = employee,
                        onClick = { previewEmp = employee },
                    )
                }
            }
        }
    }

    // Copying the delegated state into a local val allows the null check to smart-cast it; a
    // by-delegated var cannot be smart-cast.
    val openPreview = previewEmp
    if (openPreview != null) {
        PhotoPreviewDialog(
            employee = openPreview,
            onDismiss = { previewEmp = null },
        )
    }
}

/**
 * Одна строка списка сотрудников. Слева круглая аватарка (из локального файла),
 * справа имя, id и статус готовности эмбеддинга.
 * Нажатие по аватарке вызывает [onClick].
 */
@Composable
private fun EmployeeRow(
    entity: EmployeeEntity,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF111418))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this avatar box is clickable, not the whole row, so tapping the name or status
        // opens nothing.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color(0xFF1F2937))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            val localPath = entity.localPhotoPath
            // A null path or a file that has since been deleted both fall back to the icon. The
            // exists() check is repeated on every recomposition of the row.
            if (localPath != null && File(localPath).exists()) {
                val context = LocalContext.current
                // Coil is given the File itself, so the image is decoded from disk, and Crop fills
                // the circle by trimming the longer side.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(File(localPath)).build(),
                    contentDescription = entity.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    tint = Color(0xFF6B7280),
                )
            }
        }

        Column(modifier = Modifier.padding(start = 12.dp)) {
            // A blank or whitespace-only name shows the placeholder instead of an empty line.
            Text(
                text = entity.name.ifBlank { "(без имени)" },
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "ID: ${entity.id}",
                color = Color(0xFF9CA3AF),
                fontSize = 12.sp,
            )
            // The status is recomputed from the entity on each recomposition, so it follows
            // whatever the latest emission carried.
            val status = embeddingStatus(entity)
            Text(
                text = status.label,
                color = statusColor(status.kind),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Полноразмерный просмотр аватарки сотрудника с именем, id и статусом
 * готовности эмбеддинга для распознавания. Закрывается нажатием по подложке
 * или кнопкой в правом верхнем углу.
 */
@Composable
private fun PhotoPreviewDialog(
    employee: EmployeeEntity,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the dialog content span the full screen instead
    // of the narrow standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // This full-screen backdrop closes the dialog on tap with no ripple. Children without
        // their own click handler do not consume the tap, so a tap on the photo or text also
        // dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xEE000000))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(24.dp),
            ) {
                // The frame is square at 92% of the available width, so its height follows the
                // width on any screen size.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = 0.92f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xFF1F2937)),
                    contentAlignment = Alignment.Center,
                ) {
                    val localPath = employee.localPhotoPath
                    if (localPath != null && File(localPath).exists()) {
                        val context = LocalContext.current
                        // Fit shows the whole photo inside the square, leaving bars where the
                        // aspect ratio differs, whereas the list row uses Crop.
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(File(localPath)).build(),
                            contentDescription = employee.name,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // A larger icon than in the row is used here, because the frame is much
                        // bigger than the 56 dp avatar.
                        Icon(
                            imageVector = Icons.Filled.Person,
                            contentDescription = null,
                            tint = Color(0xFF6B7280),
                            modifier = Modifier.size(96.dp),
                        )
                    }
                }

                Text(
                    text = employee.name.ifBlank { "(без имени)" },
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    fontSize = 22.sp,
                    modifier = Modifier.padding(top = 20.dp),
                )
                Text(
                    text = "ID: ${employee.id}",
                    color = Color(0xFF9CA3AF),
                    fontSize = 14.sp,
                )

                // This uses the same status helper as the row, so the list and the preview always
                // agree on the label and colour.
                val status = embeddingStatus(employee)
                Text(
                    text = status.label,
                    color = statusColor(status.kind),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // Кнопка закрытия в правом верхнем углу.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
            ) {
                // The button is declared after the Column inside the same Box, so it is drawn on
                // top. Its own click handler consumes the tap, so it does not also trigger the
                // backdrop.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Закрыть",
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a new EmbeddingStatusKind stops compilation until a
 * colour is mapped here.
 */
private fun statusColor(kind: EmbeddingStatusKind): Color = when (kind) {
    EmbeddingStatusKind.READY -> Color(0xFF10B981)
    EmbeddingStatusKind.PREPARING -> Color(0xFFF59E0B)
    EmbeddingStatusKind.WARNING -> Color(0xFFEF4444)
}
