/*
 * Runs the app's top-level navigation as one Compose state machine: the `screen` state picks which
 * screen composable is drawn, and the callbacks handed to each screen replace it. On first
 * composition a stored crash report is shown if one exists; otherwise startApp reads the saved
 * owner and playlist URL and routes to startLinked, load or Welcome. startLinked resolves a URL
 * and passes it to load, which fetches the playlist, stores the URL, starts guide sync and then
 * either resumes the last channel or opens Home. The top-level helpers receive state setters as
 * lambdas, so they can change Compose state from coroutines in the remembered scope.
 */
package com.eltavex.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Repository
import com.eltavex.tv.player.PlayerHolder
import com.eltavex.tv.ui.CrashScreen
import com.eltavex.tv.ui.GuideScreen
import com.eltavex.tv.ui.HomeScreen
import com.eltavex.tv.ui.LoadingScreen
import com.eltavex.tv.ui.PlayerScreen
import com.eltavex.tv.ui.SettingsScreen
import com.eltavex.tv.ui.SetupScreen
import com.eltavex.tv.ui.TvAppTheme
import com.eltavex.tv.ui.WelcomeScreen
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The launcher activity: draws [AppRoot] in the app's theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TvAppTheme { AppRoot(application as App) } }
    }
}

@Composable
fun AppRoot(app: App) {
    val repo = app.repo
    val player = app.player
    val scope = rememberCoroutineScope()
    // Starts as Loading, so only the loading screen shows until the boot path picks a route.
    var screen by remember { mutableStateOf<Screen>(Screen.Loading) }
    var savedUrl by remember { mutableStateOf<String?>(null) }
    // Holds the most recently played channel; Home shows it, and the Guide opens on it when no
    // channel is given.
    var lastChannel by remember { mutableStateOf<Channel?>(null) }
    val status by repo.status.collectAsState()

    /** True while an account is linked. */
    var linked by remember { mutableStateOf(false) }

    // Boot once.
    LaunchedEffect(Unit) {
        // The crash file is checked before anything else, and the early return means startApp only
        // runs after the user dismisses the crash screen. The report is cut to its first 3000
        // characters.
        val crashFile = File(app.filesDir, "crash.txt")
        if (crashFile.exists()) {
            screen = Screen.Crash(crashFile.readText().take(3000))
            return@LaunchedEffect
        }
        startApp(scope, repo, { linked = it }, { savedUrl = it }, { screen = it }, app, { lastChannel = it }, player)
    }

    // Each handler is enabled for a single screen condition; when none is enabled, back presses go
    // to the default handling.
    BackHandler(enabled = screen is Screen.Settings) { screen = Screen.Home }
    // Leaving Welcome with back is allowed only when a playlist is already loaded, so there is a
    // Home screen to return to.
    BackHandler(enabled = screen is Screen.Welcome && repo.playlist.value != null) { screen = Screen.Home }
    BackHandler(enabled = screen is Screen.Guide) {
        // Returns to the player if a channel is playing, otherwise to Home.
        screen = if (player.now.value.channel != null) Screen.Player else Screen.Home
    }
    // From the setup screen: back to Home when a playlist is loaded, otherwise back to Welcome.
    BackHandler(enabled = screen is Screen.Setup && savedUrl != null && repo.playlist.value != null) {
        screen = Screen.Home
    }
    BackHandler(enabled = screen is Screen.Setup && repo.playlist.value == null) {
        screen = Screen.Welcome
    }

    when (val s = screen) {
        is Screen.Crash -> CrashScreen(s.report) {
            // The report is deleted before restarting, so the next boot does not show it again;
            // the restart follows the same path as a normal boot.
            File(app.filesDir, "crash.txt").delete()
            screen = Screen.Loading
            startApp(scope, repo, { linked = it }, { savedUrl = it }, { screen = it }, app, { lastChannel = it }, player)
        }

        Screen.Welcome -> WelcomeScreen(
            account = app.account,
            onLinked = { owner ->
                linked = true
                scope.launch(block = StoreOwnerUid(repo, owner))
                startLinked(scope, { screen = it }, repo, app, { savedUrl = it }, { lastChannel = it }, player, owner)
            },
            onManual = {
                // No account: straight to entering just the playlist URL.
                screen = Screen.Setup()
            },
        )

        is Screen.Setup -> SetupScreen(
            initialUrl = savedUrl,
            error = s.error,
            onSubmit = { load(scope, { screen = it }, repo, { savedUrl = it }, { lastChannel = it }, player, it) },
        )

        // Shows the repository's status flow, collected as Compose state above.
        Screen.Loading -> LoadingScreen(status)

        Screen.Home -> HomeScreen(
            repo = repo,
            lastChannel = lastChannel,
            linked = linked,
            onLive = { playLive(player, scope, { lastChannel = it }, repo, { screen = it }, it) },
            onWatch = { ch, start -> playFrom(player, scope, { lastChannel = it }, repo, { screen = it }, ch, start) },
            onGuide = { screen = Screen.Guide(it ?: lastChannel) },
            onSettings = { screen = Screen.Settings },
        )

        Screen.Settings -> SettingsScreen(
            repo = repo,
            linked = linked,
            onHome = { screen = Screen.Home },
            onGuide = { screen = Screen.Guide(lastChannel) },
            onLinkAccount = { screen = Screen.Welcome },
            onManualPlaylist = { screen = Screen.Setup() },
            onUnlink = {
                linked = false
                scope.launch(block = ClearOwnerUid(repo))
                screen = Screen.Welcome
            },
        )

        is Screen.Guide -> GuideScreen(
            repo = repo,
            channel = s.channel,
            onPlayLive = { playLive(player, scope, { lastChannel = it }, repo, { screen = it }, it) },
            onPlayFrom = { ch, start -> playFrom(player, scope, { lastChannel = it }, repo, { screen = it }, ch, start) },
        )

        Screen.Player -> PlayerScreen(
            repo = repo,
            holder = player,
            onClose = { player.clear(); screen = Screen.Home },
            onGuide = { ch -> screen = Screen.Guide(ch) },
            onChannel = { ch -> rememberChannel(scope, { lastChannel = it }, repo, ch) },
        )
    }
}

