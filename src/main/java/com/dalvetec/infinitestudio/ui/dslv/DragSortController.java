/*
 * Every touch goes first to a GestureDetector for taps, double taps and long presses, then through
 * a state machine held in mode. DOWN records the start point and the row it hit; the first MOVE
 * past the touch slop chooses expand, remove, drag or scroll; later events act on that choice
 * until UP or CANCEL sets it back to NONE. Once this controller owns the gesture, takeOver cancels
 * the list's own handling. The list carries out the drag through startDrag, dragTo, stopDrag and
 * cancelDrag, and takes the floating image from onCreateFloatView.
 */
package com.dalvetec.infinitestudio.ui.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Touch listener of a DragSortListView: taps and double taps on rows, a drag started the
 * chosen way (on down, on moving, or on long press) to sort, and sideways swipes, which either
 * drive the expand listener (when expand is enabled) or slide a row out to remove it.
 */
public class DragSortController implements View.OnTouchListener {

	/**
	 * Values for setDragInitMode: lift the row at once on touch down, on the first mostly vertical
	 * move, or on a long press.
	 */
	public static final int ON_DOWN = 0;
	public static final int ON_DRAG = 1;
	public static final int ON_LONG_PRESS = 2;

	public interface ClickListener {
		void onClick(int position);
	}

	public interface DoubleClickListener {
		void onClick(int position);
		boolean confirmTap(int position);
	}

	public interface DragListener {
		void onDragStart(int from);
		void onDragEnd();
		void onDragOut(int from);
	}

	public interface ExpandListener {
		void onExpandStarted(int offset, int position);
		boolean willExpand(int offset);
		void onExpand(int offset);
		void onExpandFinished();
		boolean isExpanded();
	}

	/**
	 * SCROLL means the gesture is left to the list, and no other mode can be chosen until the
	 * touch ends.
	 */
	private static final int NONE = 0, DRAG = 1, REMOVE = 2, EXPAND = 3, SCROLL = 4;

	private final DragSortListView list;
	private final GestureDetector detector;
	/**
	 * Movement in pixels a touch must pass before it counts as a drag or swipe.
	 */
	private final int slop;

	private int dragHandleId;
	private boolean sortEnabled = true, removeEnabled, expandEnabled;
	private int dragInitMode = ON_DOWN;
	private ClickListener clickListener;
	private DoubleClickListener doubleTapListener;
	private DragListener dragListener;
	private ExpandListener expandListener;

	/**
	 * Also written by the touch listener from bindExpandListener, so the two listeners share the
	 * gesture state.
	 */
	private int mode = NONE;
	private int downPosition = AdapterView.INVALID_POSITION;
	/**
	 * downX and downY are in list coordinates and downRawX in screen coordinates;
	 * bindExpandListener keeps the screen y in downY too.
	 */
	private float downX, downY, downRawX;
	private boolean onHandle;

