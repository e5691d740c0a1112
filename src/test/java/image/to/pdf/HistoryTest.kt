/*
 * Tests the PDF history screen that the main menu opens. It lists DBManager's PDF history newest
 * first, and on opening it also tidies the folders. Open and share both go through the
 * FileProvider. The tests also cover a file that has gone missing and removal with a confirmation
 * step. PDFs are recorded straight into the database before the screen starts, and rows and
 * dialogs are read from its views.
 */
package image.to.pdf

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat

class HistoryTest : AppTest() {
    /**
     * Records one PDF. The 5 ms sleep gives rows recorded one after another distinct millisecond
     * times, so newest-first order is defined.
     */
    private fun record(file: File): FileHistory {
        val history = FileHistory(file.path, file.name)
        DBManager(app).addPdfHistory(history)
        Thread.sleep(5)
        return history
    }

    /**
     * Opens the screen the way the menu does. The list is then measured and laid out at 1000×2000
     * so its rows are bound and can be looked up by position.
     */
    private fun open(): PdfHistoryActivity {
        val main = startMain().get()
        shadowOf(main).clickMenuItem(R.id.menu_pdf_history)
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(PdfHistoryActivity::class.java, intent).setup().get()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.history_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return screen
    }

    private fun row(screen: PdfHistoryActivity, position: Int) =
        screen.findViewById<RecyclerView>(R.id.history_list).findViewHolderForAdapterPosition(position) as PdfHistoryActivity.PdfHistoryHolder

    /**
     * Idles first so the dialog fragment's transaction is committed, then returns the newest
     * ErrorDialog's AlertDialog.
     */
    private fun dialog(screen: PdfHistoryActivity): AlertDialog {
        idle()
        return screen.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().last().dialog as AlertDialog
    }

    /**
     * Reads the title through AppCompat's alertTitle view.
     */
    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun opensNewestFirstAndTidiesTheFolders() {
        val old = record(pdf("old.pdf"))
        val new = record(pdf("new.pdf"))
        val orphan = pdf("orphan.pdf")
        val shared = File(app.filesDir, "share/shared.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }

        val screen = open()
        assertEquals(listOf("new.pdf", "old.pdf"), (0..1).map { row(screen, it).mFileName.text.toString() })
        assertEquals(SimpleDateFormat("hh:mm a dd-MM-yyyy").format(new.time), row(screen, 0).mFileTime.text.toString())
        assertFalse(orphan.exists())
        assertTrue(File(old.path).exists() && File(new.path).exists())
        assertFalse(shared.exists())
        assertEquals("jpg", File(app.getExternalFilesDir("docs"), "shared.jpg").readText())
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.folder_pdf).visibility)
        assertTrue(screen.findViewById<android.view.ViewGroup>(R.id.ad_holder).getChildAt(0) is AdView)
    }

    @Test
    fun openAndShareGoThroughTheFileProvider() {
        val file = pdf("a.pdf")
        record(file)
        val screen = open()
        val uri = FileProvider.getUriForFile(app, app.packageName, file)
        // The open button and a tap on the row both send ACTION_VIEW with the same content URI.
        // Share sends that URI as an application/pdf stream.
        row(screen, 0).mOpen.performClick()
        idle()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to uri, view.action to view.data)
        row(screen, 0).mRoot.performClick()
        idle()
        assertEquals(uri, shadowOf(screen).nextStartedActivity.data)
        row(screen, 0).mShare.performClick()
        idle()
        val share = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("application/pdf", share.type)
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aMissingFileOffersToClearItsEntry() {
        val file = pdf("gone.pdf")
        record(file)
        val screen = open()
        // The file is deleted after the list is shown, so its row is still there to tap.
        file.delete()
        // as on a device, a plain path has no content provider to read it from
        shadowOf(screen.contentResolver).registerInputStreamSupplier(Uri.parse(file.path)) { throw FileNotFoundException() }
        row(screen, 0).mOpen.performClick()
        idle()
        // A failed open shows a toast and then the problem_opening dialog. Confirming it clears
        // the history row, and the placeholder shows again.
        assertEquals("Problem opening file", ShadowToast.getTextOfLatestToast())
        val problem = dialog(screen)
        assertEquals(screen.getString(R.string.problem_opening), title(problem))
        problem.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(DBManager(app).loadPdfHistory().isEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.folder_pdf).visibility)
    }

    @Test
    fun removeAsksFirstThenDeletesTheRowAndTheFile() {
        val keep = record(pdf("keep.pdf"))
        val drop = pdf("drop.pdf")
        record(drop)
        val screen = open()
        // Row 0 is drop.pdf, because it was recorded last. Nothing is deleted until the
        // confirmation is accepted.
        row(screen, 0).mClear.performClick()
        val confirm = dialog(screen)
        assertEquals(screen.getString(R.string.confirm_remove), title(confirm))
        assertTrue(drop.exists())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After confirming, the file, the database row, the screen's list and the adapter count
        // all drop to the one kept entry.
        assertFalse(drop.exists())
        assertEquals(listOf(keep.name), DBManager(app).loadPdfHistory().map { it.name })
        assertEquals(listOf(keep.name), screen.mPDFHistory.map { it.name })
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.history_list).adapter!!.itemCount)
    }
}
