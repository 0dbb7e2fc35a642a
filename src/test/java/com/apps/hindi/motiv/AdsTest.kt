/*
 * Robolectric tests for the ad, purchase and reminder rules. One interstitial shows before the
 * first page, and another only after a timer. AdMob falls back to the Audience Network
 * interstitial, a remove-ads purchase is restored, and banners appear on the list screens. The
 * boot and notification receivers act on the last-opened time. The ad classes keep static
 * shownCount and failLoading fields that tests set and read, and the billing client holds test
 * purchases, so these and the default time zone are reset around every test.
 */
package com.apps.hindi.motiv

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import com.android.billingclient.api.BillingClient
import com.apps.hindi.motiv.data.BookData
import com.apps.hindi.motiv.notif.BootReceiver
import com.apps.hindi.motiv.notif.NotificationReceiver
import com.facebook.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import com.facebook.ads.InterstitialAd as FanInterstitial
import com.google.android.gms.ads.InterstitialAd as AdMobInterstitial

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Captured at construction, before any test calls setLocalHour, so the original zone can be
     * put back.
     */
    private val timeZone = TimeZone.getDefault()

    /**
     * Runs both before and after each test, since the static counters and the default time zone
     * would otherwise leak into the next test whatever the run order.
     */
    @Before
    @After
    fun resetStandIns() {
        AdMobInterstitial.failLoading = false
        AdMobInterstitial.shownCount = 0
        FanInterstitial.failLoading = false
        FanInterstitial.shownCount = 0
        BillingClient.clearTestPurchases()
        TimeZone.setDefault(timeZone)
    }

    /**
     * The first page is recognised by its chapter title among the texts shown.
     */
    private fun firstPageShown(reader: BookReaderActivity) = reader.shownTexts().contains("समय का मूल्य")

    @Test
    fun interstitialBeforeTheFirstPageAndAgainOnlyAfterTheTimer() {
        val reader = openReader()
        assertEquals(1, AdMobInterstitial.shownCount)
        assertTrue(firstPageShown(reader))
        assertFalse(prefs().getBoolean("ADS_REMOVED", false))

        // Swiping once per page of the first chapter moves into chapter 2; no second ad follows
        // because the timer has not run out.
        repeat(reader.chapter!!.pages.size) { reader.swipeToNext() }
        assertEquals(2, reader.chapterId)
        assertEquals(1, AdMobInterstitial.shownCount)

        // Advances the main looper's clock by five minutes so the ad timer expires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        repeat(reader.chapter!!.pages.size) { reader.swipeToNext() }
        // Reaching section 2 crosses a chapter boundary after the timer, so exactly one more
        // interstitial is shown.
        assertEquals(2, reader.sectionId)
        assertEquals(2, AdMobInterstitial.shownCount)
        assertTrue(reader.shownTexts().contains("असफलता से सीख"))
    }

    @Test
    fun failedAdMobFallsBackToAudienceNetworkAndBothFailingStillShowThePage() {
        // With AdMob failing to load, the Audience Network interstitial is shown instead.
        AdMobInterstitial.failLoading = true
        val reader = openReader()
        assertEquals(1, FanInterstitial.shownCount)
        assertTrue(firstPageShown(reader))

        FanInterstitial.failLoading = true
        // The count is reset so the second reader is measured alone; a zero sum below means
        // neither network showed, yet the page still opened.
        FanInterstitial.shownCount = 0
        val unlucky = openReader()
        assertEquals(0, FanInterstitial.shownCount + AdMobInterstitial.shownCount)
        assertTrue(firstPageShown(unlucky))
    }

    @Test
    fun boughtRemoveAdsIsRestoredAndStopsInterstitials() {
        // Registered before the reader opens, so the purchase is found at startup, ADS_REMOVED is
        // written and no interstitial runs.
        BillingClient.addTestPurchase(app().getString(R.string.iapp_id))
        val reader = openReader()
        assertTrue(firstPageShown(reader))
        assertEquals(0, AdMobInterstitial.shownCount)
        assertTrue(prefs().getBoolean("ADS_REMOVED", false))
    }

    @Test
    fun bannersOnListScreensUnlessAdsAreRemoved() {
        // One bookmark record and a current book give each list screen something to show before
        // its banner is checked.
        prefs().edit().putString("PrefBookmarks", "9008~1~A~1~B~0~1~2~0~false~text").commit()
        app().bookData = BookData(id = 9101).apply { title = "T" }
        fun banners(): List<LinearLayout> {
            val bookmarks = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
            val search = Robolectric.buildActivity(BookSearchActivity::class.java, Intent(app(), BookSearchActivity::class.java)
                .putExtra("BOOK_ID", 9008).putExtra("KEYWORD", "समय")).setup().get()
            // A category holding the current book lets the store search for "T" find it; each call
            // to banners adds one more such category.
            app().storeData.categories += com.apps.hindi.motiv.data.CategoryData("c", "", mutableListOf(app().bookData!!))
            val store = Robolectric.buildActivity(StoreSearchActivity::class.java, Intent(app(), StoreSearchActivity::class.java)
                .putExtra("KEYWORD", "T")).setup().get()
            val preview = Robolectric.buildActivity(BookPreviewActivity::class.java).setup().get()
            idle()
            return listOf(bookmarks.findViewById(R.id.store_bookmark_ad_banner), search.findViewById(R.id.store_book_search_ad_banner),
                store.findViewById(R.id.store_search_ad_banner), preview.findViewById(R.id.store_book_preview_ad_banner))
        }
        for (banner in banners()) assertTrue(banner.getChildAt(0) is AdView)

        // Screens built after ads are removed leave their banner containers empty.
        app().setAdsRemoved()
        for (banner in banners()) assertEquals(0, banner.childCount)
    }

    private fun receiverState(type: Class<*>) = app().packageManager.getComponentEnabledSetting(ComponentName(app(), type))

    /**
     * Stores the last-opened time as epoch milliseconds at 3600000 per hour, so 36 hours back is
     * 129600000 ms earlier.
     */
    private fun openedHoursAgo(hours: Int) =
        prefs().edit().putLong("AppLastOpenedDate", System.currentTimeMillis() - hours * 3600000L).commit()

    @Test
    fun bootSetsTheHourlyAlarmOnceOrStopsTheReceivers() {
        app().setAppOpened()
        val boot = Intent("android.intent.action.BOOT_COMPLETED")
        BootReceiver().onReceive(app(), boot)
        // A second boot event must not add a second alarm; the single alarm repeats every hour.
        BootReceiver().onReceive(app(), boot)
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        assertEquals(3600000L, alarms[0].interval)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(NotificationReceiver::class.java))

        // Three days since the last opening makes the boot receiver disable both itself and the
        // notification receiver.
        openedHoursAgo(24 * 3)
        BootReceiver().onReceive(app(), boot)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(BootReceiver::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(NotificationReceiver::class.java))
    }

    /** Makes the local hour now the given one. */
    private fun setLocalHour(hour: Int) {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset is wrapped into the -12 to +14 range that real zones span. For local hour 18
        // with UTC hour 2 it is 16, which becomes -8 and gives "GMT-08:00".
        var offset = hour - utcHour
        if (offset > 14) offset -= 24
        if (offset < -12) offset += 24
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
    }

    @Test
    fun notificationOnDayOneAndTwoAtSixInTheEvening() {
        val notifications = shadowOf(app().getSystemService(NotificationManager::class.java))
        fun titles() = notifications.allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) }

        // At local hour 17 a user on day one gets nothing, because the notification needs the 18
        // o'clock hour.
        setLocalHour(17)
        openedHoursAgo(36)
        NotificationReceiver().onReceive(app(), Intent())
        assertEquals(listOf<String>(), titles())

        setLocalHour(18)
        NotificationReceiver().onReceive(app(), Intent())
        assertEquals(listOf("Ludo Classic"), titles())
        val link = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent.data.toString()
        assertTrue(link.endsWith("id=com.whiture.apps.ludoorg"))

        // 50 hours counts as day two, which brings a different promotion.
        openedHoursAgo(50)
        Thread.sleep(2)
        NotificationReceiver().onReceive(app(), Intent())
        assertTrue(titles().contains("Hindi Calendar"))

        // After three days no further notification is posted and the receiver turns itself off.
        openedHoursAgo(24 * 3)
        NotificationReceiver().onReceive(app(), Intent())
        assertEquals(2, titles().size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(NotificationReceiver::class.java))
    }

    @Test
    fun daysSinceLastOpened() {
        // Before any openedHoursAgo call the count is 0; 36 hours counts as 1, so only whole days
        // are counted.
        assertEquals(0, app().getNoOfDaysSinceLastOpened())
        openedHoursAgo(36)
        assertEquals(1, app().getNoOfDaysSinceLastOpened())
    }
}
