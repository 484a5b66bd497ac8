/*
 * Lets a RecyclerView's items be dragged up and down but never swiped, and passes moves and
 * selection changes to a SwipeListener. Long-press dragging is off, so a drag starts only when
 * ItemTouchHelper.startDrag is called. Positions passed to disableDragAt get no movement flags and
 * cannot be dragged. Auto-scroll near the list's edges is limited to a fixed range of speeds.
 */
package com.cynorex.papp;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

class SwipeCallback extends ItemTouchHelper.Callback
{
	final SwipeListener listener;
	/**
	 * Holds adapter positions as boxed ints. Entries are only ever added, duplicates are skipped,
	 * and getMovementFlags checks the list on each query.
	 */
	private final List disabledPositions = new ArrayList();
	private RecyclerView.ViewHolder lastSelected;


	@Override public boolean isLongPressDragEnabled() { return false; }

	@Override public boolean isItemViewSwipeEnabled() { return false; }

	@Override
	public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
	{
		if (listener != null) {
			listener.onItemMove(source, target);
			// Returning true tells ItemTouchHelper the move was applied. Without a listener the
			// item stays where it is.
			return true;
		}
		return false;
	}


	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState)
	{
		// keep the last non-null holder, the listener is also told when the selection is cleared
		if (vh != null)
			lastSelected = vh;

		if (listener != null)
			listener.onSelectedChanged(lastSelected, actionState);

		super.onSelectedChanged(vh, actionState);
	}

	public void disableDragAt(int position) {if (!disabledPositions.contains(position)) disabledPositions.add(position);}

	@Override
	public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh)
	{
		if (disabledPositions.contains(vh.getAdapterPosition()))
			return makeMovementFlags(0, 0);

		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder vh, int direction)
	{
	}

	@Override
	public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll)
	{
		// Keeps the size of the default scroll step between 10 and 25 pixels and gives it the sign
		// of the overflow. For example, a default of -3 with an overflow of -5 gives -10, a
		// default of 40 with a positive overflow gives 25, and an overflow of 0 gives 0.
		return Math.max(10, Math.min(Math.abs(super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll)), 25)) * (int) Math.signum(viewSizeOutOfBounds);
	}

	SwipeCallback(SwipeListener swipeListener) {listener = swipeListener;}

	public interface SwipeListener
	{
		void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);

		void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState);
	}
}
