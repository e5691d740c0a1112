/*
 * Runs the screen where the user gathers images into an ordered list and turns them into a PDF.
 * Images come from the camera or the gallery through onActivityResult, are resized and copied into
 * the app's external "images" folder by MultiResizer, and their absolute paths are kept in
 * mImagesForDoc, which the drag-enabled grid adapter shows and DBManager stores in the same order.
 * PDFMaker builds the PDF from that list on a background task, records it in the PDF history and
 * opens the result screen, while Exporter copies the last PDF into a document the user picked.
 * Launch counts and a rating reminder date kept in shared preferences decide when a promo, an
 * interstitial notice or the in-app review flow appears.
 */
package image.to.pdf

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import com.yalantis.ucrop.UCrop

import image.to.pdf.helper.ItemTouchHelperAdapter
import image.to.pdf.helper.ItemTouchHelperViewHolder
import image.to.pdf.helper.OnStartDragListener
import image.to.pdf.helper.SimpleItemTouchHelperCallback

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.UUID

class PDFMakerActivity : BaseActivity(), OnStartDragListener {
    lateinit var mDocMakerView: View
    /**
     * String resources for tab titles, indexed by pager position; MyPagerAdapter reports one page,
     * so only the first entry is read.
     */
    private val TAB_TITLES: Array<Int> = arrayOf(
            R.string.tab_text_1,
            R.string.tab_text_2,
            R.string.tab_text_3
    )
    /**
     * View-type codes compared in ImageAdapter; a row is bound as an ad only when getItemViewType
     * returns ITEM_TYPE_AD.
     */
    var ITEM_TYPE_AD: Int = 1
    var ITEM_TYPE_VIEW: Int = 2
    var MAX_HISTORY: Int = 2000
    lateinit var mPagerAdapter: MyPagerAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Filled from the platform's short animation time in init.
     */
    private var shortAnimationDuration: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_pdf_print)
        // init must run after setContentView, because it looks up the toolbar, pager, tabs and
        // buttons in this layout.
        init()
        Toast.makeText(this, "Maker ${Build.MANUFACTURER}", Toast.LENGTH_SHORT).show()
        Utils.log("maker : ${Build.MANUFACTURER}")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_doc, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Files in filesDir/temp are deleted on a separate thread so that disk work does not hold
        // up teardown; the thread is not joined, so it may still be running after onDestroy
        // returns.
        Thread(Runnable {
            val tempFiles = File(filesDir, "temp").listFiles()
            tempFiles?.forEach {
                it.delete()
                Utils.log("deleted file : ${it.absolutePath}")
            }
        }).start()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // While mForceRedirect is set, camera and gallery choices go to forceRedirect instead
            // of importing anything.
            R.id.menu_camera -> {
                when {
                    mForceRedirect -> forceRedirect()
                    else -> if (!requestCameraPermission(PERMISSION_CAM_SCAN)) {
                        firebaseAnalytics.logEvent(EVENT_SCAN_CLICK, Bundle())
                        startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
                    }

                }
            }
            R.id.menu_gallery -> {
                when {
                    mForceRedirect -> forceRedirect()
                    else -> {
                        firebaseAnalytics.logEvent(EVENT_SCAN_GALLERY, Bundle())
                        pickImage(ACTIVITY_SCAN_GALLERY_PICK)
                    }
                }
            }
            R.id.menu_pdf_history -> {
                pdfHistory()
            }
            R.id.menu_rateus -> {
                firebaseAnalytics.logEvent(EVENT_RATE, Bundle())
                launchPlayStore()
            }
            R.id.menu_pdf_settings -> {
                launchSettings()
            }
        }
        // Every handled item still falls through to the superclass result instead of returning
        // true, except the home button.
        return super.onOptionsItemSelected(item)
    }

    fun init() {
        reviewInfoLoader()
        try {
            packageManager.getPackageInfo("dv.log", PackageManager.GET_ACTIVITIES)
            Utils.LOG_ENABLED = true
        } catch (e: Exception) {
            // logging stays off when the package is not installed
        }
        // Either preference flag blocks imports from the menu and, in HistoryLoader, replaces the
        // launch-count logic with forceRedirect.
        mForceRedirect = mSP.getBoolean("suspended", false) || mSP.getBoolean("forceupdate", false)
        // The DB manager and handler must exist before HistoryLoader and removeImageItem use them
        // later in this method and afterwards.
        mDBManager = DBManager(this)
        mHandler = Handler()
        // getExternalFilesDir returns null when shared storage is not available, so captures then
        // go to an internal "share" folder instead.
        mScannedFilesDir = getExternalFilesDir("docs") ?: File(filesDir, "share")
        if (!mScannedFilesDir.exists()) {
            mScannedFilesDir.mkdirs()
        }
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        mImageAdapter = ImageAdapter()
        mAdapter = DragImageAdapter(this)
        mProgressDialog = ProgressDialog(this)

        // The page view is inflated once and reused, because MyPagerAdapter hands out this same
        // view instead of building a new one.
        mDocMakerView = layoutInflater.inflate(R.layout.fragment_doc_images, null)
        mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).setOnClickListener {
            pickImage(ACTIVITY_SCAN_GALLERY_PICK)
        }
        val recyclerView = mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view)
        // Temporary layout; HistoryLoader.onPostExecute swaps it for a three-column grid once
        // saved images are loaded.
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.pdf_settings).setOnClickListener { launchSettings() }
        // Each tap starts a new PDFMaker task over the current contents of mImagesForDoc.
        findViewById<Button>(R.id.generate_pdf_new).setOnClickListener { PDFMaker().execute() }
        mPagerAdapter = MyPagerAdapter()
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = mPagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {


            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // On the first page the bottom import buttons fade in and the generate holder is
            // hidden; any other page reverses that, with the generate holder set to GONE rather
            // than INVISIBLE.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).animate().alpha(0.0f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).animate().alpha(1.0f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).visibility = View.INVISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).animate().alpha(1.0f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).animate().alpha(0.0f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).visibility = View.INVISIBLE
                }
            }
        })
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(findViewById(R.id.view_pager))

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Extras on the launching intent are taken as a sign that another screen opened this one,
        // so the up arrow is shown.
        if (intent?.extras != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Loads the stored image order off the main thread; the grid adapter and drag helper are
        // attached only when it finishes.
        HistoryLoader().execute()
        mBannerListener = object : BannerFailListener {
            // When a banner loads, any native ads held for the list are dropped and the grid is
            // refreshed, so the list no longer reserves a slot for them.
            override fun onBannerLoaded() {
                if (mNativeAds.size > 0) {
                    mNativeAds.clear()
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun onBannerFailed() {

            }
        }
        RedirectInfoFetch().execute()
        setAdHolder(findViewById(R.id.ad_holder))
    }

    fun pdfHistory() {
        val intent = Intent(this, PdfHistoryActivity::class.java)
        startActivityForResult(intent, ACTIVITY_PDF_HISTORY)
    }

    /**
     * Called only after PDFMaker has set mCreatedFile to an existing path; it opens the result
     * screen, adds a history entry named after the file, then clears the temp folder without
     * emptying the image list.
     */
    fun initPdfResult() {
        val intent = Intent(this, PdfReadyActivity::class.java)
        intent.putExtra("file", mCreatedFile)
        startActivityForResult(intent, ACTIVITY_VIEW_FILES)
        val file = File(mCreatedFile)
        val fileHistory = FileHistory(mCreatedFile!!, file.name)
        mDBManager.addPdfHistory(fileHistory)
        clearFiles()
    }


    /**
     * Keeps the first 30 entries in the order loadPdfHistory returns them and removes the rest
     * from both the database and disk; with 35 entries, indices 30 to 34 are removed, five in all.
     */
    fun clearOldHistory() {
        val history = mDBManager.loadPdfHistory()
        if (history.size > 30) {
            for (i in 30 until history.size) {
                val fileHistory = history[i]
                mDBManager.deletePdfHistory(fileHistory)
                File(fileHistory.path).delete()
            }
        }
    }

    /**
     * Prepares a ReviewInfo ahead of time so remindRating can launch the review flow without
     * waiting.
     */
    fun reviewInfoLoader() {
        if (mSP.getBoolean("rated", false)) {
            return
        }
        val currentDate: Long = System.currentTimeMillis()
        var ratingReminderDate: Long = mSP.getLong(Utils.PREFS_RATING_REMINDER, -1)
        // On the first run the reminder date is set to one day ago, which keeps the two-day check
        // below true, so no review is requested on the first launches.
        if (ratingReminderDate == -1L) {
            ratingReminderDate = currentDate - DateUtils.DAY_IN_MILLIS
            mSP.edit().putLong(Utils.PREFS_RATING_REMINDER, ratingReminderDate).commit()
        }
        val launchNo: Int = mSP.getInt("launch_number", 0)
        val showAds: Boolean = mSP.getBoolean("showad", false)
        val freq: Int = mSP.getInt("frequency", 3)
        // Because && binds tighter than ||, this returns early when ads are on and the next launch
        // reaches the promo frequency, or when the last reminder is at most two days old; with
        // frequency 3 and launch_number 2, showad true skips the request.
        if (showAds && ((launchNo + 1) >= freq) || (currentDate - ratingReminderDate) <= (DateUtils.DAY_IN_MILLIS * 2)) {
            return
        }
        mReviewManager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo> = mReviewManager.requestReviewFlow()
        // The result arrives asynchronously; if it is not back before remindRating runs,
        // mReviewInfo is still null and no review is shown that time.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                Utils.log("got review info object")
                mReviewInfo = task.result
            } else {
                // There was some problem, continue regardless of the result.
                Utils.log("did not get review info object")
            }
        }
    }

    fun launchPlayStore() {
        // Setting "rated" first makes both reviewInfoLoader and remindRating return at once from
        // now on, whether or not the store page opens.
        mSP.edit().putBoolean("rated", true).commit()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link) + packageName))
        startActivity(intent)
    }

    fun launchSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun showDocImportOptions() {
        val options = arrayOf<CharSequence>(getString(R.string.doc_click), getString(R.string.gallery_pick))
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.document))
        // Index 0 is the camera choice and goes through the same permission check as the menu;
        // index 1 opens the gallery picker.
        builder.setItems(options) { di, i ->
            if (i == 0) {
                if (!requestCameraPermission(PERMISSION_CAM_SCAN)) {
                    firebaseAnalytics.logEvent(EVENT_SCAN_CLICK, Bundle())
                    startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
                }
            } else if (i == 1) {
                firebaseAnalytics.logEvent(EVENT_SCAN_GALLERY, Bundle())
                pickImage(ACTIVITY_SCAN_GALLERY_PICK)
            }
        }
        builder.show()
    }

    internal fun showImageOptions() {
        val options = arrayOf<CharSequence>(getString(R.string.share_as_image), getString(R.string.share_as_pdf),
                getString(R.string.crop_document))
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.options))
        // All three choices act on mImageOptionPosition, which the row's options click sets before
        // this dialog opens.
        builder.setItems(options) { di, i ->
            if (i == 0) {
                shareImageItem(mImageOptionPosition)
            } else if (i == 1) {
                shareAsPdf(mImageOptionPosition)
            } else if (i == 2) {
                secondaryCrop()
            }
        }
        builder.show()
    }

    /**
     * Only refreshes the grid and empties filesDir/temp on a background thread; mImagesForDoc and
     * the stored order are left as they are.
     */
    fun clearFiles() {
        mAdapter.notifyDataSetChanged()
        Thread(Runnable {
            File(filesDir, "temp").listFiles()?.forEach {
                it.delete()
            }
        }).start()
    }

    /**
     * The name is "Pdf_" plus the current date as day, short month and two-digit year, plus a
     * counter kept in PREFS_FILE; a stored count of 1 gives a name ending "_1.pdf" and stores 2,
     * so every call uses up a number even if the file is never saved.
     */
    fun generateName(): String {
        var name = ""
        val calendar = Calendar.getInstance()
        val formatter = SimpleDateFormat("ddMMMyy")
        val sp: SharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        var count = sp.getInt("count", 1)
        name = "Pdf_${formatter.format(calendar.time)}_${count}.pdf"
        sp.edit().putInt("count", ++count).commit()
        return name
    }

    /**
     * Copies the bytes of mCreatedFile into the document behind uri in 500-byte chunks; it returns
     * true only when the source file exists and no exception occurs, and a null uri ends up in the
     * catch through the !! check.
     */
    fun writePdfToFile(uri: Uri?): Boolean {
        var success = false
        if (!TextUtils.isEmpty(mCreatedFile) && File(mCreatedFile).exists()) {
            try {
                contentResolver.openFileDescriptor(uri!!, "w").use { pfd ->
                    FileOutputStream(pfd?.fileDescriptor).use { fileOutputStream ->
                        FileInputStream(File(mCreatedFile)).use { fis ->
                            Utils.log("Writing to uri : $uri")
                            val buffer = ByteArray(500)
                            var len = fis.read(buffer, 0, buffer.size)
                            // The loop stops at the first read that returns 0 or -1, so an empty
                            // source writes nothing but still counts as success.
                            if (len > 0) {
                                do {
                                    fileOutputStream.write(buffer, 0, len)
                                    len = fis.read(buffer, 0, buffer.size)
                                } while (len > 0)
                            }
                        }
                    }
                }
                success = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return success

    }

    /**
     * Copies the image into the app's external "images" folder, which HistoryLoader prunes; if
     * that name is already taken a random UUID is put in front of it, so an existing copy is never
     * overwritten. Returns null when the source file is missing.
     */
    fun addImageToDocList(strFile: String): File? {
        var imageFile: File? = null
        val file = File(strFile)
        if (file.exists()) {
            imageFile = File(getExternalFilesDir("images"), file.name)
            if (imageFile.exists()) {
                imageFile = File(getExternalFilesDir("images"), UUID.randomUUID().toString() + file.name)
            }
            Utils.copyFile(file.absolutePath, imageFile.absolutePath)
        } else {
            Toast.makeText(this, "Failed to add!", Toast.LENGTH_SHORT).show()
        }
        return imageFile
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log("onActivityResult")
        // The crop writes over the same file it read (see secondaryCrop), so only a refresh is
        // needed; the Glide signature built from lastModified makes the grid load the new pixels
        // rather than a cached thumbnail.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            UCrop.getOutput(data!!)
            mAdapter.notifyDataSetChanged()
        }
        if (requestCode == ACTIVITY_SCAN_CLICK) {
            if (resultCode == RESULT_OK) {
                // mClickedFile was set by createImageFile when takePictureIntent was built; an
                // empty value means no output file was prepared for the camera.
                if (!TextUtils.isEmpty(mClickedFile)) {
                    var imageFile = File(mClickedFile)
                    // A zero-length file means the camera app returned without writing, so nothing
                    // is imported.
                    if (imageFile.exists() && imageFile.length() > 0) {
                        // Captures written to the internal temp folder are moved into
                        // mScannedFilesDir first, so the file survives the temp cleanup in
                        // onDestroy and clearFiles.
                        if (!imageFile.parent.equals(mScannedFilesDir.absolutePath)) {
                            val newImage = File(mScannedFilesDir, imageFile.name)
                            Utils.moveFile(imageFile, newImage)
                            Utils.log("moved file to scanned files folder")
                            imageFile = newImage
                        }
                        val files = ArrayList<File>()
                        files.add(imageFile)
                        val multiResizer = MultiResizer()
                        multiResizer.mSource = files
                        multiResizer.mRequestCode = ACTIVITY_SCAN_CLICK
                        multiResizer.execute()
                        // An interstitial load is started only when none is loaded or loading, so
                        // repeated imports do not stack requests.
                        if (!(isInterstitialLoaded() || isInterLoading())) {
                            loadInterstitialBase()
                        }
                    }
                } else {
                    Toast.makeText(this, "Opps! Looks like there was an issue. Please try again", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == ACTIVITY_SCAN_GALLERY_PICK) {
            if (resultCode == RESULT_OK) {
                // A SecurityException from reading the picked content is swallowed and the import
                // is silently dropped.
                try {
                    val files = getPickedImage(data, mScannedFilesDir)
                    if (files != null) {
                        Utils.log("count : ${files.size}")
                        if (!(isInterstitialLoaded() || isInterLoading())) {
                            loadInterstitialBase()
                        }
                        if (files.size > 0) {
                            val multiResizer = MultiResizer()
                            multiResizer.mRequestCode = ACTIVITY_SCAN_GALLERY_PICK
                            multiResizer.mSource = files
                            multiResizer.execute()
                        }
                    }
                } catch (e: SecurityException) {

                }
            }
        } else if (requestCode == ACTIVITY_CREATE_DOCUMENT) {
            // The user picked a destination in the system save dialog; Exporter copies
            // mCreatedFile into it.
            if (resultCode == RESULT_OK && data != null && data.data != null) {
                val exporter = Exporter()
                exporter.docUri = data.data!!
                exporter.execute()
            }

        } else if (requestCode == ACTIVITY_VIEW_FILES || requestCode == ACTIVITY_FILE_SHARE) {
            // After the result or share screen closes, a loaded interstitial takes priority,
            // announced after one second; otherwise the rating reminder may run.
            if (isInterstitialLoaded()) {
                mHandler.postDelayed(Runnable {
                    informAboutAd()
                }, 1000)
            } else {
                remindRating()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The same action, showing the interstitial, is passed for click, cancel and dismiss of the
     * notice dialog.
     */
    fun informAboutAd() {
        Utils.log("inter loaded")
        showError(getString(R.string.full_screen_ad_nessage),
                DialogInterface.OnClickListener { dialog, which -> showInterstitialBase() },
                DialogInterface.OnCancelListener { dialog ->
                    showInterstitialBase()
                },
                DialogInterface.OnDismissListener { dialog ->
                    showInterstitialBase()
                }, true
        )
    }

    /**
     * Appends at the end: the current size becomes both the stored index and the list index, so
     * three existing images put the new path at index 3. The adapter is set again and the grid
     * scrolled to the new row.
     */
    fun addFileToPdfAdapter(path: String) {
        mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.INVISIBLE
        val itemNo = mImagesForDoc.size
        mDBManager.addImageItem(itemNo, path, true)
        mImagesForDoc.add(itemNo, path)
        if (mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view) != null) {
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(itemNo)
        }
    }

    /**
     * Opens the system save dialog for a PDF with a generated name; returns false when no app
     * handles the request, and the name counter has still advanced by then.
     */
    private fun createFilePicker(): Boolean {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/pdf"
        intent.putExtra(Intent.EXTRA_TITLE, generateName())
        try {
            startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
            return true
        } catch (e: ActivityNotFoundException) {

        }
        return false
    }


    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile puts random digits between this prefix and ".jpg", so two captures in the
        // same second still get different files.
        val imageFileName = "IMG_" + timeStamp + "_"
        var storageDir = mScannedFilesDir
        // On devices from one manufacturer the capture goes to an internal temp folder instead of
        // mScannedFilesDir, and onActivityResult moves it afterwards.
        if (Build.MANUFACTURER.equals("huawei", true)) {
            storageDir = File(filesDir, "temp")
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
        }
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // onActivityResult reads this path after the camera returns, so the field must be set
        // before the intent is launched.
        mClickedFile = image.absolutePath
        return image
    }

    /**
     * A getter, not a stored value: every read creates a new empty capture file and overwrites
     * mClickedFile, so it should be read once per launch.
     */
    private val takePictureIntent: Intent
        get() {
            val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                Utils.log("path : ${photoFile.absolutePath}")
            } catch (e: IOException) {
                Utils.log("exception : ${e.message}")
            }
            if (photoFile != null) {
                // The package name is used as the FileProvider authority; if the file could not be
                // created the intent carries no output URI and the camera is left to choose where
                // to write.
                val photoURI = FileProvider.getUriForFile(this,
                        getPackageName(), photoFile)
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
            return pictureIntent
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Both camera request codes restart the capture once the permission is granted; a
            // denial does nothing.
            PERMISSION_CAM, PERMISSION_CAM_SCAN -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    firebaseAnalytics.logEvent(EVENT_SCAN_CLICK, Bundle())
                    startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
                }
            }
            PERMISSION_WRITE_EXTERNAL -> {
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Source and destination are the same path, so a finished crop replaces the image in place and
     * the list entry stays valid.
     */
    fun secondaryCrop() {
        // Index is only checked against the upper bound; mImageOptionPosition comes from a bound
        // row, so it is not negative.
        if (mImageOptionPosition < mImagesForDoc.size) {
            var clicked = mImagesForDoc[mImageOptionPosition]
            val uCrop = UCrop.of(Uri.parse("file://$clicked"), Uri.fromFile(File(clicked)))
            val options = UCrop.Options()
            options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
            options.setToolbarColor(resources.getColor(R.color.colorPrimary))
            options.setToolbarWidgetColor(resources.getColor(android.R.color.white))
            options.setFreeStyleCropEnabled(true)
            uCrop.withOptions(options)
            uCrop.start(this)
        }
    }

    fun shareImageItem(position: Int) {
        if (position < mImagesForDoc.size) {
            val clicked = mImagesForDoc[position]
            shareFile(clicked, "image/*")
        }
    }

    /**
     * Builds a one-page PDF on SinglePdfMaker and shares it; mCreatedFile and the history are left
     * untouched.
     */
    fun shareAsPdf(position: Int) {
        if (position < mImagesForDoc.size) {
            val item = mImagesForDoc[position]
            val maker = SinglePdfMaker()
            maker.execute(item)
        }
    }

    /**
     * Swaps the item with the one above it: in [a, b, c] position 2 gives [a, c, b]. Position 0
     * only refreshes. The new order is then stored and the grid redrawn.
     */
    fun moveImageUp(currentPosition: Int) {
        if (currentPosition < mImagesForDoc.size) {
            val item = mImagesForDoc[currentPosition]
            val oldPosition = currentPosition
            val totalSize = mImagesForDoc.size
            if (oldPosition > 0 && totalSize > 1) {
                mImagesForDoc.remove(item)
                val newPosition = currentPosition - 1
                mImagesForDoc.add(newPosition, item)
            }
            updateDocImages()
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Mirror of moveImageUp: in [a, b, c] position 0 gives [b, a, c], and the last position only
     * refreshes.
     */
    fun moveImageDown(currentPosition: Int) {
        val item = mImagesForDoc[currentPosition]
        val totalSize = mImagesForDoc.size
        if (totalSize > 1 && currentPosition < totalSize - 1) {
            mImagesForDoc.remove(item)
            val newPosition = currentPosition + 1
            mImagesForDoc.add(newPosition, item)
        }
        updateDocImages()
        mAdapter.notifyDataSetChanged()
    }

    fun updateDocImages() {
        // A snapshot, and rewrites run one at a time in call order, so the last order stays stored.
        val imgs = ArrayList(mImagesForDoc)
        AsyncTask.SERIAL_EXECUTOR.execute(Runnable {
            mDBManager.updateDocImages(imgs)
        })
    }

    /**
     * A file is deleted from disk only when no remaining entry points at the same path, since one
     * path can appear more than once in the list.
     */
    fun removeImageItem(position: Int) {
        if (position < mImagesForDoc.size) {
            val item = mImagesForDoc[position]
            mImagesForDoc.removeAt(position)
            if (!mImagesForDoc.contains(item)) {
                val imgFile = File(item)
                Utils.log("Deleted file : ${imgFile.absolutePath}")
                imgFile.delete()
            }
            // With items left, the removal animates first and a full refresh follows one second
            // later so the remaining rows pick up their new positions.
            if (mImagesForDoc.size > 0) {
                mAdapter.notifyItemRemoved(position)
                mHandler.postDelayed(Runnable {
                    mAdapter.notifyDataSetChanged()
                }, 1000)
            } else {
                mAdapter.notifyDataSetChanged()
            }
            if (mImagesForDoc.size == 0) {
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.VISIBLE
            }
            // The stored order is rebuilt from a copy on the serial executor, so it runs after any
            // earlier queued rewrite and does not see later list changes.
            val imgs = ArrayList<String>()
            imgs.addAll(mImagesForDoc)
            val update = Runnable {
                mDBManager.clearDocItems()
                for (i in 0 until imgs.size) {
                    mDBManager.addImageItem(i, imgs[i], false)
                }
                hideProgress()
            }
            AsyncTask.SERIAL_EXECUTOR.execute(update)
        }
    }

    /**
     * Shows the in-app review only when the user has not rated, the last reminder is more than two
     * days old, and reviewInfoLoader has obtained a ReviewInfo.
     */
    private fun remindRating() {

        if (mSP.getBoolean("rated", false)) {
            Utils.log("user already rated!")
            return
        }
        val ratingReminderDate: Long = mSP.getLong(Utils.PREFS_RATING_REMINDER, -1)
        if (ratingReminderDate != -1L && System.currentTimeMillis() - ratingReminderDate <= (DateUtils.DAY_IN_MILLIS * 2)) {
            Utils.log("last reminded for rating less than one day ago. not reminding now")
            return
        }
        if (mReviewInfo != null) {
            // Once the flow completes the reminder date is reset to now and the info is cleared,
            // so the next review needs another reviewInfoLoader call.
            mReviewManager.launchReviewFlow(this, mReviewInfo!!).addOnCompleteListener {
                mSP.edit().putLong(Utils.PREFS_RATING_REMINDER, System.currentTimeMillis()).commit()
                mReviewInfo = null
            }
        }

    }


    /**
     * Row views for ImageAdapter; the remove, options and move buttons carry the row position in
     * their tags.
     */
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageView: ImageView = itemView.findViewById(R.id.image)
        var mRemove: ImageView = itemView.findViewById(R.id.delete_button)
        var mItemNumber: TextView = itemView.findViewById(R.id.item_number)
        var mOptions: View = itemView.findViewById(R.id.options_button)
        var mMoveUp: View = itemView.findViewById(R.id.move_up)
        var mMoveDown: View = itemView.findViewById(R.id.move_down)
    }

    /**
     * Views for a PDF history row, holding the entry and its position for click handlers.
     */
    class PdfHistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mClear: ImageView = itemView.findViewById(R.id.delete_button)
        var mShare: ImageView = itemView.findViewById(R.id.share)
        var mAdd: ImageView = itemView.findViewById(R.id.add_tolist)
        var mOpen: ImageView = itemView.findViewById(R.id.open)
        var mFileName: TextView = itemView.findViewById(R.id.fileName)
        var mFileTime: TextView = itemView.findViewById(R.id.fileTime)
        var mImage: ImageView = itemView.findViewById(R.id.image)
        lateinit var mHistory: FileHistory
        var mRoot: View = itemView
        var mPosition: Int = 0
    }

    /**
     * Posts the dismiss to the main thread, since removeImageItem calls this from the serial
     * executor.
     */
    fun hideProgress() {
        mHandler.post(Runnable { mProgressDialog.dismiss() })
    }

    /**
     * Fills a native ad view and hides each optional asset the ad does not provide before
     * attaching the ad.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction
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
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        adView.setNativeAd(nativeAd)
    }

    /**
     * Native ads waiting to be shown in the list; onBannerLoaded empties it.
     */
    private val mNativeAds = ArrayList<UnifiedNativeAd>()
    lateinit var mAdapter: DragImageAdapter
    lateinit var mImageAdapter: ImageAdapter
    lateinit var mHandler: Handler
    /**
     * Ordered absolute paths of the images in the document; the grid adapters, the stored order
     * and PDF generation all read this list.
     */
    var mImagesForDoc = ArrayList<String>()
    /**
     * Path of the last PDF built by PDFMaker; initPdfResult, writePdfToFile and Exporter all read
     * it.
     */
    var mCreatedFile: String? = ""
    lateinit var mDBManager: DBManager
    lateinit var mItemTouchHelper: ItemTouchHelper
    /**
     * Index of the row whose options were opened last; sharing, cropping and removal act on it.
     */
    var mImageOptionPosition = 0
    lateinit var mScannedFilesDir: File
    lateinit var mProgressDialog: ProgressDialog
    var mReviewInfo: ReviewInfo? = null
    lateinit var mReviewManager: ReviewManager

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        Utils.log("PDF Maker onStartDrag")
        // mItemTouchHelper is created in HistoryLoader.onPostExecute, so drags are possible only
        // after that has run.
        mItemTouchHelper.startDrag(viewHolder!!)
    }

    /**
     * The popup offers the same actions as showImageOptions plus removal, all acting on
     * mImageOptionPosition.
     */
    fun showMenu(view: View) {
        val menu = PopupMenu(this, view)
        menu.inflate(R.menu.menu_overflow_options)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_share_as_image -> {
                    shareImageItem(mImageOptionPosition)
                }
                R.id.menu_share_as_pdf -> {
                    shareAsPdf(mImageOptionPosition)
                }
                R.id.menu_remove -> {
                    removeImageItem(mImageOptionPosition)
                }
                R.id.menu_crop -> {
                    secondaryCrop()
                }
            }
            true
        }
        menu.show()
    }


    /**
     * One page whose view is the shared mDocMakerView; instantiateItem adds that same view and
     * destroyItem removes it.
     */
    inner class MyPagerAdapter : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = mDocMakerView
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return resources.getString(TAB_TITLES[position])
        }

        override fun getCount(): Int {
            return 1
        }
    }

    inner class ImageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Moves the entry by removing it and inserting it at the target, so entries between shift
         * by one, unlike the swap in DragImageAdapter.
         */
        fun moveItem(fromPosition: Int, toPosition: Int) {
            val item = mImagesForDoc.removeAt(fromPosition)
            mImagesForDoc.add(toPosition, item)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == ITEM_TYPE_VIEW) {
                val view = layoutInflater.inflate(R.layout.image_item, null)
                val holder = ImageHolder(view)
                // Row listeners are set once per holder and read the position from the tag, which
                // each bind refreshes.
                holder.mRemove.setOnClickListener { removeImageItem(it.tag as Int) }
                holder.mOptions.setOnClickListener {
                    mImageOptionPosition = it.tag as Int
                    showImageOptions()
                }
                holder.mMoveDown.setOnClickListener { moveImageDown(it.tag as Int) }
                holder.mMoveUp.setOnClickListener { moveImageUp(it.tag as Int) }
                return holder
            } else {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.gnt_small_template_view, parent, false)
                return UnifiedNativeAdViewHolderSmall(itemView)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return ITEM_TYPE_VIEW
        }

        override fun getItemCount(): Int {
            return mImagesForDoc.size
        }

        /**
         * getItemViewType always returns ITEM_TYPE_VIEW here, so every row is bound as an image.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = getItemViewType(position)
            if (type == ITEM_TYPE_AD) {
                val ad = mNativeAds[0]
                val holder1 = holder as UnifiedNativeAdViewHolderSmall
                holder1.loadNativeAd(ad)
            } else if (type == ITEM_TYPE_VIEW) {
                val holder1 = holder as ImageHolder
                var position1 = position
                // When native ads are held, every row after the first is shifted back by one list
                // index to make room for the ad slot.
                if (position1 > 0 && mNativeAds.size > 0) {
                    position1--
                }
                var image = mImagesForDoc[position1]
                // The label shows the one-based position and the total, for example 2 of 5.
                val itemNumberText = String.format(getString(R.string.item_number), position1 + 1, mImagesForDoc.size)
                holder1.mItemNumber.text = itemNumberText
                Glide.with(this@PDFMakerActivity).load("file://$image").thumbnail(0.1f)
                        .signature(ObjectKey(File(image).lastModified()))
                        .into(holder1.mImageView)
                holder1.mRemove.tag = position1
                holder1.mOptions.tag = position1
                holder1.mMoveUp.tag = position1
                holder1.mMoveDown.tag = position1
                // The first row cannot move up and the last cannot move down; a single image shows
                // neither button.
                if (mImagesForDoc.size > 1) {
                    if (position1 == 0) {
                        holder1.mMoveUp.visibility = View.GONE
                        holder1.mMoveDown.visibility = View.VISIBLE
                    } else if (position1 == mImagesForDoc.size - 1) {
                        holder1.mMoveDown.visibility = View.GONE
                        holder1.mMoveUp.visibility = View.VISIBLE
                    } else {
                        holder1.mMoveDown.visibility = View.VISIBLE
                        holder1.mMoveUp.visibility = View.VISIBLE
                    }
                } else {
                    holder1.mMoveDown.visibility = View.GONE
                    holder1.mMoveUp.visibility = View.GONE
                }


            }

        }
    }

    inner class HistoryLoader : AsyncTask<Void, Void, Int>() {

        /**
         * Loads the stored order, then deletes every file in the "images" folder whose name
         * matches no stored entry; only names are compared, not full paths.
         */
        override fun doInBackground(vararg p0: Void?): Int {
            // The list is replaced on the background thread, before any adapter is attached to the
            // grid.
            mImagesForDoc = mDBManager.loadDocImages()
            val dir = getExternalFilesDir("images")
            val files = dir?.listFiles()
            if (files != null) {
                Utils.log("Image count in image history dir : ${files.size}")
                for (file in files) {
                    var matched = false
                    for (image in mImagesForDoc) {
                        val doc = File(image)
                        if (TextUtils.equals(doc.name, file.name)) {
                            matched = true
                            Utils.log("file : ${file.absolutePath}")
                            break
                        }
                    }
                    if (!matched) {
                        file.delete()
                        Utils.log("deleted file : ${file.name}")
                    }
                }
            }
            return 0
        }

        override fun onPostExecute(result: Int?) {
            // The adapter and the drag helper are attached only now, so the grid stays empty until
            // the stored order has loaded.
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this@PDFMakerActivity, 3)
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
            val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(mAdapter)
            mItemTouchHelper = ItemTouchHelper(callback)
            mItemTouchHelper.attachToRecyclerView(mDocMakerView.findViewById(R.id.recycler_view))
            // With saved images, an interstitial starts loading and the empty-state prompt is
            // hidden.
            if (mImagesForDoc.size > 0) {
                loadInterstitialBase()
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.INVISIBLE
            } else {
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.VISIBLE
            }
            if (mForceRedirect){
                forceRedirect()
            }else{
                // Counts launches: with frequency 3 and ads on, launches one and two go to
                // remindRating, the third shows the promo and resets the count to 0.
                var launchNo = mSP.getInt("launch_number", 0)
                val showAds = mSP.getBoolean("showad", false)
                val freq = mSP.getInt("frequency", 3)
                launchNo += 1
                Utils.log("number $launchNo showad $showAds frequency $freq")
                if (showAds && launchNo >= freq) {
                    showPromo()
                    launchNo = 0
                } else {
                    remindRating()
                }
                mSP.edit().putInt("launch_number", launchNo).commit()
            }
            super.onPostExecute(result)
        }
    }

    inner class Exporter : AsyncTask<Void, Void, Boolean>() {
        lateinit var docUri: Uri
        lateinit var fileName: String
        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.saving_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        /**
         * Copies the PDF into the chosen document, then records it in the history under the
         * display name the provider reports for that document.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            val result = writePdfToFile(docUri)
            if (result) {
                fileName = queryName(contentResolver, docUri)
                val fileHistory = FileHistory(mCreatedFile!!, fileName)
                mDBManager.addPdfHistory(fileHistory)
                Utils.log("file name : $fileName")
            }
            return result
        }

        override fun onPostExecute(result: Boolean?) {
            mProgressDialog.dismiss()
            if (result == true) {
                var message = getString(R.string.pdf_save_done)
                // When an interstitial is ready the success message also announces it, and
                // confirming the dialog shows the ad.
                if (isInterstitialLoaded()) {
                    message = "$message\n\n${getString(R.string.full_screen_ad_nessage)}"
                    showError(message, DialogInterface.OnClickListener { dialogInterface, i -> showInterstitialBase() })
                } else {
                    showError(getString(R.string.pdf_save_done), null)
                }
            } else {
                showError(getString(R.string.problem_pdf), null)
            }
            super.onPostExecute(result)
        }
    }

    /**
     * Resizes the picked or captured files, copies the results into the images folder off the main
     * thread, then adds them to the list on the main thread.
     */
    inner class MultiResizer : AsyncTask<Void, Void, Int>() {

        var mSource = ArrayList<File>()
        var mOutput = ArrayList<File>()
        var mPDFDocs = ArrayList<File?>()
        var mRequestCode: Int = 0
        override fun onPreExecute() {
            // A new dialog replaces the shared mProgressDialog, so later calls to hideProgress or
            // dismiss act on this one.
            mProgressDialog = ProgressDialog(this@PDFMakerActivity)
            mProgressDialog.setCancelable(false)
            mProgressDialog.setMessage(getString(R.string.importing_files_progress))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): Int {
            for (i in 0 until mSource.size) {
                val imageFile = mSource[i]
                val resized = Utils.resizeImage(this@PDFMakerActivity, imageFile)
                // A failed or empty resize falls back to the source file; a source that is also
                // missing or empty is skipped.
                if (resized != null && resized.exists() && resized.length() > 0) {
                    mOutput.add(resized)
                } else if (imageFile.exists() && imageFile.length() > 0) {
                    mOutput.add(imageFile)
                }
            }
            for (img in mOutput) {
                if (img.exists()) {
                    // A failed copy adds null here, which onPostExecute skips.
                    mPDFDocs.add(addImageToDocList(img.absolutePath))
                }
            }
            return mOutput.size
        }

        override fun onPostExecute(result: Int?) {
            mProgressDialog.dismiss()
            if (mOutput.size > 0) {
                for (image in mPDFDocs) {
                    if (image != null && image.exists()) {
                        addFileToPdfAdapter(image.absolutePath)
                    }
                }
                // The interstitial notice appears only once the list holds more than two images.
                if (mImagesForDoc.size > 2 && isInterstitialLoaded()) {
                    mHandler.postDelayed(Runnable { informAboutAd() }, 1000)
                }
            }
            super.onPostExecute(result)
        }
    }

    /**
     * Takes one image path as the task argument and shares the resulting PDF when generation
     * returns an existing file.
     */
    inner class SinglePdfMaker : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@PDFMakerActivity)
            mProgressDialog.setMessage(getString(R.string.preparing_pdf))
            mProgressDialog.setCancelable(false)
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: String?): String {
            val files = ArrayList<String>()
            files.add(p0[0]!!)
            return generatePDFinHaru(mSP, files)
        }

        override fun onPostExecute(result: String?) {
            mProgressDialog.dismiss()
            if (!TextUtils.isEmpty(result)) {
                val file = File(result!!)
                if (file.exists()) {
                    shareFile(result, "application/pdf")
                    firebaseAnalytics.logEvent(EVENT_PDF_SUCCESS, Bundle())
                }
            }

            super.onPostExecute(result)
        }
    }

    fun launchHelp() {

    }

    inner class PDFMaker : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            // An empty list shows a toast instead of the progress dialog.
            if (mImagesForDoc.size == 0) {
                Toast.makeText(this@PDFMakerActivity, R.string.no_files, Toast.LENGTH_SHORT).show()
            } else {
                mProgressDialog.setMessage(getString(R.string.preparing_pdf))
                mProgressDialog.setCancelable(false)
                mProgressDialog.show()
            }
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): String {
            return generatePDFinHaru(mSP, mImagesForDoc)
        }

        override fun onPostExecute(result: String?) {
            mProgressDialog.dismiss()
            // An empty result gives no message; a path that does not exist shows an error toast.
            if (!TextUtils.isEmpty(result)) {
                mCreatedFile = result
                Utils.log("file : $result")
                if (File(mCreatedFile).exists()) {
                    firebaseAnalytics.logEvent(EVENT_PDF_SUCCESS, Bundle())
                    initPdfResult()
                } else {
                    Toast.makeText(this@PDFMakerActivity, getString(R.string.problem_pdf), Toast.LENGTH_SHORT).show()
                }


            }

            super.onPostExecute(result)
        }
    }

    /**
     * Binds a small native ad template, choosing which optional assets appear.
     */
    class UnifiedNativeAdViewHolderSmall(view: View) : RecyclerView.ViewHolder(view) {
        val adView: UnifiedNativeAdView
        private val background: LinearLayout
        private val primaryView: TextView
        private val secondaryView: TextView
        private val ratingBar: RatingBar
        private val callToActionView: Button
        private val iconView: ImageView

        init {
            adView = view.findViewById(R.id.native_ad_view)
            primaryView = adView.findViewById(R.id.primary)
            secondaryView = adView.findViewById(R.id.secondary)
            ratingBar = adView.findViewById(R.id.rating_bar)
            ratingBar.setEnabled(false)
            callToActionView = adView.findViewById(R.id.cta)
            iconView = adView.findViewById(R.id.icon)
            background = adView.findViewById(R.id.background)
        }

        lateinit var nativeAd: UnifiedNativeAd
        /**
         * Neither field is assigned in this class, so the media view is set to null and the body
         * text is never shown.
         */
        private var mediaView: MediaView? = null
        private var tertiaryView: TextView? = null

        fun loadNativeAd(nativeAd: UnifiedNativeAd) {
            this.nativeAd = nativeAd

            // Set other ad assets.
            adView.callToActionView = callToActionView
            adView.headlineView = primaryView
            adView.mediaView = mediaView
            secondaryView.visibility = View.VISIBLE

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            var secondaryText = ""
            val store = nativeAd.store
            val advertiser = nativeAd.advertiser
            val headline = nativeAd.headline
            val body = nativeAd.body
            val cta = nativeAd.callToAction
            val starRating = nativeAd.starRating
            val icon = nativeAd.icon
            // The secondary line shows the store when there is a store but no advertiser, else the
            // advertiser when present; if neither applies it is hidden.
            if (adHasOnlyStore(nativeAd)) {
                adView.storeView = secondaryView
                secondaryText = store
            } else if (!TextUtils.isEmpty(advertiser)) {
                adView.advertiserView = secondaryView
                secondaryText = advertiser
            }
            primaryView.text = headline
            callToActionView.text = cta

            // A rating of zero or less is treated as absent, and the bar is removed from the
            // layout.
            if (starRating != null && starRating > 0) {
                ratingBar.visibility = View.VISIBLE
                ratingBar.rating = starRating.toFloat()
                adView.starRatingView = ratingBar
            } else {
                ratingBar.visibility = View.GONE
            }

            if (TextUtils.isEmpty(secondaryText)) {
                secondaryView.visibility = View.GONE
            } else {
                secondaryView.text = secondaryText
                secondaryView.visibility = View.VISIBLE
            }
            if (icon != null) {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(icon.drawable)
            } else {
                iconView.visibility = View.GONE
            }

            if (tertiaryView != null) {
                tertiaryView!!.text = body
                adView.bodyView = tertiaryView
            }
            adView.setNativeAd(nativeAd)
        }

        /**
         * Returns `true` when the ad has a store but no advertiser.
         */
        private fun adHasOnlyStore(nativeAd: UnifiedNativeAd): Boolean {
            // Both values may be null, and TextUtils.isEmpty treats null as empty.
            val store: String? = nativeAd.store
            val advertiser: String? = nativeAd.advertiser
            return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)
        }

    }

    /**
     * Grid cell used by DragImageAdapter; it enlarges while being dragged and returns to normal
     * size when released.
     */
    class ImageHolderNew(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
        var mImageView: ImageView = itemView.findViewById(R.id.attachment_item)
        var mOptions: View = itemView.findViewById(R.id.options)
        var mRoot: View = itemView.findViewById(R.id.root)

        override fun onItemSelected() {
            mRoot.scaleX = 1.1f
            mRoot.scaleY = 1.1f
        }

        override fun onItemClear() {
            mRoot.scaleX = 1.0f
            mRoot.scaleY = 1.0f
        }
    }

    /**
     * Drives the three-column grid, starting drags on long press and keeping mImagesForDoc and the
     * stored order in step with each move.
     */
    inner class DragImageAdapter(dragStartListener: OnStartDragListener) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {
        private val mDragStartListener: OnStartDragListener = dragStartListener

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.doc_item_preview, null)
            return ImageHolderNew(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder1 = holder as ImageHolderNew
            val image = mImagesForDoc[position]
            // The tag holds the bind-time position; the options click below reads the holder's
            // current position instead.
            holder1.mOptions.tag = position
            Glide.with(this@PDFMakerActivity).load("file://$image").thumbnail(0.1f)
                    .signature(ObjectKey(File(image).lastModified()))
                    .into(holder1.mImageView)
            holder1.mImageView.setOnLongClickListener {
                mDragStartListener.onStartDrag(holder1)
                true
            }
            holder1.mOptions.setOnClickListener {
                // The holder's current position, not the bind-time one, since a drag moves items
                // without binding them again; the options menu then acts on mImageOptionPosition.
                mImageOptionPosition = holder1.adapterPosition
                showMenu(holder1.mOptions)
            }
        }

        override fun getItemCount(): Int {
            return mImagesForDoc.size
        }

        /**
         * Each move callback swaps the two entries in mImagesForDoc and queues a rewrite of the
         * stored order.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            notifyItemMoved(fromPosition, toPosition)
            Collections.swap(mImagesForDoc, fromPosition, toPosition)
            updateDocImages()
            return true
        }

        /**
         * Swipe dismissal is not handled, so items leave only through removeImageItem.
         */
        override fun onItemDismiss(position: Int) {
        }
    }

    companion object {
        /**
         * Event names logged to analytics, and the preferences file name that generateName uses
         * for its counter.
         */
        const val EVENT_CLICK = "CLICK"
        const val EVENT_GALLERY = "GALLERY"
        const val EVENT_GALLERY_FAIL = "GALLERY_FAIL"
        const val EVENT_HELP = "HELP"
        const val EVENT_IMAGE_FAIL = "IMAGE_FAIL"
        const val EVENT_NEXT_SCAN = "NEXT_SCAN"
        const val EVENT_PDF_FAIL = "PDF_FAIL"
        const val EVENT_PDF_SUCCESS = "PDF_SUCCESS"
        const val EVENT_RATE = "RATE_US"
        const val EVENT_ROTATION = "ROTATE"
        const val EVENT_SCAN_CLICK = "SCAN_CLICK"
        const val EVENT_SCAN_GALLERY = "SCAN_GALLERY"
        const val EVENT_SELECT_FULL = "SELECT_FULL"
        const val EVENT_SETTINGS = "SETTINGS"
        const val PREFS_FILE = "pdf_prefs"
    }


}
