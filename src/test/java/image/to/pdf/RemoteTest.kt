/*
 * Drives the main activity against a title-data server on this machine to check how the fetched
 * redirect and promotion sections steer it. The cases are a forced update that blocks gallery and
 * camera, a promotion every few launches, a section that fails to parse, and the rate-us and
 * in-app review path. Each server test writes both sections to a temp JSON file, serves it on a
 * free port, points Constants.TITLE_DATA_URL at it and clears lastfetch_info before the activity
 * starts. Launches share state only through prefs, which the tests seed and read.
 */
package image.to.pdf

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.review.testing.FakeReviewManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import titledata.TitleDataServer
import java.io.File

class RemoteTest : AppTest() {
    /**
     * Stays null in the review test, which starts no server, hence the safe call in stopServer.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        server?.stop(0)
    }

    /** Serves the two sections on this machine and points the app at them, with no fetch made yet. */
    private fun serve(redirect: String, promo: String) {
        val data = File.createTempFile("title", ".json")
        // Each section goes in as a JSON string value holding JSON text, not as a nested object.
        data.writeText(org.json.JSONObject().put("gameredirectconfig", redirect).put("crosspromotiondata", promo).toString())
        // Port 0 takes any free port, so runs never clash on a fixed one.
        server = TitleDataServer.start(0, data.toPath())
        Constants.TITLE_DATA_URL = TitleDataServer.url(server)
        prefs.edit().remove("lastfetch_info").commit()
    }

    private fun dialogs(main: BaseActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>()

    @Test
    fun aForcedUpdateBlocksGalleryAndCameraBehindTheRedirectDialog() {
        serve("""{"suspended":false,"forceupdate":true,"targetapp":"market://details?id=x"}""",
            """{"showad":false,"frequency":3,"picurl":"","title":"","package":"","androidappurl":""}""")
        val main = startMain().get()
        // The fetch result reaches prefs only after the launch, so the test idles until the stored
        // flag turns true before it checks the activity.
        assertTrue(idleUntil { prefs.getBoolean("forceupdate", false) })
        assertTrue(main.mForceRedirect)

        // Neither menu action may start a picker; each shows the same redirect dialog, so distinct
        // folds the titles to one.
        shadowOf(main).clickMenuItem(R.id.menu_gallery)
        shadowOf(main).clickMenuItem(R.id.menu_camera)
        idle()
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        assertEquals(listOf(main.getString(R.string.redirect_title)), dialogs(main).map { it.mTitle }.distinct())
        (dialogs(main).first().dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button must open targetapp, so the started intent carries that URI.
        idle()
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(main).nextStartedActivity.data)

        // With forceupdate already stored, a new launch shows exactly one redirect dialog before
        // any idling.
        val later = startMain().get()
        assertEquals(listOf(main.getString(R.string.redirect_title)), dialogs(later).map { it.mTitle })
    }

    @Test
    fun aPromoShowsEveryFrequencyLaunches() {
        serve("""{"suspended":false,"forceupdate":false,"targetapp":""}""",
            """{"showad":true,"frequency":2,"picurl":"http://localhost:1/p.png","title":"Promo","package":"not.installed","androidappurl":"market://details?id=promo"}""")
        // With frequency 2, the first launch stores the promo settings and counts launch 1 without
        // showing any dialog fragment.
        val first = startMain().get()
        assertTrue(idleUntil { prefs.getBoolean("showad", false) })
        assertFalse(first.mForceRedirect)
        assertEquals(null, first.supportFragmentManager.fragments.firstOrNull())
        assertEquals(1, prefs.getInt("launch_number", 0))

        // The second launch reaches the frequency: the promo dialog shows the stored title and an
        // image view, and the counter goes back to 0.
        startMain()
        val promo = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(promo.isShowing && promo.findViewById<android.widget.ImageView>(R.id.image) != null)
        assertEquals("Promo", promo.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals(0, prefs.getInt("launch_number", -1))
        assertEquals("http://localhost:1/p.png", prefs.getString("picurl", ""))
    }

    @Test
    fun aSectionThatFailsToParseKeepsWhatWasStored() {
        // The redirect section lacks forceupdate and targetapp, while the promo section is
        // complete.
        serve("""{"suspended":true}""", """{"showad":true,"frequency":5,"picurl":"","title":"","package":"","androidappurl":""}""")
        // Seeding false makes a stored true from the bad section detectable.
        prefs.edit().putBoolean("suspended", false).putBoolean("forceupdate", false).commit()
        val main = startMain().get()
        // Frequency 5 shows the promo section was stored from this same reply.
        assertTrue(idleUntil { prefs.getInt("frequency", 0) == 5 })
        assertFalse(prefs.getBoolean("suspended", true))
        assertFalse(main.mForceRedirect)
    }

    @Test
    fun rateUsOpensTheStoreAndTheReviewRunsOnReturnWhenDue() {
        // Three days back is past the two-day wait checked in RulesTest, so the review is due at
        // this launch.
        prefs.edit().putLong(Utils.PREFS_RATING_REMINDER, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit()
        val main = startMain().get()
        main.mReviewManager.javaClass // due: the review info was asked for, so the manager exists
        // no store app answers here: the library's own fake stands in for the review flow
        val fake = FakeReviewManager(main)
        main.mReviewManager = fake
        // The fake's request task is already complete, so its result can be read at once.
        main.mReviewInfo = fake.requestReviewFlow().result
        returnFromViewing(main)
        idle()
        // Returning from viewing runs the review flow, which uses up the review info and resets
        // the reminder to now, within a minute.
        assertEquals(null, main.mReviewInfo)
        assertTrue(System.currentTimeMillis() - prefs.getLong(Utils.PREFS_RATING_REMINDER, 0) < 60000)

        // Rate us marks the app rated and opens its own store page with ACTION_VIEW.
        shadowOf(main).clickMenuItem(R.id.menu_rateus)
        assertTrue(prefs.getBoolean("rated", false))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://details?id=image.to.pdf"), store.action to store.data)
    }
}
