/*
 * Application subclass that keeps folder and document lists in memory for the whole process and
 * installs MultiDex during onCreate.
 */
package image.to.pdf

import android.app.Application

import androidx.multidex.MultiDex

import image.to.pdf.model.Document
import image.to.pdf.model.Folder

import java.util.ArrayList

class IPApplication : Application() {

    /**
     * These lists live only in memory and are not saved to the database.
     */
    var mFolders = ArrayList<Folder>()
    var mDocuments = ArrayList<Document>()

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)
    }
}
