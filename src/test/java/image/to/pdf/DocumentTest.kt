/*
 * Tests the document grid on the main screen. Images picked from the gallery or taken with the
 * camera are copied into the external "images" folder, and their paths are stored as DBManager doc
 * rows. The tests also cover drag reordering and the per-image menu actions: share, share as PDF,
 * remove and crop. Each test builds its files and rows first, then starts the screen, and plays
 * the pickers' part through Robolectric shadows.
 */
package image.to.pdf

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import image.to.pdf.helper.SimpleItemTouchHelperCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class DocumentTest : AppTest() {
    /**
     * Makes a content URI with the package-name authority, the same one the app's own share
     * intents use, so URIs can be compared directly.
     */
    private fun sourceUri(file: File): Uri = FileProvider.getUriForFile(app, app.packageName, file)

    /**
     * The message of each ErrorDialog fragment attached to the screen.
     */
    private fun errorMessages(main: PDFMakerActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().map { it.mMessage }

    @Test
    fun galleryImportCopiesPickedImagesKeepsOrderAndRejectsOtherFiles() {
        val share = File(app.filesDir, "share")
        val a = image(share, "a.jpg", 40, 30)
        val b = image(share, "b.png", 30, 40)
        val txt = File(share, "notes.txt").apply { writeText("not an image") }
        val main = startMain().get()

        shadowOf(main).clickMenuItem(R.id.menu_gallery)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // The text file sits between the two images, to show that one rejected item does not
        // disturb the order of the rest.
        val clip = ClipData.newRawUri("", sourceUri(a))
        clip.addItem(ClipData.Item(sourceUri(txt)))
        clip.addItem(ClipData.Item(sourceUri(b)))
        // Delivers the clip to the activity's result handler under the picker's request code.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()

        val images = app.getExternalFilesDir("images")!!
        // Each copy keeps its original name inside "images", and the order a then b survives the
        // rejected file between them.
        assertEquals(listOf(File(images, "a.jpg").path, File(images, "b.png").path), main.mImagesForDoc)
        assertEquals(main.mImagesForDoc, docRows())
        assertTrue(main.mImagesForDoc.all { File(it).length() > 0 })
        assertFalse(File(app.getExternalFilesDir("docs"), "notes.txt").exists())
        // One rejected file gives exactly one invalid_file error.
        assertEquals(listOf(main.getString(R.string.invalid_file)), errorMessages(main))
        assertEquals(View.INVISIBLE, main.mDocMakerView.findViewById<View>(R.id.add_somthing).visibility)
    }

    @Test
    fun cameraAsksPermissionThenImportsTheCapturedPhotoButNotAnEmptyOne() {
        val main = startMain().get()
        shadowOf(main).clickMenuItem(R.id.menu_camera)
        // Under Robolectric the permission request itself appears as an activity started for
        // result. Taking it uses it up, so the next check shows that no capture was started before
        // the grant.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(main.PERMISSION_CAM_SCAN, shadowOf(main).nextStartedActivityForResult.requestCode)
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)

        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not call the permission callback, so the test grants the permission and
        // then calls the callback by hand.
        main.onRequestPermissionsResult(main.PERMISSION_CAM_SCAN, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val capture = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = File(main.mClickedFile)
        assertEquals(sourceUri(photo), capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // The capture is told to write into the external "docs" folder, through a FileProvider
        // URI.
        assertEquals(app.getExternalFilesDir("docs"), photo.parentFile)

        // An OK result with no photo file written imports nothing.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertTrue(main.mImagesForDoc.isEmpty())

        // A 20×20 photo now exists at the requested path. It is copied into "images" under the
        // same name and stored.
        image(photo.parentFile!!, photo.name, 20, 20)
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf(File(app.getExternalFilesDir("images"), photo.name).path), main.mImagesForDoc)
        assertEquals(main.mImagesForDoc, docRows())
    }

    @Test
    fun restartReloadsTheDocumentInOrderAndDeletesUnlistedImages() {
        val images = app.getExternalFilesDir("images")!!
        // The names are listed as 2 then 1, to show that the order comes from the stored rows and
        // not from file names. orphan.jpg is not listed, so starting the screen deletes it.
        val listed = listOf(image(images, "2.jpg", 10, 10).path, image(images, "1.jpg", 10, 10).path)
        val orphan = image(images, "orphan.jpg", 10, 10)
        DBManager(app).updateDocImages(ArrayList(listed))

        val main = startMain().get()
        assertEquals(listed, main.mImagesForDoc)
        assertFalse(orphan.exists())
        assertTrue(listed.all { File(it).exists() })
        assertEquals(View.INVISIBLE, main.mDocMakerView.findViewById<View>(R.id.add_somthing).visibility)
    }

    private fun seeded(vararg names: String): PDFMakerActivity {
        seedDocument(*names)
        return startMain().get()
    }

    /**
     * The RecyclerView that shows the document's images.
     */
    private fun grid(main: PDFMakerActivity) = main.mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun dragSwapsNeighboursStepByStepAndStoresTheOrder() {
        val main = seeded("a.jpg", "b.jpg", "c.jpg")
        // Position 0 holds a, so a long-press on its image starts the drag and scales the cell up
        // to 1.1.
        val (a, b, c) = main.mImagesForDoc.toList()
        val recycler = grid(main)
        val first = recycler.findViewHolderForAdapterPosition(0) as PDFMakerActivity.ImageHolderNew
        first.mImageView.performLongClick()
        assertEquals(1.1f, first.mRoot.scaleX)

        val callback = SimpleItemTouchHelperCallback(main.mAdapter)
        // The callback is built directly so the move can be driven without touch events. Rows are
        // written asynchronously, so the test polls until they read b, a, c.
        assertTrue(callback.onMove(recycler, first, recycler.findViewHolderForAdapterPosition(1)!!))
        assertTrue(idleUntil { docRows() == listOf(b, a, c) })
        assertEquals(listOf(b, a, c), main.mImagesForDoc)
        callback.clearView(recycler, first)
        assertEquals(1.0f, first.mRoot.scaleX)

        // the moved item's own options act on it, not on the item now where it was bound
        chooseFromImageMenu(main, 1, R.id.menu_share_as_image)
        assertEquals(sourceUri(File(a)), shadowOf(main).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    private fun chooseFromImageMenu(main: PDFMakerActivity, position: Int, item: Int) {
        // Opens the popup from the cell's options button, then calls the popup's listener with the
        // chosen item, as a tap on it would. The idle lets any work that was posted run.
        val holder = grid(main).findViewHolderForAdapterPosition(position) as PDFMakerActivity.ImageHolderNew
        holder.mOptions.performClick()
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    @Test
    fun imageMenuSharesAsImageAndAsOnePagePdf() {
        val main = seeded("a.jpg", "b.jpg")
        chooseFromImageMenu(main, 1, R.id.menu_share_as_image)
        val shareImage = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_SEND, shareImage.action)
        assertEquals("image/*", shareImage.type)
        assertEquals(sourceUri(File(main.mImagesForDoc[1])), shareImage.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        chooseFromImageMenu(main, 0, R.id.menu_share_as_pdf)
        val sharePdf = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("application/pdf", sharePdf.type)
        val pdf = sharePdf.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is read back through its content URI, and PDFBox finds exactly one page for the
        // single image.
        assertEquals(1, org.apache.pdfbox.Loader.loadPDF(main.contentResolver.openInputStream(pdf)!!.readBytes()).numberOfPages)
    }

    @Test
    fun removeDeletesTheFileOnlyWhenNoOtherEntryNamesIt() {
        val main = seeded("a.jpg", "b.jpg")
        val (a, b) = main.mImagesForDoc.toList()
        // Appending a second entry for a and storing it gives rows a, b, a, with one file named
        // twice.
        main.mImagesForDoc.add(a)
        main.updateDocImages()
        assertTrue(idleUntil { docRows() == listOf(a, b, a) })

        chooseFromImageMenu(main, 0, R.id.menu_remove)
        // Removing the first entry keeps a.jpg on disk, because the third entry still names it.
        assertTrue(File(a).exists())
        assertTrue(idleUntil { docRows() == listOf(b, a) })

        // Removes a's last remaining entry, leaving only b.
        main.removeImageItem(1)
        assertTrue(idleUntil { docRows() == listOf(b) })
        main.removeImageItem(0)
        // Once both entries are gone, neither file is left on disk, and the placeholder shows
        // again for the empty grid.
        assertFalse(File(a).exists() || File(b).exists())
        assertTrue(idleUntil { docRows().isEmpty() })
        assertEquals(View.VISIBLE, main.mDocMakerView.findViewById<View>(R.id.add_somthing).visibility)
    }

    @Test
    fun cropOpensUCropOnTheSameFileAndItsResultRefreshesTheGrid() {
        val main = seeded("a.jpg")
        chooseFromImageMenu(main, 0, R.id.menu_crop)
        val crop = shadowOf(main).nextStartedActivityForResult
        // The crop goes to UCrop with the same file as input and output, so the cropped image
        // replaces the original in place.
        assertEquals(com.yalantis.ucrop.UCrop.REQUEST_CROP, crop.requestCode)
        assertEquals(com.yalantis.ucrop.UCropActivity::class.java.name, crop.intent.component?.className)
        val file = Uri.fromFile(File(main.mImagesForDoc[0]))
        assertEquals(file, crop.intent.getParcelableExtra<Uri>(com.yalantis.ucrop.UCrop.EXTRA_INPUT_URI))
        assertEquals(file, crop.intent.getParcelableExtra<Uri>(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI))
        // Starting UCropActivity from the intent shows the intent carries everything the activity
        // needs to open.
        org.robolectric.Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity::class.java, crop.intent).setup()

        var refreshed = false
        // A crop result must trigger a full data-set refresh. The observer records onChanged, and
        // since the result is delivered synchronously, the flag can be checked right after.
        main.mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { refreshed = true }
        })
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI, file))
        assertTrue(refreshed)
    }
}
