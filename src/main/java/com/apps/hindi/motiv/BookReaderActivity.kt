/*
 * Shows a book one chapter at a time as swipeable pages and manages the whole reading session
 * around that. Position, font, theme and orientation come from the launch intent, or from saved
 * preferences when the intent lacks them, and are written back on pause and on back. A single
 * RenderingEngine, built from the font metrics and the shared Paint, draws into both PaperView
 * children of pageAnimator. Turning past a chapter edge moves to the next or previous chapter or
 * section and reloads it. Unless ads are removed, a loaded interstitial is shown first and the
 * page appears from its close callback through displayPageContent. Completed purchases set the
 * ads-removed flag on the application.
 */
package com.apps.hindi.motiv

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.apps.hindi.motiv.data.BookMeta
import com.apps.hindi.motiv.dialog.ReadSettingsDialog
import com.apps.hindi.motiv.dialog.TourDialog
import com.apps.hindi.motiv.reader.data.ChapterVO
import com.apps.hindi.motiv.reader.utils.RenderingEngine
import com.apps.hindi.motiv.view.NavMenuAdapter
import com.apps.hindi.motiv.view.PaperView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_book_reader.*

import java.io.File
import java.io.FileInputStream

class BookReaderActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Key of this book's entry in the shelf string that savePagePreferences rewrites, and the book
     * loaded by initPage.
     */
    internal var bookId : Int = 0

    /**
     * 1-based section number, so bookMeta.sections is always indexed with sectionId - 1.
     */
    var sectionId : Int = 1

    /**
     * 1-based chapter number within the current section.
     */
    var chapterId : Int = 1

    /**
     * 0-based index into chapter.pages; the page views are given pageId + 1 as the visible page
     * number.
     */
    private var pageId : Int = 0

    var bookMeta: BookMeta? = null

    /**
     * Not assigned in this class; handleFirstTimeLoading shows the ad or the page only once this
     * is true and no ad load is pending.
     */
    var pageLoaded: Boolean = false

    /**
     * Theme index, 0 to 6 as mapped in setReaderMode; any other value leaves the current colours
     * untouched.
     */
    private var currentBackground : Int = 0

    /**
     * Index 0 to 4 into the font-size string resources; any other value falls back to the medium
     * size.
     */
    private var currentFontSize : Int = 0

    /**
     * 0 selects the default typeface; a value n above 0 selects entry n - 1 of font_names.
     */
    private var currentFontFace : Int = 0

    /**
     * Brightness on a 0 to 255 scale, divided by 255 when applied; 0 means not read yet, so the
     * tools dialog seeds it from the system setting.
     */
    private var brightnessProgress: Int = 0

    /**
     * true requests landscape and false requests portrait; saved with the other reading
     * preferences.
     */
    var currentOrientation: Boolean = false

    /**
     * true while the loading view covers the pages; onBackPressed then detaches the AdMob listener
     * so a later close does not try to display the page.
     */
    private var isLoadingLayout: Boolean = false

    var chapter : ChapterVO? = null

    /**
     * Shared with the rendering engine; setFontFace changes its typeface before the engine is
     * rebuilt.
     */
    lateinit var paint : Paint

    private lateinit var engine : RenderingEngine

    /**
     * Measured for the requested orientation, so in landscape it holds the display metrics' width.
     */
    var screenHeight : Float = 0f

    private var isMenuShown: Boolean = false

    /**
     * Set when paging backwards into an earlier chapter so that chapter opens on its last page; it
     * is cleared once it has been used.
     */
    private var isSetCurrentPageToLastPage : Boolean = false

    /**
     * Keeps the pageId taken from the intent or preferences for the first chapter shown; every
     * later chapter load resets the page.
     */
    private var isPageInitiatedFromIntent : Boolean = false

    var physicalFontSize : Float = 0f

    var lineSpacing : Float = 0f

    var titleFontSize : Float = 0f

    var headerFontSize : Float = 0f

    var pageHeadingFontSize : Float = 0f

    var screenWidth : Float = 0f

    /**
     * Set in setDisplayMetrics to 17% of screenWidth; a horizontal move longer than this counts as
     * a swipe.
     */
    private var scrollThreshold : Float = 0f

    /**
     * Set to 4% of screenWidth; a move shorter than this counts as a tap that toggles the menu.
     */
    private var touchThreshold : Float = 0f

    private var settingDialog : ReadSettingsDialog? = null

    /**
     * x position of the last ACTION_DOWN, used for the swipe distance and to tell which half of
     * the page was touched.
     */
    private var mDownX = 1f

    /**
     * true from prepareAds until an ad loads or finally fails; while set, handleFirstTimeLoading
     * does nothing.
     */
    private var adLoadingInProgress = false

    /**
     * Set by displayPageContent; until then each ad load result calls handleFirstTimeLoading so
     * the first page is not held back.
     */
    var firstPageLoaded = false

    private var interstitialAd: com.google.android.gms.ads.InterstitialAd? = null

    private var fanInterstitialAd : com.facebook.ads.InterstitialAd? = null

    /**
     * Posts adTimerRunnable five minutes after each showAd so a fresh interstitial is prepared.
     */
    private var adTimerHandler: Handler? = null

    private var adTimerRunnable: Runnable? = null

    lateinit var app: ReaderApplication

    /**
     * Set to true when an ad is being prepared and to false when showAd runs or when ads have been
     * removed.
     */
    var adTimerOver : Boolean = true

    var navMenuAdapter: NavMenuAdapter? = null

    /**
     * Section group collapsed before the current section is expanded in the navigation list; -1
     * before any group has been expanded.
     */
    var lastExpandedPosition = -1

    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_reader)
        app = application as ReaderApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        paint = Paint()
        paint.isAntiAlias = true

        // The same preferences file is used by savePagePreferences, openLastReadPage and
        // bookmarkPage.
        val prefs = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

        // Each value prefers the intent extra and falls back to the last saved value, so a launch
        // with no extras resumes the last session; e.g. no PageId extra with LastReadPageId 4
        // gives pageId 4.
        bookId = intent.getIntExtra("BookId", prefs.getInt("LastReadBookId", 9008))
        sectionId = intent.getIntExtra("SectionId", prefs.getInt("LastReadSectionId", 1))
        chapterId = intent.getIntExtra("ChapterId", prefs.getInt("LastReadChapterId", 1))
        pageId = intent.getIntExtra("PageId", prefs.getInt("LastReadPageId", 0))
        currentBackground = intent.getIntExtra("BackgroundId", prefs.getInt("LastReadBackground", PageLayout.Night.value))
        currentFontSize = intent.getIntExtra("FontSize",  prefs.getInt("LastReadFontSize", 2))
        currentFontFace = intent.getIntExtra("FontFace",  prefs.getInt("LastReadFontFace", 0))
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", prefs.getBoolean("LastReadOrientation", false))
        // Saving at once makes values passed in the intent the new last-read state, even if the
        // chapter never finishes loading.
        savePagePreferences()

        // Needs currentOrientation already set; the screen size and thresholds it computes are
        // used later by initialiseEngine and the touch handler.
        setDisplayMetrics()

        isMenuShown = false
        isSetCurrentPageToLastPage = false
        // Lets the first chapter display keep the pageId that was just restored.
        isPageInitiatedFromIntent = true

        val toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name)
        drawerLayout.addDrawerListener(toggle)

        // Only the down and up or cancel positions matter, and their horizontal distance decides
        // the action; every event returns true, so the listener consumes them all.
        pageAnimator.setOnTouchListener { v, event ->
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    mDownX = event.x
                    true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Positive when the finger moved left, which handleTouchEvent treats as moving
                    // forward.
                    handleTouchEvent(mDownX - event.x)
                    true
                }
                else -> true
            }
        }

        // Billing is connected before ads are prepared so that a completed purchase can set the
        // ads-removed flag.
        prepareBilling()

        if (!app.adsRemoved) {
            prepareAds()
            adTimerHandler = Handler(Looper.getMainLooper())
            // When this runs, it prepares a new interstitial, or stops the timer if ads were
            // removed in the meantime; showAd is what posts it.
            adTimerRunnable = Runnable {
                if (!app.adsRemoved) {
                    prepareAds()
                }
                else {
                    adTimerOver = false
                    adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                }
            }
        }

        // On the first run the tour dialog is shown and the page is built only from its callback;
        // on later runs the menu appears briefly and hides itself.
        if (app.hasUserShownGestureHelp()) {
            showMenu(0, true)
            initPage()
        } else {
            // Recorded right away, so the tour is not shown again even if this launch is left
            // early.
            app.userHasShownGestureHelp()

            showMenu(0, false)

            val dialog = TourDialog(this)
            dialog.show()
            dialog.setDialog {
                hideMenu(1)
                initPage()
            }
        }
    }

    override fun onBackPressed() {
        // While the loading view is up, a pending AdMob interstitial could otherwise call
        // displayPageContent on an activity that is being closed.
        if (isLoadingLayout) {
            interstitialAd?.adListener = null
        }
        savePagePreferences()
        super.onBackPressed()
    }

    override fun onPause() {
        // Saves the position every time the activity leaves the foreground, not only on back.
        savePagePreferences()
        super.onPause()
    }

    private fun initPage() {
        // Order matters: the font sizes and typeface must be set before the engine is built from
        // them, and bookMeta must be loaded before initialiseEngine reads hasImages and before any
        // page turn reads the sections.
        setFontMetrics()
        setFontFace()
        prepareNavDrawer()
        bookMeta = app.loadBookMeta(bookId)
        initialiseEngine()
        initializeChapter()
    }

    private fun initialiseEngine() {

        // The next two arguments are derived from screenWidth; e.g. a 1080 px width passes 1015.2
        // and then 21.6.
        engine = RenderingEngine(paint, lineSpacing, titleFontSize,
            headerFontSize, physicalFontSize, pageHeadingFontSize,
            screenWidth * 0.94f, Color.BLACK, Color.GRAY,
            screenWidth * 0.02f, 0f, bookMeta?.hasImages ?: false)

        // Both page views share one engine, so the outgoing and incoming pages always use the same
        // fonts and colours.
        val leftView = findViewById<PaperView>(R.id.leftPage)
        leftView.setEngine(engine)

        val rightView = findViewById<PaperView>(R.id.rightPage)
        rightView.setEngine(engine)

        // Runs only after the engine exists, because setLayout calls engine.setFontColor.
        setReaderMode()
    }

    internal fun initializeChapter() {

        // Posting through runOnUiThread lets this be called from non-UI threads such as download
        // or ad callbacks.
        runOnUiThread (InitializeChapterRunnable(this))
    }

    private fun prepareNavDrawer(): Boolean {
        // Posting to the main looper defers the drawer setup until after the current UI work; the
        // method returns whether the post succeeded.
        return Handler(Looper.getMainLooper()).post(PrepareNavDrawerTask(this))
    }

    internal fun prepareMenus() {
        // One instance of each action is shared by the help dialog listener and the separate rate,
        // mail and more-apps menu items.
        val rateAction = RateNowAction(this)
        val mailAction = MailNowAction(this)
        val moreAppsAction = MoreAppsAction(this)

        readerMenuNavDrawer.setOnClickListener {
            if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawers()
            } else {
                drawerLayout.openDrawer(Gravity.LEFT)
            }
        }

        navMenuHelp.setOnClickListener(
            HelpUsClickListener(this, rateAction, mailAction, moreAppsAction)
        )

        navMenuReset.setOnClickListener {
            resetSettings()
        }

        navMenuLastRead.setOnClickListener {
            openLastReadPage()
        }

        navMenuBookmark.setOnClickListener {
            startActivity(Intent(this, BookmarkActivity::class.java))
        }

        navMenuDownloadFonts.setOnClickListener {
            downloadAssets("https://cdn.example/aesthetics/fonts.zip", "fonts.zip", "", 143360)
        }

        navMenuDownloadThemes.setOnClickListener {
            downloadAssets("https://cdn.example/aesthetics/bg.zip", "bg.zip", "", 1730000)
        }

        navMenuHome.setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        navMenuRating.setOnClickListener(RateNowClickListener(rateAction))

        navMenuMail.setOnClickListener(MailNowClickListener(mailAction))

        navMenuFacebook.setOnClickListener {
            // Opens the page in the Facebook app when it is installed and enabled, otherwise in a
            // browser; NameNotFoundException leaves the web address in place.
            var uri = Uri.parse("https://www.facebook.com/examplereaderpage")
            try {
                if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                    uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplereaderpage")
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        navMenuMoreApps.setOnClickListener(MoreAppsClickListener(moreAppsAction))

        readerMenuSearch.setOnClickListener(SearchClickListener(this))

        readerMenuBookmark.setOnClickListener {
            hideMenu(0)
            bookmarkPage()
        }

        readerMenuRotate.setOnClickListener {
            hideMenu(0)
            // Toggles the orientation: if landscape is currently requested this becomes false
            // (portrait), otherwise true (landscape).
            currentOrientation = requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            setScreenOrientation()
        }

        readerMenuTools.setOnClickListener {
            hideMenu(0)
            displayReadingToolsUI()
        }
    }

    private fun showMenu(delay: Long, autoHide: Boolean) {

        // Leaves fullscreen so the status bar shows while the menu bar slides to translationY 0
        // over 250 ms after the given delay.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val menuShowAnimator = ObjectAnimator.ofFloat(readerMenuBar, "translationY", 0f)
        menuShowAnimator.startDelay = delay
        menuShowAnimator.duration = 250
        menuShowAnimator.start()

        menuShowAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) { }

            override fun onAnimationEnd(animation: Animator?) {
                // With autoHide, the bar starts hiding 750 ms after the show animation ends; the
                // listener is added after start(), but before the animation can end.
                if (autoHide) {
                    hideMenu(750)
                }
            }

            override fun onAnimationCancel(animation: Animator?) { }

            override fun onAnimationRepeat(animation: Animator?) { }
        })

        // Set at once, not when the animation ends, so a quick second tap already sees the menu as
        // shown.
        isMenuShown = true
    }

    internal fun hideMenu(delay: Long) {

        // Slides the bar up by its own height so it rests just above the top edge, then restores
        // fullscreen.
        val menuHideAnimator = ObjectAnimator.ofFloat(readerMenuBar, "translationY", -readerMenuBar.height.toFloat())
        menuHideAnimator.startDelay = delay
        menuHideAnimator.duration = 250
        menuHideAnimator.start()

        isMenuShown = false

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    internal fun showLoadingView() {

        // Goes through runOnUiThread because callers may be on background threads; while it is
        // visible, the page views are removed from layout.
        runOnUiThread {

            isLoadingLayout = true
            pageAnimator.visibility = View.GONE
            loadingLayout.visibility = View.VISIBLE
        }
    }

    internal fun hideLoadingView() {

        runOnUiThread {

            isLoadingLayout = false
            pageAnimator.visibility = View.VISIBLE
            loadingLayout.visibility = View.GONE
        }
    }

    private fun setDisplayMetrics() {

        val metrics = DisplayMetrics()
        // Reads the metrics of the default display as they are at this moment.
        windowManager.defaultDisplay.getMetrics(metrics)

        // Reads the intent extra again; onCreate has already folded it into currentOrientation, so
        // normally the value does not change.
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", currentOrientation)

        // For landscape, the measured width and height are swapped; e.g. a display reporting
        // 1080×2340 gives screenWidth 2340.
        if (currentOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            screenHeight = metrics.widthPixels.toFloat()
            screenWidth = metrics.heightPixels.toFloat()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            screenHeight = metrics.heightPixels.toFloat()
            screenWidth = metrics.widthPixels.toFloat()
        }

        // With a 1080 px width, a move over 183.6 px is a swipe and a move under 43.2 px is a tap.
        scrollThreshold = screenWidth * 0.17f
        touchThreshold = screenWidth * 0.04f
    }

    private fun setFontMetrics() {
        // The size strings are parsed as floats in dp, so a non-numeric resource value would throw
        // here.
        val fontSize = when (currentFontSize) {
            0 -> resources.getString(R.string.font_size_vsmall).toFloat()
            1 -> resources.getString(R.string.font_size_small).toFloat()
            2 -> resources.getString(R.string.font_size_medium).toFloat()
            3 -> resources.getString(R.string.font_size_large).toFloat()
            4 -> resources.getString(R.string.font_size_xlarge).toFloat()
            else -> {
                resources.getString(R.string.font_size_medium).toFloat()
            }
        }

        // Everything is scaled from the body size; e.g. 18 dp at density 3.0 gives 54 px body
        // text, 35.64 line spacing, 81 title, 67.5 header and 40.5 page heading.
        physicalFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, resources.displayMetrics)
        lineSpacing = physicalFontSize * 0.66f
        titleFontSize = physicalFontSize * 1.5f
        headerFontSize = physicalFontSize * 1.25f
        pageHeadingFontSize = physicalFontSize * 0.75f
    }

    private fun setFontFace() {
        // font_names has no entry for the default face, so selection n maps to index n - 1; an
        // index past the array's end throws.
        if (currentFontFace > 0) {
            val values = resources.getStringArray(R.array.font_names)
            paint.typeface = Typeface.createFromAsset(assets, values[currentFontFace - 1])
        } else {
            paint.typeface = Typeface.DEFAULT
        }
    }

    private fun refreshViews() {
        findViewById<PaperView>(R.id.leftPage).invalidate()
        findViewById<PaperView>(R.id.rightPage).invalidate()
    }

    /**
     * pageId must lie within chapter.pages; does nothing while no chapter is loaded.
     */
    private fun setPage(page: PaperView) {

        if (chapter != null) {

            val pageVO = chapter!!.pages[pageId]

            page.setTotalPages(chapter!!.pages.size)
            page.setPageIndex(pageId + 1)

            page.setPage(pageVO)
        }
    }

    private fun setReaderMode() {
        // Maps the stored number to a theme without refreshing, since initialiseEngine calls this
        // before the chapter is rendered.
        when (currentBackground) {
            0 -> setLayout(PageLayout.Day, false)
            1 -> setLayout(PageLayout.Night, false)
            2 -> setLayout(PageLayout.Sepia, false)
            3 -> setLayout(PageLayout.DarkGrey, false)
            4 -> setLayout(PageLayout.LiteGrey, false)
            5 -> setLayout(PageLayout.Green, false)
            6 -> setLayout(PageLayout.ClassicPaper, false)
        }
    }

    private fun setLayout(layout: PageLayout, refresh: Boolean) {

        // Every page's graphicElements list is emptied each time a theme is applied, including the
        // first time from initialiseEngine.
        chapter?.pages?.forEach {
            it.graphicElements.clear()
        }

        when(layout) {
            PageLayout.Day -> {
                pageRootLayout.setBackgroundColor(Color.WHITE)
                loadingLayout.setBackgroundColor(Color.WHITE)
                loadingText.setTextColor(Color.BLACK)
                engine.setFontColor(Color.BLACK, Color.GRAY)
            }
            PageLayout.Night -> {
                pageRootLayout.setBackgroundColor(Color.BLACK)
                loadingLayout.setBackgroundColor(Color.BLACK)
                loadingText.setTextColor(Color.WHITE)
                engine.setFontColor(Color.WHITE, Color.GRAY)
            }
            PageLayout.Sepia -> {
                pageRootLayout.setBackgroundColor(Color.argb(255, 233, 216, 188))
                loadingLayout.setBackgroundColor(Color.argb(255, 233, 216, 188))
                loadingText.setTextColor(Color.argb(255, 89, 65, 43))
                engine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK)
            }
            // Image themes need a background png in filesDir; if it is missing, the settings
            // dialog is closed and the zip is downloaded instead.
            PageLayout.DarkGrey -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_dark_grey.png")) {
                    settingDialog?.dismiss()
                    // The first lambda is the failure handler: it falls back to Day and stores
                    // that choice. The second runs on success and re-applies this theme, which
                    // then finds the file.
                    downloadAssets("https://cdn.example/aesthetics/bg_dark_grey.zip", "bg_dark_grey.zip", "", 405504, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.DarkGrey, true)
                    })
                } else {
                    pageRootLayout.background = getBgDrawable("bg_dark_grey.png")
                    loadingLayout.background = getBgDrawable("bg_dark_grey.png")
                }

                // The text colours change at once, even while the background image is still
                // downloading.
                loadingText.setTextColor(Color.argb(255, 113, 110, 106))
                engine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106))
            }
            PageLayout.LiteGrey -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_lite_grey.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://cdn.example/aesthetics/bg_lite_grey.zip", "bg_lite_grey.zip", "", 567296, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.LiteGrey, true)
                    })
                } else {
                    pageRootLayout.background = getBgDrawable("bg_lite_grey.png")
                    loadingLayout.background = getBgDrawable("bg_lite_grey.png")
                }

                loadingText.setTextColor(Color.argb(255, 119, 113, 105))
                engine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105))
            }
            PageLayout.Green -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_green.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://cdn.example/aesthetics/bg_green.zip", "bg_green.zip", "", 332800, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.Green, true)
                    })
                } else {
                    pageRootLayout.background = getBgDrawable("bg_green.png")
                    loadingLayout.background = getBgDrawable("bg_green.png")
                }

                loadingText.setTextColor(Color.argb(255, 122, 135, 122))
                engine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122))
            }
            PageLayout.ClassicPaper -> {
                val path = filesDir.absolutePath
                if (!app.hasLocalAssetFile(path, "bg_sepia.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://cdn.example/aesthetics/bg_sepia.zip", "bg_sepia.zip", "", 419840, {
                        currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.ClassicPaper, true)
                    })
                } else {
                    pageRootLayout.background = getBgDrawable("bg_sepia.png")
                    loadingLayout.background = getBgDrawable("bg_sepia.png")
                }

                loadingText.setTextColor(Color.argb(255, 69, 55, 50))
                engine.setFontColor(Color.argb(255, 69, 55, 50), Color.argb(255, 118, 108, 93))
            }
        }

        // refresh is true only for later theme changes, when the chapter is already on screen.
        if (refresh) {
            refreshViews()
        }
    }

    private fun getBgDrawable(imgName: String): Drawable? {
        // Any failure is logged and gives null, which leaves the view with no background.
        return try {
            val path = filesDir.absolutePath
            FileInputStream(File("$path/$imgName")).use { Drawable.createFromStream(it, null) }
        } catch (e: Exception) {
            Log.e("WHILOGS", "Exception while loading the background drawable", e)
            null
        }
    }

    private fun setPageToPaperView() {
        if (chapter != null) {

            // A chapter opened from the intent keeps its restored page; any other load starts at
            // page 0, or at the last page after a backward turn, and that flag is then cleared.
            if (!isPageInitiatedFromIntent) {
                if (!isSetCurrentPageToLastPage) {
                    pageId = 0
                } else {
                    pageId = chapter!!.pages.size - 1
                    isSetCurrentPageToLastPage = false
                }
            }

            setPage(findViewById(R.id.leftPage))

            // Both children are drawn into leftPage, so when child 1 is showing, (1 + 1) % 2
            // switches back to child 0.
            if (pageAnimator.displayedChild != 0) {
                pageAnimator.displayedChild = (pageAnimator.displayedChild + 1) % 2
            }

            refreshViews()
        }
        if (isPageInitiatedFromIntent) {
            isPageInitiatedFromIntent = false
        }
    }

    private fun handleTouchEvent(diffInXSwipe: Float) {
        // Three bands. With a 1080 px width, a move over 183.6 px pages by direction, a move under
        // 43.2 px toggles the menu, and anything between counts as a tap on the side where the
        // touch began.
        if (Math.abs(diffInXSwipe) > scrollThreshold) {
            //forward or backward scroll
            if (diffInXSwipe > 0) {
                rightClicked()
            } else {
                leftClicked()
            }

        } else if (Math.abs(diffInXSwipe) < touchThreshold) {

            // Taps do not toggle the menu while the navigation drawer is open.
            if(!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                if (isMenuShown) {
                    hideMenu(0)
                } else {
                    showMenu(0, false)
                }
            }
        } else {
            // Medium moves use where the finger went down; e.g. a move of 100 px starting at x 300
            // on a 1080 px view goes back a page.
            if (mDownX <= pageAnimator.width * 0.5f) {
                leftClicked()
            } else {
                rightClicked()
            }

        }
    }

    private fun rightClicked() {
        if (isMenuShown) {
            hideMenu(0)
        }

        if (chapter != null && bookMeta != null) {
            // Inside a chapter, the next page is drawn into the hidden child, which then slides in
            // from the right.
            if (pageId < chapter!!.pages.size - 1) {
                pageId++

                val childIndex = (pageAnimator.displayedChild + 1) % 2
                val paper = pageAnimator.getChildAt(childIndex) as PaperView
                setPage(paper)

                pageAnimator.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
                pageAnimator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)

                pageAnimator.displayedChild = childIndex
            } else {

                // Last chapter of the last section: the reader is at the end of the book and
                // nothing changes.
                if (sectionId == bookMeta!!.sections.size && chapterId == bookMeta!!.sections[sectionId - 1].chapters.size) {
                    Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show()
                } else if (chapterId < bookMeta!!.sections[sectionId - 1].chapters.size) {
                    chapterId++
                    pageId = 0

                    initializeChapter()

                    // Collapses the previously expanded group and expands the current section,
                    // since both indices are 0-based there.
                    navDrawerList.collapseGroup(lastExpandedPosition)
                    navDrawerList.expandGroup(sectionId - 1)
                    highlightNavMenu()
                } else {
                    // Past a section's last chapter, the next section opens at chapter 1; e.g.
                    // section 2, chapter 5 of 5 becomes section 3, chapter 1.
                    sectionId++
                    chapterId = 1
                    pageId = 0

                    initializeChapter()

                    highlightNavMenu()
                }
            }
        }
    }

    private fun leftClicked() {
        if (isMenuShown) {
            hideMenu(0)
        }
        if (chapter != null && bookMeta != null) {
            // Inside a chapter, the previous page is drawn into the hidden child and slides in
            // from the left.
            if (pageId > 0) {
                pageId--

                val childIndex = (pageAnimator.displayedChild + 1) % 2
                val paper = pageAnimator.getChildAt(childIndex) as PaperView
                setPage(paper)

                pageAnimator.inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
                pageAnimator.outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)

                pageAnimator.displayedChild = childIndex
            } else {
                if (sectionId == 1 && chapterId == 1) {
                    Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
                } else if (chapterId == 1) {
                    // sectionId is lowered first, so the chapter count comes from the previous
                    // section; e.g. leaving section 3, chapter 1 for a 4-chapter section 2 gives
                    // chapter 4.
                    sectionId--
                    chapterId = bookMeta!!.sections[sectionId - 1].chapters.size
                    pageId = 0
                    // pageId 0 is only temporary: the flag makes the chapter open on its last page
                    // once it has loaded.
                    isSetCurrentPageToLastPage = true

                    initializeChapter()

                    navDrawerList.collapseGroup(lastExpandedPosition)
                    navDrawerList.expandGroup(sectionId - 1)
                    highlightNavMenu()
                } else {
                    chapterId--
                    pageId = 0
                    isSetCurrentPageToLastPage = true

                    initializeChapter()

                    highlightNavMenu()
                }
            }
        }
    }

    private fun highlightNavMenu() {
        // Points the navigation adapter at the new position and redraws it so the current chapter
        // is highlighted.
        navMenuAdapter?.setSectionId(sectionId)
        navMenuAdapter?.setChapterId(chapterId)
        navMenuAdapter?.notifyDataSetChanged()
    }

    private fun resetSettings() {
        // Delegated to ResetSettingsTask on the UI thread.
        runOnUiThread(ResetSettingsTask(this))
    }

    internal fun openLastReadPage() {
        // Relaunches this activity with the saved values as extras; onCreate reads extras first,
        // so the new instance opens where the preferences say. The current position serves as the
        // fallback for each key.
        runOnUiThread {
            val intent = Intent(this, BookReaderActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            val prefs = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

            intent.putExtra("BookId", prefs.getInt("LastReadBookId", bookId))
            intent.putExtra("SectionId", prefs.getInt("LastReadSectionId", sectionId))
            intent.putExtra("ChapterId", prefs.getInt("LastReadChapterId", chapterId))
            intent.putExtra("PageId", prefs.getInt("LastReadPageId", pageId))
            intent.putExtra("FontSize", prefs.getInt("LastReadFontSize", 2))
            intent.putExtra("FontFace", prefs.getInt("LastReadFontFace", 0))
            intent.putExtra("BackgroundId", prefs.getInt("LastReadBackground", PageLayout.Night.value))
            intent.putExtra("ScreenOrientation", prefs.getBoolean("LastReadOrientation", false))

            startActivity(intent)
        }
    }

    /**
     * Saves the global last-read values, then updates this book's entry in the shelf list.
     */
    private fun savePagePreferences() {

        val prefs = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)

        val editor = prefs.edit()
        editor.putInt("LastReadBookId", bookId)
        editor.putInt("LastReadSectionId", sectionId)
        editor.putInt("LastReadChapterId", chapterId)
        editor.putInt("LastReadPageId", pageId)
        editor.putInt("LastReadFontSize", currentFontSize)
        editor.putInt("LastReadFontFace", currentFontFace)
        editor.putInt("LastReadBackground", currentBackground)
        editor.putBoolean("LastReadOrientation", currentOrientation)
        editor.apply()

        // Shelf entries are "~~"-separated, each entry's fields "~"-separated with the book id first
        val storeBooksStr = prefs.getString("StoreShelfBooks", "")
        if (storeBooksStr != null) {

            // An empty stored string splits into one empty entry, which adds nothing, so the new
            // entry is then written with no leading separator.
            val storeShelfBooks = storeBooksStr.split("~~")
            val strBuilder = StringBuffer()
            var isStoredShelfBook = false

            for (params in storeShelfBooks) {
                var paramsStr = params

                // Entries whose first field is not a number are copied unchanged, and every entry
                // matching this book is overwritten.
                val tempBookId = params.split("~")[0].toIntOrNull()
                if (tempBookId != null && tempBookId == bookId) {
                    isStoredShelfBook = true
                    // Field order: book, section, chapter, page, background, font size, font face,
                    // orientation.
                    paramsStr = "$bookId~${sectionId}~${chapterId}~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"
                }

                if (strBuilder.isNotEmpty()) {
                    strBuilder.append("~~")
                    strBuilder.append(paramsStr)
                } else {
                    strBuilder.append(paramsStr)
                }
            }

            if (!isStoredShelfBook) {
                var paramsStr = "$bookId~${sectionId}~${chapterId}~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"
                if (strBuilder.isNotEmpty()) {
                    paramsStr = "~~$paramsStr"
                    strBuilder.append(paramsStr)
                } else {
                    strBuilder.append(paramsStr)
                }
            }

            val shelfEditor = prefs.edit()
            shelfEditor.putString("StoreShelfBooks", strBuilder.toString())
            shelfEditor.apply()
        }
    }

    /**
     * The failure handler comes before the success handler here, and the call sites pass them in
     * that order.
     */
    private fun downloadAssets(url: String, file: String, folder: String, size: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {

        runOnUiThread(DownloadAssetsRunnable(this, file, folder, size, handler, failHandler, url))
    }

    private fun setScreenOrientation() {

        // Always assigns screenHeight from the current width and screenWidth from the current
        // height, before the new orientation takes effect.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        screenHeight = metrics.widthPixels.toFloat()
        screenWidth = metrics.heightPixels.toFloat()

        if (!currentOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Rebuilds the engine with the new width and reloads the current chapter.
        initialiseEngine()
        initializeChapter()

        hideMenu(0)
    }

    private fun bookmarkPage() {

        // Joins the scripts of the page's Paragraph commands and keeps at most the first 255
        // characters as a preview.
        fun getPageText(): String {
            val pages = chapter!!.pages
            var pageText = ""
            for (cmd in pages[pageId].commands) {
                if (cmd.type == CommandType.Paragraph) {
                    pageText += cmd.script
                }
            }

            if (pageText.length > 255) {
                pageText = pageText.substring(0, 255)
            }

            return pageText
        }

        // "~"-separated record: book, section number and title, chapter number and entry, page,
        // background, font size, font face, orientation, preview text.
        val bookmark = (bookId.toString() + "~"
                        + sectionId + "~"
                        + bookMeta!!.sections[sectionId - 1].title + "~"
                        + chapterId + "~"
                        + bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1] + "~"
                        + pageId + "~"
                        + currentBackground + "~"
                        + currentFontSize + "~"
                        + currentFontFace + "~"
                        + currentOrientation + "~"
                        + getPageText())

        val prefs = getSharedPreferences("whiture.reader.pref", Context.MODE_PRIVATE)
        val bookmarks = prefs.getString("PrefBookmarks", "")!!

        var updatedBookmarks = bookmarks.trim()

        // Records are "~~"-separated; an empty store splits into one empty entry, so the first
        // bookmark is stored without a separator.
        val listBookmark = updatedBookmarks.split("~~").toMutableList()
        // With more than 10 stored records, the record at index 10 is replaced instead of adding
        // one; e.g. with 12 records the 11th is overwritten and the count stays 12.
        if (listBookmark.size > 10) {
            listBookmark[10] = bookmark
            var storeBookmarks = ""
            for (idx in 0 until listBookmark.size) {
                storeBookmarks = (storeBookmarks
                        + if (idx == 0) listBookmark[idx] else "~~" + listBookmark[idx])
            }
            updatedBookmarks = storeBookmarks
        } else {
            updatedBookmarks = updatedBookmarks + if (updatedBookmarks.isNotEmpty()) "~~$bookmark" else bookmark
        }

        // Each pass turns a run of n spaces into ceil(n / 2) spaces, so three passes reduce any
        // run of up to 8 spaces to one.
        updatedBookmarks =  updatedBookmarks.replace("  ", " ")
        updatedBookmarks =  updatedBookmarks.replace("  ", " ")
        updatedBookmarks =  updatedBookmarks.replace("  ", " ")

        val editor = prefs.edit()
        editor.putString("PrefBookmarks", updatedBookmarks)
        editor.apply()

        showMessage(this, "Bookmarks", "The page has been added to your favorites list.")
    }

    private fun displayReadingToolsUI() {

        // Font changes change the page layout, so the engine is rebuilt and the chapter reloads
        // from page 0.
        val pageRefreshHandler = {
            pageId = 0
            initialiseEngine()
            initializeChapter()
        }

        val dialog = ReadSettingsDialog(this)
        dialog.show()
        dialog.setDialog(currentFontSize, currentFontFace, currentBackground)

        // Handlers in order: font size, font face, background; each stores the choice and sends an
        // analytics event.
        dialog.setHandlers({ i ->
            currentFontSize = i
            sendFirebaseEvent(firebaseAnalytics, "Font_size_$i")
            setFontMetrics()
            pageRefreshHandler()
        }, { i ->
            currentFontFace = i
            sendFirebaseEvent(firebaseAnalytics, "Font_face_$i")
            setFontFace()
            pageRefreshHandler()
        }, { i ->
            currentBackground = i
            sendFirebaseEvent(firebaseAnalytics, "Bg_$i")
            // A background change only recolours the pages; if PageLayout.of gives null, the
            // number is still stored but nothing is repainted.
            val layout = PageLayout.of(i)
            if (layout != null) {
                setLayout(layout, true)
            }
        })

        // Read only once; Settings.System returns -1 when the setting is not there.
        if (brightnessProgress == 0) {
            brightnessProgress = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        }

        // The first lambda tracks the slider value, and the second applies it.
        dialog.setBrightness(brightnessProgress,  { i ->
            brightnessProgress = i
        }, {
            setBrightness()
        })

        // Kept so that setLayout can dismiss it before a theme download starts.
        settingDialog = dialog
    }

    private fun setBrightness() {
        // From API 23 this opens the write-settings screen if the permission is missing; otherwise
        // it changes this window's brightness only. Below API 23 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                val layoutParams: WindowManager.LayoutParams = window.attributes
                // Maps the 0 to 255 value to 0 to 1; e.g. 128 gives about 0.502.
                layoutParams.screenBrightness = brightnessProgress / 255.0f
                window.attributes = layoutParams
            }
        }
    }

    private fun prepareBilling() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            app.setAdsRemoved()
                            // Purchases that are not yet acknowledged are acknowledged right away;
                            // the result goes to AcknowledgePurchaseListener.
                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseListener)
                            }
                        }
                    }
                }
            }
            .build()
        // The connection result is handled by BillingSetupListener.
        billingClient.startConnection(BillingSetupListener(this))
    }

    private fun makePurchase() {
        // Does nothing if the client is not connected yet; queries the single in-app product named
        // by iapp_id.
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(resources.getString(R.string.iapp_id)))
                .setType(BillingClient.SkuType.INAPP)
                .build()

            billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")

                    // Only the first returned product is offered; an empty or null list only logs
                    // the result.
                    if (!skuDetailsList.isNullOrEmpty()) {
                        showPurchase(skuDetailsList[0])
                    }
                }
            })
        }
    }

    private fun showPurchase(skuDetails: SkuDetails) {
        // Switches to the UI thread before launching the purchase screen, since the details
        // callback calls this.
        runOnUiThread {
            val billingResult = billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build())
            Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
        }
    }

    internal fun showAd() {
        runOnUiThread {
            // If an ad is shown, the page is revealed only by that ad's close or dismiss callback;
            // if none is ready, the page is revealed at once.
            adTimerOver = false

            if (app.adsRemoved) {
                displayPageContent()
            } else {
                // A loaded Facebook interstitial takes precedence over a loaded AdMob one,
                // whichever network was set as the priority.
                if (fanInterstitialAd != null && fanInterstitialAd!!.isAdLoaded) {
                    fanInterstitialAd?.show()
                } else if (interstitialAd != null && interstitialAd!!.isLoaded) {
                    interstitialAd?.show()
                } else {
                    displayPageContent()
                }

                // Restarts the refresh timer: 5 × 60000 ms, so a new ad is prepared 300000 ms
                // after this one.
                adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                adTimerHandler?.postDelayed(adTimerRunnable!!, 5 * 60000L)
            }
        }
    }

    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            adTimerOver = true
            // The first network to try is chosen by isAdmobPriority.
            if (isAdmobPriority) {
                prepareAdMob()
            } else {
                prepareFanAd()
            }
        }
    }

    internal fun displayPageContent() {
        // Also called from ad callbacks; it clears the loading state and draws the page chosen by
        // the same rules as setPageToPaperView.
        runOnUiThread {
            isLoadingLayout = false
            pageAnimator.visibility = View.VISIBLE
            loadingLayout.visibility = View.GONE
            if (chapter != null) {

                if (!isPageInitiatedFromIntent) {
                    if (!isSetCurrentPageToLastPage) {
                        pageId = 0
                    } else {
                        pageId = chapter!!.pages.size - 1
                        isSetCurrentPageToLastPage = false
                    }
                }

                setPage(findViewById(R.id.leftPage))

                if (pageAnimator.displayedChild != 0) {
                    pageAnimator.displayedChild = (pageAnimator.displayedChild + 1) % 2
                }

                refreshViews()
            }
            if (isPageInitiatedFromIntent) {
                isPageInitiatedFromIntent = false
            }

            // After this, ad load results no longer call handleFirstTimeLoading.
            firstPageLoaded = true
        }
    }

    private fun prepareAdMob() {
        // A new request is made only when no AdMob ad is loaded, so an ad that is ready is kept
        // for showAd.
        if (interstitialAd == null || (interstitialAd != null && !interstitialAd!!.isLoaded)) {
            interstitialAd = com.google.android.gms.ads.InterstitialAd(this)

            interstitialAd?.adUnitId = adIdInterstitial
            interstitialAd?.loadAd(AdRequest.Builder().build())

            interstitialAd?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    displayPageContent()
                }

                override fun onAdFailedToLoad(p0: LoadAdError?) {
                    log("Admob Fail: $p0")
                    super.onAdFailedToLoad(p0)
                    // Cleared so that showAd skips it and the next prepareAdMob builds a new one.
                    interstitialAd = null
                    // Falls back to Facebook only when AdMob was the first choice; otherwise
                    // loading ends, and the page may be shown without an ad.
                    if (isAdsFallback && isAdmobPriority) {
                        prepareFanAd()
                    } else {
                        adLoadingInProgress = false
                        if (!firstPageLoaded) {
                            handleFirstTimeLoading()
                        }
                    }
                }
            }
        }
    }

    private fun prepareFanAd() {
        // A new request is made only when no Facebook ad is loaded.
        if (fanInterstitialAd == null || (fanInterstitialAd != null && !fanInterstitialAd!!.isAdLoaded)) {
            fanInterstitialAd = com.facebook.ads.InterstitialAd(this, fanIdInterstitial)

            val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(p0: Ad?) {
                }

                override fun onAdClicked(p0: Ad?) {
                }

                override fun onInterstitialDismissed(p0: Ad?) {
                    displayPageContent()
                }

                override fun onError(p0: Ad?, p1: AdError?) {
                    Log.d("WHILOGS", "Int: Error: ${p1?.errorCode}: ${p1?.errorMessage}")
                    // Falls back to AdMob only when Facebook was the first choice, so a failure of
                    // the fallback network ends loading instead of going back and forth.
                    if (isAdsFallback && !isAdmobPriority) {
                        fanInterstitialAd = null
                        prepareAdMob()
                    } else {
                        adLoadingInProgress = false
                        if (!firstPageLoaded) {
                            handleFirstTimeLoading()
                        }
                    }
                }

                override fun onAdLoaded(p0: Ad?) {
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    }
                }

                override fun onLoggingImpression(p0: Ad?) {
                }

            }

            fanInterstitialAd!!.loadAd(
                fanInterstitialAd!!.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build()
            )
        }
    }

    internal fun handleFirstTimeLoading() {
        // Both the page and the ad state must be ready; the first of the two events to finish
        // waits for the other to call this.
        if (pageLoaded && !adLoadingInProgress) {
            showAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending ad refresh and releases the Facebook interstitial when the activity is
        // destroyed.
        adTimerRunnable?.let { adTimerHandler?.removeCallbacks(it) }
        fanInterstitialAd?.destroy()
    }

}
