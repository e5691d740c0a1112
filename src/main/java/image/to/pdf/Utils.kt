/*
 * Provides static helpers for an image-to-PDF flow: copying and moving files, formatting byte
 * counts, sizing grid columns, shrinking large photos and building an A4 PDF with libharu.
 * generatePDFinHaru reads margin and page-number settings from SharedPreferences and makes one
 * portrait page per image path. Each image is either decoded at its own size or fitted to the page
 * through createScaledBitmap, then re-encoded as PNG or JPEG according to getMimeType and drawn
 * centred. resizeImage runs Compressor on files over 1,500,000 bytes and puts the result back over
 * the original through moveFile, which is copyFile followed by a delete. The two log overloads
 * print only while LOG_ENABLED is true, whereas clog prints unconditionally.
 */
package image.to.pdf

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import id.zelory.compressor.Compressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.text.DecimalFormat
import java.util.ArrayList
import org.libharu.PdfDocument
import org.libharu.PdfPage

class Utils {
    companion object{

        /**
         * Gate for both log overloads; while false they print nothing, so debug output costs only
         * the string building at each call site.
         */
        var LOG_ENABLED = false
        @JvmField var DOC_INDICATOR = ".files"
        @JvmField var PREFS_FILE_NAME = "expenses"
        @JvmField var PREFS_RATING_REMINDER = "rating_reminder"
        @JvmField var PREFS_DROPBOX_REMINDER = "dropbox_reminder"
        @JvmField var PREFS_PERMISSION_REMINDER = "permission_reminder"
        @JvmField var PREFS_INSTALL = "install_date"
        @JvmField var PREFS_FIRST_LAUNCH = "first_launch"

        fun log(tag:String, message:String){
            if (LOG_ENABLED)
                Log.d(tag ,message)
        }

        /**
         * Uses the fixed tag "ip", the same tag clog writes under, so both can be filtered
         * together.
         */
        fun log(message:String){
            log("ip", message)
        }

        /**
         * Ignores LOG_ENABLED, for messages that must appear even when ordinary logging is off.
         */
        fun clog(message:String){
            Log.d("ip" ,message)
        }

        /**
         * Overwrites dest (append is false) in 512-byte chunks; use closes both streams even when
         * a read or write throws, and a missing src raises FileNotFoundException, an IOException.
         */
        @Throws(IOException::class)
        fun copyFile(src:String , dest:String){
            val buffer = ByteArray(512)
            FileInputStream(src).use { fis ->
                FileOutputStream(dest,false).use { fos ->
                    var byteread = fis.read(buffer, 0, buffer.size )
                    while (byteread > 0 ){
                        fos.write(buffer,0,byteread)
                        byteread = fis.read(buffer, 0, buffer.size)
                    }
                }
            }
        }

        /**
         * Picks the unit from floor(log base 1024 of size), e.g. 1536 gives
         * log10(1536)/log10(1024) ≈ 1.06, so group 1 and 1536/1024 formats as "1.5 KB"; zero or
         * negative sizes return a bare "0" with no unit.
         */
        fun getFileSize( size:Long):String{
            if(size <= 0)
                return "0";

            val units = arrayOf("B", "KB", "MB", "GB", "TB");
            val digitGroups = (Math.log10(size.toDouble())/ Math.log10(1024.0)).toInt()

            var df = DecimalFormat("#,##0.#");

            return df.format(size/ Math.pow(1024.0, digitGroups.toDouble()))+" "+units[digitGroups]
        }


        /**
         * Inserts the bitmap into the shared MediaStore images collection under the title "Title"
         * and returns the content URI string that insertImage reports, parsed into a Uri.
         */
        fun getUri(context: Context, bitmap: Bitmap):Uri {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            val path = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "Title", null)
            return Uri.parse(path)
        }

        /**
         * Decodes the whole image behind the URI at full resolution, so large photos cost their
         * full pixel memory.
         */
        @Throws(IOException::class)
        fun getBitmap(context: Context, uri: Uri?): Bitmap {
            return MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }

