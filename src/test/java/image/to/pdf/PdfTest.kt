/*
 * Tests PDF generation from the stored document images. The written file is read back with PDFBox
 * to check page size, footers and where and how each image is drawn. The tests also cover the
 * settings switches, the empty case, and the ready screen's share, view, save and promo actions.
 * seeded stores a large JPEG and a small PNG before the main screen starts, and generate returns
 * the file that the ready screen was given.
 */
package image.to.pdf

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceFragmentCompat
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class PdfTest : AppTest() {
    /** Each image drawn on the page: its filter and the box it is drawn in (x, y, width, height). */
    private fun drawnImages(page: PDPage): List<Pair<String, List<Float>>> {
        // Operands pile up until an operator token arrives and are cleared after each one. The
        // most recent "cm" sets the box used by the next "Do".
        val found = ArrayList<Pair<String, List<Float>>>()
        val operands = ArrayList<Any>()
        var box = listOf<Float>()
        for (token in PDFStreamParser(page).parse()) {
            if (token !is Operator) { operands.add(token); continue }
            // From cm's six numbers a b c d e f, e and f give the position and a and d the size.
            // This reading holds only for an unrotated, unskewed draw.
            if (token.name == "cm") box = operands.takeLast(6).map { (it as COSNumber).floatValue() }.let { listOf(it[4], it[5], it[0], it[3]) }
            if (token.name == "Do") {
                val image = page.resources.getXObject(operands.last() as COSName) as PDImageXObject
                // The filter tells how the image was embedded: DCTDecode keeps JPEG data, and
                // FlateDecode is lossless.
                found.add(image.cosObject.getCOSName(COSName.FILTER).name to box)
            }
            operands.clear()
        }
        return found
    }

    private fun generate(main: PDFMakerActivity): PDDocument {
        // Pressing the generate button starts the ready screen for result, and the PDF's path
        // travels in its "file" extra.
        main.findViewById<Button>(R.id.generate_pdf_new).performClick()
        idle()
        val ready = shadowOf(main).nextStartedActivityForResult
        assertEquals(PdfReadyActivity::class.java.name, ready.intent.component?.className)
        return Loader.loadPDF(File(ready.intent.getStringExtra("file")!!))
    }

    private fun seeded(): PDFMakerActivity {
        val images = app.getExternalFilesDir("images")!!
        // 2000×1000 is larger than the page, while 100×50 fits inside it as it is.
        val big = image(images, "big.jpg", 2000, 1000, Color.RED).path
        val small = image(images, "small.png", 100, 50, Color.GREEN).path
        DBManager(app).updateDocImages(arrayListOf(big, small))
        return startMain().get()
    }

    @Test
    fun generateMakesOneA4PagePerImageWithMarginsAndNumbersAndRecordsIt() {
        val pdf = generate(seeded())
        assertEquals(2, pdf.numberOfPages)
        assertEquals(595.27f, pdf.getPage(0).mediaBox.width, 0.01f)
        assertEquals(841.89f, pdf.getPage(0).mediaBox.height, 0.01f)
        // Each page's only text is its footer, "n / total".
        assertEquals(listOf("1 / 2", "2 / 2"), (1..2).map { PDFTextStripper().apply { startPage = it; endPage = it }.getText(pdf).trim() })
        // the big JPEG is fitted inside the page less 110 pt and centred; the small PNG keeps its size
        val (jpegFilter, jpegBox) = drawnImages(pdf.getPage(0)).single()
        assertEquals("DCTDecode", jpegFilter)
        // Fitting the 2000×1000 JPEG: 595.27 − 110 = 485.27 pt wide, so x = 55, the height is
        // 242.6 and y = (841.89 − 242.6) / 2 ≈ 299.6.
        assertEquals(485, jpegBox[2].toInt())
        assertEquals(55f, jpegBox[0], 0.5f)
        assertEquals((841.89f - jpegBox[3]) / 2, jpegBox[1], 0.01f)
        val (pngFilter, pngBox) = drawnImages(pdf.getPage(1)).single()
        assertEquals("FlateDecode", pngFilter)
        // The 100×50 PNG is centred: (595.27 − 100) / 2 ≈ 248 and (841.89 − 50) / 2 ≈ 396.
        assertEquals(listOf(248, 396, 100, 50), pngBox.map { Math.round(it) })

        val history = DBManager(app).loadPdfHistory().single()
        // The generated PDF is recorded in history under the external "files" folder, with a name
        // starting file_.
        assertTrue(history.path.startsWith(app.getExternalFilesDir("files")!!.path + "/file_"))
    }

    @Test
    fun settingsSwitchesTurnOffNumbersAndMarginInTheNextPdf() {
        val main = seeded()
        shadowOf(main).clickMenuItem(R.id.menu_pdf_settings)
        val settingsIntent = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup().get()
        idle()
        val list = (settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).listView
        // The preference list only binds rows after layout. Its first two rows toggle page_margin
        // and page_numbers.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertFalse(prefs.getBoolean("page_margin", true))
        assertFalse(prefs.getBoolean("page_numbers", true))

        val pdf = generate(main)
        assertEquals("", PDFTextStripper().getText(pdf).trim())
        // Without the margin, the large JPEG spans the full page width of 595.27 pt.
        assertEquals(595.27f, drawnImages(pdf.getPage(0)).single().second[2], 0.5f)
    }

    @Test
    fun generateWithNoImagesShowsNoFilesAndMakesNothing() {
        val main = startMain().get()
        main.findViewById<Button>(R.id.generate_pdf_new).performClick()
        idle()
        assertEquals(main.getString(R.string.no_files), ShadowToast.getTextOfLatestToast())
        // No images means no ready screen is started and nothing is recorded.
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        assertTrue(DBManager(app).loadPdfHistory().isEmpty())
    }

    private fun ready(): PdfReadyActivity {
        // The ready screen is given a four-byte file named file_1.pdf, which it reads from its
        // "file" extra.
        return Robolectric.buildActivity(PdfReadyActivity::class.java, Intent().putExtra("file", pdf("file_1.pdf").path)).setup().get()
    }

    @Test
    fun readyScreenSharesViewsAndSavesToTheChosenDocument() {
        val screen = ready()
        val uri = FileProvider.getUriForFile(app, app.packageName, File(screen.strFile!!))
        screen.findViewById<Button>(R.id.share_file).performClick()
        val share = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_SEND to "application/pdf", share.action to share.type)
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        screen.findViewById<Button>(R.id.view_file).performClick()
        val view = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
        // The viewer is granted read access to the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val today = SimpleDateFormat("ddMMMyy").format(Date())
        var create = Intent()
        // Each save press suggests a name with today's ddMMMyy date and a counter that rises by
        // one: _1, then _2.
        for (n in 1..2) {
            screen.findViewById<Button>(R.id.save_to_device).performClick()
            create = shadowOf(screen).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
            assertEquals("Pdf_${today}_$n.pdf", create.getStringExtra(Intent.EXTRA_TITLE))
        }
        val chosen = File(app.filesDir, "share/chosen.pdf").apply { parentFile!!.mkdirs() }
        // The chosen document's URI comes back as the result, the file's bytes are copied into it,
        // and pdf_save_done is shown.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, app.packageName, chosen)))
        idle()
        assertEquals("%PDF", chosen.readText())
        assertEquals(screen.getString(R.string.pdf_save_done),
            screen.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().single().mMessage)
    }

    @Test
    fun readyScreenWithoutAViewerSaysSoAndShowsTheStoredPromo() {
        prefs.edit().putString("picurl", "http://localhost/promo.png").putString("androidappurl", "market://details?id=promo").commit()
        // With activity checking on, starting an intent that nothing handles fails, so view shows
        // the no-viewer toast. Checking is turned off again so the promo's market intent is simply
        // recorded.
        shadowOf(app as android.app.Application).checkActivities(true)
        val screen = ready()
        screen.findViewById<Button>(R.id.view_file).performClick()
        assertEquals("PDF viewer app not found!", ShadowToast.getTextOfLatestToast())
        shadowOf(app as android.app.Application).checkActivities(false)
        screen.findViewById<ImageView>(R.id.ad_image).performClick()
        assertEquals(Uri.parse("market://details?id=promo"), shadowOf(screen).nextStartedActivity.data)
    }
}
