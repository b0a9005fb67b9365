package com.dordemex.base

import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.Transformation
import com.dordemex.neon.car.MainActivity
import listserver.ListServer
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import java.time.Duration

/** Serves the list from the stand-in and forgets what an earlier start in this JVM loaded. */
fun freshProcess() {
    // ListServer starts only once per JVM, and this also undoes a list.url that a test changed.
    System.setProperty("list.url", ListServer.start())
    // UIViewController's state is static and outlives one test in the same JVM, so it is emptied
    // here.
    UIViewController.parse(JSONObject("""{"sign": "", "themes": []}"""))
    UIViewController.LAUNCHER_PACKAGE = ""
    UIViewController.THEME_CHANGE = ""
}

fun network(): ShadowConnectivityManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper and the clock until the condition holds, as the loader and Picasso answer late. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Gives up after 10 s, and the last assertTrue names what never happened.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // idleFor only runs the main looper, and the real sleep lets the loader's and Picasso's
        // threads move on.
        Thread.sleep(20)
    }
    assertTrue(what, condition())
}

/** Runs the panels' 300 ms slides to their end, as frames would on a device. */
fun finishSlides(activity: MainActivity) {
    for (id in listOf(R.id.allView, R.id.rateView)) {
        activity.view<View>(id).animation?.run {
            val now = SystemClock.uptimeMillis()
            // getTransformation needs an initialized animation. At start and again 1 s later, past
            // the 300 ms slide, the second call ends it.
            initialize(1, 1, 1, 1)
            getTransformation(now, Transformation())
            getTransformation(now + 1000, Transformation())
        }
    }
    // Runs the end callbacks that the ended animations posted.
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : View> MainActivity.view(id: Int): T = findViewById(id)
