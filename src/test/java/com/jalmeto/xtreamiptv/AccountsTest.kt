/*
 * UI tests for profiles, each run against the fake panel. They check what a fresh AppViewModel
 * restores from storage and how a password with reserved characters ends up in a stream URL. They
 * also check that a failed login leaves the account list empty, that an M3U playlist becomes a
 * profile with grouped channels, and that resume, switching and removal act on the saved profile.
 */
package com.jalmeto.xtreamiptv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.jalmeto.xtreamiptv.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AccountsTest : UiTest() {
    @Test fun startShowsProfilesAndASavedProfileReopens() {
        rule.onNodeWithText("No profiles yet - add one below.").assertIsDisplayed()
        signIn()
        // A new view model (as after a restart) reopens the active profile and the saved login.
        val again = AppViewModel(RuntimeEnvironment.getApplication())
        assertEquals("Ann", again.activeAccount.value?.name)
        assertTrue(again.sessionOn.value)
        // The saved server may end in a slash, so it is trimmed before comparing with panel.url,
        // which never does.
        assertEquals(panel.url, again.savedCredentials.value?.server?.trimEnd('/'))
    }

    @Test fun aPasswordWithReservedCharactersSignsInAndPlays() {
        panel.password = "a&b+c #d"
        signIn()
        click("Harbour News")
        // Each reserved character is percent-encoded in the path: & as %26, + as %2B, space as %20
        // and # as %23. Left raw, the # would cut the rest of the URL off as a fragment.
        assertTrue(vm.play.value!!.url.endsWith("/live/ann/a%26b%2Bc%20%23d/101.m3u8"))
    }

    @Test fun wrongPasswordShowsTheMessageAndAddsNothing() {
        signIn(password = "nope")
        waitText("Login failed - wrong username or password", substring = true)
        assertTrue(vm.accounts.value.isEmpty())
    }

    @Test fun m3uProfileListsItsChannelsByGroupAndPlaysOne() {
        rule.onNodeWithText("Playlist URL").performTextInput(panel.url + "/list.m3u")
        click("Add playlist")
        waitText("Radio One")
        assertEquals("m3u", vm.activeAccount.value?.type)
        click("Music")
        // Waits for the Music group to narrow the list to Radio One alone, since Talk Two is in
        // News.
        rule.waitUntil { vm.channels.value.map { it.name } == listOf("Radio One") }
        click("Radio One")
        // M3U channels play the URL given in the playlist as it stands.
        assertEquals(panel.url + "/m3u/1.wav", vm.play.value?.url)
    }

    @Test fun signOutResumeAndRemove() {
        signIn()
        clickIcon("Profiles")
        waitText("Resume")
        click("Resume")
        waitText("Harbour News")
        clickIcon("Profiles")
        click("Ann (xtream)")
        waitText("Harbour News")
        clickIcon("Profiles")
        click("Remove")
        waitText("No profiles yet - add one below.")
        // A new view model reads from storage, so this checks that the removal was persisted and
        // not just dropped from the screen.
        assertTrue(AppViewModel(RuntimeEnvironment.getApplication()).accounts.value.none { it.name == "Ann" })
    }
}
