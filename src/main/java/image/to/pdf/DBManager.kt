/*
 * Stores three SQLite tables: saved PDFs (name, path, size, time), used image names with times,
 * and the ordered image paths of the document being built. Load methods map query rows into fresh
 * lists and close their cursors. History lists come back newest first, and document images come
 * back by ascending position. Add methods stamp the current time into the caller's FileHistory
 * before inserting. Image inserts shift existing positions up so the new path can take a front
 * slot. Deletes match rows by name.
 */
package image.to.pdf

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayList

/**
 * Passes schema version 2 to the helper, and onCreate builds the tables only when no database file
 * exists yet.
 */
class DBManager(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 2) {

    companion object {

        /**
         * Used as the database file name; it has the same text as the PDF history table name, but
         * the two are separate values.
         */
        @JvmField
        var DATABASE_NAME: String = "history"

        @JvmField
        var COLUMN_ID: String = "_id"
        @JvmField
        var COLUMN_NAME: String = "name"
        @JvmField
        var COLUMN_PATH: String = "path"
        @JvmField
        var COLUMN_TIME: String = "time"
        @JvmField
        var COLUMN_POS: String = "position"
        @JvmField
        var COLUMN_SIZE: String = "size"
    }

    /**
     * Table names sit on each instance, while column names live in the companion object.
     */
    val TABLE_PDF_HISTORY = "history"
    val TABLE_IMAGE_HISTORY = "image_history"
    val TABLE_CURRENT_DOC = "current_doc"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
                "create table " + TABLE_PDF_HISTORY + "(" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_NAME + " TEXT," +
                        COLUMN_PATH + " TEXT," +
                        COLUMN_SIZE + " LONG," +
                        COLUMN_TIME + " LONG" +
                        ")"
        )

        db?.execSQL(
                "create table " + TABLE_IMAGE_HISTORY + "(" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_NAME + " TEXT," +
                        COLUMN_TIME + " LONG" +
                        ")"
        )

        // current_doc has no key, so nothing stops two rows from sharing a position or a path.
        db?.execSQL("create table " + TABLE_CURRENT_DOC + "(" +
                COLUMN_POS + " INTEGER," +
                COLUMN_PATH + " TEXT" +
                ")")

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    fun loadPdfHistory(): ArrayList<FileHistory> {
        val sortOrder = "$COLUMN_TIME DESC"
        // Every query passes null for the columns, so all columns are returned and the mapping
        // helper finds them by name.
        val cursor = readableDatabase?.query(TABLE_PDF_HISTORY, null, null, null, null, null, sortOrder)
        // Using also lets the cursor be closed after the list is built but before it is returned.
        return loadHistoryFromCursor(cursor).also { cursor?.close() }
    }

    fun loadRecentFiles(): ArrayList<FileHistory> {
        val sortOrder = "$COLUMN_TIME DESC"
        val cursor = readableDatabase?.query(TABLE_IMAGE_HISTORY, null, null, null, null, null, sortOrder)
        return loadImgFromCursor(cursor).also { cursor?.close() }
    }


    fun loadHistoryFromCursor(cursor: Cursor?): ArrayList<FileHistory> {
        // getColumnIndexOrThrow throws if a column is missing, and a null cursor leaves every
        // index null.
        val colIdIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val colNameIndex = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val colPathIndex = cursor?.getColumnIndexOrThrow(COLUMN_PATH)
        val colTimeIndex = cursor?.getColumnIndexOrThrow(COLUMN_TIME)

        val historyList = ArrayList<FileHistory>()

        // A null cursor or an empty result yields an empty list, and the !! calls are only reached
        // once the cursor is known to be non-null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val history = FileHistory()
                history.id = cursor.getInt(colIdIndex!!)
                history.name = cursor.getString(colNameIndex!!)
                history.path = cursor.getString(colPathIndex!!)
                history.time = cursor.getLong(colTimeIndex!!)

                historyList.add(history)
            } while (cursor.moveToNext())
        }

        return historyList
    }

    /**
     * Image history has no path column, so this never sets path on the FileHistory it builds.
     */
    fun loadImgFromCursor(cursor: Cursor?): ArrayList<FileHistory> {
        val colIdIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val colNameIndex = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val colTimeIndex = cursor?.getColumnIndexOrThrow(COLUMN_TIME)

        val historyList = ArrayList<FileHistory>()

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val history = FileHistory()
                history.id = cursor.getInt(colIdIndex!!)

                history.name = cursor.getString(colNameIndex!!)

                history.time = cursor.getLong(colTimeIndex!!)

                historyList.add(history)
            } while (cursor.moveToNext())
        }

        return historyList
    }

    /**
     * Returns paths in ascending position order.
     */
    fun loadDocImages(): ArrayList<String> {
        val sortOrder = "$COLUMN_POS ASC"
        // Rows with equal positions have no defined order between them.
        val cursor = readableDatabase?.query(TABLE_CURRENT_DOC, null, null, null, null, null, sortOrder)

        val colPosIndex = cursor?.getColumnIndexOrThrow(COLUMN_POS)
        val pathIndex = cursor?.getColumnIndexOrThrow(COLUMN_PATH)

        val historyList = ArrayList<String>()

        if (cursor != null && cursor.moveToFirst()) {
            do {

                // Only the path is kept, and the position serves just to order the list.
                historyList.add(cursor.getString(pathIndex!!))
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return historyList
    }

    /**
     * Clears every row, and updateDocImages calls this first so it can rewrite the whole order.
     */
    fun clearDocItems(){
        readableDatabase?.execSQL("DELETE from $TABLE_CURRENT_DOC")
    }

    fun clearPdfHistory(){
        readableDatabase?.execSQL("DELETE from $TABLE_PDF_HISTORY")
    }

    fun clearImageHistory(){
        readableDatabase?.execSQL("DELETE from $TABLE_IMAGE_HISTORY")
    }

    /**
     * Returns the new row id, or -1 if the insert fails, or null if no database is available.
     */
    fun addImageItem(position: Int, path: String, increment: Boolean): Long? {
        val values = ContentValues()
        values.put(COLUMN_POS, position)
        values.put(COLUMN_PATH, path)

        // Shifting first frees a slot at the front: positions 0 and 1 become 1 and 2, so an insert
        // at 0 lands ahead of them. Without increment, the given position can clash with an
        // existing row.
        if (increment){
            readableDatabase?.execSQL("UPDATE $TABLE_CURRENT_DOC SET $COLUMN_POS = $COLUMN_POS + 1")
        }

        return readableDatabase?.insert(TABLE_CURRENT_DOC, null, values)
    }

    /**
     * Renumbers the rows by list index, so [a, b] is stored as a at 0 and b at 1, and an empty
     * list leaves the table empty.
     */
    fun updateDocImages(items: ArrayList<String>){
        clearDocItems()

        for (i in 0 until items.size){
            val values = ContentValues()
            values.put(COLUMN_POS, i)
            values.put(COLUMN_PATH, items[i])

            readableDatabase?.insert(TABLE_CURRENT_DOC, null, values)
        }
    }

    fun addImageItem(imageItem: ImageItem): Long? {
        val values = ContentValues()
        values.put(COLUMN_POS, imageItem.position)
        values.put(COLUMN_PATH, imageItem.path)

        // Unlike the other overload, this one always shifts existing positions before inserting.
        readableDatabase?.execSQL("UPDATE $TABLE_CURRENT_DOC SET $COLUMN_POS = $COLUMN_POS + 1")
        return readableDatabase?.insert(TABLE_CURRENT_DOC, null, values)
    }

    fun addPdfHistory(history: FileHistory): Long? {
        val values = ContentValues()
        values.put(COLUMN_NAME, history.name)
        values.put(COLUMN_PATH, history.path)
        // Writes the timestamp back into the caller's object so it matches the stored row, but the
        // returned row id is not copied into history.id.
        history.time = System.currentTimeMillis()
        values.put(COLUMN_TIME, history.time)

        return readableDatabase?.insert(TABLE_PDF_HISTORY, null, values)
    }

    fun addImageHistory(history: FileHistory): Long? {
        val values = ContentValues()
        values.put(COLUMN_NAME, history.name)
        history.time = System.currentTimeMillis()
        values.put(COLUMN_TIME, history.time)

        return readableDatabase?.insert(TABLE_IMAGE_HISTORY, null, values)
    }

    fun getPdfCount(): Int {
        val cursor = readableDatabase?.rawQuery("select count(*) from $TABLE_PDF_HISTORY",null)
        val count: Int
        // count(*) yields a single row holding the number of entries
        if (cursor != null && cursor.moveToFirst()){
             count = cursor.getInt(0)
        }else {
            count = 0
        }
        cursor?.close()
        return count
    }

    fun deletePdfHistory(history: FileHistory) {
        // Matching is by name, so every row with that name is removed, not just one.
        readableDatabase?.delete(TABLE_PDF_HISTORY, "$COLUMN_NAME = ?", arrayOf(history.name))
    }

    fun deleteImageHistory(history: FileHistory) {
        readableDatabase?.delete(TABLE_IMAGE_HISTORY, "$COLUMN_NAME = ?", arrayOf(history.name))
    }
}
