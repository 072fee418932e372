/*
 * Drives a DragSortListView with raw touch events to check three gestures: a long-press drag
 * reorders, a horizontal swipe removes, and a plain tap clicks. setUp builds a five-row list of
 * fixed 60 px rows in a 300 by 400 px window. It wires one DragSortController as both float-view
 * manager and touch listener, and the drop and remove listeners apply their change to the adapter
 * while logging it in calls. Each test then asserts both the logged callbacks and the resulting
 * item order.
 */
package com.dalvetec.infinitestudio.ui.dslv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

	/**
	 * Height of every row in px; touches are placed by multiples of it, so ROW / 2 is the middle
	 * of row 0 and 2 * ROW + 10 lies in row 2.
	 */
	private static final int ROW = 60;
	private DragSortListView list;
	private DragSortController controller;
	private ArrayAdapter<String> adapter;
	/**
	 * Listener callbacks in the order received; it is compared whole at the end, so any extra or
	 * missing call fails the test.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Time of the last ACTION_DOWN, shared by every later event of the same gesture.
	 */
	private long downTime;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = new ArrayAdapter<String>(activity, 0, new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E"))) {
			@Override
			public View getView(int position, View convert, ViewGroup parent) {
				TextView t = new TextView(parent.getContext());
				// A fixed 60 px height keeps every row at a predictable y for the touch
				// coordinates.
				t.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
				t.setText(getItem(position));
				return t;
			}
		};
		list = new DragSortListView(activity);
		list.setAdapter(adapter);
		// Wired as ActivityMain and BrushFolder wire their lists.
		controller = new DragSortController(list);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		list.setFloatViewManager(controller);
		list.setOnTouchListener(controller);
		list.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Removing at from and then inserting at to means drop 0 3 turns A B C D E into B
				// C D A E.
				calls.add("drop " + from + " " + to);
				String item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
			}
		});
		list.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				calls.add("remove " + which);
				adapter.remove(adapter.getItem(which));
			}
		});
		controller.setClickListener(new DragSortController.ClickListener() {
			@Override
			public void onClick(int position) {
				calls.add("click " + position);
			}
		});
		// 300 px wide and 5 * 60 + 100 = 400 px high, so all five rows are on screen with room
		// below them.
		activity.setContentView(list, new ViewGroup.LayoutParams(300, 5 * ROW + 100));
		// Running queued work lays the list out before any touch lands on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, float x, float y) {
		// Only a down resets downTime, so every move and up carries the down time of its own
		// gesture.
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
		// Advancing the clock 20 ms after every event lets time-based work posted to the main
		// looper run between events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private List<String> items() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i));
		return out;
	}

	@Test
	public void longPressDragReordersRow() {
		touch(MotionEvent.ACTION_DOWN, 100, ROW / 2);
		// Holding still past the long-press timeout before any move is what starts the drag in
		// ON_LONG_PRESS mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// Moves in 20 px steps from y 30 down to y 210, the middle of row 3.
		for (int y = ROW / 2; y <= 3 * ROW + ROW / 2; y += 20) touch(MotionEvent.ACTION_MOVE, 100, y);
		touch(MotionEvent.ACTION_UP, 100, 3 * ROW + ROW / 2);
		assertEquals(Arrays.asList("drop 0 3"), calls);
		assertEquals(Arrays.asList("B", "C", "D", "A", "E"), items());
	}

	@Test
	public void swipeRemovesRowOnlyPastAThird() {
		controller.setRemoveEnabled(true);
		// First swipe goes from x 20 to x 80, only 60 px of a 300 px row, and must not remove
		// anything.
		touch(MotionEvent.ACTION_DOWN, 20, 2 * ROW + 10);
		touch(MotionEvent.ACTION_MOVE, 60, 2 * ROW + 12);
		touch(MotionEvent.ACTION_UP, 80, 2 * ROW + 12);
		touch(MotionEvent.ACTION_DOWN, 20, 2 * ROW + 10);
		// Second swipe travels from x 20 to x 260, 240 px, and must remove row 2 (C).
		for (int x = 40; x <= 260; x += 40) touch(MotionEvent.ACTION_MOVE, x, 2 * ROW + 12);
		touch(MotionEvent.ACTION_UP, 260, 2 * ROW + 12);
		assertEquals(Arrays.asList("remove 2"), calls);
		assertEquals(Arrays.asList("A", "B", "D", "E"), items());
	}

	@Test
	public void tapClicksAndShortDragScrollsWithoutDrop() {
		// A tap at y 70 falls in row 1 and must log click 1.
		touch(MotionEvent.ACTION_DOWN, 100, ROW + 10);
		touch(MotionEvent.ACTION_UP, 100, ROW + 10);
		// Waiting past the double-tap timeout keeps the next down from counting as a second tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
		// Moving before the long press fires is a scroll, not a drag.
		touch(MotionEvent.ACTION_DOWN, 100, ROW / 2);
		// This move comes before any long press, so no drop is logged and calls holds only the
		// click.
		touch(MotionEvent.ACTION_MOVE, 100, 3 * ROW);
		touch(MotionEvent.ACTION_UP, 100, 3 * ROW);
		assertEquals(Arrays.asList("click 1"), calls);
	}
}
