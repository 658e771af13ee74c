/*
 * Stand-in for the TV device (the README's start command): starts the backend and Xtream stand-ins
 * with stubs/data, opens MainActivity under Robolectric (the app's host here) for the device id in
 * -Dstart.device (default tv-managed), presses OK on the remote for the first-run legal notice,
 * lets the app load, then prints the phase and writes a PNG of the screen it reached to
 * target/start.png. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.valnotor.iptvtv.MainActivity
import com.valnotor.iptvtv.ui.AppState
import com.valnotor.iptvtv.ui.Phase
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class StartApp {
    /** Runs the app [ms] on its clock, [sleepMs] of real time a turn for the network. */
    private fun run(ms: Long, sleepMs: Long = 5) = repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(sleepMs)
    }

    @Test fun start() {
        Stubs.start()
        // Frames come as the clock moves, one each 16 ms, as on a screen (not as fast as the app asks).
        ShadowChoreographer.setPaused(true)
        val device = System.getProperty("start.device", "tv-managed")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("deviceId", device)
        // A TV's remote leaves the window out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // A TV gives the app's window the focus; the remote's keys go to it.
        (Shadow.extract(activity.window.decorView.parent) as ShadowViewRootImpl).callWindowFocusChanged(true)
        run(500)
        // The legal notice has the focus on "agree": OK on the remote accepts it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val app = ViewModelProvider(activity)[AppState::class.java]
        // The lists load over the network in real time while the app's clock runs along.
        var turns = 0
        while (app.phase == Phase.LOADING && turns++ < 2_000) run(20, sleepMs = 10)
        run(1_500)
        val view = activity.window.decorView
        val png = File("target/start.png")
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            .let { bmp -> png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        println("device $device: phase ${app.phase}; screen written to ${png.absolutePath}")
    }
}
