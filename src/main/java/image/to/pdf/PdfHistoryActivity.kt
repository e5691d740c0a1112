/*
 * Shows the list of saved PDFs from DBManager and lets the user open, share or remove each one.
 * init sets up ads, folders and the RecyclerView, then starts HistoryLoader. HistoryLoader moves
 * files from the internal "share" folder to external "docs", loads mPDFHistory, and deletes files
 * under external "files" that no entry names; only after that does it attach HistoryAdapter.
 * mPDFHistory is the list the adapter reads: Exporter inserts at its head and removeHistory takes
 * entries out, each followed by a matching adapter notification. FileOpener turns an entry's path
 * into a readable local file for viewing or sharing.
 */
package image.to.pdf

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.play.core.review.ReviewInfo

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

class PdfHistoryActivity : BaseActivity() {
    private val TAB_TITLES = arrayOf(
        R.string.tab_text_1,
        R.string.tab_text_2,
        R.string.tab_text_3
    )
    /**
     * Read from the platform's short animation time in init.
     */
    private var shortAnimationDuration: Int = 0
    lateinit var mDBManager: DBManager
    /**
     * HistoryLoader replaces this reference off the main thread, while Exporter and removeHistory
     * change it on the main thread. The adapter reads it through getItemCount and
     * onBindViewHolder, so it always sees the current list object.
     */
    var mPDFHistory = arrayListOf<FileHistory>()
    /**
     * Source path that writePdfToFile copies from; if it is empty or the file is missing, the
     * export returns false.
     */
    var mCreatedFile: String? = ""
    lateinit var mHistoryAdapter: HistoryAdapter
    lateinit var adLoader: AdLoader
    /**
     * Holds the entry chosen in confirmRemoveHistory until the dialog's remove button calls
     * removeHistory with it.
     */
    lateinit var mFileToDelete: FileHistory
    /*ITEM TYPES*/
    var ITEM_TYPE_AD = 1
    /**
     * getItemViewType returns ITEM_TYPE_VIEW for every position, so each row is bound as a
     * PdfHistoryHolder.
     */
    var ITEM_TYPE_VIEW = 2

    var MAX_HISTORY = 2000

    lateinit var mProgressDialog: ProgressDialog
    /**
     * External "docs" folder; init creates it, and FileOpener saves Uri content into it.
     */
    lateinit var mScannedFilesDir: File
    lateinit var mReviewInfo: ReviewInfo
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var mHandler: Handler

    /**
     * Event name constants, plus the preferences file that generateName uses for its counter.
     */
    companion object {
        const val EVENT_CLICK = "CLICK"
        const val EVENT_ROTATION = "ROTATE"
        const val EVENT_HELP = "HELP"
        const val EVENT_SETTINGS = "SETTINGS"
        const val EVENT_RATE = "RATE_US"
        const val EVENT_SCAN_CLICK = "SCAN_CLICK"
        const val EVENT_NEXT_SCAN = "NEXT_SCAN"
        const val EVENT_SCAN_GALLERY = "SCAN_GALLERY"
        const val EVENT_GALLERY = "GALLERY"
        const val EVENT_GALLERY_FAIL = "GALLERY_FAIL"
        const val EVENT_PDF_SUCCESS = "PDF_SUCCESS"
        const val EVENT_PDF_FAIL = "PDF_FAIL"
        const val EVENT_IMAGE_FAIL = "IMAGE_FAIL"
        const val EVENT_SELECT_FULL = "SELECT_FULL"

        /*Shared Preferences file name*/
        const val PREFS_FILE = "pdf_prefs"
    }

    /**
     * init runs before the logging below; the loop only logs what is in the external "files"
     * folder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_pdf_history)
        init()

        Utils.log("external folder - ${getExternalFilesDir("files")?.absolutePath}")
        getExternalFilesDir("files")?.listFiles()?.forEach {
            Utils.log("file : ${it.name}")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Clears filesDir/temp, where FileOpener puts copies on Huawei devices. The delete runs on a
     * plain thread, so it is not tied to the activity's lifetime.
     */
    override fun onDestroy() {
        Thread(Runnable {
            File(filesDir, "temp").listFiles()?.forEach {
                it.delete()
                Utils.log("deleted file : ${it.absolutePath}")
            }
        }).start()
        super.onDestroy()
    }

