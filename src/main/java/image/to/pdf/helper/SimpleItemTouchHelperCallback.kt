/*
 * Wires a RecyclerView's drag gestures to an ItemTouchHelperAdapter and its view holders.
 * ItemTouchHelper queries the movement flags and then calls onMove each time the dragged item
 * crosses a neighbour. The adapter's Boolean answer decides whether the swap counts. When a drag
 * begins, onSelectedChanged lets an ItemTouchHelperViewHolder change its look, and clearView lets
 * it restore that look once the drag ends.
 */
package image.to.pdf.helper

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drags grid items in all four directions and hands each step to the adapter. Drags are started
 * by the adapter itself (through OnStartDragListener), so long-press dragging is off, and there
 * is no swipe.
 */
class SimpleItemTouchHelperCallback(private val mAdapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    /**
     * Returning true here would let ItemTouchHelper start its own drag on a long-press, in
     * addition to the drags the adapter starts.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Grid cells can move across rows as well as along them, so vertical and horizontal moves
        // are both allowed. A swipe mask of 0 allows no swipe direction.
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A move onto a holder of a different view type is refused. Returning false leaves both
        // items where they are.
        if (source.itemViewType != target.itemViewType) {
            return false
        }
        // Both positions are the holders' current adapter positions. In DocumentTest, moving
        // position 0 onto position 1 turns a, b, c into b, a, c.
        return mAdapter.onItemMove(source.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only a drag or swipe that becomes active is reported. On the return to idle the holder
        // may be null, and clearView does the restoring instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ItemTouchHelperViewHolder) {
            viewHolder.onItemSelected()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // The base class resets its own drag transforms first, then the holder undoes its look.
        // DocumentTest checks that a scale of 1.1 goes back to 1.0.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ItemTouchHelperViewHolder) {
            viewHolder.onItemClear()
        }
    }
}
