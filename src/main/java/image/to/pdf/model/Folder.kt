package image.to.pdf.model

/**
 * A folder held in IPApplication.mFolders.
 */
class Folder