	public DragSortController(DragSortListView dslv) {
		list = dslv;
		slop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
		detector = new GestureDetector(dslv.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Clicks only when no mode was chosen, so a tap that ends a drag or swipe is not
				// also a click; the row is the one under the down.
				if (mode == NONE && clickListener != null) clickListener.onClick(downPosition);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Uses the second tap's point, which gives INVALID_POSITION when it falls outside
				// every row.
				int position = list.pointToPosition((int) e.getX(), (int) e.getY());
				if (doubleTapListener != null) {
					// confirmTap can refuse the double tap; with no double-tap listener, the click
					// listener gets it as a click.
					if (doubleTapListener.confirmTap(position)) doubleTapListener.onClick(position);
				} else if (clickListener != null) {
					clickListener.onClick(position);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press starts a drag only if nothing else has started, and startDrag still
				// checks the handle and sort setting.
				if (mode == NONE && dragInitMode == ON_LONG_PRESS) startDrag();
			}
		});
	}

	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	public void setRemoveEnabled(boolean enabled) {
		removeEnabled = enabled;
	}

	public void setExpandEnabled(boolean enabled) {
		expandEnabled = enabled;
	}

	public void setDragInitMode(int mode) {
		dragInitMode = mode;
	}

	public void setClickListener(ClickListener l) {
		clickListener = l;
	}

	public void setDoubleTapListener(DoubleClickListener l) {
		doubleTapListener = l;
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setExpandListener(ExpandListener l) {
		expandListener = l;
	}

	/** Sideways swipes on this view (outside the list) drive the expand listener too. */
	public void bindExpandListener(View view) {
		if (view == null) return;
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Screen coordinates are used, as this view lies outside the list and its own
					// coordinates would not match.
					mode = NONE;
					downRawX = e.getRawX();
					downY = e.getRawY();
					// Returning false on down lets the view handle the touch itself until a swipe
					// is recognised.
					return false;
				case MotionEvent.ACTION_MOVE:
					int offset = (int) (e.getRawX() - downRawX);
					// The swipe must pass the slop and be more sideways than vertical; 20px right
					// and 5px down with a 16px slop starts an expand.
					if (mode == NONE && expandEnabled && expandListener != null
							&& Math.abs(offset) > slop && Math.abs(offset) > Math.abs(e.getRawY() - downY)) {
						mode = EXPAND;
						v.setPressed(false);
						// Stops the parent from taking the touch over, for example to scroll,
						// during the swipe.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						// INVALID_POSITION tells the listener the swipe is not on a list row.
						expandListener.onExpandStarted(offset, AdapterView.INVALID_POSITION);
					}
					// The offset is always measured from the down point, not from the last move.
					if (mode == EXPAND) expandListener.onExpand(offset);
					return mode == EXPAND;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					boolean expanding = mode == EXPAND;
					if (expanding) expandListener.onExpandFinished();
					mode = NONE;
					return expanding;
				}
				return false;
			}
		});
	}

	/** Snapshot of a row, drawn by the list where the finger carries it. */
	Bitmap onCreateFloatView(View row) {
		// A row not yet laid out gives no bitmap, and the drag then has no floating image.
		if (row.getWidth() <= 0 || row.getHeight() <= 0) return null;
		// ARGB_8888 keeps the row's transparent pixels.
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// The detector sees every event, including those this controller consumes.
		detector.onTouchEvent(e);
		int x = (int) e.getX(), y = (int) e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Every gesture starts with no mode.
			mode = NONE;
			downX = e.getX();
			downY = e.getY();
			downRawX = e.getRawX();
			downPosition = list.pointToPosition(x, y);
			// downPosition has to be set first, since hitsHandle finds the row through it.
			onHandle = hitsHandle(x, y);
			// In ON_DOWN mode the row is lifted right away; startDrag refuses when sorting is off,
			// the touch misses the handle or no row was hit.
			if (dragInitMode == ON_DOWN) startDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - downX, dy = e.getY() - downY;
			// Decided once per gesture, on the first move past the slop on either axis.
			if (mode == NONE && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
				// A mostly sideways move on a row becomes an expand when expand is enabled with a
				// listener; this comes before remove.
				if (Math.abs(dx) > Math.abs(dy) && downPosition != AdapterView.INVALID_POSITION
						&& expandEnabled && expandListener != null) {
					mode = EXPAND;
					takeOver();
					expandListener.onExpandStarted((int) dx, downPosition);
				} else if (Math.abs(dx) > Math.abs(dy) && downPosition != AdapterView.INVALID_POSITION
						&& removeEnabled && !expandEnabled) {
					// Swipe-to-remove is chosen only when expand is off, so the two never compete.
					mode = REMOVE;
					takeOver();
				} else if (dragInitMode == ON_DRAG && Math.abs(dy) > Math.abs(dx)) {
					// In ON_DRAG mode the move must be mostly vertical to lift the row.
					startDrag();
				} else {
					// Anything else is left to the list for scrolling.
					mode = SCROLL;
				}
			}
			if (mode == DRAG) {
				// x is in list coordinates, so this is true once the finger leaves the list's left
				// or right side.
				if (x < 0 || x > list.getWidth()) {
					// Carried out of the list sideways: the drag leaves it, no drop happens.
					int from = downPosition;
					list.cancelDrag();
					// Switching to SCROLL ends this controller's claim, and later moves in this
					// touch cannot start a new drag.
					mode = SCROLL;
					if (dragListener != null) {
						dragListener.onDragEnd();
						dragListener.onDragOut(from);
					}
				} else {
					// The floating row follows the finger's y in list coordinates.
					list.dragTo(y);
				}
			} else if (mode == REMOVE) {
				View row = rowAt(downPosition);
				// The row is looked up on every move, since its child index depends on the first
				// visible position.
				if (row != null) row.setTranslationX(dx);
			} else if (mode == EXPAND) {
				expandListener.onExpand((int) dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG) {
				// The list drops the row under the last y and calls its drop listener when the
				// position changed.
				list.stopDrag(y);
				if (dragListener != null) dragListener.onDragEnd();
			} else if (mode == REMOVE) {
				View row = rowAt(downPosition);
				// The row is moved back whether or not it is removed, so the view is not left
				// shifted; on a 300px list a slide past 100px removes it.
				if (row != null) row.setTranslationX(0);
				// A row slid past a third of the list's width is removed.
				if (Math.abs(e.getX() - downX) > list.getWidth() / 3f) list.remove(downPosition);
			} else if (mode == EXPAND) {
				expandListener.onExpandFinished();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mode == DRAG) {
				// A cancel ends a drag without a drop and never removes a row.
				list.cancelDrag();
				if (dragListener != null) dragListener.onDragEnd();
			} else if (mode == REMOVE) {
				View row = rowAt(downPosition);
				if (row != null) row.setTranslationX(0);
			} else if (mode == EXPAND) {
				expandListener.onExpandFinished();
			}
			break;
		}
		// Worked out before the reset, so the UP that ends a drag or swipe is still reported as
		// consumed.
		boolean consumed = mode == DRAG || mode == REMOVE || mode == EXPAND;
		// The mode lasts until the touch ends and is then cleared for the next gesture.
		if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) mode = NONE;
		return consumed;
	}

	private void startDrag() {
		// A drag needs sorting on, a touch on the handle and a row under the down.
		if (!sortEnabled || !onHandle || downPosition == AdapterView.INVALID_POSITION) return;
		// The list can refuse, when dragging is disabled on it or the row is not on screen.
		if (!list.startDrag(downPosition, (int) downY)) return;
		// The mode changes only after the list has accepted the drag.
		mode = DRAG;
		takeOver();
		if (dragListener != null) dragListener.onDragStart(downPosition);
	}

	/** The list stops its own handling (press, scroll) once this controller owns the gesture. */
	private void takeOver() {
		if (list.getParent() != null) list.getParent().requestDisallowInterceptTouchEvent(true);
		// A synthetic cancel makes the list drop its pressed row and scroll tracking; recycle
		// returns the event to the pool.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		list.onTouchEvent(cancel);
		cancel.recycle();
	}

	private View rowAt(int position) {
		// Turns an adapter position into a child index; ViewGroup.getChildAt gives null for an
		// index outside the children, such as a row scrolled away or INVALID_POSITION.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A row with a drag handle drags only from it; a row without one drags from anywhere. */
	private boolean hitsHandle(int x, int y) {
		View row = rowAt(downPosition);
		if (row == null) return false;
		// An id of 0 means no handle is set.
		View handle = dragHandleId == 0 ? null : row.findViewById(dragHandleId);
		if (handle == null) return true;
		// Adds the offsets of the handle and each parent up to the row to get list coordinates; a
		// row at top 120 with the handle 10px down gives 130.
		int left = row.getLeft(), top = row.getTop();
		for (View v = handle; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		// Left and top edges count as inside, right and bottom edges do not.
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}
}
