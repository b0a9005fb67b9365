/*
 * Drives one screen built on R.layout.header. It has a tappable screenshot strip that opens a
 * full-size pager, a slide-up list panel, an overflow popup and one shared dialog area.
 * onPreCreate starts the ad SDK before any layout exists. onCreateView then inflates the layout,
 * links the two carousels, reads the default preferences and hands this instance to
 * UIViewController.setupAdapter. Layers open and close by switching visibility and running 300 ms
 * slide animations, and onBackPressedHandled closes the topmost open layer. error1, error2,
 * noLauncher and showRate fill the dialog and record the mode that its positive button reads
 * later.
 */
package com.dordemex.base

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.squareup.picasso.Picasso
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import io.github.vejei.carouselview.CarouselAdapter

import kotlin.random.Random

/**
 * Every view field is looked up lazily from the activity, so none may be touched before
 * setContentView runs in onCreateView.
 */
class UIView(internal val activity: Activity) {

    private val fullView by lazy { activity.findViewById<View>(R.id.fullView) }

    private val allView: View by lazy { activity.findViewById<View>(R.id.allView) }
    private val rateView: View by lazy { activity.findViewById<View>(R.id.rateView) }
    internal val moreRecyclerview: RecyclerView by lazy { activity.findViewById<RecyclerView>(R.id.moreRecyclerView ) }
    internal val allRecyclerview: RecyclerView by lazy { activity.findViewById<RecyclerView>(R.id.allRecyclerView ) }
    private val moreButton: ImageButton by lazy { activity.findViewById<ImageButton>(R.id.moreButton ) }

    /**
     * Starts as RATE, so the positive button opens the store listing if it is pressed before any
     * of the four dialog methods has set a mode.
     */
    private var mode =  Mode.RATE

    enum class Mode {
        RATE, ERROR1, ERROR2, NO_LAUNCHER
    }

    /**
     * Assigned in onCreateView before the positive listener that reads it is attached, so the RATE
     * branch never sees it uninitialised.
     */
    private lateinit var pref: SharedPreferences

    private val icon: ImageView by lazy { activity.findViewById<ImageView>(R.id.imageLogo ) }
    private val title: TextView by lazy { activity.findViewById<TextView >(R.id.dialog_title ) }
    private val content: TextView by lazy { activity.findViewById<TextView >(R.id.dialog_content ) }
    private val positive: Button by lazy { activity.findViewById<Button >(R.id.positiveButton ) }
    private val negative: Button by lazy { activity.findViewById<Button >(R.id.cancelButton ) }

    /**
     * Passes the saved-state bundle through to the splash. It runs before setContentView and so
     * reads none of the lazy view fields.
     */
    fun onPreCreate(b: Bundle?) {
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", true)
        val splashConfig = SplashConfig.getDefaultSplashConfig()
        splashConfig.theme = SplashConfig.Theme.GLOOMY
        StartAppAd.showSplash(activity, b, splashConfig)
    }

