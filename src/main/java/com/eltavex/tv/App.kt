package com.eltavex.tv

import android.app.Application
import android.util.Log
import com.eltavex.tv.data.Account
import com.eltavex.tv.data.Repository
import com.eltavex.tv.player.PlayerHolder
import java.io.File
import java.util.Date
import kotlin.io.writeText

/** Process-lifetime singletons. */
class App : Application() {
    lateinit var repo: Repository
        private set
    lateinit var player: PlayerHolder
        private set

    /** The account client, created lazily. */
    val account: Account by lazy { Account() }

    override fun onCreate() {
        super.onCreate()
        // Uncaught-crash capture: write the v0.3.2 build tag, the time and the stack trace to crash.txt,
        // then hand the throwable on to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { File(filesDir, "crash.txt").writeText("v0.3.2 ${Date()}\n${Log.getStackTraceString(e)}") }
            previous?.uncaughtException(thread, e)
        }
        repo = Repository(this)
        player = PlayerHolder(this)
    }
}
