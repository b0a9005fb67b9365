/*
 * Checks how the promoted-apps list is fetched, filtered, cached and parsed. A fetch over HTTPS
 * shows only themes that are not installed, caches the raw file in externalCacheDir, and opens a
 * row's store page on tap. A plain-HTTP URL is refused and nothing is cached. An offline start
 * falls back to the cached file. parse drops a theme that lacks a field, and it leaves the
 * launcher package empty for a sign it cannot use.
 */
package com.dordemex.base

import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import listserver.ListServer

@RunWith(RobolectricTestRunner::class)
class ListTest {

    @Before
    fun setUp() = freshProcess()

    /**
     * This reads only the rows laid out now, which for these short lists is every row.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.texview).text.toString() }

    @Test
    fun listShowsThemesNotInstalledAndOpensTheirStorePage() {
        // One of the three served themes is marked installed, so only two rows are expected.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.example.theme.tealdrive" })
        val activity = startApp()
        val more = activity.view<RecyclerView>(R.id.moreRecyclerView)
        val all = activity.view<RecyclerView>(R.id.allRecyclerView)
        waitFor("lists shown with icons") { all.childCount == 2 && more.childCount == 2 && more.getChildAt(1).findViewById<ImageView>(R.id.imageview).drawable != null }
        assertEquals(listOf("Blue Night", "Amber Road"), names(more))
        assertEquals(names(more), names(all))
        assertEquals("com.example.launcher", UIViewController.LAUNCHER_PACKAGE)
        assertEquals("com.example.launcher.APPLY_THEME", UIViewController.THEME_CHANGE)
        // The cached file must hold exactly the served text.
        assertEquals(File("stubs/listserver/listadeaplicaciones.json").readText(), File(activity.externalCacheDir, "listadeaplicaciones").readText())
        more.getChildAt(1).performClick()
        assertEquals(Uri.parse("market://details?id=com.example.theme.amberroad"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun aListServedOverPlainHttpIsNotTaken() {
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/", ListServer.files(File("stubs/listserver")))
        plain.start()
        System.setProperty("list.url", "http://127.0.0.1:${plain.address.port}/listadeaplicaciones.json")
        val more = startApp().view<RecyclerView>(R.id.moreRecyclerView)
        // The test sleeps and then idles instead of calling waitFor, because success here means
        // nothing appears. This gives the background load time to finish or fail.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        plain.stop(0)
        assertEquals(0, more.adapter!!.itemCount)
        assertEquals("", UIViewController.LAUNCHER_PACKAGE)
        assertFalse(File(RuntimeEnvironment.getApplication().externalCacheDir, "listadeaplicaciones").exists())
    }

    @Test
    fun offlineStartUsesTheCachedList() {
        val cached = JSONObject(File("stubs/listserver/listadeaplicaciones.json").readText())
        // The first theme is dropped from the cached copy, so the shown rows prove that the list
        // came from the cache: Teal Drive leads instead of Blue Night.
        cached.getJSONArray("themes").remove(0)
        File(RuntimeEnvironment.getApplication().externalCacheDir, "listadeaplicaciones").writeText(cached.toString())
        // Without a network the screen cannot download, so it must read the cache.
        network().setActiveNetworkInfo(null)
        val more = startApp().view<RecyclerView>(R.id.moreRecyclerView)
        waitFor("cached list shown") { more.childCount == 2 }
        assertEquals(listOf("Teal Drive", "Amber Road"), names(more))
    }

    @Test
    fun parseSkipsAThemeMissingAFieldAndAnOddSign() {
        // Offline, no download can replace the list parsed by hand below.
        network().setActiveNetworkInfo(null)
        val more = startApp().view<RecyclerView>(R.id.moreRecyclerView)
        val sign = Base64.getEncoder().encodeToString("a:b:c".toByteArray())
        UIViewController.parse(JSONObject("""{"sign": "$sign", "themes": [{"name": "A", "pname": "a.a", "url": "file:///a.png"},
            {"name": "B", "url": "file:///b.png"}, {"name": "C", "pname": "c.c", "url": "file:///c.png"}]}"""))
        UIViewController.load()
        assertEquals(2, more.adapter!!.itemCount)
        assertEquals("", UIViewController.LAUNCHER_PACKAGE)
    }
}
