/*
 * Shows the result screen for a finished PDF whose path arrives in the "file" intent extra, with
 * buttons to share, view or save it, plus an optional promo image driven by stored preferences. On
 * Huawei devices, init starts Exporter, which copies the PDF into filesDir/temp off the main
 * thread and then points strFile at the copy. onDestroy empties that folder again. Saving opens
 * the system document picker with a generated name, and onActivityResult streams strFile's bytes
 * into the chosen URI. strFile is shared by the button handlers, writePdfToFile and Exporter, and
 * each reads whatever path it holds at that moment.
 */
package image.to.pdf

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class PdfReadyActivity : BaseActivity() {
    /**
     * Starts as the "file" extra; on Huawei devices Exporter replaces it with the temp copy's
     * path.
     */
    var strFile: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_result)
        init()
    }

    override fun onDestroy() {

        // Clear the temporary copies made by Exporter
        Thread{
            val folder = File(filesDir, "temp")
            // When the folder is absent, listFiles returns null and the thread ends without
            // deleting anything.
            for (f in folder.listFiles() ?: return@Thread) {
                f.delete()
                Utils.log("deleted file : ${f.absolutePath}")
            }
        }.start()


        super.onDestroy()
    }

    fun init() {

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_result))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        strFile = intent?.getStringExtra("file")

        // The comparison ignores case, so "HUAWEI" and "Huawei" both match.
        if ("huawei".equals(Build.MANUFACTURER, true)) {
            Exporter().execute()
        } else {
            Utils.log("not huawei device")
        }

        // The lambdas read strFile when tapped, so once Exporter has finished they use the copy.
        findViewById<Button>(R.id.share_file).setOnClickListener { shareFile(strFile, "application/pdf") }
        findViewById<Button>(R.id.view_file).setOnClickListener { viewFile(strFile) }
        findViewById<Button>(R.id.save_to_device).setOnClickListener { createFilePicker() }
        showPromoImage()
    }

    fun showPromoImage() {
        // When "picurl" is missing or empty, no image is loaded and no click handler is set.
        if (!TextUtils.isEmpty(mSP.getString("picurl", ""))) {
            Utils.log("pic url ${mSP.getString("picurl", "")}")
            // Glide scales the image to fit inside 512 by 512 without cropping.
            Glide.with(this).load(mSP.getString("picurl", ""))
                .override(512, 512)
                .centerInside().into(findViewById<ImageView>(R.id.ad_image))
            findViewById<ImageView>(R.id.ad_image).setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", ""))))
            }
        } else {
            Utils.log("promo app installed")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The chosen document is written once the activity is back in front, so the message shows.
        if (requestCode == ACTIVITY_CREATE_DOCUMENT && resultCode == RESULT_OK && data?.data != null) {
            Handler(Looper.getMainLooper()).post {
                showError(getString(if (writePdfToFile(data.data)) R.string.pdf_save_done else R.string.problem_pdf), null)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns false when no app can handle ACTION_CREATE_DOCUMENT; the click listener ignores the
     * result.
     */
    private fun createFilePicker(): Boolean {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_TITLE, generateName())
        }
        return try {
            startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * The name is the date as day, abbreviated month and two-digit year, then a counter. With no
     * stored count it ends in "_1.pdf" and stores 2.
     */
    fun generateName(): String {
        val today = Calendar.getInstance()
        val df = SimpleDateFormat("ddMMMyy")

        val prefs = this.getSharedPreferences("pdf_prefs", Context.MODE_PRIVATE)

        val count = prefs.getInt("count", 1)

        val newName = "Pdf_${df.format(today.time)}_$count.pdf"

        // commit writes synchronously, so the next call sees the raised count. The counter goes up
        // even if the user cancels the picker.
        prefs.edit().putInt("count", count + 1).commit()

        return newName
    }

    fun writePdfToFile(uri: Uri?): Boolean {
        // Returns false without opening the URI when there is no path or the file is gone.
        if (TextUtils.isEmpty(strFile) || !File(strFile).exists()) return false
        try {
            contentResolver.openFileDescriptor(uri!!, "w").use { pfd ->
                FileOutputStream(pfd?.fileDescriptor).use { fos ->
                    FileInputStream(File(strFile)).use { fis ->
                        Utils.log("Writing to uri : ${uri.toString()}")
                        // Copies in 500-byte chunks: a 1,200-byte file writes 500, 500 and then
                        // 200 bytes, until read returns -1. An empty file writes nothing but still
                        // reports success.
                        val buf = ByteArray(500)
                        var len = fis.read(buf, 0, buf.size)
                        if (len > 0){
                            do {
                                fos.write(buf, 0, len)
                                len = fis.read(buf, 0, buf.size)
                            } while (len > 0)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in opening, reading or writing is reported as false, including a null
            // uri failing at !!.
            e.printStackTrace()
            return false
        }

        return true
    }

    // Copies the PDF into the app's private temp folder and points strFile at the copy
    inner class Exporter : AsyncTask<Void, Void, Boolean>() {
        /**
         * onPreExecute sets this on the main thread before doInBackground runs, so onPostExecute
         * can dismiss it.
         */
        lateinit var mProgressDialog: ProgressDialog

        override fun doInBackground(vararg params: Void?): Boolean {
            val file = File(strFile)
            val dir = File(filesDir, "temp")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            // The copy keeps the source name, so an older copy with the same name is overwritten.
            val outFile = File(dir, file.name)
            Utils.copyFile(strFile!!, outFile.absolutePath)
            Utils.log("Copied to ${outFile.absolutePath}")
            strFile = outFile.absolutePath
            return true
        }

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@PdfReadyActivity)
            mProgressDialog.setMessage(getString(R.string.please_wait))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun onPostExecute(result: Boolean?) {
            // The dialog is dismissed whatever result is passed in.
            mProgressDialog.dismiss()
            super.onPostExecute(result)
        }
    }

}
