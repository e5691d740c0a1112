package image.to.pdf.helper

import androidx.recyclerview.widget.RecyclerView

/**
 * Told by an adapter when one of its items should start being dragged.
 */
interface OnStartDragListener {
    /**
     * The holder is nullable, so implementers must accept null.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
}
