package image.to.pdf

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import titledata.TitleDataServer
import java.nio.file.Paths
import java.time.Duration

/**
 * The start: does the host's part (launches the manifest's launcher activity, lets the splash's
 * 2 s pass, launches the activity the splash started) and prints what the main screen shows. The
 * title-data replacement runs on this machine and the app is pointed at it.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        // Port 0 lets the system pick a free port; the URL is read back from the server.
        val server = TitleDataServer.start(0, Paths.get("stubs/titledata/title_data.json"))
        Constants.TITLE_DATA_URL = TitleDataServer.url(server)
        // AppTest's setup stamps the data as just fetched. Removing the stamp makes the app fetch
        // again.
        prefs.edit().remove("lastfetch_info").commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The splash waits 2 s before starting the next activity, so the looper is run that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next: Intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(PDFMakerActivity::class.java, next).setup().get()
        // Waits up to 10 s for the stamp; a timeout is printed as false rather than failing the
        // run.
        val fetched = idleUntil { prefs.contains("lastfetch_info") }
        server.stop(0)

        println("title data fetched from ${Constants.TITLE_DATA_URL}: $fetched")
        println("splash finished: ${splash.isFinishing}, started ${next.component?.className}")
        println("toolbar: ${main.findViewById<Toolbar>(R.id.toolbar).title}")
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        for (i in 0 until tabs.tabCount) println("tab: ${tabs.getTabAt(i)?.text}")
        println("button: ${main.findViewById<Button>(R.id.pdf_settings).text}")
        println("button: ${main.findViewById<Button>(R.id.generate_pdf_new).text}")
        val menu = shadowOf(main).optionsMenu
        for (i in 0 until menu.size()) println("menu: ${menu.getItem(i).title}")
        val empty = main.mDocMakerView.findViewById<View>(R.id.add_somthing)
        println("empty placeholder shown: ${empty.visibility == View.VISIBLE}")
    }
}
