/*
 * Hosts the Compose UI, drawing AppRoot over the themed background with the shared AppViewModel.
 * onCreate initializes Memory and RemoteConfig before the UI is set, and each onResume refreshes
 * RemoteConfig on a background daemon thread. The activity finishes itself when the screen turns
 * off or when it is stopped while the view model shows a player screen. Debug extras are read from
 * the first launch intent and from any later intent.
 */
package tv.belvavio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.belvavio.app.net.RemoteConfig
import tv.belvavio.app.stream.Memory
import tv.belvavio.app.ui.AppRoot
import tv.belvavio.app.ui.AppViewModel
import tv.belvavio.app.ui.DebugFlags
import tv.belvavio.app.ui.GS
import tv.belvavio.app.ui.GsTheme
import tv.belvavio.app.ui.Screen
import tv.belvavio.app.ui.debugChannel

class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first access; ViewModelProvider returns the same AppViewModel across
     * rotations.
     */
    private val vm: AppViewModel by lazy { ViewModelProvider(this)[AppViewModel::class.java] }

    // Finish when the screen turns off.
    private val sleep = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // The isFinishing check skips a second finish call if the activity is already closing.
            if (intent.action == Intent.ACTION_SCREEN_OFF) if (!isFinishing) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Memory.init(this)
        RemoteConfig.init(applicationContext)
        ContextCompat.registerReceiver(this, sleep, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The bundle is null only on a fresh start, so a rotation does not replay the debug
        // channel.
        if (savedInstanceState == null) handleDebugIntent(intent)
        setContent { GsTheme { Box(Modifier.fillMaxSize().background(GS.bg).safeDrawingPadding(), Alignment.TopStart) { AppRoot(vm) } } }
    }

    // Refresh the remote config whenever we're (re)shown.
    override fun onResume() {
        super.onResume()
        // Being a daemon thread, it cannot keep the process alive, and the refresh stays off the
        // main thread.
        Thread({ RemoteConfig.refresh() }, "gs-config").apply { isDaemon = true; start() }
    }

    override fun onStop() {
        super.onStop()
        // Leaving while a stream is playing ends it. Rotating isn't a stop (isChangingConfigurations).
        if (isChangingConfigurations) return
        val s = vm.screen
        if (s is Screen.Player || s is Screen.VodPlayer) finish()
    }

    /**
     * runCatching absorbs the exception unregisterReceiver throws if the receiver is not
     * registered.
     */
    override fun onDestroy() { runCatching { unregisterReceiver(sleep) }; super.onDestroy() }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleDebugIntent(intent) }

    /** Debug extras: "silent" mutes the on-demand player; "channel" plays a Live TV channel by number or name. */
    private fun handleDebugIntent(intent: Intent?) {
        // A null intent returns early; a missing "silent" extra keeps the current flag value.
        DebugFlags.silent = intent?.getBooleanExtra("silent", DebugFlags.silent) ?: return
        val channel = intent.getStringExtra("channel") ?: return
        // lifecycleScope cancels this call if the activity is destroyed first.
        lifecycleScope.launch { debugChannel(channel, vm) }
    }
}
