/*
 * Pairs an image path with its position in the current document.
 */
package image.to.pdf

class ImageItem(var position: Int = 0, var path: String = "")
