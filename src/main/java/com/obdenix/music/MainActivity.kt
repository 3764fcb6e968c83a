/*
 * The activity runs AppOnCreate1().checkVersion, which is given showWhatsNew, and then
 * runMigrations, in that order, in a main-thread scope. onDestroy cancels that scope, so an
 * unfinished run stops with the activity.
 */
package com.obdenix.music

import android.app.Activity
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.*

class MainActivity : Activity() {
    private val scope = MainScope()
    val database get() = (application as App).database
    val showWhatsNew = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope.launch {
            AppOnCreate1().checkVersion(this@MainActivity, showWhatsNew)
            AppOnCreate1().runMigrations(this@MainActivity)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
