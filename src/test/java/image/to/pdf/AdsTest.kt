/*
 * Checks the banner and interstitial rules on the main screen through the keys they leave in the
 * shared prefs file. For banners these are "adcount", "day", "lastClick" and the stored banner
 * heights; for interstitials, "ad_count". Each test sets the keys first and then starts the screen
 * with startMain.
 */
package image.to.pdf

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

class AdsTest : AppTest() {
    /**
     * Returns the first child of ad_holder, or null when no banner was added.
     */
    private fun banner(main: BaseActivity) = main.findViewById<ViewGroup>(R.id.ad_holder).let { if (it.childCount > 0) it.getChildAt(0) else null }

    /**
     * Today's day of the year, on the same scale as the "day" value the tests write.
     */
    private val today get() = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    @Test
    fun bannerLoadsIntoTheHolderAndARotationReloadIsNotCounted() {
        val controller = startMain()
        val main = controller.get()
        val first = banner(main)
        assertTrue(first is AdView)
        assertEquals(1, prefs.getInt("adcount", 0))
        assertTrue(prefs.contains("first_launch") && prefs.contains("banner_height_portrait"))

        // Rotation recreates the activity. A new AdView is placed, but "adcount" stays at 1 and a
        // landscape height is stored beside the portrait one.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        idle()
        assertTrue(banner(main) is AdView && banner(main) !== first)
        assertEquals(1, prefs.getInt("adcount", 0))
        assertTrue(prefs.contains("banner_height_landscape"))
    }

    @Test
    fun noBannerWithinHalfAnHourOfAClickOrPastTheDailyLimitUntilTheDayChanges() {
        // The last click was 29 minutes ago, still inside the 30-minute pause, so no banner
        // appears.
        prefs.edit().putLong("lastClick", System.currentTimeMillis() - 29 * 60 * 1000).commit()
        assertEquals(null, banner(startMain().get()))

        // At 31 minutes the pause is over, but today's count already equals ADMOB_DAILY_LIMIT, so
        // no banner appears.
        prefs.edit().putLong("lastClick", System.currentTimeMillis() - 31 * 60 * 1000)
            .putInt("day", today).putInt("adcount", Constants.ADMOB_DAILY_LIMIT).commit()
        assertEquals(null, banner(startMain().get()))

        // Moving "day" back by one makes the stored count belong to an earlier day. A banner loads
        // and the count starts again at 1.
        prefs.edit().putInt("day", today - 1).commit()
        assertTrue(banner(startMain().get()) is AdView)
        assertEquals(1, prefs.getInt("adcount", 0))
    }

    @Test
    fun interstitialLoadedAfterImportShowsOnceAfterTheNoticeOnReturnFromViewing() {
        seedDocument("a.jpg")
        val main = startMain().get()
        assertTrue(main.isInterstitialLoaded())

        returnFromViewing(main)
        // The notice is posted with a delay, so the looper is run one second ahead. Nothing counts
        // as shown until the user confirms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val notice = main.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().single()
        assertEquals(main.getString(R.string.full_screen_ad_nessage), notice.mMessage)
        assertEquals(0, prefs.getInt("ad_count", 0))

        (notice.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, prefs.getInt("ad_count", 0))
        assertTrue(main.mAdShown)
        assertFalse(main.isInterstitialLoaded())
    }
}
