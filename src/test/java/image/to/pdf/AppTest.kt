package image.to.pdf

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/** What the tests share: AsyncTasks run in place, no remote fetch unless a test asks, helpers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)

    @Before
    fun runTasksInPlace() {
        // AsyncTask background work runs at once on the calling thread. Results still post to the
        // main looper, so tests call idle().
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        // FileProvider caches its roots statically, and each test has new app folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A fetch stamped now counts as recent, so the app skips the remote title data. AppStart
        // removes it to force a fetch.
        prefs.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit()
    }

    @After
    fun resetTasks() {
        // Restores the default executor so the override does not carry into the next test.
        ShadowPausedAsyncTask.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds (other threads may be working), 10 s at most. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        // 10 s budget. The 20 ms sleep gives other threads time between looper runs.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun startMain(): ActivityController<PDFMakerActivity> {
        // setup() runs create, start, resume and visible. idle() then runs anything those posted.
        val controller = Robolectric.buildActivity(PDFMakerActivity::class.java).setup()
        idle()
        return controller
    }

    /** A small PDF file in the folder where the app keeps its PDFs. */
    fun pdf(name: String): File = File(app.getExternalFilesDir("files"), name).apply { parentFile!!.mkdirs(); writeText("%PDF") }

    /** Views a PDF from the main screen and comes back, as the ready screen's viewer does. */
    fun returnFromViewing(main: PDFMakerActivity) {
        // The OK result on the viewing request drives the after-viewing path, e.g. the
        // interstitial notice in AdsTest.
        main.viewFile(pdf("viewed.pdf").path)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    /** A document of small images in the images folder, stored as the app stores it. */
    fun seedDocument(vararg names: String) {
        val images = app.getExternalFilesDir("images")!!
        // Stores only the paths, in the order given; each image is 10 x 10.
        DBManager(app).updateDocImages(ArrayList(names.map { image(images, it, 10, 10).path }))
    }

    fun docRows(): List<String> = DBManager(app).loadDocImages()

    /** A solid image file of the given size and format, in dir. */
    fun image(dir: File, name: String, width: Int, height: Int, color: Int = Color.BLUE): File {
        dir.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val file = File(dir, name)
        FileOutputStream(file).use {
            // The name picks the format: names ending in png get PNG, all others JPEG at quality
            // 90.
            bitmap.compress(if (name.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        return file
    }
}
