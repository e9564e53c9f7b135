package com.eltavex.tv

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eltavex.tv.data.dataStore
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The app's jobs, each from MainActivity, with playlists and guides served from 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppJobsTest {
    // Effects run on the main thread, as AndroidUiDispatcher runs them in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = TestServer()
    private val zone = TimeZone.getDefault()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        runBlocking { app.dataStore.edit { it.clear() } }
        // Local noon, so that the programmes around now lie on the guide's "today".
        val now = System.currentTimeMillis()
        TimeZone.setDefault(SimpleTimeZone((12 * TestServer.HOUR - now % (24 * TestServer.HOUR)).toInt(), "noon"))
    }

    @After fun tearDown() {
        scenario?.close()
        server.close()
        TimeZone.setDefault(zone)
    }

    private fun start() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun restart() { scenario?.close(); start() }
    /** Waits for [condition], letting the main looper run in between. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = until { shown(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun key(code: Int) = scenario!!.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun waitRequest(prefix: String) = until { server.count(prefix) > 0 }
    private fun prefs() = app.repo.prefs
    private val now = System.currentTimeMillis()
    private fun savedPlaylist(): String = server.servePlaylist(now).also { runBlocking { prefs().setPlaylistUrl(it) } }
    private fun playing() = app.player.now.value.channel?.id
    private fun home() {
        savedPlaylist()
        start()
        waitText("Evening News")
    }

    @Test fun job1_nothingSavedShowsWelcomeWithAPairingCode() {
        start()
        waitText("ברוכים הבאים")
        until { compose.onAllNodes(pairingCode).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("קוד QR להתחברות").assertIsDisplayed()
    }

    @Test fun job1_savedUrlAndLastChannelOpenThePlayer() {
        savedPlaylist()
        runBlocking { prefs().setLastChannel("13-kanal-il") }
        start()
        waitRequest("/live/13.m3u8")
        waitText("13 · רשת 13")
        assertEquals("13-kanal-il", playing())
    }

    @Test fun job2_crashReportIsShownThenDismissed() {
        Thread { throw IllegalStateException("boom at the remote") }.apply { start(); join() }
        val report = File(app.filesDir, "crash.txt")
        assertTrue(report.readText().startsWith("v0.3.2 "))
        start()
        waitText("boom at the remote")
        click("המשך")
        waitText("ברוכים הבאים")
        assertFalse(report.exists())
    }

    @Test fun job3_phoneLinksThePairingCodeAndTheAccountPlaylistLoads() {
        val url = server.servePlaylist()
        start()
        until { compose.onAllNodes(pairingCode).fetchSemanticsNodes().isNotEmpty() }
        val shown = compose.onAllNodes(pairingCode).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
        val code = shown.replace(" ", "")
        val db = FirebaseFirestore.getInstance()
        val owner = "owner-$code"
        runBlocking {
            assertTrue(db.collection("pairing").document(code).get().await().getString("tvUid") != null)
            db.collection("users").document(owner).set(mapOf("playlistUrl" to url)).await()
            db.collection("pairing").document(code).set(mapOf("ownerUid" to owner)).await()
        }
        waitText("Evening News")
        runBlocking {
            assertEquals(owner, prefs().ownerUid())
            assertEquals(url, prefs().playlistUrl())
            assertNull(db.collection("pairing").document(code).get().await().getString("ownerUid"))
        }
        // Settings: linked text, and unlinking clears the owner.
        click("הגדרות")
        waitText("הטלוויזיה מחוברת לחשבון")
        click("ניתוק מהחשבון")
        waitText("ברוכים הבאים")
        until { runBlocking { prefs().ownerUid() } == null }
    }

    @Test fun job3_linkedAccountWithoutPlaylistShowsSetupWithTheMessage() {
        runBlocking { prefs().setOwnerUid("owner-without-list") }
        start()
        waitText("בחשבון עדיין אין כתובת פלייליסט")
    }

    @Test fun job4_urlTypedIntoSetupLoadsHomeAndIsSaved() {
        server.servePlaylist()
        start()
        waitText("הזנת כתובת פלייליסט ידנית")
        click("הזנת כתובת פלייליסט ידנית")
        // A URL that fails returns to Setup with the error and is not saved.
        compose.onNode(hasSetTextAction()).performTextInput("${server.base}/missing.m3u")
        click("טען פלייליסט")
        waitText("HTTP 404")
        assertNull(runBlocking { prefs().playlistUrl() })
        // Without a scheme, http:// is added.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ${server.base.removePrefix("http://")}/list.m3u ")
        click("טען פלייליסט")
        waitText("Evening News")
        compose.onNodeWithText("12 · קשת 12", substring = true)
        assertEquals("${server.base}/list.m3u", runBlocking { prefs().playlistUrl() })
        // Back from Setup returns Home once a playlist is loaded.
        click("הגדרות")
        waitText("הזנת כתובת ידנית")
        click("הזנת כתובת ידנית")
        waitText("${server.base}/list.m3u")
        back()
        waitText("Evening News")
    }

    @Test fun job5_homeShowsCategoriesInOrderAndACardPlaysLive() {
        home()
        val news = compose.onNodeWithText("ערוצים מרכזיים").fetchSemanticsNode().boundsInRoot.top
        val sport = compose.onNodeWithText("ספורט").fetchSemanticsNode().boundsInRoot.top
        assertTrue(news < sport)
        waitText("Big Quiz")
        click("Big Quiz")
        waitRequest("/live/13.m3u8")
        until { runBlocking { prefs().lastChannel() } == "13-kanal-il" }
    }

    @Test fun job6_guidePlaysLiveAndPastProgrammes() {
        home()
        click("מדריך")
        waitText("Morning News")
        // A past programme on a catch-up channel plays its archive from its start.
        click("Morning News")
        waitRequest("/live/12.m3u8?utc=${(now - 2 * TestServer.HOUR) / 1000}&lutc=")
        // The guide key opens the guide on this channel; back returns to the player.
        key(KeyEvent.KEYCODE_GUIDE)
        waitText("Late Movie")
        back()
        until { !shown("Late Movie") }
        key(KeyEvent.KEYCODE_GUIDE)
        // A long press on the live programme plays it from its start; a click plays it live.
        compose.onNodeWithText("Evening News").performSemanticsAction(SemanticsActions.OnLongClick)
        waitRequest("/live/12.m3u8?utc=${(now - TestServer.HOUR) / 1000}&lutc=")
        key(KeyEvent.KEYCODE_GUIDE)
        click("Evening News")
        until { server.requests.contains("/live/12.m3u8") }
    }

    @Test fun job7_playerZapsByKeysAndNumbers() {
        home()
        click("Evening News")
        waitRequest("/live/12.m3u8")
        // Channel down steps forward in the playlist, the last-channel key returns.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitRequest("/live/13.m3u8")
        until { playing() == "13-kanal-il" }
        key(KeyEvent.KEYCODE_LAST_CHANNEL)
        until { playing() == "12-kanal-il" }
        // Digits typed zap to that number shortly after the last one.
        key(KeyEvent.KEYCODE_3); key(KeyEvent.KEYCODE_0); key(KeyEvent.KEYCODE_5)
        compose.waitForIdle()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitRequest("/live/sport5/index.m3u8")
        until { runBlocking { prefs().lastChannel() } == "sport5-hd-il" }
        // Back hides the info, then closes the player.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitText("305 · ספורט 5")
        key(KeyEvent.KEYCODE_BACK)
        until { !shown("305 · ספורט 5") }
        key(KeyEvent.KEYCODE_BACK)
        waitText("הערוץ האחרון")
        assertNull(playing())
    }

    @Test fun job8_settingsStoresTheStartChoiceAndRefreshes() {
        home()
        click("הגדרות")
        waitText("4 ערוצים")
        click("במסך הבית")
        until { runBlocking { prefs().openLastChannel() } == false }
        click("רענון ערוצים ומדריך עכשיו")
        until { server.count("/epg.xml.gz") == 2 }
        waitText("מדריך השידורים עודכן")
        // The choice is used by the next start: Home, not the player.
        runBlocking { prefs().setLastChannel("12-kanal-il") }
        restart()
        waitText("הערוץ האחרון")
        assertNull(playing())
    }

    @Test fun job9_guideIsStoredAndReadOnTheNextStart() {
        home()
        assertEquals(1, server.count("/epg.xml.gz"))
        until { File(app.filesDir, "guide.bin").exists() }
        restart()
        waitText("Evening News")
        assertEquals(1, server.count("/epg.xml.gz"))
        assertEquals(setOf("12-kanal-il", "13-kanal-il", "sport5-hd-il"), app.repo.guide.value.keys)
    }

    @Test fun backRules() {
        // Welcome with no playlist: back leaves the app's routes alone; Setup without a playlist goes to Welcome.
        start()
        waitText("הזנת כתובת פלייליסט ידנית")
        click("הזנת כתובת פלייליסט ידנית")
        waitText("טען פלייליסט")
        back()
        waitText("ברוכים הבאים")
        scenario!!.close()
        home()
        // Settings and the Guide (nothing playing) go Home.
        click("הגדרות"); waitText("גרסה 0.3.2"); back(); waitText("Big Quiz")
        click("מדריך"); waitText("Morning News"); back(); waitText("Big Quiz")
        // Welcome with a playlist loaded goes Home.
        click("הגדרות"); click("חיבור לחשבון מהטלפון"); waitText("ברוכים הבאים"); back(); waitText("Big Quiz")
    }

    private val pairingCode = SemanticsMatcher("a pairing code") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[A-HJ-NP-Z2-9]{3} [A-HJ-NP-Z2-9]{3}").matches(it.text) }
    }
}