        /**
         * Truncates screen width in pixels divided by the item width and never returns fewer than
         * one column, e.g. 1080 px with width 400 gives 2.
         */
        fun calculateColumnCount(context: Context, width:Int): Int{
            val r:Resources = context.resources
            var count:Int = (r.displayMetrics.widthPixels.toFloat() / width).toInt()
            return if (count == 0) 1 else count
        }

        /**
         * Splits the full screen width evenly among as many columns of at least minWidth as fit,
         * keeping one column when minWidth exceeds the screen.
         */
        fun calculateItemsWidth(context: Context, minWidth:Int): Float{
            val r:Resources = context.resources
            var displayMetrics = r.displayMetrics
            var no:Int = (displayMetrics.widthPixels.toFloat() / minWidth).toInt()
            if(no == 0)
                no = 1;

            val space = (no + 1) * 0
            log("no. "+no +" minwidth : "+minWidth +" dpw")

            // Screen width divided by the column count. For example, 1000 px with minWidth 300
            // gives 3 columns of 333.33.
            return (displayMetrics.widthPixels - space).toFloat() / no.toFloat();

        }

        /**
         * Scales by densityDpi over 160, the baseline density, so 10 dp on a 480 dpi screen
         * becomes 30 px.
         */
        fun convertDpToPixel(dp:Float , context:Context):Float{
            val r:Resources = context.resources
            val px = dp * (r.displayMetrics.densityDpi.toFloat()/160)
            return px
        }

        /**
         * Returns the same File object in every case; its contents are replaced only when the file
         * exists, exceeds the size threshold and compression succeeds.
         */
        fun resizeImage(context: Context, srcFile:File): File{
            if(srcFile.exists()){

                val fileSize = srcFile.length()

                log(srcFile.absolutePath + " file size " + srcFile.length())

                if(fileSize > 1500000L) {

                    // Get the source image's dimensions
                    val options = android.graphics.BitmapFactory.Options()
                    // Bounds-only decode reads the dimensions for the log line without allocating
                    // pixels.
                    options.inJustDecodeBounds = true

                    android.graphics.BitmapFactory.decodeFile(srcFile.absolutePath, options)

                    var sampleInfo = "Initial size : Height : " + options.outHeight + " Width: " + options.outWidth + " Size : " + getFileSize(srcFile.length())
                    log(sampleInfo)

                    // Output is JPEG capped at 3000 by 3000 into a separate file, which then
                    // replaces the source under the source's name, so a ".png" file may afterwards
                    // hold JPEG data while getMimeType still judges it by that name.
                    var compressor = Compressor(context)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setMaxHeight(3000)
                            .setMaxWidth(3000)

                    try {
                        var file = compressor.compressToFile(srcFile)

                        val afterresizeoptions = android.graphics.BitmapFactory.Options()
                        afterresizeoptions.inJustDecodeBounds = true

                        android.graphics.BitmapFactory.decodeFile(file.absolutePath, afterresizeoptions)

                        sampleInfo = "AfterResize size : Height : " + afterresizeoptions.outHeight + " Width: " + afterresizeoptions.outWidth + " Size : " + Utils.getFileSize(file.length())
                        log(sampleInfo)

                        log(srcFile.name + " compressed size " + file.length())

                        moveFile(file, srcFile)



                    } catch (e :Exception) {
                        log(srcFile.name + " error compressing file : " + e.message)
                        e.printStackTrace()
                    }
                }
                else{
                    log("not compressing the file")
                }
            }

            return srcFile
        }


        /**
         * Copy-then-delete works even across directories; if src is missing nothing happens and
         * newPath is left untouched.
         */
        fun moveFile(src:File, newPath:File){
            if(src.exists()){
                if(newPath.exists())
                    newPath.delete()

                copyFile(src.absolutePath, newPath.absolutePath)
                src.delete()
            }
        }

