package image.to.pdf.model

/**
 * A document held in IPApplication.mDocuments.
 */
class Document
