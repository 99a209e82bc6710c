package com.jalmeto.xtreamiptv

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jalmeto.xtreamiptv.data.ReminderReceiver
import com.jalmeto.xtreamiptv.data.ReminderStore
import com.jalmeto.xtreamiptv.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GuideSettingsTest : UiTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun programmeListWatchesLiveAndRemindsOfAFutureOne() {
        signIn()
        vm.guideChannel.value = vm.channels.value.first { it.id == 101 }
        waitText("Next Show")
        assertEquals(listOf("Early", "Past Show", "Current Show", "Next Show", "Later"), vm.channelPrograms.value.map { it.title })
        rule.onAllNodesWithText("Remind me")[0].performClick()
        waitText("Cancel reminder")
        val reminder = ReminderStore(app).all().single()
        assertEquals("Next Show", reminder.title)
        // The alarm fires at the programme's start and the receiver posts the notification.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(reminder.startMs, alarm.triggerAtTime)
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Starting now: Next Show", posted.extras.getString("android.title"))
        assertTrue(ReminderStore(app).all().isEmpty())
        click("Watch live")
        assertTrue(vm.play.value!!.url.endsWith("/live/ann/pw/101.m3u8"))
    }

    @Test fun settingsPinUnlockAndRemove() {
        signIn()
        clickIcon("Settings")
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Set PIN")
        waitText("Parental PIN is set")
        vm.lockCategory(com.jalmeto.xtreamiptv.ui.Tab.LIVE, "2")
        // PIN and locks survive a restart.
        AppViewModel(app).let { assertTrue(it.parentalHasPin.value); assertEquals(setOf("LIVE:2"), it.lockedCats.value) }
        rule.waitUntil { !shown("Toy Box") }
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Unlock")
        waitText("Toy Box")
        rule.onNodeWithText("PIN").performTextInput("9999")
        click("Remove PIN")
        waitText("Wrong PIN")
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Remove PIN")
        waitText("No parental PIN")
        assertTrue(vm.lockedCats.value.isEmpty())
    }

    @Test fun backupAndRestoreBringBackAccountsAndFavourites() {
        signIn()
        vm.toggleFavorite(vm.favItemFor(vm.channels.value[0]))
        val backup = vm.backupJson()
        clickIcon("Profiles")
        click("Remove")
        vm.toggleFavorite(vm.favorites.value[0])
        vm.restoreFromJson("not a backup")
        waitText("That file doesn't look like", substring = true)
        vm.restoreFromJson(backup)
        waitText("Backup restored: 1 account(s), 1 favorite(s).")
        waitText("Ann (xtream)")
        assertEquals("Harbour News", vm.favorites.value.single().name)
    }
}