    fun onCreateView() {
        activity.setContentView(R.layout.header)
        val fullPager = activity.findViewById<ViewPager2>(R.id.carouselViewFull)
        val strip =  activity.findViewById<RecyclerView>(R.id.carouselView)
        // Tapping thumbnail p moves the full pager to p and reveals it. Tapping a full page hides
        // the overlay and scrolls the strip to that same index, which keeps the two carousels in
        // step.
        strip.adapter = PageAdapter(false) {
            position -> fullPager.setCurrentItem(position); showFull();
        }
        fullPager.adapter = PageAdapter(true) {
            hideFull(); strip.scrollToPosition(it)
        }
        pref = PreferenceManager.getDefaultSharedPreferences (activity)
        // Runs only after setContentView, because the recycler views this instance exposes are
        // resolved lazily from the inflated layout.
        UIViewController.setupAdapter(this)
        activity.findViewById<View>(R.id.viewAllButton).setOnClickListener {
            showAll()
        }
        activity.findViewById<View>(R.id.rates_button).setOnClickListener {
            showRate()
        }
        moreButton.setOnClickListener {
            // One button serves two roles. It closes the list panel while that panel is visible
            // and otherwise opens the share/privacy popup, and showAll and hideAll swap its icon
            // to match.
            when (allView.visibility) {
                View.VISIBLE -> hideAll()
                else -> showMenus(it)
            }
        }
        activity.findViewById<View>(R.id.applyButton).setOnClickListener(ApplyClickListener)
        positive.setOnClickListener {
            // The dialog's two buttons are shared by every dialog kind, so the positive action
            // depends on the mode set by the last error1/error2/noLauncher/showRate call.
            when (mode) {
                Mode.ERROR1 -> {
                    hideDialogView()
                }
                Mode.ERROR2 -> UIViewController.load()
                Mode.NO_LAUNCHER -> {
                    UIViewController.installLauncher(UIViewController.LAUNCHER_PACKAGE)
                }
                Mode.RATE -> {
                    try {
                        // Stores the time of this tap and increments the stored count. The count
                        // reads as 0 when absent, so the first tap writes 1, and this happens
                        // before the store is opened.
                        pref.edit().putLong(UIViewController.KEY_RATE_TIME, System.currentTimeMillis()).putInt(
                            UIViewController.KEY_RATE_COUNT, pref.getInt(UIViewController.KEY_RATE_COUNT, 0).plus(1) ).apply()
                        // Any exception in this block falls through to the web listing, including
                        // startActivity failing when no app handles market: URIs.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=${activity.packageName}")))
                    } catch (e : Exception) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=${activity.packageName}")))
                    }
                }
            }
        }
        // Cancel only hides the dialog and leaves mode unchanged until the next dialog method
        // replaces it.
        negative.setOnClickListener {
            hideDialogView()
        }
    }

    private fun showFull() {
        fullView.visibility = View.VISIBLE
    }

    private fun hideFull() {
        // INVISIBLE rather than GONE keeps the overlay's layout space while it is hidden.
        fullView.visibility = View.INVISIBLE
    }

    private fun showAll() {
        allView.visibility = View.VISIBLE
        // Slides in from one full own-height below its resting place, with the Y delta going from
        // 1.0 to 0.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 300
        allView.startAnimation(animation)
        moreButton.setImageResource(R.drawable.ic_close)
    }

    /**
     * Visibility becomes INVISIBLE only in onAnimationEnd, so the panel counts as visible while it
     * slides out. A back press during those 300 ms still sees VISIBLE and calls hideAll again.
     */
    private fun hideAll() {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                allView.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationStart(p0: Animation?) {
            }
        })
        animation.duration = 300
        allView.startAnimation(animation)
        moreButton.setImageResource(R.drawable.ic_more_z)
    }

    /**
     * In this mode the positive OK button only dismisses, the same as cancel.
     */
    internal fun error1() {
        mode = Mode.ERROR1
        icon.setImageResource(R.drawable.ic_error)
        title.setText(R.string.head_label_error)
        content.setText(R.string.message_label_error1)
        positive.setText(android.R.string.ok)
        negative.setText(R.string.button_cancel)
        showDialogView()
    }

    /**
     * Here the positive button is a retry that calls UIViewController.load(). That branch does not
     * hide the dialog.
     */
    internal fun error2() {
        mode = Mode.ERROR2
        icon.setImageResource(R.drawable.ic_error)
        title.setText(R.string.head_label_error)
        content.setText(R.string.message_label_error2)
        positive.setText(R.string.button_retry)
        negative.setText(R.string.button_cancel)
        showDialogView()
    }

    /**
     * The positive button asks UIViewController to install LAUNCHER_PACKAGE. As with ERROR2, that
     * branch leaves the dialog open.
     */
    internal fun noLauncher() {
        mode = Mode.NO_LAUNCHER
        icon.setImageResource(R.drawable.ic_error)
        title.setText(R.string.head_label_launcher)
        content.setText(R.string.message_label_launcher)
        positive.setText(R.string.button_ok)
        negative.setText(R.string.button_cancel)
        showDialogView()
    }

    /**
     * Also reached from rates_button, so the user can open the rating prompt directly as well as
     * from the controller.
     */
    internal fun showRate() {
        mode = Mode.RATE
        icon.setImageResource(R.drawable.ic_favourite)
        title.setText(R.string.head_label_rate)
        content.setText(R.string.message_label_rate)
        positive.setText(R.string.button_now)
        negative.setText(R.string.button_cancel)
        showDialogView()
    }

    /**
     * rateView is the one container for all four dialog kinds. It is made visible first so that
     * the slide up from one own-height below is drawn.
     */
    private fun showDialogView() {
        rateView.visibility = View.VISIBLE
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 300
        rateView.startAnimation(animation)
    }

    /**
     * Like hideAll, this switches visibility off only once the slide-down ends.
     */
    private fun hideDialogView() {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                rateView.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        animation.duration = 300
        rateView.startAnimation(animation)
    }

    /**
     * large selects full-size pages. When it is false, each holder is narrowed to wrap its content
     * with side margins. onTap receives the index of the tapped page.
     */
    class PageAdapter(private val large: Boolean, private val onTap: (Int) -> Unit):
        CarouselAdapter<PageAdapter.ViewHolder>() {

        /**
         * Paths are relative to the assets folder. getPageCount returns this list's size, so both
         * carousels show exactly these three pages in this order.
         */
        private val images = arrayListOf( "screen/screen_1.webp",
            "screen/screen_2.webp", "screen/screen_3.webp")

        override fun onCreatePageViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_carousel_item, parent, false)
            return ViewHolder(view, large)
        }

        override fun onBindPageViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(images[position])
            // The listener is set again on every bind, so a recycled holder reports its current
            // position rather than an earlier one.
            holder.itemView.setOnClickListener { onTap(position)}
        }

        override fun getPageCount(): Int {
            return images.size
        }

        inner class ViewHolder (view: View, large: Boolean): RecyclerView.ViewHolder(view) {
            private val backgroundImageView: ImageView = itemView.findViewById(R.id.imageview)
            init {
                if (!large) {
                    with (
                        itemView
                    ) {
                        // Converts 5 dp to pixels and truncates. At density 2.0 this gives 10 px,
                        // and at 2.625 it gives 13.125, which becomes 13 px.
                        val margin =(5.0f * context.resources.displayMetrics.density).toInt()
                        // The cast relies on inflate having applied the parent's layout params,
                        // since the parent is passed even though attachToRoot is false.
                        val layoutParams = layoutParams as RecyclerView.LayoutParams
                        layoutParams.width = RecyclerView.LayoutParams.WRAP_CONTENT
                        layoutParams.marginStart = margin
                        layoutParams.marginEnd = margin
                    }
                }
            }

            fun bind(page: String) {
                with(itemView) {
                    val imageUrl = "file:///android_asset/$page"
                    Picasso.with(context).load(imageUrl).into(backgroundImageView)
                }
            }
        }
    }

    /**
     * The items are told apart only by id, 1 for share and 2 for privacy; group and order reuse
     * the same numbers.
     */
    private fun showMenus(anchor: View) {
        val popup = PopupMenu(activity, anchor)
        popup.menu.add(1, 1, 1, "Share")
        popup.menu.add(2, 2, 2, "Read Privacy Policy")
        popup.setOnMenuItemClickListener { menuItem ->
            try {
                when (menuItem.itemId) {
                    // Formats share_text_body with this package's web store link and sends it
                    // through a chooser titled Share....
                    1 -> {
                        activity.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT,  activity.getString(
                                        R.string.share_text_body,
                                        "https://play.google.com/store/apps/details?id=${activity.packageName}"
                                    )
                                    ),
                                "Share..."
                            )
                        )
                    }
                    2 -> {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://privacy-policy.example/"))
                        )
                    }
                }
            } catch (_: Exception) {
            }
            // Returns true to consume the click whatever happens, including when the catch above
            // has swallowed a failed startActivity.
            true
        }
        popup.show()
    }

    /**
     * The counterpart to setupAdapter in onCreateView; the cleanup is left to
     * UIViewController.dispose.
     */
    fun onDestroyView() {
        UIViewController.dispose()
    }

    /**
     * Returns true when it consumed the back press. The dialog closes first and never with an ad,
     * then the list panel, then the full-size pager. It returns false only when none of these
     * three is visible.
     */
    fun onBackPressedHandled(): Boolean {
        return if (rateView.visibility == View.VISIBLE) {
            hideDialogView()
            true
        } else {
            // Show an interstitial ad on roughly one in four panel closes
            val show = Random.nextInt(4) == 2 && !UIViewController.destroyed
            // Random.nextInt(4) yields 0 to 3, so show is true only on a 2 and only while
            // UIViewController.destroyed is false. This one draw gates the ad for whichever layer
            // closes.
            if (allView.visibility == View.VISIBLE) {
                if (show) {
                    StartAppAd.showAd(activity)
                }
                hideAll()
                true
            } else if (fullView.visibility == View.VISIBLE) {
                if (show) {
                    StartAppAd.showAd(activity)
                }
                hideFull()
                true
            } else false
        }
    }
}
