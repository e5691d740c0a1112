/*
 * Checks the rules the app applies around its main jobs. A non-image pick is refused and a large
 * one is shrunk, no review is asked for when rated or reminded within two days, interstitials stop
 * at the daily limit, and RedirectResponseListener handles error, empty and non-JSON replies. The
 * tests seed prefs and files, start the activity through AppTest helpers, then read its fields or
 * prefs.
 */
package image.to.pdf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Random

/** The rules and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * Answers the gallery picker with a FileProvider URI, whose authority is the package name, as
     * a picker app would, then idles so the import can finish.
     */
    private fun pickOne(main: PDFMakerActivity, file: File) {
        shadowOf(main).clickMenuItem(R.id.menu_gallery)
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, app.packageName, file)))
        idle()
    }

    @Test
    fun aSinglePickOver1500000BytesIsRecompressedAndANonImageIsRefused() {
        // Random opaque pixels compress poorly, so a 2000x1000 JPEG at quality 100 lands above
        // 1500000 bytes; seed 1 gives the same file on every run.
        val noise = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)
        val random = Random(1)
        noise.setPixels(IntArray(2000 * 1000) { random.nextInt() or (0xff shl 24) }, 0, 2000, 0, 0, 2000, 1000)
        val big = File(app.filesDir, "share/big.jpg").apply { parentFile!!.mkdirs() }
        FileOutputStream(big).use { noise.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        assertTrue(big.length() > 1500000)
        val txt = File(app.filesDir, "share/one.txt").apply { writeText("text") }

        val main = startMain().get()
        // The text file is refused: nothing is added and one error dialog shows invalid_file.
        pickOne(main, txt)
        assertTrue(main.mImagesForDoc.isEmpty())
        assertEquals(listOf(main.getString(R.string.invalid_file)),
            main.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().map { it.mMessage })

        pickOne(main, big)
        // The import is smaller than the source yet still 2000x1000, so only the compression
        // changed; inJustDecodeBounds reads the size without decoding pixels.
        val imported = File(main.mImagesForDoc.single())
        assertTrue(imported.length() < big.length())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imported.path, bounds)
        assertEquals(2000 to 1000, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun noReviewIsAskedForWhenRatedOrRemindedWithinTwoDays() {
        // Rated wins even with a reminder time of 0, which is long past.
        prefs.edit().putBoolean("rated", true).putLong(Utils.PREFS_RATING_REMINDER, 0).commit()
        // The field read fails when no review was set up, so a failed read means no review was
        // asked for.
        assertFalse(runCatching { startMain().get().mReviewManager }.isSuccess)
        // 36 hours back is still inside the two-day wait.
        prefs.edit().putBoolean("rated", false).putLong(Utils.PREFS_RATING_REMINDER, System.currentTimeMillis() - 36 * 3600 * 1000L).commit()
        assertFalse(runCatching { startMain().get().mReviewManager }.isSuccess)
    }

    @Test
    fun noInterstitialIsLoadedPastTheDailyLimit() {
        // Today's day of year with the count at the limit puts the app at its daily cap already.
        prefs.edit().putInt("day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).putInt("adcount", Constants.ADMOB_DAILY_LIMIT).commit()
        seedDocument("a.jpg")
        assertFalse(startMain().get().isInterstitialLoaded())
    }

    @Test
    fun aReplyWithoutARedirectSectionLiftsTheRedirectAndAFailedReplyStoresOnlyTheFetchTime() {
        prefs.edit().putBoolean("forceupdate", true).commit()
        val main = startMain().get()
        assertTrue(main.mForceRedirect)
        // The replies go straight to a fetch from the running activity, with no server involved.
        val fetch = main.RedirectInfoFetch()
        // A 500 reply leaves the forced redirect in place.
        RedirectResponseListener(fetch).onResponse("""{"code":500,"status":"Error"}""")
        assertTrue(main.mForceRedirect)
        // An OK reply with empty Data lifts the redirect for the running activity but leaves
        // forceupdate stored as true.
        RedirectResponseListener(fetch).onResponse("""{"code":200,"status":"OK","data":{"Data":{}}}""")
        assertFalse(main.mForceRedirect)
        assertTrue(prefs.getBoolean("forceupdate", false))

        // Even a reply that is not JSON records the fetch time.
        prefs.edit().remove("lastfetch_info").commit()
        RedirectResponseListener(fetch).onResponse("<html>Bad Gateway</html>")
        assertTrue(prefs.contains("lastfetch_info"))
    }
}
