/*
 * UI tests for browsing the fake panel's catalogue. They cover moving between tabs and categories,
 * search, sort and refresh, the live guide's now and next text, archive playback from the guide
 * grid, named favourite lists and a PIN-locked category. Each test signs in first, then drives the
 * screen by text and content descriptions and checks the results both on screen and in the view
 * model's state.
 */
package com.jalmeto.xtreamiptv

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import com.jalmeto.xtreamiptv.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest : UiTest() {
    @Test fun tabsCategoriesSearchSortAndRefresh() {
        signIn()
        click("Movies")
        waitText("Quiet River")
        assertTrue(shown("Apple Pie"))
        click("Comedy")
        // Comedy (category 11) holds only Apple Pie, so Quiet River, which is in category 10, must
        // disappear.
        rule.waitUntil { !shown("Quiet River") }
        assertTrue(shown("Apple Pie"))
        click("All")
        rule.onNodeWithText("Search").performTextInput("river")
        // The lowercase query still matches Quiet River, so the search ignores case.
        rule.waitUntil { !shown("Apple Pie") && shown("Quiet River") }
        // Clears the search directly in the view model so that both films return before sorting.
        vm.query.value = ""
        // The sort button cycles through its modes: two clicks go from as served, through name, to
        // newest.
        click("Sort: as served")
        click("Sort: name")
        waitText("Sort: newest")
        rule.waitForIdle()
        // Newest first: Apple Pie (added 1710000000) stands before Quiet River (1700000000).
        val lefts = listOf("Apple Pie", "Quiet River").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertTrue(lefts[0] < lefts[1])
        // Counts the VOD list requests made before the refresh, so the check below proves exactly
        // one new fetch.
        val before = panel.paths.count { "get_vod_streams" in it }
        clickIcon("Refresh")
        // waitFor pumps the main looper while it waits, so the finished refresh can clear the
        // loading flag.
        FakePanel.waitFor { !vm.loading.value }
        assertEquals(before + 1, panel.paths.count { "get_vod_streams" in it })
        click("Series")
        waitText("Lighthouse")
    }

    @Test fun liveGuideListShowsNowAndNext() {
        signIn()
        // Expects exactly one toggleable node on screen; the click fails if there are none or
        // several.
        rule.onNode(isToggleable()).performClick()
        waitText("Now: Current Show", substring = true)
        // Both rows load their guide: now and next for each channel.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Next: ", substring = true).fetchSemanticsNodes().size == 2 }
        assertEquals(2, rule.onAllNodesWithText("Now: Current Show", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun guideGridPlacesProgrammesAndOpensTheArchive() {
        signIn()
        clickIcon("Guide grid")
        waitText("Current Show", substring = true)
        // Past Show lies one 30-minute slot before the current one. Tapping it offers the archive
        // because channel 101 has tv_archive set.
        tap(rule.onAllNodesWithText("Past Show", substring = true)[0])
        click("Watch from archive")
        waitText("Catch up")
        rule.onAllNodesWithText("Catch up")[0].performClick()
        rule.waitUntil { vm.play.value != null }
        // Catch-up goes through the timeshift path for user ann with password pw, and the URL ends
        // in stream id 101.
        assertTrue(vm.play.value!!.url.contains("/timeshift/ann/pw/30/"))
        assertTrue(vm.play.value!!.url.endsWith("/101.m3u8"))
    }

    @Test fun favouritesInNamedListsMoveDeleteAndPlay() {
        signIn()
        // Favourites the first channel on the live tab, then the first film on the movies tab.
        rule.onAllNodesWithContentDescription("Add to favorites")[0].performClick()
        click("Movies")
        waitText("Quiet River")
        rule.onAllNodesWithContentDescription("Add to favorites")[0].performClick()
        click("Favorites")
        waitText("New list")
        click("New list")
        rule.onNodeWithText("List name").performTextInput("Kids")
        click("Create")
        // Two nodes read Favorites once the new list exists; the test clicks the second.
        rule.onAllNodesWithText("Favorites")[1].performClick()
        waitText("Harbour News")
        rule.onAllNodesWithText("Move to list")[0].performClick()
        // More than one Kids node is on screen, so the last one is clicked.
        rule.onAllNodesWithText("Kids").onLast().performClick()
        rule.waitUntil { vm.favorites.value.any { it.list == "Kids" } }
        click("Kids")
        waitText("Delete list")
        // The favourite is clicked by its stored name, so the test does not depend on which item
        // was moved.
        click(vm.favorites.value.first { it.list == "Kids" }.name)
        assertTrue(vm.play.value != null)
        vm.closePlayer()
        waitText("Delete list")
        click("Delete list")
        // Deleting a list keeps its favourites but clears their list, and only the default
        // Favorites list remains.
        rule.waitUntil { vm.favorites.value.all { it.list == null } }
        assertEquals(listOf("Favorites"), vm.favLists.value)
    }

    @Test fun aLockedCategoryHidesItsItemsUntilThePinIsGiven() {
        signIn()
        // Sets the PIN through the view model, skipping the settings screen.
        vm.setPin("1234")
        waitText("Kids")
        // A long press on a category locks it once a PIN exists.
        rule.onNodeWithText("Kids").performTouchInput { longClick() }
        waitText("Kids (locked)")
        // Toy Box is in Kids (category 2), so the lock hides it.
        assertTrue(!shown("Toy Box"))
        click("Kids (locked)")
        rule.onNodeWithText("PIN").performTextInput("0000")
        click("OK")
        waitText("Wrong PIN")
        rule.onNodeWithText("PIN").performTextReplacement("1234")
        click("OK")
        waitText("Toy Box")
        // After the right PIN, the Kids category is selected and no longer reports as locked.
        assertEquals("2", vm.selectedCategory.value)
        assertTrue(vm.isLocked(Tab.LIVE, "2").not())
    }
}
