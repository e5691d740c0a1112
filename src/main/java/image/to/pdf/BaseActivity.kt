/*
 * Serves as a shared base for the app's screens. It handles runtime permissions, copies picked or
 * captured images into app storage, opens and shares files through FileProvider, and shows error
 * dialogs through an inner DialogFragment. It also builds a PDF from image paths using libharu.
 * Banner ads run through AdMob first, with daily and click-based limits kept in SharedPreferences;
 * separate Facebook and MoPub banners, an in-house fallback view and AdMob/MoPub interstitials
 * share the same holder and preference file. mSP is set in onCreate and must exist before any ad,
 * counter or promo method runs. setAdHolder is what starts a banner load.
 */
package image.to.pdf

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.UUID

import org.libharu.PdfDocument
import org.libharu.PdfPage

/**
 * Open so that screens can override showError and setInhouseBannerHeight. All of its state lives
 * in the activity instance, so each subclass screen keeps its own ad views and flags.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * These are request codes for startActivityForResult; each value is distinct, so a result can
     * be matched to the call that started it. viewFile uses ACTIVITY_VIEW_FILES and shareFile uses
     * ACTIVITY_FILE_SHARE. The others are handed in by callers, for example to pickImage.
     */
    val ACTIVITY_PICK_IMAGE = 1
    val ACTIVITY_CAMERA_CLICK = 2
    val ACTIVITY_CREATE_DOCUMENT = 4
    val ACTIVITY_SCAN_CLICK = 3
    val ACTIVITY_SCAN_CROP = 5
    val ACTIVITY_SCAN_GALLERY_PICK = 6
    val ACTIVITY_SECOND_CROP = 7
    val ACTIVITY_FILE_SHARE = 8
    val ACTIVITY_EDIT_ADVANCED = 9
    val ACTIVITY_ADD_TEXT = 10
    val ACTIVITY_DS_EDITOR = 11
    val ACTIVITY_PAINT = 12
    val ACTIVITY_VIEW_FOLDER = 14
    val ACTIVITY_VIEW_DOCUMENT = 15
    val ACTIVITY_VIEW_FILES = 13
    val ACTIVITY_PDF_HISTORY = 16
    /**
     * These codes are passed as `which` to requestCameraPermission or requestWritePermission and
     * come back in the permission-result callback, so the caller can tell which request finished.
     */
    val PERMISSION_CAM_SCAN = 101
    val PERMISSION_CAM = 102
    val PERMISSION_WRITE_EXTERNAL = 103
    /**
     * Checked with isInitialized in onBannerFailed and onBannerLoaded, so banner events before a
     * listener is assigned are dropped silently.
     */
    lateinit var mBannerListener: BannerFailListener
    /**
     * Recorded by initMopubAndRequest and read by the SDK init listener, which loads a MoPub
     * banner only when it is 0.
     */
    var mMopubAdType = 0
    /**
     * Each banner view is created only when its network is tried, so lifecycle methods check
     * isInitialized before pausing, resuming or destroying it.
     */
    lateinit var mAdmobAdView: AdView
    lateinit var mFBAdView: com.facebook.ads.AdView
    lateinit var mMoPubView: MoPubView
    /**
     * The container that shows whichever banner or fallback loaded last; every load callback
     * clears it before adding its own view.
     */
    lateinit var mAdHolder: ViewGroup
    /**
     * Created by loadDummyAd and added to mAdHolder when a MoPub banner fails; its height is set
     * by setInhouseBannerHeight.
     */
    lateinit var mInHouseAd: View
    /**
     * Set when the configuration changes so that the AdMob reload it triggers is not counted
     * against the daily limit; onAdLoaded clears it again.
     */
    public var mConfigChange = false
    public var mForceRedirect = false
    /**
     * Holds the absolute path of the latest temp file from createImageFile, which is where the
     * camera is told to write the photo.
     */
    var mClickedFile = ""
    var mAttachedFile = ""
    /**
     * True from onPause or onDestroy until the next onResume; every showError overload skips
     * showing its dialog while it is set, which avoids committing a fragment transaction after
     * state is saved.
     */
    var mDestroyed = false

    /**
     * Replaced on each loadAdmobInterstitialBase call; isInterstitialLoaded and isInterLoading
     * check isInitialized before reading it.
     */
    public lateinit var mAdmobInter: InterstitialAd
    lateinit var mMoPubInter: MoPubInterstitial
    /**
     * These flags are set by the load callbacks and read by showInterstitialBase. The AdMob flag
     * is cleared only by a failed load, and the MoPub flag is never cleared here.
     */
    public var mMoPubInterstitialLoaded = false
    public var mAdMobInterstitialLoaded = false
    /**
     * Set by markAdTime whenever an interstitial is actually shown.
     */
    public var mAdShown = false
    /**
     * This one preference file backs the AdMob and Facebook daily counters, the last-click time,
     * the banner heights, interstitial timing and the promo and redirect fields.
     */
    lateinit var mSP: SharedPreferences

    interface BannerFailListener {
        fun onBannerFailed();
        fun onBannerLoaded();
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Assigned before super.onCreate, so the preferences are ready before any other setup
        // runs.
        mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE)

        super.onCreate(savedInstanceState)
    }

    /**
     * Setting mDestroyed here, and not only in onDestroy, blocks error dialogs while the screen is
     * paused. The AdMob banner is paused only if it was ever created.
     */
    override fun onPause() {
        mDestroyed = true
        if (::mAdmobAdView.isInitialized)
            mAdmobAdView.pause()
        super.onPause()
    }

    /**
     * Clears the flag so dialogs can be shown again, and resumes the AdMob banner if one exists.
     */
    override fun onResume() {
        mDestroyed = false
        if (::mAdmobAdView.isInitialized)
            mAdmobAdView.resume()
        super.onResume()
    }

    /**
     * Destroys every banner view that was created. The isInitialized guards matter because each
     * network's view exists only after that network was tried.
     */
    override fun onDestroy() {
        mDestroyed = true
        if (::mAdmobAdView.isInitialized) {
            mAdmobAdView.destroy()
        }
        if (::mFBAdView.isInitialized) {
            mFBAdView.destroy()
        }
        if (::mMoPubView.isInitialized) {
            mMoPubView.destroy()
        }
        super.onDestroy()
    }

    /**
     * A rotation changes the screen width, so the AdMob banner is reloaded with a new adaptive
     * size from getAdSize. mConfigChange keeps that reload from incrementing the daily count.
     * Nothing is reloaded if no AdMob banner was ever made.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        mConfigChange = true
        if (::mAdmobAdView.isInitialized) {
            loadAdmob()
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Returns true when the camera permission was missing and a request was sent; the answer then
     * arrives in the permission callback with request code `which`. Returns false when the
     * permission is already granted, meaning the camera can be used at once.
     */
    fun requestCameraPermission(which: Int): Boolean {
        var ret = false
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                which
            )

            ret = true
        }
        return ret
    }

    /**
     * Works the same as requestCameraPermission, but for WRITE_EXTERNAL_STORAGE: true means a
     * request is now pending, false means the permission is already held.
     */
    fun requestWritePermission(which: Int): Boolean {
        var ret = false
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                which
            )

            ret = true
        }
        return ret
    }

    /**
     * Opens the file in another app through a FileProvider content URI whose authority is the
     * package name. The path must sit under a location configured for that provider, or
     * getUriForFile throws IllegalArgumentException.
     */
    fun viewFile(file: String?) {
        val targetIntent = Intent(Intent.ACTION_VIEW)
        val uriForDoc = FileProvider.getUriForFile(this, packageName, File(file))
        // Without the read grant, the receiving app could not open the content URI.
        targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The MIME type comes from the provider's answer for this URI, so the chosen viewer
        // depends on the file's extension.
        targetIntent.setDataAndType(uriForDoc, contentResolver.getType(uriForDoc))

        try {
            startActivityForResult(targetIntent, ACTIVITY_VIEW_FILES)
            Utils.log("view fileName intent")
        } catch (e: ActivityNotFoundException) {
            // The same toast is shown whatever the file type, whenever no activity can handle
            // ACTION_VIEW for it.
            Toast.makeText(this@BaseActivity, "PDF viewer app not found!", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Asks for any image with multi-select allowed. The result is delivered with requestCode and
     * can be turned into local files with getPickedImage.
     */
    fun pickImage(requestCode: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Accepts both shapes of a picker result: clipData for several items, or data for one. Each
     * item is copied into storageFolder with saveFileFromUri. Only copies whose lowercased name
     * ends in jpg, jpeg, png, bmp, heic or gif are kept. Others are deleted and an invalid-file
     * dialog is shown. For example, picking "Scan.PNG" and "notes.pdf" returns one file and shows
     * one dialog. A null intent returns an empty list.
     */
    fun getPickedImage(data: Intent?, storageFolder: File): ArrayList<File> {
        val list = ArrayList<File>()

        // clipData is tried first, so when a picker fills both fields the multi-item path wins.
        if (data != null && null != data.clipData) {
            Utils.log("saving files 1")

            for (i in 0 until data.clipData!!.itemCount) {
                val fileUri = data.clipData!!.getItemAt(i).uri
                // A null result means that item's copy failed with an IOException; it is skipped
                // without an error dialog.
                val file = saveFileFromUri(fileUri!!, storageFolder)
                if (file != null) {
                    var name = file.name.toLowerCase()
                    if (TextUtils.isEmpty(name) || (!name.endsWith("jpg", true) && !name.endsWith(
                            "jpeg",
                            true
                        ) && !name.endsWith("png", true) && !name.endsWith(
                            "bmp",
                            true
                        ) && !name.endsWith("heic", true) && !name.endsWith("gif", true))
                    ) {
                        file.delete()
                        showError(getString(R.string.invalid_file), null)
                        // Rejecting one item does not end the loop, so the remaining picked items
                        // are still copied and checked.
                        continue;
                    }
                    list.add(file)
                }
            }
        } else if (data != null && data.data != null) {
            Utils.log("saving files 2")
            val uri = data.data
            // In the single-item path, one invalid file ends the call with an empty list.
            val file = saveFileFromUri(uri, storageFolder)
            if (file != null) {
                if (file.exists()) {
                    var name = file.name.toLowerCase()
                    if (!TextUtils.isEmpty(name) && (name.endsWith("jpg", true) || name.endsWith(
                            "jpeg",
                            true
                        ) || name.endsWith("png", true) || name.endsWith(
                            "bmp",
                            true
                        ) || name.endsWith("heic", true) || name.endsWith("gif", true))
                    ) {
                    } else {
                        file.delete()
                        showError(getString(R.string.invalid_file), null)
                        return list
                    }
                }
            }
            if (file != null)
                list.add(file)
        }
        return list

    }

    /**
     * Copies the content behind the URI into storageFolder and returns the new file, or null if an
     * IOException occurred. The name comes from queryName; taking File(...).name keeps only the
     * last path segment, so a display name cannot point outside the folder. "", "." and ".." fall
     * back to a random UUID name ending in .jpeg.
     */
    fun saveFileFromUri(uri: Uri?, storageFolder: File): File? {
        var outputFile: File? = null
        var fileName = File(queryName(contentResolver, uri)).name
        if (TextUtils.isEmpty(fileName) || fileName == "." || fileName == "..")
            fileName = UUID.randomUUID().toString() + ".jpeg"

        try {
            outputFile = File(storageFolder, fileName)
            // If the name is already taken, a random UUID is prefixed rather than overwriting: an
            // existing "IMG_1.jpg" makes the new file "<uuid>IMG_1.jpg".
            if (outputFile!!.exists()) {
                outputFile = File(storageFolder, UUID.randomUUID().toString() + fileName)
            }
            val contentResolver = contentResolver
            contentResolver.openInputStream(uri!!).use { stream ->
                FileOutputStream(outputFile).use { fos ->
                    val b = ByteArray(500)
                    // The content is copied in 500-byte chunks until read returns 0 or -1. On an
                    // I/O error the partial copy is deleted and null is returned.
                    var count = stream!!.read(b, 0, 500)
                    if (count > 0) {
                        do {
                            fos.write(b, 0, count)
                            count = stream!!.read(b, 0, 500)
                        } while (count > 0)
                    }
                }
            }

            // The size is logged in units of 1000 bytes using integer division, so a 2500-byte
            // file logs as 2 Kb.
            Utils.log("save fileName success : " + outputFile.absolutePath + " fileName size : " + outputFile.length() / 1000 + " Kb")
        } catch (e: IOException) {
            Utils.log("save file problem : " + e.message)
            // Deleting the partial copy keeps a truncated image from being left in the folder;
            // null then tells callers the copy failed.
            outputFile?.delete()
            outputFile = null
            e.printStackTrace()
        }

        return outputFile

    }


    /**
     * Always returns a capture intent. EXTRA_OUTPUT is attached only when a camera activity
     * resolves and the temp file could be created. In that case mClickedFile names the file the
     * camera will write to. Otherwise mClickedFile keeps its previous value.
     */
    fun getTakePictureIntent(
        storageDir: File
    ): Intent {
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {


            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                // createImageFile also stores the new path in mClickedFile, which is how the path
                // is known when the camera returns.
                photoFile = createImageFile(storageDir)
                Utils.log("path : " + photoFile?.absolutePath)
            } catch (ex: IOException) {
                Utils.log("exception : " + ex.message)
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from the same package-named FileProvider, not
                // a raw file path.
                val photoURI = FileProvider.getUriForFile(
                    this,
                    packageName,
                    photoFile
                )

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // Provide path to the new picture file to recorder activity.
            }
        }

        return takePictureIntent
    }

    /**
     * Returns the OpenableColumns.DISPLAY_NAME of the URI. Every exception is caught, including a
     * null URI or null cursor hitting the `!!` operators. Any empty outcome becomes "<uuid>.jpeg",
     * so the result is never empty.
     */
    fun queryName(resolver: ContentResolver, uri: Uri?): String {
        var returnVal = ""
        try {
            val returnCursor = resolver.query(uri!!, null, null, null, null)
            // Checking the column and row counts before moveToFirst means an empty cursor simply
            // leaves the name blank.
            if (returnCursor!!.columnCount > 0 && returnCursor!!.count > 0) {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1 && returnCursor.moveToFirst()) {
                    returnVal = returnCursor.getString(nameIndex)
                }
            }
            returnCursor!!.close()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (TextUtils.isEmpty(returnVal))
            returnVal = UUID.randomUUID().toString() + ".jpeg"
        return returnVal
    }

    /**
     * Produces a name like IMG_<yyyyMMdd_HHmmss>_<digits>.jpg. createTempFile adds the random
     * digits before the suffix, so two captures in the same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(storageDir: File): File {
        // Create an image fileName name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        mClickedFile = image.absolutePath
        return image
    }

    /**
     * Storing the holder starts a banner load right away, so this must be called after onCreate
     * has set mSP.
     */
    fun setAdHolder(view: ViewGroup) {
        mAdHolder = view
        if (mAdHolder != null) {
            loadAd()
        }
    }

    /**
     * Sizes the in-house fallback to match the AdMob banner height stored for the current
     * orientation (50 dp if none was stored), then converts it to pixels. loadDummyAd must already
     * have run. The view gets layout params only once it has been added to a parent, because it is
     * inflated with no parent.
     */
    open fun setInhouseBannerHeight() {

        val orientation = resources.configuration.orientation
        var height = 50
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = mSP.getInt("banner_height_portrait", 50)
        } else {
            height = mSP.getInt("banner_height_landscape", 50)
        }

        if (mInHouseAd != null) {
            val params = mInHouseAd.getLayoutParams()
            if (params != null) {
                // For example, a stored 50 dp on a 320 dpi screen becomes 100 px.
                params.height = convertDpToPixel(height.toFloat(), this)
                mInHouseAd.setLayoutParams(params)
            }
        }
    }

    /**
     * Only empties the holder; the ad views themselves stay alive until onDestroy destroys them.
     */
    fun removeAds() {
        if (::mAdHolder.isInitialized) {
            mAdHolder.removeAllViews()
        }
    }

    /**
     * Decides whether to request an AdMob banner. It is skipped for 30 minutes (1,800,000 ms)
     * after the last AdMob click or open, and also once today's count reaches
     * Constants.ADMOB_DAILY_LIMIT; both cases report failure to the listener. For example, a click
     * 10 minutes ago gives 600,000 ms, which is under the limit, so no request is made.
     */
    internal fun loadAd() {

        // Written only the first time, so it keeps the time of the earliest ad load.
        if (!mSP.contains("first_launch"))
            mSP.edit().putLong("first_launch", System.currentTimeMillis()).commit()
        var last_admob_click = mSP.getLong("lastClick", 0)
        if (System.currentTimeMillis() - last_admob_click > 1000 * 60 * 30) {
            val admobCount = getAdmobShowCount()
//             Load admob
            if (admobCount < Constants.ADMOB_DAILY_LIMIT) {
                Utils.log("loading admob in safe count, today count : $admobCount safe range : ${Constants.ADMOB_DAILY_LIMIT}")
                loadAdmob()
            } else {
                onBannerFailed()
            }
        } else {
            Utils.log("admob clicked recently")
            onBannerFailed()
        }

    }

    /**
     * Returns today's AdMob banner count. Days are compared by DAY_OF_YEAR; when the stored day
     * differs, both the day and a zero count are written and 0 is returned. Reading does not add
     * to the count.
     */
    fun getAdmobShowCount(): Int {
        val lastDay_admob = mSP.getInt("day", -1)
        val today_admob = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var admobCount = 0

        if (today_admob != lastDay_admob) {
            //                New day. Reset count
            mSP.edit().putInt("day", today_admob).commit()
            mSP.edit().putInt("adcount", 0).commit()
        } else {
            admobCount = mSP.getInt("adcount", 0)
        }
        return admobCount
    }

    /**
     * Adds one to today's AdMob count and returns the new value. On a new day the stored count
     * becomes 1. Otherwise a stored 2 becomes 3 and 3 is returned.
     */
    fun incrementAdmobCount(): Int {
        val lastDay_admob = mSP.getInt("day", -1)
        val today_admob = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var admobCount = 0

        if (today_admob != lastDay_admob) {
            //                New day. Reset count
            mSP.edit().putInt("day", today_admob).commit()
            mSP.edit().putInt("adcount", 1).commit()
            admobCount = 1
        } else {
            admobCount = mSP.getInt("adcount", 0)
            mSP.edit().putInt("adcount", ++admobCount).commit()
        }
        return admobCount
    }

    /**
     * Works like getAdmobShowCount, but uses its own fb_day and fb_adcount keys, so the two
     * networks' counts never mix.
     */
    fun getFBShowCount(): Int {
        val lastDay_fb = mSP.getInt("fb_day", -1)
        val today_fb = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var fbCount = 0

        if (today_fb != lastDay_fb) {
            //                New day. Reset count
            mSP.edit().putInt("fb_day", today_fb).commit()
            mSP.edit().putInt("fb_adcount", 0).commit()
        } else {
            fbCount = mSP.getInt("fb_adcount", 0)
        }
        return fbCount
    }

    /**
     * Increments the Facebook count with the same new-day reset as incrementAdmobCount; it is
     * called when a Facebook banner loads.
     */
    private fun incrementFBCount(): Int {
        val lastDay_fb = mSP.getInt("fb_day", -1)
        val today_fb = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var fbCount = 0

        if (today_fb != lastDay_fb) {
            //                New day. Reset count
            mSP.edit().putInt("fb_day", today_fb).commit()
            mSP.edit().putInt("fb_adcount", 1).commit()
            fbCount = 1
        } else {
            fbCount = mSP.getInt("fb_adcount", 0)
            mSP.edit().putInt("fb_adcount", ++fbCount).commit()
        }
        return fbCount
    }

    /**
     * Builds the AdMob banner with an adaptive size for the current width and sends the request.
     * The listener puts it into mAdHolder on load, counts it and tells the BannerFailListener.
     * Clicks and opens record lastClick, which pauses banners in loadAd.
     */
    internal fun loadAdmob() {
        Utils.log("loading admob")
        // A new AdView is created on each call, and the earlier one, if there was one, is destroyed.
        if (::mAdmobAdView.isInitialized)
            mAdmobAdView.destroy()
        mAdmobAdView = AdView(this)
        var adRequest = AdRequest.Builder()
            .build()
        mAdmobAdView.adUnitId = Constants.ADMOB_BANNER_ID
        val adSize = getAdSize()
        mAdmobAdView.setAdSize(adSize)
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The height is stored only the first time for each orientation, so
            // setInhouseBannerHeight keeps using the first measured value. For example, if the
            // adaptive size first reports 60 dp in portrait, portrait stays at 60 even if a later
            // size differs.
            if (!mSP.contains("banner_height_portrait")) {
                mSP.edit().putInt("banner_height_portrait", adSize.height).commit()
            }
        } else {
            if (!mSP.contains("banner_height_landscape")) {
                mSP.edit().putInt("banner_height_landscape", adSize.height).commit()
            }
        }
        mAdmobAdView.loadAd(adRequest)

        mAdmobAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Utils.log("Admob loaded...")
                // The holder is emptied first, so the AdMob view replaces whatever banner or
                // fallback was shown.
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.admob_ad_bg))
                    mAdHolder.addView(mAdmobAdView)
                }
                // A reload caused by rotation uses up the flag without incrementing, so one
                // visible banner is counted once per day-count cycle even if the device turns.
                if (mConfigChange) {
                    mConfigChange = false
                } else {
                    incrementAdmobCount()
                }
                onBannerLoaded()
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int) {

                // Code to be executed when an ad request fails.
                Utils.log("Admob ad failed : " + errorCode)
                // A failed request empties the holder and passes the failure to the listener,
                // which decides what to show instead.
                onBannerFailed()
                super.onAdFailedToLoad(errorCode)
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Utils.log("Admob clicked")
                // Storing the click time starts the 30-minute pause that loadAd checks.
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()

                super.onAdClicked()
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
                Utils.log("Admob opened")
                // Opening the ad also counts as a click for the pause, so whichever callback
                // fires, the timer is set.
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()

                super.onAdOpened()
            }
        }
    }


    /**
     * Does nothing unless a listener has been set; when one is set, mAdHolder must also be
     * initialized, because it is emptied before the listener is told.
     */
    fun onBannerFailed() {
        if (::mBannerListener.isInitialized) {
            mAdHolder.removeAllViews()
            mBannerListener.onBannerFailed()
        }
    }

    fun onBannerLoaded() {
        if (::mBannerListener.isInitialized) {
            mBannerListener.onBannerLoaded()
        }
    }

    /**
     * Turns the screen width in pixels into dp for the adaptive banner. For example, 1080 px at
     * density 2.625 gives 411 dp.
     */
    fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    /**
     * Loads a fixed 50 dp Facebook banner. If it fails, a MoPub banner is requested: directly if
     * the MoPub SDK is ready, otherwise after initializing it with type 0 so the init listener
     * loads it. A successful load is counted and replaces the holder's content.
     */
    internal fun loadFacebook() {
        Utils.log("loading FB banner...")
        mFBAdView = com.facebook.ads.AdView(
            this,
            Constants.FACEBOOK_BANNER_ID,
            com.facebook.ads.AdSize.BANNER_HEIGHT_50
        )

        mFBAdView.setAdListener(object : com.facebook.ads.AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                // Ad error callback
                Utils.log("FaceBook ad failed... requesting MoPub")
                // Initialization is asynchronous, so loadMopub runs straight away only when the
                // SDK already reports itself initialized.
                if (MoPub.isSdkInitialized()) {
                    loadMopub()
                } else {
                    initMopubAndRequest(0)
                }
            }

            override fun onAdLoaded(ad: Ad) {
                // Ad loaded callback
                Utils.log("FaceBook loaded...")
                incrementFBCount();
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.fb_ad_bg))
                    mAdHolder.addView(mFBAdView)
                }
            }

            override fun onAdClicked(ad: Ad) {

            }

            override fun onLoggingImpression(ad: Ad) {
            }
        })

        // Request an ad
        mFBAdView.loadAd()
    }

    /**
     * Creates a new MoPubView and requests a banner. On success it replaces the holder's content.
     * On failure the in-house view from loadDummyAd is shown instead, so that view must already
     * exist and must not be attached to another parent, or addView throws.
     */
    internal fun loadMopub() {
        mMoPubView = MoPubView(this)
        mMoPubView.setAdUnitId(Constants.MOPUB_BANNER_ID)
        mMoPubView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                Utils.log("MoPub loaded")
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.mopub_ad_bg))
                    mAdHolder.addView(mMoPubView)
                }
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                Utils.log("mopub banner failed : " + errorCode.toString() + " int code : " + errorCode.intCode)
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.addView(mInHouseAd)
                }
            }

            override fun onBannerClicked(banner: MoPubView) {}
            override fun onBannerExpanded(banner: MoPubView) {}
            override fun onBannerCollapsed(banner: MoPubView) {}
        }

        mMoPubView.loadAd()
    }


    /**
     * Opens a fixed store page; if no app can handle the link, the exception is only logged.
     */
    private fun launchInHouseAdApp() {
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.gs.stickit")
        )
        try {
            startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a loaded interstitial and returns true only if one was actually shown, recording that
     * with markAdTime. AdMob is preferred whenever its loaded flag is set; MoPub is tried only
     * when that flag is false.
     */
    public fun showInterstitialBase(): Boolean {
        var ret = false
        if (mAdMobInterstitialLoaded) {
            if (mAdmobInter.isLoaded()) {
                mAdmobInter.show();
                ret = true
                markAdTime()
            }
        } else if (mMoPubInterstitialLoaded) {
            if (mMoPubInter.isReady) {
                mMoPubInter.show();
                ret = true
                markAdTime()
            }
        }
        return ret;
    }

    /**
     * Keeps a per-day count of interstitials shown. The day of the last show is compared with
     * today. Because the default for last_ad_shown is the current time, the first call sees the
     * same day and writes 0 + 1 = 1. A show on a new day resets the count to 1. The timestamp is
     * then updated.
     */
    public fun markAdTime() {
        val lastAdTime = mSP.getLong("last_ad_shown", System.currentTimeMillis())
        val adCount = mSP.getInt("ad_count", 0)
        val today = Calendar.getInstance();
        val today_day = today.get(Calendar.DAY_OF_YEAR)
        val last = Calendar.getInstance();
        last.timeInMillis = lastAdTime
        var last_day = last.get(Calendar.DAY_OF_YEAR)
        if (last_day != today_day) {
            mSP.edit().putInt("ad_count", 1).commit()
        } else {
            mSP.edit().putInt("ad_count", adCount + 1).commit()
        }
        mSP.edit().putLong("last_ad_shown", System.currentTimeMillis()).commit()
        mAdShown = true
    }

    /**
     * Requires mMoPubInter to have been assigned before this is called. Only a successful load
     * sets the ready flag; a failure is logged and leaves the flag as it was.
     */
    private fun loadMoPubInterstitialBase() {
        Utils.log("loading MoPub interstitial...")
        mMoPubInter.interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {
                mMoPubInterstitialLoaded = true;
                Utils.log("mopub Inter loaded")
            }

            override fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode) {
                Utils.log("mopub Inter failed " + errorCode.toString() + " - " + errorCode.intCode)
            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {
            }

            override fun onInterstitialShown(interstitial: MoPubInterstitial) {

            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial) {

            }
        }
        mMoPubInter.load()
    }

    /**
     * Interstitials share the AdMob banner's daily count, so once banners reach the limit no
     * interstitial is requested. This method does not increment the count itself.
     */
    fun loadInterstitialBase() {
        var count = getAdmobShowCount()
        if (count < Constants.ADMOB_DAILY_LIMIT) {
            loadAdmobInterstitialBase();
            Utils.log("Started interstitial request....")
        } else {
            Utils.log("Not loading interstitial. Limit reached or IAP : $count")
        }
    }

    /**
     * Asks the SDK rather than the flag, so this turns false again once a loaded ad has been
     * shown. It is false when no interstitial was ever created.
     */
    fun isInterstitialLoaded(): Boolean {
        if (::mAdmobInter.isInitialized) {
            if (mAdmobInter.isLoaded())
                return true
        }
        return false
    }

    /**
     * Tells callers whether a request is still in flight, so they can avoid starting another one.
     */
    fun isInterLoading(): Boolean {
        if (::mAdmobInter.isInitialized) {
            if (mAdmobInter.isLoading)
                return true
        }
        return false
    }

    /**
     * Creates a new InterstitialAd on every call, so an earlier one that loaded but was not shown
     * is dropped. A click records lastClick, which also pauses banner loading for 30 minutes.
     */
    internal fun loadAdmobInterstitialBase() {

        mAdmobInter = InterstitialAd(this)
        mAdmobInter.adUnitId = Constants.ADMOB_INTERSTITIAL_ID

        val adRequest = AdRequest.Builder()
            .build()

        mAdmobInter.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                Utils.log("admob Inter failed ")
                MoPub.isSdkInitialized()
                mAdMobInterstitialLoaded = false;
                super.onAdFailedToLoad(errorCode)
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Utils.log("admob Inter loaded ")
                mAdMobInterstitialLoaded = true;
                super.onAdLoaded()
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Utils.log("admob Inter onAdClicked ")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
                Utils.log("admob Inter onAdOpened ")
                super.onAdOpened()
            }
        }
        mAdmobInter.loadAd(adRequest)
    }

    /**
     * Inflates the in-house banner with no parent so that it can be added to mAdHolder later;
     * tapping it opens the store page. Each call replaces the previously stored view.
     */
    fun loadDummyAd(): View {

        mInHouseAd = layoutInflater.inflate(R.layout.dummy_banner_ad, null)
        mInHouseAd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launchInHouseAdApp()
            }
        })
        return mInHouseAd
    }

    /**
     * Multiplies by densityDpi / 160 and truncates. For example, 50 dp at 420 dpi gives 131.25,
     * returned as 131.
     */
    fun convertDpToPixel(dp: Float, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val px = dp * (metrics.densityDpi / 160f)
        return px.toInt()
    }

    fun shareFile(file: String?, type: String) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = type
        var shareUri: Uri? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            shareUri = FileProvider.getUriForFile(
                this,
                packageName,
                File(file)
            )
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            shareUri = Uri.parse("file://$file")
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
        try {
            startActivityForResult(emailIntent, ACTIVITY_FILE_SHARE)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Records the requested ad type before initializing, because the init listener reads
     * mMopubAdType once initialization finishes. An ExceptionInInitializerError from the SDK is
     * swallowed, which leaves no banner loaded.
     */
    internal fun initMopubAndRequest(adType: Int) {

        try {
            mMopubAdType = adType

            var configuration = SdkConfiguration.Builder(Constants.MOPUB_BANNER_ID)
                .withLogLevel(MoPubLog.LogLevel.NONE)
                .withLegitimateInterestAllowed(false)
                .build();
            MoPub.initializeSdk(this, configuration, initSdkListener());
        } catch (e: ExceptionInInitializerError) {
        }
    }

    /**
     * Only type 0 is acted on: a banner load once the SDK is ready. Other types finish
     * initialization with no request.
     */
    private fun initSdkListener(): SdkInitializationListener {
        return object : SdkInitializationListener {
            override fun onInitializationFinished() {
                if (mMopubAdType == 0) {
                    loadMopub()
                }
            }
        }
    }

    /**
     * Shows a message with an OK button and cancelling allowed. Like every overload, it does
     * nothing while mDestroyed is set, so the message is dropped rather than queued.
     */
    open fun showError(message: String?, clickListener: DialogInterface.OnClickListener?) {
        showError(message, clickListener, true)
    }

    /**
     * All overloads work the same way: they fill the ErrorDialog's fields before show, and pass
     * the activity as a WeakReference so the fragment does not keep a finished activity alive.
     */
    open fun showError(
        message: String?,
        clickListener: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mActivity = WeakReference<BaseActivity>(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mCancelable = cancelable
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager, "")
    }

    /**
     * The only overload that sets mIcon. Passing -1 removes the icon; the other overloads keep the
     * default alert icon.
     */
    open fun showError(
        title: String?,
        message: String?,
        pos: String?,
        clickListener: DialogInterface.OnClickListener?,
        neg: String?,
        negClickListener: DialogInterface.OnClickListener?,
        cancelable: Boolean,
        icon: Int
    ) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mTitle = title
        errorDialog.mActivity = WeakReference<BaseActivity>(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mPosText = pos
        errorDialog.mNegText = neg
        errorDialog.mNegClickListener = negClickListener
        errorDialog.mCancelable = cancelable
        errorDialog.mIcon = icon
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager, "")
    }

    /**
     * Lets callers react to cancel and dismiss through the forwarding in ErrorDialog's onCancel
     * and onDismiss.
     */
    open fun showError(
        message: String?,
        clickListener: DialogInterface.OnClickListener?,
        cancelListener: DialogInterface.OnCancelListener?,
        dismissListener: DialogInterface.OnDismissListener?,
        cancelable: Boolean
    ) {
        val errorDialog = ErrorDialog()
        errorDialog.mCancelable = cancelable
        errorDialog.mOnCancelListener = cancelListener
        errorDialog.mOnDismissListener = dismissListener
        errorDialog.mMessage = message
        errorDialog.mActivity = WeakReference<BaseActivity>(this)
        errorDialog.mClickListener = clickListener
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager, "")
    }

    /**
     * Offers title, two buttons and cancelability, with the default alert icon.
     */
    open fun showError(title: String?, message: String?, pos: String?, clickListener: DialogInterface.OnClickListener?, neg: String?, negClickListener: DialogInterface.OnClickListener?, cancelable: Boolean) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mTitle = title
        errorDialog.mActivity = WeakReference<BaseActivity>(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mPosText = pos
        errorDialog.mNegText = neg
        errorDialog.mNegClickListener = negClickListener
        errorDialog.mCancelable = cancelable
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager, "")
    }

    /**
     * The same as the previous overload, but mCancelable keeps its default of true.
     */
    open fun showError(title: String?, message: String?, pos: String?, clickListener: DialogInterface.OnClickListener?, neg: String?, negClickListener: DialogInterface.OnClickListener?) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mTitle = title
        errorDialog.mActivity = WeakReference<BaseActivity>(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mPosText = pos
        errorDialog.mNegText = neg
        errorDialog.mNegClickListener = negClickListener
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager, "")
    }

    /**
     * Allows custom positive-button text; an empty text falls back to the platform's OK label when
     * the dialog is built.
     */
    open fun showError(message: String?, pos: String?, clickListener: DialogInterface.OnClickListener?) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mPosText = pos
        errorDialog.mActivity = WeakReference<BaseActivity>(this)
        errorDialog.mClickListener = clickListener
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager, "")
    }

    /**
     * Gets its settings as plain fields set before show, not through an arguments Bundle. If the
     * framework recreates the fragment, these fields return with their defaults and mActivity is
     * null, so onCreateDialog falls back to the base class's plain Dialog.
     */
    class ErrorDialog : DialogFragment() {
        var mTitle: String? = null
        var mPosText: String? = null
        var mNegText: String? = null
        var mMessage: String? = null
        var mNegClickListener: DialogInterface.OnClickListener? = null
        var mClickListener: DialogInterface.OnClickListener? = null
        var mOnCancelListener: DialogInterface.OnCancelListener? = null
        var mOnDismissListener: DialogInterface.OnDismissListener? = null
        var mActivity: WeakReference<BaseActivity>? = null
        var mCancelable = true;
        var mIcon = android.R.drawable.ic_dialog_alert;

        /**
         * Builds the alert only while the referenced activity still exists. Title, negative button
         * and icon are added only when set; the positive button always appears.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (mActivity != null) {
                val errorActivity = mActivity!!.get()

                errorActivity?.let {
                    if (TextUtils.isEmpty(mPosText))
                        mPosText = getString(android.R.string.ok)

                    val builder = MaterialAlertDialogBuilder(it)
                    builder
                        .setMessage(mMessage)
                        .setPositiveButton(mPosText, mClickListener)
                        .setCancelable(mCancelable)

                    // -1 serves as the "no icon" value; any other value is treated as a drawable
                    // resource.
                    if (mIcon != -1)
                        builder.setIcon(mIcon)

                    if (!TextUtils.isEmpty(mTitle)) {
                        builder.setTitle(mTitle)
                    }

                    if (!TextUtils.isEmpty(mNegText)) {
                        builder.setNegativeButton(mNegText, mNegClickListener)
                    }
                    return builder.create()
                }
            }

            return super.onCreateDialog(savedInstanceState)
        }

        override fun onDismiss(dialog: DialogInterface) {
            // The caller's listener runs before the fragment's own dismissal handling.
            mOnDismissListener?.onDismiss(dialog)
            super.onDismiss(dialog)
        }

        override fun onCancel(dialog: DialogInterface) {
            // Lets a caller act when the user backs out of the dialog, separately from pressing a
            // button.
            mOnCancelListener?.onCancel(dialog)
            super.onCancel(dialog)
        }
    }

    /**
     * Writes one A4 portrait page per path, in list order, to <external
     * files>/files/file_<millis>.pdf and returns that path. It returns "" only when the list is
     * empty. Each image is centered inside a margin of 110 points in total (none if page_margin is
     * false). An image that fits is drawn at its pixel size in points; a larger one is scaled down
     * with its aspect ratio kept.
     */
    fun generatePDFinHaru(sp: SharedPreferences, filesToConvert: ArrayList<String>): String {
        Utils.log("generating pdf...")

        var outputFile = ""
        if (filesToConvert.size > 0) {
            outputFile = this.getExternalFilesDir("files")?.absolutePath + "/" + "file_" + System.currentTimeMillis() + ".pdf"
            var pageMargin = 110;

            if (!sp.getBoolean("page_margin", true))
                pageMargin = 0;

            // Page numbers read like "3 / 5" and are on by default.
            val displayPageNumbers = sp.getBoolean("page_numbers", true);

            val document = PdfDocument.createPdf()
            if (document != null) {
                // 15 enables all compression filters
                document.setCompressionMode(15)
                for (index in 0 until filesToConvert.size) {
                    val page = document.addPage()
                    page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT)

                    if (displayPageNumbers) {
                        page.setFontSize(15f)
                        page.beginText()
                        var pageNumber =
                            "${index + 1} / ${filesToConvert.size}"
                        // PDF coordinates start at the bottom left, so this box sits near the
                        // bottom edge; its left edge is placed so the text ends 10 points before
                        // the page's right edge.
                        page.textRect(
                            page.width - page.getTextWidth(pageNumber) - 10,
                            30f,
                            page.width, 20f,
                            pageNumber,
                            PdfPage.TextAlign.LEFT
                        )
                        page.endText()
                    }

                    val fileName = filesToConvert[index]

                    var options = BitmapFactory.Options()
                    // A bounds-only decode reads the pixel size without allocating the bitmap,
                    // which is needed to choose between the two paths below.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(fileName, options)
                    var mime = Utils.getMimeType(fileName)?.toLowerCase()
                    // Only a MIME type containing "png" is embedded as PNG; anything else,
                    // including an unknown type, is re-encoded as JPEG at quality 100.
                    if (TextUtils.isEmpty(mime))
                        mime = "jpeg"

                    // A4 is about 595 x 842 points, so the default margin leaves a box of about
                    // 485 x 731.
                    val maxWidth = (page.width - pageMargin).toInt()
                    val maxHeight = (page.height - pageMargin).toInt()
                    var bmp: Bitmap?
                    var w: Int
                    var h: Int
                    // For example, a 400 x 300 image fits and is drawn as a 400 x 300 point box.
                    if (options.outWidth <= maxWidth && options.outHeight <= maxHeight) {
                        Utils.log("Bitmap within size for PDF.");
                        bmp = BitmapFactory.decodeFile(fileName)
                        w = options.outWidth
                        h = options.outHeight
                    } else {
                        Utils.log("Bitmap too big for PDF. Needs to be reiszed")
                        // The first scaled bitmap is made only to learn the fitted size. For
                        // example, 4000 x 3000 into 485 x 731 decodes at sample 8 to 500 x 375,
                        // then scales by 0.97 to 485 x 363, so w = 485 and h = 363. The second
                        // pass decodes at sample 4 to 1000 x 750, then scales to 970 x 727, which
                        // is drawn into the 485 x 363 box.
                        bmp = createScaledBitmap(fileName, maxWidth, maxHeight)
                        if (bmp != null) {
                            w = bmp.width
                            h = bmp.height
                            bmp.recycle()
                            // decode at twice the page area so the image stays sharp when drawn at w x h
                            bmp = createScaledBitmap(fileName, maxWidth * 2, maxHeight * 2)
                        } else {
                            // If scaling failed, bmp is null, so the page is still added but holds
                            // only its page number.
                            w = maxWidth
                            h = maxHeight
                        }
                    }
                    if (bmp != null) {
                        // A recycled bitmap cannot be compressed, so it is decoded again from the
                        // file at full size.
                        if (bmp.isRecycled) {
                            bmp = BitmapFactory.decodeFile(fileName)
                        }
                        val baos = ByteArrayOutputStream()
                        Utils.log("mime : $mime")
                        if (mime != null) {
                            if (mime.contains("png", false) && bmp != null) {
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                                val byteArray = baos.toByteArray()
                                // Centering uses half the leftover space: (595 - 485) / 2 is about
                                // 55 points on each side in the example above.
                                page.drawPngImage(
                                    byteArray,
                                    (page.width - w) / 2f,
                                    (page.height - h) / 2f,
                                    w.toFloat(),
                                    h.toFloat()
                                )
                            } else if (bmp != null) {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                                val byteArray = baos.toByteArray()
                                page.drawJpegImage(
                                    byteArray,
                                    (page.width - w) / 2f,
                                    (page.height - h) / 2f,
                                    w.toFloat(),
                                    h.toFloat()
                                )
                            }
                        }
                    } else {
                        Utils.log("Bitmap is null")
                    }
                }
                // The whole document is written only after every page is built; closing it
                // afterwards releases the native document.
                document.saveToFile(outputFile)
                document.close()
                Utils.log("pdf file -> $outputFile")
            }
        }
        return outputFile;
    }


    /**
     * Returns a bitmap scaled to fit dstWidth x dstHeight with its aspect ratio kept, or null on
     * an IOException. The file is opened twice, first to read its size and then to decode it
     * subsampled. The subsampled bitmap is then scaled up or down to the exact fitted size.
     */
    fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        try {
            Log.d("ImageEdit", " path: $pathOfInputImage" + "w: " + dstWidth + " h: " + dstHeight)
            val stream = FileInputStream(pathOfInputImage)

            // Read the source dimensions first, then decode with a sample size
            // and scale the result to fit the destination size
            var options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(stream, null, options)
            stream.close()
            val srcWidth = options.outWidth
            val srcHeight = options.outHeight

            val stream2 = FileInputStream(pathOfInputImage)
            options = BitmapFactory.Options()
            // Integer division sets the sample size. The decoder rounds it down to a power of two
            // and treats 0 or 1 as no subsampling: 4000/970 = 4 and 3000/1462 = 2 give 4, while an
            // image smaller than the target gives 0 and is decoded at full size.
            options.inSampleSize = Math.max(srcWidth / dstWidth, srcHeight / dstHeight)
            val src = BitmapFactory.decodeStream(stream2, null, options)
            stream2.close()
            val matrix = Matrix()
            // ScaleToFit.CENTER applies a single factor to both axes, the smaller of the two
            // ratios, so the result fits inside the destination without distortion.
            matrix.setRectToRect(
                RectF(
                    0f,
                    0f,
                    src!!.width.toFloat(),
                    src.height.toFloat()
                ),
                RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
            // Entries 0 and 4 of the matrix values are the x and y scale factors, which are equal
            // here because CENTER keeps the aspect ratio.
            val values = FloatArray(9)
            matrix.getValues(values)
            // resize bitmap
            val scaled = Bitmap.createScaledBitmap(
                src,
                (src.width * values[0]).toInt(),
                (src.height * values[4]).toInt(), true
            )
            // At the target size already, the decoded bitmap is itself the result and is kept.
            if (scaled != src && !src.isRecycled) {
                src.recycle()
            }
            return scaled
        } catch (e: IOException) {
            return null
        }
    }


    /**
     * Shows a dialog whose download button opens the URI stored under "targetApp"; cancel has no
     * listener and only closes the dialog.
     */
    fun forceRedirect() {
        showError(getString(R.string.redirect_title), getString(R.string.redirect_message), getString(R.string.download), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("targetApp", "")))
                startActivity(intent)
            }
        }, getString(R.string.cancel), null)
    }

    /**
     * Shows a cross-promo dialog unless the package stored in "promo_package" is installed;
     * getPackageInfo throwing is taken to mean it is absent, and an empty name also counts as
     * absent. Title, image URL and store link come from preferences. The image is loaded at a size
     * of 512, centered inside. Both the image and the positive button open "androidappurl".
     */
    fun showPromo() {
        val promopkg = mSP.getString("promo_package", "");
        var installed = false;
        try {
            if (promopkg != null && !TextUtils.isEmpty(promopkg)) {
                packageManager.getPackageInfo(promopkg, PackageManager.GET_ACTIVITIES);
                installed = true;
            }
        } catch (e: java.lang.Exception) {
            installed = false;
        }
        if (!installed) {
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(mSP.getString("title", ""));
            val promoView = layoutInflater.inflate(R.layout.cross_promo, null);
            val promoImage = promoView.findViewById<ImageView>(R.id.image)
            // Declared before the click listener so a tap on the image can dismiss the dialog once
            // show assigns it; before that the null-safe call does nothing.
            var dlg: AlertDialog? = null;
            promoImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", "")))
                    startActivity(intent)
                    dlg?.dismiss();
                }
            })

            Utils.log("pic url ${mSP.getString("picurl", "")}")
            Glide.with(this)
                .load(mSP.getString("picurl", ""))
                .override(512)
                .centerInside()
                .into(promoImage)
            builder.setView(promoView)
            builder.setPositiveButton(R.string.visit_app, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, which: Int) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", "")))
                    startActivity(intent)
                }
            })
            builder.setNegativeButton(R.string.close, null)
            dlg = builder.show();
            // Touching outside does not close it; the close button or back are the ways out.
            dlg?.setCanceledOnTouchOutside(false);
        } else {
            Utils.log("promo app installed")
        }

    }

    fun saveMultipleFiles() {

    }

    /**
     * Throttles a POST to Constants.TITLE_DATA_URL to once every 12 hours (43,200,000 ms), based
     * on "lastfetch_info". With no stored value the time is 0, so the first run always enqueues
     * the request. Volley runs the request on its own threads, so doInBackground returns 0 right
     * after enqueueing.
     */
    inner class RedirectInfoFetch : AsyncTask<Int, Int, Int>() {
        val activity = this@BaseActivity

        override fun doInBackground(vararg param: Int?): Int {

            var lastFetch = mSP.getLong("lastfetch_info", 0)
            if (System.currentTimeMillis() - lastFetch > 1000 * 60 * 60 * 12) {

                // Each run that passes the throttle builds a new request queue.
                val queue = Volley.newRequestQueue(this@BaseActivity)
                val url = Constants.TITLE_DATA_URL
                queue.add(RedirectRequest(this, url, Request.Method.POST, url, RedirectResponseListener(this), RedirectErrorListener))
            }
            return 0
        }

        override fun onPostExecute(result: Int) {
            super.onPostExecute(result)
        }
    }

    /**
     * Receives the request code together with the source and output files, so the receiver can
     * tell which request produced which result.
     */
    interface ResizeListener {
        fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File)
    }
}
