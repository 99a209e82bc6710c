/*
 * Runs the in-app update flow against a FakePanel on the fixed port the app's update setting
 * points to. The stable channel must offer nothing. Switching to beta must offer 1.2. The first
 * install attempt must send the user to the unknown-sources settings. Once installs are allowed,
 * the download must report steady progress up to 100, and the APK must go to a VIEW intent with a
 * readable content URI.
 */
package com.jalmeto.xtreamiptv

import android.content.Intent
import com.jalmeto.xtreamiptv.data.Updater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class UpdateTest : UiTest() {
    /** The port that the app's update_base_url setting names (this machine). */
    override val port get() = 8089
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun anUpdateOnTheBetaChannelIsOfferedDownloadedAndHandedToTheInstaller() {
        signIn()
        // The stable channel's versionCode equals the installed one: nothing is offered.
        assertNull(runBlocking { Updater.check(app) })
        assertTrue(!shown("Update now"))
        clickIcon("Settings")
        click("beta")
        waitText("Update 1.2 available")
        click("Close")
        click("Update now")
        waitText("Android needs you to allow installs", substring = true)
        // Without permission to install packages, "Update now" opens the system screen for
        // allowing installs from this app.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val progress = mutableListOf<Int>()
        // Downloads directly with the offered info and records every progress value reported.
        val apk = runBlocking { Updater.download(app, vm.updateInfo.value!!) { progress.add(it) } }
        assertEquals(300_000L, apk.length())
        assertEquals(100, progress.last())
        // More than two reports, never decreasing, ending at 100.
        assertTrue(progress.size > 2 && progress == progress.sorted())
        click("Update now")
        // The wait stops with an error at once if the app posts an update message, instead of
        // running into the timeout.
        FakePanel.waitFor { rule.waitForIdle(); vm.updateMessage.value?.let { error(it) }; shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
