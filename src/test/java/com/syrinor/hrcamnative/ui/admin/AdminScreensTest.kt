/*
 * Drives MainActivity under Robolectric the way a person would: taps and typing go through
 * AppStart's tap and type, given the text or label to act on. After each action, step lets
 * AppStart run for 300 ms so the UI and its coroutines settle. The device context from DeviceHost
 * is set up when the test instance is made, before @Before builds and resumes the activity.
 * Assertions wait on screen texts through shows, or read the stores and database directly. Where a
 * test needs the CRM, startServer runs a local server and its url is saved as the server address.
 */
package com.syrinor.hrcamnative.ui.admin

import android.app.Activity
import android.content.Intent
import android.content.RestrictionsManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import com.syrinor.hrcamnative.MainActivity
import com.syrinor.hrcamnative.configure
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceMode
import com.syrinor.hrcamnative.data.AttendanceModeStore
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.KioskStore
import com.syrinor.hrcamnative.data.SoundSettingsStore
import com.syrinor.hrcamnative.host.AppStart
import com.syrinor.hrcamnative.host.AppStart.Companion.screenTexts
import com.syrinor.hrcamnative.host.AppStart.Companion.tap
import com.syrinor.hrcamnative.host.AppStart.Companion.type
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.pumpUntil
import com.syrinor.hrcamnative.startServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties

/** The admin area as a person uses it: through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    private val context = DeviceHost.install()
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppStart.runFor(java.time.Duration.ofMillis(500))
    }

    private fun step(action: () -> Unit) {
        action()
        AppStart.runFor(java.time.Duration.ofMillis(300))
    }

    private fun login() {
        step { tap("Настройки") }
        step { type("Пароль", "6411131") }
        step { tap("Войти") }
    }

    /**
     * An IllegalStateException from pumpUntil, when the text never shows, becomes an
     * AssertionError listing the screen texts.
     */
    private fun shows(text: String) = try {
        pumpUntil(20) { screenTexts().any { it.contains(text) } }
    } catch (e: IllegalStateException) {
        throw AssertionError("«$text» not in ${screenTexts()}")
    }

    @Test
    fun adminLoginNeedsThePassword() {
        step { tap("Настройки") }
        step { type("Пароль", "1234") }
        step { tap("Войти") }
        shows("Неверный пароль")
        // The rejected password must not remain as a text on screen.
        assertFalse("1234" in screenTexts())
        step { tap("Отмена") }
        // Cancel must close the login dialog, so its title disappears.
        pumpUntil(20) { "Вход администратора" !in screenTexts() }
        login()
        shows("АДМИН")
        step { tap("Назад к СКУД") }
        shows("Добавить меня")
        // A password set by the device's management console replaces the built-in one.
        shadowOf(context.getSystemService(RestrictionsManager::class.java))
            .setApplicationRestrictions(Bundle().apply { putString("admin_password", "2468") })
        // This login types the built-in password again, which is now refused.
        login()
        shows("Неверный пароль")
        step { type("Пароль", "2468") }
        step { tap("Войти") }
        shows("АДМИН")
    }

    @Test
    fun employeesListTheSiteFromTheDatabase() = runBlocking {
        login()
        shows("База пуста.")
        // Site 4 is configured only after the empty-database text has been seen.
        AppConfigStore(context).setConfig("http://127.0.0.1:1", 4)
        val photo = java.io.File(context.filesDir, "7.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        val ready = EmployeeEntity("7", 4, "Анна", photoVersion = 1, localPhotoPath = photo.path, faceApiDescriptor = FloatArray(128),
            faceApiDescriptorPolicyVersion = 1, faceApiDescriptorSourceVersion = 1)
        AppDatabase.get(context).employeeDao().upsert(ready)
        // An employee of site 5, which must not appear in site 4's list.
        AppDatabase.get(context).employeeDao().upsert(EmployeeEntity("8", 5, "Чужой"))
        step { tap("Настройки") }
        step { tap("Сотрудники") }
        shows("Анна")
        // The count, the ID line and the ready face-api label all come from the single site 4 row.
        assertTrue(screenTexts().containsAll(listOf("Сотрудники в штате: 1", "ID: 7", "✓ face-api готов")))
        assertFalse("Чужой" in screenTexts())
        // The avatar opens the preview, which the close button shuts.
        step { tap("Анна") }
        // The preview repeats the ID line, so its count is 2 while open and back to 1 once closed.
        pumpUntil(20) { screenTexts().count { it == "ID: 7" } == 2 }
        step { tap("Закрыть") }
        pumpUntil(20) { screenTexts().count { it == "ID: 7" } == 1 }
    }

    @Test
    fun settingsConnectTheTerminalToTheServer() {
        // The server starts with an empty JSON array as its data.
        val server = startServer("[]")
        login()
        step { tap("Настройки") }
        // A trailing slash is typed; the stored URL is expected without it.
        step { type("URL сервера CRM", server.url + "/") }
        step { type("ID площадки (терминала)", "3") }
        step { tap("Сохранить") }
        shows("Сохранено. Запрос подключения отправлен.")
        assertEquals(server.url, runBlocking { AppConfigStore(context).config.first() }.serverUrl)
        shows("Статус терминала: ожидает подтверждения в CRM")
        // Approves the terminal on the server's admin endpoint, using the connection id of the
        // single terminal that the save registered.
        java.net.URL("${server.url}/admin/terminals/${server.terminals.single().connectionId}/approve").readText()
        step { tap("Проверить статус") }
        shows("Статус терминала: подключён")
        server.stop()
    }

    @Test
    fun syncNeedsAServerAndSite() {
        login()
        step { tap("Настройки") }
        step { tap("Синхронизировать сейчас") }
        // With no URL or site configured, a sync request shows this prompt.
        shows("Заполните URL и siteId")
    }

    @Test
    fun attendanceModeKioskAndSoundsAreStored() = runBlocking {
        login()
        step { tap("Настройки") }
        step { tap("QR-код") }
        // QR can be picked without keys, as AttendanceModePolicy's canSelect allows, and the
        // choice is stored.
        shows("QR выбран. Сначала синхронизируйте QR-ключи")
        assertEquals(AttendanceMode.QR, AttendanceModeStore(context).mode.first())

        // The kiosk switch has no text of its own: the only toggle on the tab.
        step {
            // Invokes the click action of the one node with a toggleable state, since there is no
            // text to tap.
            AppStart.rootViews().flatMap { AppStart.semanticsNodes(it, merged = true) }
                .single { SemanticsProperties.ToggleableState in it.config }
                .config[SemanticsActions.OnClick].action!!.invoke()
        }
        pumpUntil { runBlocking { KioskStore(context).enabled.first() } }
        // Enabling kiosk mode must both persist the flag and put the activity into lock task mode.
        pumpUntil { shadowOf(activity.get()).isLockTask }

        step { tap("Звуки") }
        // The second «Выбрать» is the denied sound's.
        step { tap("Выбрать") }
        val picked = Uri.parse("content://sounds/bell.mp3")
        // Answers the picker that «Выбрать» launched with a content URI, as the system picker
        // would.
        shadowOf(activity.get()).receiveResult(
            shadowOf(activity.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked),
        )
        pumpUntil { runBlocking { SoundSettingsStore(context).settings.first() }.deniedSoundUri == picked.toString() }
        shows("bell.mp3")
        val players = mutableListOf<MediaPlayer>()
        // Collects each MediaPlayer created from here on so the preview's player can be inspected.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        step { tap("Прослушать") }
        // The file can't be read: its player is freed and the built-in tone plays instead.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        step { tap("Сбросить к встроенному") }
        pumpUntil { runBlocking { SoundSettingsStore(context).settings.first() }.deniedSoundUri == null }
        // Only the denied sound was changed, so the success sound stays unset.
        assertNull(runBlocking { SoundSettingsStore(context).settings.first() }.successSoundUri)

        // Without keys or trusted time the QR screen prepares them, and offers a retry when it can't.
        step { tap("Назад к СКУД") }
        // This test has neither QR keys nor trusted time, so the scan screen shows the QR failure
        // with a retry.
        shows("Не удалось включить QR")
        step { tap("Повторить") }
    }
}