        /**
         * Returns the saved PDF path, or an empty string when the list is empty or createPdf
         * yields null; the millisecond timestamp keeps successive file names distinct.
         */
        fun generatePDFinHaru(context: Context, mSP: SharedPreferences, filesToConvert: ArrayList<String>): String {
            var pdffilename = ""
            log("generating pdf...")

            if (filesToConvert.size > 0) {

                pdffilename = context.getExternalFilesDir("files")?.absolutePath + "/" + "file_" + System.currentTimeMillis()
                pdffilename = pdffilename + ".pdf"
                // The 110 is subtracted once from each page dimension, so a centred image keeps 55
                // on each side; setting "page_margin" to false lets images fill the page.
                var margin = 110
                if (!mSP.getBoolean("page_margin", true)) {
                    margin = 0
                }

                val isPageNumEnable = mSP.getBoolean("page_numbers", true)

                // create a new document
                var document = PdfDocument.createPdf()

                if (document != null) {

                    // compress text, images and metadata
                    document.setCompressionMode(15)


                    (0..(filesToConvert.size - 1)).forEach { i ->
                        // create a new page with A4 size
                        var page = document.addPage()

                        page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT)

                        // set page number
                        if (isPageNumEnable) {
                            page.setFontSize(15f)
                            page.beginText()
                            // Builds labels such as "3 / 10" from the zero-based index.
                            var page_number = "" + ((i + 1)) + " / " + filesToConvert.size
                            var textLen = page.getTextWidth(page_number)
                            // libharu measures from the bottom-left corner, so the label lands
                            // near the bottom right, with its right side 10 from the page edge.
                            page.textRect(page.width - textLen - 10, 30f, page.width, 20f, page_number, PdfPage.TextAlign.LEFT)
                            page.endText()
                        }


                        // draw a file to canvas
                        val imgFile = filesToConvert[i]
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(imgFile, options)

                        // The type comes from the file name only; an unknown one becomes "jpeg",
                        // which the drawing step below handles as JPEG.
                        var mimeType = getMimeType(imgFile)
                        mimeType = mimeType?.toLowerCase()
                        if (TextUtils.isEmpty(mimeType)) {
                            mimeType = "jpeg"
                        }
                        var newbit: Bitmap? = null

                        // Available box for the image, about 485 by 731 on A4 with the default
                        // margin.
                        var newWidth = (page.width - margin).toInt()
                        var newHeight = (page.height - margin).toInt()

                        // Images that already fit are drawn at their pixel size taken as page
                        // units, without any upscaling.
                        if (options.outWidth <= newWidth && options.outHeight <= newHeight) {
                            log("Bitmap within size for PDF.")
                            newbit = BitmapFactory.decodeFile(imgFile)
                            newWidth = options.outWidth
                            newHeight = options.outHeight
                        } else {
                            log("Bitmap too big for PDF. Needs to be reiszed")

                            newbit = Utils.createScaledBitmap(imgFile, newWidth, newHeight)

                            // draw with the fitted size, but embed a bitmap decoded at twice that size
                            if (newbit != null) {
                                val width = newbit.width
                                val height = newbit.height
                                newbit.recycle()
                                // Traced with the default margin: a 4000x3000 photo first fits as
                                // 485x363, then is decoded to fit 970x1462, giving 970x727, which
                                // is embedded but drawn into the 485x363 box at about twice the
                                // pixel density.
                                newbit = Utils.createScaledBitmap(imgFile, newWidth * 2, newHeight * 2)
                                newWidth = width
                                newHeight = height
                            }

                        }

                        if (newbit != null) {
                            if (newbit.isRecycled)
                                newbit = BitmapFactory.decodeFile(imgFile)

                            val byteArrayOutputStream = ByteArrayOutputStream()

                            log("mime : " + mimeType)
                            if (mimeType != null) {
                                // Only a type containing "png" keeps PNG; everything else is
                                // re-encoded as JPEG at quality 100.
                                if (mimeType.contains("png") && newbit != null) {
                                    newbit.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                                    val byteArray = byteArrayOutputStream.toByteArray()

                                    // Centring uses half the leftover space on each axis, e.g.
                                    // (595 - 485) / 2 ≈ 55 horizontally.
                                    page.drawPngImage(byteArray, (page.width - newWidth) / 2, (page.height - newHeight) / 2
                                            , newWidth.toFloat(), newHeight.toFloat())
                                } else if (newbit != null) {
                                    newbit.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                                    val byteArray = byteArrayOutputStream.toByteArray()

                                    page.drawJpegImage(byteArray, (page.width - newWidth) / 2, (page.height - newHeight) / 2
                                            , newWidth.toFloat(), newHeight.toFloat())
                                }
                            }


                        } else {
                            log("Bitmap is null")
                        }
                    }

                    // save document
                    document.saveToFile(pdffilename)

                    // close
                    document.close()


                    log("pdf file -> " + pdffilename)
                }

            }

