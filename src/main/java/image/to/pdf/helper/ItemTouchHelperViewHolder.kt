package image.to.pdf.helper

/**
 * A view holder that is told when it is picked up for a drag and when it is let go.
 */
interface ItemTouchHelperViewHolder {
    fun onItemSelected()

    /**
     * Called once the drag ends, after ItemTouchHelper has reset the view.
     */
    fun onItemClear()
}
