package com.eltavex.tv

import android.view.KeyEvent
import androidx.activity.compose.setContent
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
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eltavex.tv.data.Repository
import com.eltavex.tv.data.dataStore
import com.eltavex.tv.ui.GuideScreen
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
    private fun closePlayer() { key(KeyEvent.KEYCODE_DPAD_CENTER); key(KeyEvent.KEYCODE_BACK); key(KeyEvent.KEYCODE_BACK) }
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
        // After 9 minutes unlinked, the code is deleted and a new one shown.
        val first = code()
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES)
        until { compose.onAllNodes(pairingCode).fetchSemanticsNodes().isNotEmpty() && code() != first }
        assertNull(runBlocking { FirebaseFirestore.getInstance().collection("pairing").document(first).get().await().getString("tvUid") })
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
        val code = code()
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

    @Test fun job3_linkedAccountWithoutPlaylistFallsBackToTheSavedUrlElseSetup() {
        runBlocking { prefs().setOwnerUid("owner-without-list") }
        start()
        waitText("בחשבון עדיין אין כתובת פלייליסט")
        savedPlaylist()
        restart()
        waitText("Evening News")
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
        // Without a scheme, http:// is added; the keyboard's Go submits too.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ${server.base.removePrefix("http://")}/list.m3u ")
        compose.onNode(hasSetTextAction()).performImeAction()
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

    @Test fun job5_homeShowsCategoriesInOrderAndPlaysFromCardsAndTheLastChannel() {
        home()
        val news = compose.onNodeWithText("ערוצים מרכזיים").fetchSemanticsNode().boundsInRoot.top
        val sport = compose.onNodeWithText("ספורט").fetchSemanticsNode().boundsInRoot.top
        assertTrue(news < sport)
        // A card plays its channel live, which becomes the last channel.
        click("Evening News")
        waitRequest("/live/12.m3u8")
        until { runBlocking { prefs().lastChannel() } == "12-kanal-il" }
        closePlayer()
        // The last channel: its programme from the start, and its guide.
        click("מההתחלה")
        waitRequest("/live/12.m3u8?utc=${(now - TestServer.HOUR) / 1000}&lutc=")
        closePlayer()
        click("מדריך שידורים")
        waitText("Late Movie")
    }

    @Test fun job6_guidePlaysLiveAndPastProgrammes() {
        home()
        click("מדריך")
        waitText("Morning News")
        // A past programme on a catch-up channel plays its archive from its start.
        // Days from the channel's catch-up depth on.
        waitText("אתמול")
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
        // Opened before the playlist has loaded, the guide shows its first channel once it arrives.
        val later = Repository(app)
        scenario!!.onActivity { it.setContent { GuideScreen(later, null, {}, { _, _ -> }) } }
        compose.waitForIdle()
        runBlocking { later.loadPlaylist(server.servePlaylist(now)) }
        waitText("12 · קשת 12")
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
        // Channel up from the first channel wraps to the last.
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        waitRequest("/live/cartoons.m3u8")
        // Playback pauses while the app is stopped.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(app.player.player.playWhenReady)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        assertTrue(app.player.player.playWhenReady)
        // Digits typed, three at most, zap to that number shortly after the last one.
        key(KeyEvent.KEYCODE_3); key(KeyEvent.KEYCODE_0); key(KeyEvent.KEYCODE_5); key(KeyEvent.KEYCODE_1)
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

    @Test fun job9_guideFailuresLeaveTheAppUsableAndPlainXmlLoads() {
        server["/list.m3u"] = "#EXTM3U url-tvg=\"${server.base}/epg.xml\"\n#EXTINF:-1 tvg-id=\"13-kanal-il\",R\n${server.base}/live/13.m3u8\n"
        runBlocking { prefs().setPlaylistUrl("${server.base}/list.m3u") }
        start()
        waitText("רשת 13")
        click("הגדרות")
        waitText("לא הצלחנו להוריד את מדריך השידורים")
        server["/epg.xml"] = TestServer.xmltv(now)
        click("רענון ערוצים ומדריך עכשיו")
        waitText("מדריך השידורים עודכן: 1 תוכניות")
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

    private fun code() = compose.onAllNodes(pairingCode).fetchSemanticsNodes().first()
        .config[SemanticsProperties.Text].first().text.replace(" ", "")

    private val pairingCode = SemanticsMatcher("a pairing code") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[A-HJ-NP-Z2-9]{3} [A-HJ-NP-Z2-9]{3}").matches(it.text) }
    }
}
