/*
 * Chooses the app's top-level screen: the admin screen once a password is confirmed, otherwise a
 * QR or face scan screen chosen from the stored attendance mode. The attendance mode and the QR
 * security snapshot are collected from two stores as lifecycle-aware state. The snapshot's keys
 * and anchor feed AttendanceModePolicy, which decides whether the QR screen may scan. Both scan
 * screens open the same password dialog, which compares the entry with the managed-configuration
 * password or the built-in fallback. A match sets isAdmin, and AdminScreen's back action clears
 * it.
 */
package com.syrinor.hrcamnative.ui

import android.content.Context
import android.content.RestrictionsManager
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrinor.hrcamnative.data.AttendanceMode
import com.syrinor.hrcamnative.data.AttendanceModeStore
import com.syrinor.hrcamnative.data.QrSecuritySnapshot
import com.syrinor.hrcamnative.data.QrSecurityStore
import com.syrinor.hrcamnative.qr.AndroidTrustedTimeProvider
import com.syrinor.hrcamnative.qr.TrustedClock
import com.syrinor.hrcamnative.qr.TrustedNow
import com.syrinor.hrcamnative.ui.admin.AdminScreen
import com.syrinor.hrcamnative.ui.admin.AttendanceModePolicy
import com.syrinor.hrcamnative.ui.qr.QrScanScreen
import com.syrinor.hrcamnative.ui.qr.effectiveAttendanceMode
import com.syrinor.hrcamnative.ui.scan.FaceApiScanScreen

private const val ADMIN_PASSWORD = "6411131"

/** The device's managed configuration (app_restrictions.xml) sets the password; else the built-in one. */
private fun adminPassword(context: Context): String =
    (context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).applicationRestrictions
        ?.getString("admin_password")?.takeIf { it.isNotEmpty() } ?: ADMIN_PASSWORD

@Composable
fun AppRoot() {
    // These flags use plain remember, so they last only while AppRoot stays in the composition and
    // are not saved across activity recreation.
    var isAdmin by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on context, so each store is built once per context instead of on every recomposition.
    val attendanceStore = remember(context) { AttendanceModeStore(context) }
    val qrSecurityStore = remember(context) { QrSecurityStore(context) }
    // FACE is the value until the store emits, so the face scan screen is what shows first.
    val attendanceMode by attendanceStore.mode.collectAsStateWithLifecycle(AttendanceMode.FACE)
    // Until the first snapshot arrives, keys are empty and the anchor is null, so availability is
    // computed with hasKeys false.
    val qrSecurity by qrSecurityStore.snapshot.collectAsStateWithLifecycle(
        QrSecuritySnapshot(emptyMap(), null)
    )
    val time = TrustedClock(AndroidTrustedTimeProvider(context))
    // hasKeys is true only when the snapshot holds at least one key. trustedTime is true only when
    // the clock, given the snapshot's anchor, returns TrustedNow.Available.
    val availability = AttendanceModePolicy.availability(
        hasKeys = qrSecurity.keys.isNotEmpty(),
        trustedTime = time.now(qrSecurity.anchor) is TrustedNow.Available
    )
    // Branching uses the result of effectiveAttendanceMode rather than the raw stored mode.
    val mode = effectiveAttendanceMode(attendanceMode)

    if (isAdmin) {
        AdminScreen(onBack = { isAdmin = false })
    } else {
        // Keyed by mode so switching modes drops the previous scan screen's state
        key(mode) {
            if (mode == AttendanceMode.QR) {
                QrScanScreen(
                    onOpenAdmin = { showPasswordDialog = true },
                    canScan = availability.canScan
                )
            } else {
                FaceApiScanScreen(onAdminRequested = { showPasswordDialog = true })
            }
        }
    }

    if (showPasswordDialog) {
        AlertDialog(
            onDismissRequest = {
                showPasswordDialog = false
                password = ""
                error = false
            },
            confirmButton = {
                TextButton(onClick = {
                    if (password == adminPassword(context)) {
                        // On a match the dialog closes and its text and error flag are reset, so
                        // the next time it opens it starts empty.
                        isAdmin = true
                        showPasswordDialog = false
                        password = ""
                        error = false
                    } else {
                        // On a mismatch the dialog stays open, the error message appears, and the
                        // field is cleared for another attempt.
                        error = true
                        password = ""
                    }
                }) { Text("Войти") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPasswordDialog = false
                    password = ""
                    error = false
                }) { Text("Отмена") }
            },
            title = { Text("Вход администратора") },
            text = {
                Column {
                    // Any edit clears the error flag, so the red message and field highlight
                    // disappear as soon as the user retypes.
                    OutlinedTextField(
                        value = password,
                        onValueChange = {
                            password = it
                            error = false
                        },
                        label = { Text("Пароль") },
                        isError = error,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    if (error) {
                        Text("Неверный пароль", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        )
    }
}
