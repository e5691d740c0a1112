package image.to.pdf

/**
 * One row of the PDF history table: the PDF's path, its display name and when it was recorded.
 */
class FileHistory() {
    var id: Int = 0
    var name: String = ""
    var path: String = ""
    var time: Long = 0

    /**
     * Leaves id and time at 0; only path and name are set here.
     */
    constructor(path: String, name: String) : this() {
        this.path = path
        this.name = name
    }
}