            return pdffilename
        }

        /**
         * Decodes in two passes, bounds first and then a subsampled decode, then applies one
         * uniform scale that fits the bitmap inside dstWidth by dstHeight while keeping its aspect
         * ratio.
         */
        fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
            var output: Bitmap? = null

            try {
                Log.d("ImageEdit", " path: " + pathOfInputImage + "w: " + dstWidth + " h: " + dstHeight);

                var inputStream: InputStream = FileInputStream(pathOfInputImage)

                val options: BitmapFactory.Options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()

                val srcWidth: Int = options.outWidth
                val srcHeight: Int = options.outHeight

                inputStream = FileInputStream(pathOfInputImage)

                val options2: BitmapFactory.Options = BitmapFactory.Options()
                // Integer ratios, e.g. 4000/485 = 8 and 3000/731 = 4, give sample size 8 (decoded
                // 500x375); a zero dstWidth or dstHeight throws ArithmeticException, which the
                // IOException handler does not catch.
                options2.inSampleSize = Math.max(
                        srcWidth / dstWidth, srcHeight / dstHeight)
                val unscaledBitmap: Bitmap? = BitmapFactory.decodeStream(inputStream, null, options2)
                inputStream.close()

                val matrix = Matrix()
                matrix.postRotate(0F)
                if (unscaledBitmap == null) {
                    // A file that cannot be decoded raises NullPointerException, which escapes to
                    // the caller instead of producing a null result.
                    throw java.lang.NullPointerException()
                }

                val srcRect = RectF(0F, 0F, unscaledBitmap.width.toFloat(), unscaledBitmap.height.toFloat())
                val dstRect = RectF(0F, 0F, dstWidth.toFloat(), dstHeight.toFloat())

                // CENTER applies min(dstWidth/srcWidth, dstHeight/srcHeight) to both axes, e.g.
                // min(485/500, 731/375) = 0.97, so scaleX equals scaleY.
                matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER)


                val scaleValues: FloatArray = FloatArray(9)
                matrix.getValues(scaleValues)

                val scaleX = scaleValues[Matrix.MSCALE_X];
                val scaleY = scaleValues[Matrix.MSCALE_Y];

                output = Bitmap.createScaledBitmap(unscaledBitmap, (unscaledBitmap.width * scaleX).toInt(), (unscaledBitmap.height * scaleY).toInt(), true)
                // The subsampled bitmap is only an intermediate, so its memory is released once
                // the scaled copy exists; at the target size already, it is the output itself.
                if (output != unscaledBitmap && !unscaledBitmap.isRecycled()) {
                    unscaledBitmap.recycle()
                }

            }
            catch (e: IOException) {

                // A missing or unreadable file gives a null bitmap, which generatePDFinHaru logs
                // and skips.
                output = null;
            }

            return output
        }

        /**
         * Looks the type up from the name with the JDK file-name map and falls back to Android's
         * MimeTypeMap only if that lookup throws; although the return type is nullable, an empty
         * path or unknown type yields "" rather than null.
         */
        fun getMimeType(path:String):String?{
            var filetype: String? = ""
            if(!TextUtils.isEmpty(path)){
                try {
                    filetype = URLConnection.getFileNameMap().getContentTypeFor(path)
                }catch (e:Exception){
                    e.printStackTrace()
                    try{
                        // Takes the text after the last dot; with no dot, lastIndexOf returns -1
                        // and the whole path is used.
                        var extension = path.substring(path.lastIndexOf('.')+1,path.length)
                        filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    }catch (e1:Exception){
                        e.printStackTrace()
                    }
                }
            }

            if(TextUtils.isEmpty(filetype))
                filetype = ""

            return filetype
        }






    }



}
