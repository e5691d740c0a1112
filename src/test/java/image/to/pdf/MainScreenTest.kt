/*
 * Checks the app's entry path: the splash screen hands over to PDFMakerActivity after two seconds.
 * It also checks what the main screen shows with no document: its single tab, its buttons, its
 * options menu in order and the empty placeholder.
 */
package image.to.pdf

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainScreenTest : AppTest() {
    @Test
    fun splashOpensTheMainScreenAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 1.9 s nothing has been started. The last 100 ms reaches the two-second mark, and the
        // splash starts the main screen and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(PDFMakerActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenShowsTheDocumentTabButtonsMenuAndPlaceholder() {
        val main = startMain().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(1, tabs.tabCount)
        assertEquals(main.getString(R.string.tab_text_1), tabs.getTabAt(0)!!.text)
        // The pager's first child is the document view itself.
        assertEquals(main.mDocMakerView, main.findViewById<ViewPager>(R.id.view_pager).getChildAt(0))
        assertEquals(View.VISIBLE, main.findViewById<Button>(R.id.generate_pdf_new).visibility)
        assertEquals(View.VISIBLE, main.findViewById<Button>(R.id.pdf_settings).visibility)
        val menu = shadowOf(main).optionsMenu
        // The menu items must appear in this order: camera, gallery, history, rate, settings.
        assertEquals(listOf(R.id.menu_camera, R.id.menu_gallery, R.id.menu_pdf_history, R.id.menu_rateus, R.id.menu_pdf_settings),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(View.VISIBLE, main.mDocMakerView.findViewById<View>(R.id.add_somthing).visibility)
    }
}