    fun init() {
        try {
            // If package "dv.log" is not installed, getPackageInfo throws NameNotFoundException,
            // which is caught, so logging stays off.
            packageManager.getPackageInfo("dv.log", PackageManager.GET_ACTIVITIES)
            Utils.LOG_ENABLED = true
        } catch (ex: Exception) {
            //Do nothing
        }
        // Either flag makes HistoryLoader.onPostExecute call forceRedirect once the history has
        // loaded.
        mForceRedirect = mSP.getBoolean("suspended", false) || mSP.getBoolean(
            "forceupdate",
            false
        )
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        mDBManager = DBManager(this)
        mHandler = Handler()
        // getExternalFilesDir returns null when shared storage is unavailable; the thrown
        // exception then ends onCreate.
        mScannedFilesDir = getExternalFilesDir("docs") ?: throw NullPointerException()
        if (!mScannedFilesDir.exists()) mScannedFilesDir.mkdirs()
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        mProgressDialog = ProgressDialog(this)
        val rvHistory = findViewById<RecyclerView>(R.id.history_list)
        rvHistory.layoutManager = LinearLayoutManager(this)

        // The adapter is created here but attached only in HistoryLoader.onPostExecute, after
        // mPDFHistory is loaded.
        mHistoryAdapter = HistoryAdapter()


        var toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)


