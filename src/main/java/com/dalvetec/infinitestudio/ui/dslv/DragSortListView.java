/*
 * A drag runs from startDrag through dragTo to stopDrag or cancelDrag, all called by the
 * controller. startDrag hides the real row and keeps a bitmap of it, dragTo moves the bitmap and
 * scrolls near the edges, and both endings go through endDrag to show the rows again and free the
 * bitmap. dispatchDraw paints the bitmap over the children. The list never changes its adapter;
 * drop and remove only call the listeners, which must update the data.
 */
package com.dalvetec.infinitestudio.ui.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place and swiped away. The DragSortController set
 * as its touch listener decides when a drag or swipe starts; this list shows the floating row,
 * works out where it lands and tells the drop and remove listeners, which change the adapter.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragSortController floatViewManager;
	private boolean dragEnabled = true;

	/**
	 * INVALID_POSITION when no drag is running, which isDragging relies on.
	 */
	private int dragFrom = INVALID_POSITION;
	private Bitmap floatBitmap;
	/**
	 * floatY is the finger's y, and touchOffsetY the distance from the row's top to the finger, so
	 * the image keeps the point where it was grabbed.
	 */
	private int floatY, touchOffsetY;
	private final Paint floatPaint = new Paint();

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	public void setFloatViewManager(DragSortController manager) {
		floatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	boolean isDragging() {
		return dragFrom != INVALID_POSITION;
	}

	/** Lifts the row at position; y is the touch in list coordinates. */
	boolean startDrag(int position, int y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		// An off-screen row or disabled dragging returns false, and the controller then stays out
		// of drag mode.
		if (!dragEnabled || row == null) return false;
		dragFrom = position;
		// A touch at y 130 on a row whose top is 100 gives an offset of 30, and the image is drawn
		// 30px above the finger.
		touchOffsetY = y - row.getTop();
		floatY = y;
		floatBitmap = floatViewManager != null ? floatViewManager.onCreateFloatView(row) : null;
		// INVISIBLE rather than GONE keeps the row's space open while its image floats.
		row.setVisibility(INVISIBLE);
		invalidate();
		return true;
	}

	void dragTo(int y) {
		floatY = y;
		// Near the top or bottom edge the list scrolls under the floating row.
		int edge = getHeight() / 6;
		if (y < edge) scrollListBy(-Math.max(1, (edge - y) / 4));
		else if (y > getHeight() - edge) scrollListBy(Math.max(1, (y - getHeight() + edge) / 4));
		invalidate();
	}

	/** Drops the floating row under y and returns the position it went to. */
	int stopDrag(int y) {
		int from = dragFrom;
		// The target is worked out before endDrag clears the drag state.
		int to = positionAt(y);
		endDrag();
		// The listener is told only when the row actually moved.
		if (dropListener != null && from != to) dropListener.drop(from, to);
		return to;
	}

	void cancelDrag() {
		endDrag();
	}

	private void endDrag() {
		View row = getChildAt(dragFrom - getFirstVisiblePosition());
		if (row != null) row.setVisibility(VISIBLE);
		// Every child is made visible too, as the hidden view may have been scrolled to another
		// index.
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(VISIBLE);
		dragFrom = INVALID_POSITION;
		// Frees the bitmap's pixels; it is null when the drag had no floating image.
		if (floatBitmap != null) floatBitmap.recycle();
		floatBitmap = null;
		invalidate();
	}

	void remove(int which) {
		if (removeListener != null) removeListener.remove(which);
	}

	/** The adapter position of the row under y, clamped to the rows shown. */
	int positionAt(int y) {
		int count = getChildCount();
		// With no rows shown there is no position to return.
		if (count == 0) return INVALID_POSITION;
		int first = getFirstVisiblePosition();
		for (int i = 0; i < count; i++) {
			// Returns the first row whose bottom is below y; bottoms at 50, 100 and 150 with y 120
			// give the third row.
			if (y < getChildAt(i).getBottom()) return first + i;
		}
		// Below the last row gives the last row shown, but never past the adapter's last position.
		return Math.min(first + count - 1, getCount() - 1);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so it lies on top, at x 0 and with the grab offset kept.
		if (floatBitmap != null) canvas.drawBitmap(floatBitmap, 0, floatY - touchOffsetY, floatPaint);
	}
}
