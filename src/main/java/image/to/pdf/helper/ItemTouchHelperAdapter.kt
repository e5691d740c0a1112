package image.to.pdf.helper

/**
 * An adapter whose items can be moved and dismissed through SimpleItemTouchHelperCallback.
 */
interface ItemTouchHelperAdapter {
    /**
     * Returns whether the move was taken; false leaves the item where it was.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
