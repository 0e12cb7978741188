/*
 * Launches MainActivity under Robolectric and checks that the start screen shows the app title and
 * the notice titled with the version_notice_title string.
 */
package de.vallerio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTitleAndVersionNotice() {
        // The title may sit on several nodes, so the first of all matches is checked, where
        // onNodeWithText would fail on more than one.
        rule.onAllNodesWithText("ValleRio Guide").onFirst().assertIsDisplayed()
        rule.onNodeWithText(rule.activity.getString(R.string.version_notice_title)).assertIsDisplayed()
    }
}
