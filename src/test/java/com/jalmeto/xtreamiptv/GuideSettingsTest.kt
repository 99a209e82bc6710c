/*
 * UI tests for the per-channel programme list, reminders, the parental PIN and backup files. They
 * set view-model state directly where the screen would need many steps. Results are then checked
 * on screen, in ReminderStore, in Robolectric's shadow alarm and notification managers, and in the
 * backup file's JSON. Permission prompts and document pickers are answered by hand through the
 * shadow activity.
 */
package com.jalmeto.xtreamiptv

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import com.jalmeto.xtreamiptv.data.ReminderReceiver
import com.jalmeto.xtreamiptv.data.ReminderStore
import com.jalmeto.xtreamiptv.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class GuideSettingsTest : UiTest() {
    /**
     * A getter, so each use reads the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun programmeListWatchesLiveAndRemindsOfAFutureOne() {
        signIn()
        // Opens the programme list by setting guideChannel directly to channel 101.
        vm.guideChannel.value = vm.channels.value.first { it.id == 101 }
        waitText("Next Show")
        // The panel sends the listing in reverse, yet the list comes back in start-time order.
        assertEquals(listOf("Early", "Past Show", "Current Show", "Next Show", "Later"), vm.channelPrograms.value.map { it.title })
        // The first Remind me belongs to Next Show, the earliest programme that has not started
        // yet.
        rule.onAllNodesWithText("Remind me")[0].performClick()
        // On Android 13 and later the reminder waits for the answer to the notification permission.
        rule.waitForIdle()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // No reminder is stored before the permission answer arrives.
        assertTrue(ReminderStore(app).all().isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Delivers the grant to the activity the way the system would after the user accepts.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitText("Cancel reminder")
        val reminder = ReminderStore(app).all().single()
        assertEquals("Next Show", reminder.title)
        // The alarm fires at the programme's start and the receiver posts the notification.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(reminder.startMs, alarm.triggerAtTime)
        // Fires the receiver by hand with the intent saved in the alarm's PendingIntent.
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Starting now: Next Show", posted.extras.getString("android.title"))
        // Posting the notification also removes the reminder from the store.
        assertTrue(ReminderStore(app).all().isEmpty())
        click("Watch live")
        assertTrue(vm.play.value!!.url.endsWith("/live/ann/pw/101.m3u8"))
    }

    @Test fun aLateListForAChannelClosedBeforeLeavesTheOpenOne() {
        signIn()
        // Stream 102's list will now arrive one second late and empty.
        panel.lateEpg = "102"
        vm.guideChannel.value = vm.channels.value.first { it.id == 102 }
        // Waits until the request for 102 is in flight before closing, so its answer lands after
        // 101 is open.
        rule.waitUntil { vm.programsLoading.value }
        click("Close")
        vm.guideChannel.value = vm.channels.value.first { it.id == 101 }
        waitText("Next Show")
        // Waits for the late answer for 102 to be stored, then checks that it did not replace the
        // five programmes shown for 101.
        rule.waitUntil(5_000) { 102 in vm.epgByChannel.value }
        rule.waitForIdle()
        assertEquals(5, vm.channelPrograms.value.size)
        assertTrue(shown("Next Show"))
    }

    @Test fun settingsPinUnlockAndRemove() {
        signIn()
        clickIcon("Settings")
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Set PIN")
        waitText("Parental PIN is set")
        // Locks the Kids category (id 2) directly in the view model; it is stored under the key
        // LIVE:2.
        vm.lockCategory(com.jalmeto.xtreamiptv.ui.Tab.LIVE, "2")
        // PIN and locks survive a restart.
        AppViewModel(app).let { assertTrue(it.parentalHasPin.value); assertEquals(setOf("LIVE:2"), it.lockedCats.value) }
        rule.waitUntil { !shown("Toy Box") }
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Unlock")
        waitText("Toy Box")
        // A wrong PIN leaves the PIN in place.
        rule.onNodeWithText("PIN").performTextInput("9999")
        click("Remove PIN")
        waitText("Wrong PIN")
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Remove PIN")
        waitText("No parental PIN")
        // Removing the PIN also clears every category lock.
        assertTrue(vm.lockedCats.value.isEmpty())
    }

    @Test fun backupToFileAndRestoreFromTheProfiles() {
        signIn()
        // Favourites the first channel, Harbour News, so the backup holds one favourite.
        vm.toggleFavorite(vm.favItemFor(vm.channels.value[0]))
        clickIcon("Settings")
        tap(rule.onNodeWithText("Backup to file"))
        val file = File(app.filesDir, "backup.json")
        answerDocumentRequest(file)
        waitText("Backup saved.")
        val saved = JsonParser.parseString(file.readText()).asJsonObject
        assertEquals("Ann", saved["accounts"].asJsonArray.single().asJsonObject["name"].asString)
        assertEquals("Harbour News", saved["favorites"].asJsonArray.single().asJsonObject["name"].asString)
        clickIcon("Profiles")
        // Removes the profile and then the favourite, so the restore must bring both back.
        click("Remove")
        vm.toggleFavorite(vm.favorites.value[0])
        tap(rule.onNodeWithText("Restore backup"))
        // A file that is not backup JSON is refused with a message.
        answerDocumentRequest(File(app.filesDir, "other.json").apply { writeText("not a backup") })
        waitText("That file doesn't look like", substring = true)
        tap(rule.onNodeWithText("Restore backup"))
        answerDocumentRequest(file)
        waitText("Backup restored: 1 account(s), 1 favorite(s).")
        waitText("Ann (xtream)")
        assertEquals("Harbour News", vm.favorites.value.single().name)
    }

    /** Answers the document picker that the app just started with [file]. */
    private fun answerDocumentRequest(file: File) {
        // Idles first so the app has started its picker before the shadow is asked for it.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }
}