        setSupportActionBar(toolbar)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs the load on a background thread; the empty-list placeholder is set when it
        // completes.
        HistoryLoader().execute()
        mBannerListener = object : BannerFailListener {
            override fun onBannerLoaded() {

            }
            override fun onBannerFailed() {

            }
        }
        setAdHolder(findViewById(R.id.ad_holder))
    }

    /**
     * Posts a full refresh to the UI thread, so it can be called from background work.
     */
    fun notifyHistoryAdapter() {
        runOnUiThread {
            mHistoryAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds "Pdf_" plus the date in ddMMMyy form plus a running counter, then stores counter+1.
     * For example, a count of 7 gives Pdf_<date>_7.pdf and leaves 8 for the next call. The month
     * abbreviation follows the default locale.
     */
    fun generateName(): String {
        var cal = Calendar.getInstance()
        var sdf = SimpleDateFormat("ddMMMyy")
        var pdf_prefs = getSharedPreferences(PREFS_FILE, 0)
        var count = pdf_prefs.getInt("count", 1)
        var fileName = "Pdf_${sdf.format(cal.time)}_${count}.pdf"
        // commit writes synchronously, so a call made right after this one reads the incremented
        // counter.
        pdf_prefs.edit().putInt("count", count + 1).commit()

        return fileName
    }

    /**
     * Copies mCreatedFile into the document at uri, opened in "w" mode. It returns true only when
     * the source exists and the copy finishes; any exception, including a null uri, is caught and
     * gives false.
     */
    fun writePdfToFile(uri: Uri?): Boolean {
        try {
            if (!TextUtils.isEmpty(mCreatedFile) && File(mCreatedFile!!).exists()) {
                contentResolver.openFileDescriptor(uri!!, "w").use { pfd ->
                    FileOutputStream(pfd?.fileDescriptor).use { fileOutputStream ->
                        FileInputStream(File(mCreatedFile!!)).use { fileInputStream ->
                            Utils.log("Writing to uri : ${uri.toString()}")
                            val bytes = ByteArray(500)
                            var len = fileInputStream.read(bytes, 0, 500)
                            // read returns -1 at end of stream, so an empty source writes nothing
                            // but still returns true.
                            if (len > 0) {
                                do {
                                    fileOutputStream.write(bytes, 0, len)
                                    len = fileInputStream.read(bytes, 0, 500)
                                } while (len > 0)
                            }
                        }
                    }
                }
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Copies strFile into the external "images" folder and returns the target. It returns null,
     * after a toast, when the source is missing.
     */
    @Throws(IOException::class)
    fun addImageToDocList(strFile: String): File? {
        var f: File? = null
        var fromF = File(strFile)
        if (fromF.exists()) {
            f = File(getExternalFilesDir("images"), fromF.name)
            if (f.exists()) {
                // On a name clash a random UUID is prepended, so "scan.jpg" becomes
                // "<uuid>scan.jpg" instead of overwriting the existing copy.
                var newName = UUID.randomUUID().toString() + fromF.name
                f = File(getExternalFilesDir("images"), newName)
            }
            Utils.copyFile(fromF.absolutePath, f.absolutePath)
        } else {
            Toast.makeText(this, "Failed to add!", Toast.LENGTH_SHORT).show()
        }
        return f
    }


    /**
     * docUri must be set before execute, because doInBackground reads it first.
     */
    inner class Exporter : AsyncTask<Void, Void, Boolean>() {
        lateinit var fileName: String
        lateinit var docUri: Uri
        lateinit var fileHistory: FileHistory
        /**
         * Runs off the main thread. onPostExecute inserts the new entry at index 0 of the list that
         * the adapter reads, so that it appears first, and reports it with notifyItemInserted(0).
         * Returns false without changing the history if the copy to the chosen document fails.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            if (writePdfToFile(docUri)) {
                // The entry's display name comes from the chosen document, while its path stays
                // mCreatedFile.
                fileName = queryName(contentResolver, docUri)
                fileHistory = FileHistory(mCreatedFile!!, fileName)
                // The record is stored before onPostExecute adds it to the on-screen list.
                mDBManager.addPdfHistory(fileHistory)
                Utils.log("file name : $fileName")
                return true
            } else return false
        }

        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.saving_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun onPostExecute(result: Boolean?) {
            mProgressDialog.dismiss()
            if (result != null && result) {
                val crossFadeView = findViewById<RelativeLayout>(R.id.folder_pdf)
                // Hides the empty-list placeholder, because the list now has at least one entry.
                crossFadeView.visibility = View.INVISIBLE
                mPDFHistory.add(0, fileHistory)
                mHistoryAdapter.notifyItemInserted(0)
                var msg = getString(R.string.success_message)
                // When an interstitial is ready, the success text gets an ad notice and the
                // dialog's button shows the ad; otherwise it shows the plain success text.
                if (isInterstitialLoaded()) {
                    msg += "\n\n${getString(R.string.full_screen_ad_nessage)}"
                    showError(msg, DialogInterface.OnClickListener { dialog, which ->
                        showInterstitialBase()
                    })
                } else showError(getString(R.string.success_message), null)
            } else {
                showError(getString(R.string.problem_pdf), null)
            }
            super.onPostExecute(result)
        }
    }

    /**
     * Each step depends on the one before it: files are moved first, then history is loaded, then
     * the folder is cleaned against that history.
     */
    inner class HistoryLoader : AsyncTask<Void, Void, Int>() {

        override fun doInBackground(vararg p0: Void?): Int {
            shiftInternalFileHistory()
            mPDFHistory = mDBManager.loadPdfHistory()
            // Files are matched by name only, so a history entry keeps any file of the same name
            // in "files".
            cleanFolder(getExternalFilesDir("files"), mPDFHistory)
            return 0
        }

        /**
         * Shifts internal data to user accessible storage
         */
        fun shiftInternalFileHistory() {
            // Copies each file from internal "share" to external "docs" and deletes the original
            // after the copy.
            var internalExportedFolder = File(filesDir, "share")
            var exportedFolder = getExternalFilesDir("docs")
            if (exportedFolder != null && !exportedFolder.exists()) exportedFolder.mkdir()
            internalExportedFolder.listFiles()?.forEach {
                Utils.copyFile(it.absolutePath, File(exportedFolder, it.name).absolutePath)
                it.delete()
            }
        }

        /**
         * Deletes each file in folderToClean whose name matches no entry. An entry is matched by
         * the last part of its path, or by its name when the path is empty. For example, the entry
         * path "/x/docs/a.pdf" keeps "a.pdf". A null or unreadable folder leaves everything as it
         * is.
         */
        fun cleanFolder(folderToClean: File?, history: ArrayList<FileHistory>) {
            folderToClean?.listFiles()?.forEach {
                var found = false
                for (entry in history) {
                    var filePath = File(entry.path)
                    if (TextUtils.isEmpty(entry.path)) filePath = File(entry.name)
                    if (TextUtils.equals(filePath.name, it.name)) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    Utils.log("deleting file : ${it.absolutePath}")
                    it.delete()
                }
            }
        }

        /**
         * Attaches the adapter only now that mPDFHistory holds the loaded list, then shows the
         * placeholder if the list is empty.
         */
        override fun onPostExecute(result: Int?) {
            var rvHistory = findViewById<RecyclerView>(R.id.history_list)
            rvHistory.adapter = mHistoryAdapter
            if (mPDFHistory.size > 0) {
                val crossFadeView = findViewById<RelativeLayout>(R.id.folder_pdf)
                crossFadeView.visibility = View.INVISIBLE
            } else {
                val crossFadeView = findViewById<RelativeLayout>(R.id.folder_pdf)
                crossFadeView.visibility = View.VISIBLE
            }
            // Runs after the list is shown, using the flag set in init.
            if (mForceRedirect) {
                forceRedirect()
            }
            super.onPostExecute(result)
        }

    }

    /**
     * mHistory and mUriStr must be set before execute; mShare chooses sharing over viewing.
     */
    inner class FileOpener : AsyncTask<Void, Void, File>() {
        var mShare: Boolean = false
        lateinit var mHistory: FileHistory
        lateinit var mUriStr: String

        override fun doInBackground(vararg p0: Void?): File? {
            Utils.log("file to open : $mUriStr")
            // The path is first tried as a local file. If none exists, it is parsed as a Uri and
            // copied into mScannedFilesDir, and a null result keeps the missing file.
            var file = File(mUriStr)
            if (!file.exists()) {
                try {
                    file = saveFileFromUri(Uri.parse(mUriStr), mScannedFilesDir) ?: file
                } catch (exc: SecurityException) {
                    Utils.log("exception " + exc.message)
                }

            }
            // On Huawei devices the file is copied into filesDir/temp and that copy is returned;
            // onDestroy clears the folder.
            if (file != null && file.exists() && "huawei".equals(
                    Build.MANUFACTURER,
                    ignoreCase = true
                )
            ) {
                val tmp = File(filesDir, "temp")
                // If "temp" exists as a plain file, it is deleted first so that mkdirs can create
                // a directory there.
                if (tmp.exists() && tmp.isFile) {
                    tmp.delete()
                }
                tmp.mkdirs()

                val fName = file.name
                val tmpFile = File(tmp, fName)
                Utils.copyFile(file.absolutePath, tmpFile.absolutePath)
                Utils.log("copied file to " + tmpFile.absolutePath)
                return tmpFile
            }
            return file
        }

        /**
         * A missing file shows a toast and a dialog whose clear button calls removeHistory with
         * -1, so the position is looked up.
         */
        override fun onPostExecute(result: File?) {
            if (result != null && result.exists()) {
                if (mShare) shareFile(result.absolutePath, "application/pdf")
                else viewFile(result.absolutePath)
            } else {
                Toast.makeText(
                    this@PdfHistoryActivity,
                    "Problem opening file",
                    Toast.LENGTH_SHORT
                ).show()
                showError(
                    getString(R.string.problem_opening),
                    getString(R.string.problem_explanation),
                    getString(R.string.clear),
                    DialogInterface.OnClickListener { dialog, which ->
                        removeHistory(mHistory, -1)
                    },
                    getString(android.R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->

                    }
                )
            }
            super.onPostExecute(result)
        }

        /**
         * FileProvider.getUriForFile uses packageName as the authority and throws
         * IllegalArgumentException for a file outside the provider's configured paths. The MIME
         * type comes from the resolver, and the read grant lets the viewer open the content Uri.
         */
        fun viewFile(file: String) {
            val newIntent = Intent(Intent.ACTION_VIEW)
            val uri = FileProvider.getUriForFile(
                this@PdfHistoryActivity,
                packageName,
                File(file)
            )
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            newIntent.setDataAndType(uri, contentResolver.getType(uri))
            try {
                startActivity(newIntent)
                Utils.log("view fileName intent")
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@PdfHistoryActivity, "PDF viewer app not found!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A document pick that returns a Uri starts Exporter; a cancelled pick does nothing. When the
     * user comes back from sharing, the ad notice is posted one second later, but only if an
     * interstitial is loaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log("onActivityResult")
        if (requestCode == ACTIVITY_CREATE_DOCUMENT) {
            if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                var exporter = Exporter()
                exporter.docUri = data.data!!
                exporter.execute()
            }
        } else if (requestCode == ACTIVITY_FILE_SHARE) {
            if (isInterstitialLoaded()) {
                mHandler.postDelayed({
                    informAboutAd()
                }, 1000)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Click, cancel and dismiss all call showInterstitialBase, so the ad is shown however the
     * dialog is closed.
     */
    fun informAboutAd() {
        Utils.log("inter loaded")
        showError(getString(R.string.full_screen_ad_nessage),
            DialogInterface.OnClickListener { dialogInterface, i ->
                showInterstitialBase()
            },DialogInterface.OnCancelListener { dialogInterface ->
                showInterstitialBase()
            },
            DialogInterface.OnDismissListener { dialogInterface ->
                showInterstitialBase()
            }, true)
    }

    /**
     * Opens the system save dialog with a name from generateName; the counter is advanced even if
     * no app handles the intent and false is returned.
     */
    private fun createFilePicker(): Boolean {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_TITLE, generateName())
        }
        try {
            startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
            return true
        } catch (e: ActivityNotFoundException) {
        }

        return false
    }

    fun confirmRemoveHistory(fileHistory: FileHistory) {
        mFileToDelete = fileHistory
        showError(
            getString(R.string.confirm_remove),
            getString(R.string.confirm_remove_message),
            getString(R.string.remove),
            DialogInterface.OnClickListener { dialog, which ->
                removeHistory(mFileToDelete, -1)
            },
            getString(R.string.cancel),
            null,
            true
        )
    }

    /**
     * A position of -1 means "look it up". The lookup must run before mPDFHistory.remove, because
     * afterwards getItemPosition finds no match and returns 0.
     */
    fun removeHistory(fileHistory: FileHistory, position: Int) {
        var itemPosition = if (position == -1) mHistoryAdapter.getItemPosition(fileHistory)
        else position
        mDBManager.deletePdfHistory(fileHistory)
        mPDFHistory.remove(fileHistory)
        // Removing the last row triggers a full refresh and shows the placeholder instead of a
        // single-item removal.
        if (mPDFHistory.size > 0) mHistoryAdapter.notifyItemRemoved(itemPosition)
        else mHistoryAdapter.notifyDataSetChanged()
        if (mPDFHistory.size == 0) {
            val crossFadeView = findViewById<RelativeLayout>(R.id.folder_pdf)
            crossFadeView.visibility = View.VISIBLE
        }
        // The stored path is deleted only if it names an existing local file.
        var file = File(fileHistory.path)
        if (file.exists()) {
            file.delete()
            Utils.log("removed pdf file : ${file.name}")
        }
    }

    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageView: ImageView
        var mRemove: ImageView
        var mItemNumber: TextView
        var mOptions: View
        var mMoveUp: View
        var mMoveDown: View

        init {
            mImageView = itemView.findViewById(R.id.image)
            mRemove = itemView.findViewById(R.id.delete_button)
            mItemNumber = itemView.findViewById(R.id.item_number)
            mOptions = itemView.findViewById(R.id.options_button)
            mMoveUp = itemView.findViewById(R.id.move_up)
            mMoveDown = itemView.findViewById(R.id.move_down)
        }
    }

    /**
     * mPosition and mHistory are set on each bind; the click handlers read mHistory.
     */
    class PdfHistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mFileName: TextView
        var mFileTime: TextView
        var mClear: Button
        var mShare: Button
        var mAdd: ImageView
        var mOpen: Button
        var mImage: ImageView
        var mRoot: View
        var mPosition = 0
        lateinit var mHistory: FileHistory

        init {
            mFileName = itemView.findViewById(R.id.fileName)
            mFileTime = itemView.findViewById(R.id.fileTime)
            mClear = itemView.findViewById(R.id.delete_button)
            mShare = itemView.findViewById(R.id.share)
            mAdd = itemView.findViewById(R.id.add_tolist)
            mOpen = itemView.findViewById(R.id.open)
            mImage = itemView.findViewById(R.id.image)
            mRoot = itemView
        }
    }

    inner class HistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The time is in 12-hour form with a marker, so 15:45 is shown as "03:45 PM" before the
         * date.
         */
        var dateFormat = SimpleDateFormat("hh:mm a dd-MM-yyyy")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflating with a null parent means the RecyclerView does not supply layout params
            // for the row's root.
            return PdfHistoryHolder(layoutInflater.inflate(R.layout.history_item_pdf, null))
        }

        override fun getItemViewType(position: Int): Int {
            return ITEM_TYPE_VIEW
        }

        override fun getItemCount(): Int {
            return mPDFHistory.size
        }

        /**
         * Each button's tag holds the holder, so a click reads the holder's mHistory at click time
         * rather than a position captured at bind. The listeners are set again on every bind.
         */
        override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == ITEM_TYPE_VIEW) {
                val holder = holder1 as PdfHistoryHolder
                val pdfHistory = mPDFHistory[position]

                val calendar = Calendar.getInstance()
                // pdfHistory.time is taken as epoch milliseconds.
                calendar.setTimeInMillis(pdfHistory.time)
                holder.mFileTime.text = dateFormat.format(calendar.time)
                holder.mPosition = position
                holder.mHistory = pdfHistory
                holder.mFileName.text = pdfHistory.name

                holder.mClear.tag = holder
                holder.mRoot.tag = holder
                holder.mOpen.tag = holder
                holder.mShare.tag = holder

                holder.mClear.setOnClickListener { v ->
                    val holderR = (v.tag) as PdfHistoryHolder
                    confirmRemoveHistory(holderR.mHistory)
                }

                // Tapping the row and pressing Open both run the same FileOpener without sharing.
                holder.mRoot.setOnClickListener { v ->
                    val fileOpener = FileOpener()
                    var holderR = v.tag as PdfHistoryHolder
                    fileOpener.mHistory = holderR.mHistory
                    fileOpener.mUriStr = holderR.mHistory.path
                    fileOpener.execute()
                }

                holder.mOpen.setOnClickListener { v ->
                    val fileOpener = FileOpener()
                    var holderR = v.tag as PdfHistoryHolder
                    fileOpener.mHistory = holderR.mHistory
                    fileOpener.mUriStr = holderR.mHistory.path
                    fileOpener.execute()
                }

                holder.mShare.setOnClickListener(View.OnClickListener { v ->
                    var fileOpener = FileOpener()
                    var holderR = v.tag as PdfHistoryHolder
                    fileOpener.mHistory = holderR.mHistory
                    // The same lookup as opening, but the result goes to shareFile as
                    // application/pdf.
                    fileOpener.mShare = true
                    fileOpener.mUriStr = holderR.mHistory.path
                    fileOpener.execute()
                })
            }
        }

        /**
         * Matches by id, and the last match wins; when nothing matches it returns 0. For example,
         * with ids [7, 3, 9], id 9 gives 2.
         */
        fun getItemPosition(fileHistory: FileHistory): Int {
            var pos = 0
            for (i in 0 until mPDFHistory.size) {
                var pdf = mPDFHistory[i]
                if (pdf.id == fileHistory.id) {
                    pos = i
                }
            }
            return pos
        }
    }

    /**
     * Fills the headline, body and action text, then each optional asset. An absent asset hides
     * its view with INVISIBLE, so the layout keeps its space.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Some assets are guaranteed to be in every UnifiedNativeAd.
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        val icon = nativeAd.icon

        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }


        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }
}
