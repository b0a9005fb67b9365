/*
 * Starts the screen with images drawn natively, waits until the promoted list, the first thumbnail
 * and the first list icon all have drawables, then renders the whole window into a bitmap saved as
 * a PNG file.
 */
package com.dordemex.base

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The README's start: MainActivity in Robolectric, with the list server's stand-in serving; its screen goes to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun start() {
        freshProcess()
        val activity = startApp()
        val apps = activity.view<RecyclerView>(R.id.moreRecyclerView)
        waitFor("list and images shown") {
            apps.childCount > 0 && activity.view<RecyclerView>(R.id.carouselView).getChildAt(0)?.let { (it as ImageView).drawable } != null &&
                apps.getChildAt(0).findViewById<ImageView>(R.id.imageview).drawable != null
        }
        // Picasso fades images in over 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the PNG shows the full window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, because outputStream does not create it. PNG is
        // lossless, so the quality of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
