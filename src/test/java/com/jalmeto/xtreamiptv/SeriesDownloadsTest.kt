/*
 * Runs series playback and downloads through the signed-in UI against FakePanel. Episodes must
 * list in season order and chain automatically to the last one. Downloads must write the whole
 * file, survive a new view model, and play from a file: URL. A cancelled or dropped transfer must
 * keep its byte count and resume with an HTTP Range request from that count, which the panel
 * records in ranges.
 */
package com.jalmeto.xtreamiptv

import com.jalmeto.xtreamiptv.data.DownloadsStore
import com.jalmeto.xtreamiptv.data.downloadsDir
import com.jalmeto.xtreamiptv.ui.AppViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.robolectric.RuntimeEnvironment

class SeriesDownloadsTest : UiTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun episodesInSeasonOrderAndTheNextStartsWhenOneEnds() {
        signIn()
        click("Series")
        waitText("Lighthouse")
        click("Lighthouse")
        waitText("S1 - Dawn")
        assertEquals(listOf("Dawn", "Fog", "Return"), vm.episodes.value.map { it.title })
        click("S1 - Dawn")
        // Each episode plays to its end and the next one starts, up to the last.
        FakePanel.waitFor(30) { rule.waitForIdle(); vm.play.value?.title == "Return" }
        // The paths are copied under the panel's lock and made distinct, because one file may be
        // requested more than once.
        val played = synchronized(panel.paths) { panel.paths.filter { "/series/" in it }.distinct() }
        assertEquals(listOf("3011", "3012", "3021").map { "/series/ann/pw/$it.wav" }, played)
    }

    @Test fun aMovieDownloadsPlaysOfflineAndIsDeleted() {
        signIn()
        click("Movies")
        waitText("Quiet River")
        rule.onAllNodesWithText("Download")[0].performClick()
        waitText("Play offline")
        val item = DownloadsStore(app).all().single()
        assertTrue(item.done)
        // The stored file must be exactly as long as the panel's 12-second wav.
        assertEquals(File(downloadsDir(app), item.fileName).length(), FakePanel.wav(12.0).size.toLong())
        // A new AppViewModel reads only the persisted store, so this shows the finished state was
        // saved.
        assertTrue(AppViewModel(app).downloads.value.single().done)   // kept across a restart
        clickIcon("Downloads")
        waitText("Offline - 0 MB")
        click("Play")
        assertTrue(vm.play.value!!.url.startsWith("file:"))
        vm.closePlayer()
        click("Delete")
        waitText("No downloads yet", substring = true)
        assertTrue(downloadsDir(app).list()!!.isEmpty())
    }

    @Test fun aCancelledDownloadKeepsItsPartAndResumes() {
        signIn()
        // A slow transfer leaves time to press Cancel while bytes are still arriving.
        panel.slow = true
        click("Movies")
        waitText("Quiet River")
        rule.onAllNodesWithText("Download")[0].performClick()
        waitText("Cancel (", substring = true)
        rule.onAllNodesWithText("Cancel (", substring = true)[0].performClick()
        waitText("Resume download")
        val part = DownloadsStore(app).all().single()
        assertTrue(!part.done && part.downloaded > 0)
        panel.slow = false
        click("Resume download")
        waitText("Play offline")
        // The resume request must start at the count saved when the download was cancelled, and
        // the final count must equal the full file size.
        assertTrue(panel.ranges.contains("bytes=${part.downloaded}-"))
        assertEquals(FakePanel.wav(12.0).size.toLong(), DownloadsStore(app).all().single().downloaded)
    }

    @Test fun aDroppedDownloadResumesWithARangeRequest() {
        signIn()
        // The panel breaks the next transfer partway, so the download pauses on its own instead of
        // being cancelled.
        panel.cutNext = true
        val movie = run { click("Movies"); waitText("Quiet River"); vm.movies.value.first { it.id == 201 } }
        vm.downloadMovie(movie)
        waitText("Download paused: Quiet River", substring = true)
        val part = vm.downloads.value.single()
        // total already holds the full size, although only part has arrived.
        assertTrue(!part.done && part.downloaded > 0 && part.total == FakePanel.wav(12.0).size.toLong())
        vm.resumeDownload(part)
        FakePanel.waitFor { vm.downloads.value.single().done }
        assertTrue(panel.ranges.contains("bytes=${part.downloaded}-"))
    }
}