/**
 * Updates the in-memory last channel at once and stores its id in a separate coroutine, so the UI
 * never waits for the write.
 */
private fun rememberChannel(scope: CoroutineScope, setLast: (Channel) -> Unit, repo: Repository, channel: Channel) {
    setLast(channel)
    scope.launch { repo.prefs.setLastChannel(channel.id) }
}

private fun playLive(
    holder: PlayerHolder,
    scope: CoroutineScope,
    setLast: (Channel) -> Unit,
    repo: Repository,
    setScreen: (Screen) -> Unit,
    channel: Channel,
) {
    // Playback starts and the channel is recorded before the screen switches to Player.
    holder.playLive(channel)
    rememberChannel(scope, setLast, repo, channel)
    setScreen(Screen.Player)
}

private fun playFrom(
    holder: PlayerHolder,
    scope: CoroutineScope,
    setLast: (Channel) -> Unit,
    repo: Repository,
    setScreen: (Screen) -> Unit,
    channel: Channel,
    wallMs: Long,
) {
    // wallMs is the programme start that the callers pass, handed unchanged to the player.
    holder.playFrom(channel, wallMs)
    rememberChannel(scope, setLast, repo, channel)
    setScreen(Screen.Player)
}

private fun load(
    scope: CoroutineScope,
    setScreen: (Screen) -> Unit,
    repo: Repository,
    setSaved: (String) -> Unit,
    setLast: (Channel?) -> Unit,
    holder: PlayerHolder,
    url: String,
) {
    // Loading is shown at once, before the coroutine begins its work.
    setScreen(Screen.Loading)
    scope.launch {
        try {
            repo.loadPlaylist(url)
            // The URL is saved only after loadPlaylist returns without throwing, so a URL that
            // fails to load is never stored.
            repo.prefs.setPlaylistUrl(url)
            setSaved(url)
            // Started as a child of this coroutine, so navigation continues without waiting for
            // the guide sync.
            launch(block = LoadGuide(repo))  // runs in the background
            // The stored channel id is looked up in the newly loaded playlist; the result is null
            // when that channel is no longer in it.
            val last = repo.channel(repo.prefs.lastChannel())
            setLast(last)
            // Playback resumes automatically only when the channel was found and the
            // open-last-channel preference is on.
            if (last != null && repo.prefs.openLastChannel()) {
                playLive(holder, scope, { setLast(it) }, repo, setScreen, last)
            } else {
                setScreen(Screen.Home)
            }
        } catch (e: Exception) {
            // Any failure sends the user back to Setup with the exception message, or a fixed
            // message when the exception has none.
            setScreen(Screen.Setup(e.message ?: "לא הצלחנו לטעון את הפלייליסט"))
        }
    }
}

/**
 * Loads the playlist for a linked account, falling back to the last saved URL
 * when the account's URL can't be fetched in time.
 */
private fun startLinked(
    scope: CoroutineScope,
    setScreen: (Screen) -> Unit,
    repo: Repository,
    app: App,
    setSaved: (String) -> Unit,
    setLast: (Channel?) -> Unit,
    holder: PlayerHolder,
    owner: String,
) {
    setScreen(Screen.Loading)
    scope.launch {
        // An exception, a timeout after 10,000 ms, or a null result from AccountPlaylistUrl all become
        // null, which falls back to the saved URL.
        val url = runCatching {
            withTimeoutOrNull(10_000, AccountPlaylistUrl(app, owner))
        }.getOrNull() ?: repo.prefs.playlistUrl()  // failed or timed out → last saved
        if (url != null) {
            load(scope, setScreen, repo, setSaved, setLast, holder, url)
        } else {
            // Reached only when neither the account nor the preferences supply a URL.
            setScreen(Screen.Setup("בחשבון עדיין אין כתובת פלייליסט. אפשר להוסיף אותה באתר, או כאן."))
        }
    }
}

private fun startApp(
    scope: CoroutineScope,
    repo: Repository,
    setLinked: (Boolean) -> Unit,
    setSaved: (String?) -> Unit,
    setScreen: (Screen) -> Unit,
    app: App,
    setLast: (Channel?) -> Unit,
    holder: PlayerHolder,
) = scope.launch {
    // A stored owner takes priority over a saved URL: with both present, startLinked runs, and it
    // still uses the saved URL if the account lookup fails.
    val owner = repo.prefs.ownerUid()
    setLinked(owner != null)
    val saved = repo.prefs.playlistUrl()
    setSaved(saved)
    when {
        owner != null -> startLinked(scope, setScreen, repo, app, setSaved, setLast, holder, owner)
        saved != null -> load(scope, setScreen, repo, setSaved, setLast, holder, saved)
        else -> setScreen(Screen.Welcome)
    }
}
