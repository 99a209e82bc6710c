/*
 * Drives the player through UiTest's signed-in app and its FakePanel. A live channel must have its
 * first segment requested and be recorded in history as "live" once the clock passes five seconds.
 * A movie with a stored WatchEntry must start at that entry's position. A panel path marked broken
 * must show the error panel, which leads back to the guide.
 */
package com.jalmeto.xtreamiptv

import com.jalmeto.xtreamiptv.data.HistoryStore
import com.jalmeto.xtreamiptv.data.WatchEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class PlayerTest : UiTest() {
    @Test fun liveChannelPlaysThroughHlsIntoHistoryThenLeavesIt() {
        signIn()
        click("Harbour News")
        // The player fetches on another thread, so the panel's recorded paths are read under their
        // lock; a segment path shows playback reached the media behind the playlist.
        rule.waitUntil(10_000) { synchronized(panel.paths) { panel.paths.any { it.endsWith("/live/ann/pw/seg0.wav") } } }
        assertTrue(!shown("Couldn't play this stream"))
        rule.mainClock.advanceTimeBy(5_100)
        rule.waitUntil { vm.history.value.isNotEmpty() }
        assertEquals("live", vm.history.value[0].kind)
        clickIcon("Back")
        clickIcon("Remove from history")
        rule.waitUntil { vm.history.value.isEmpty() }
    }

    @Test fun aMovieResumesFromItsSavedPosition() {
        signIn()
        val account = vm.activeAccount.value!!.id
        HistoryStore(RuntimeEnvironment.getApplication()).upsert(
            WatchEntry(account, "movie", 201, 0, "Quiet River", null, "wav", "", 6_000, 12_000, 1))
        click("Movies")
        waitText("Quiet River")
        click("Quiet River")
        assertEquals(6_000L, vm.play.value?.resumeStartMs)
        // The first progress report, 5 s on, gives a position from the resume point on.
        rule.mainClock.advanceTimeBy(5_100)
        rule.waitUntil { vm.history.value.any { it.id == 201 && it.updatedAt > 1 } }
        assertTrue(vm.history.value.single { it.id == 201 }.positionMs >= 6_000)
    }

    @Test fun aStreamThatFailsShowsTheErrorPanel() {
        signIn()
        panel.broken.add("/live/")
        click("Harbour News")
        waitText("Couldn't play this stream")
        click("Back")
        waitText("Guide")
    }
}
