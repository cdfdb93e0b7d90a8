/*
 * Tests CasioStopwatchGraphListLayout inside a started activity. Lap data goes in through
 * setStopwatchData, and the list then shows one row per lap. The graph view draws one point bitmap
 * per lap and can be swiped, and the layout passes the swipe on to its scroll listener. After data
 * is set, the main looper is idled so that work posted there has run before the views are counted
 * or drawn. The time-formatting helpers and the drawing of a zero-length selected lap are checked
 * separately.
 */
package com.dradania.casiostopwatchgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasioStopwatchGraphListLayoutTest {

	private static final int LAPS = 20;

	/** Counts the lap points, which the graph draws as bitmaps placed by a matrix. */
	private static class LapPointCanvas extends Canvas {
		/**
		 * Goes up on every matrix-placed drawBitmap call, each of which the test counts as one lap
		 * point.
		 */
		int mLapPoints;

		LapPointCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			mLapPoints++;
			super.drawBitmap(bitmap, matrix, paint);
		}
	}

	private static void touch(CasioStopwatchGraphView view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/** A layout set as the content of a started activity. */
	private static CasioStopwatchGraphListLayout shownLayout() {
		// setup takes the activity through to resumed, so the layout set as its content is
		// attached and gets measured once the looper runs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CasioStopwatchGraphListLayout layout = new CasioStopwatchGraphListLayout(activity);
		activity.setContentView(layout);
		return layout;
	}

	@Test
	public void drawsTheLapsAndReportsAScroll() {
		CasioStopwatchGraphListLayout layout = shownLayout();
		CasioStopwatchGraphData data = new CasioStopwatchGraphData();
		long split = 0;
		for (int i = 0; i < LAPS; i++) {
			// The values are cumulative split times, not lap lengths: laps last 60 s plus 0, 1.5,
			// 3 or 4.5 s in turn, giving splits of 60000, 121500, 184500 and 249000 ms for the
			// first four laps.
			split += 60000 + (i % 4) * 1500;
			data.addSplitTime(split);
		}
		// A 62 s target falls among the lap lengths, so some laps lie on each side of it.
		data.setTargetTime(62000);
		layout.setStopwatchData(data);
		List<Boolean> scrolls = new ArrayList<>();
		layout.setOnStopwatchListScrolledListener(scrolls::add);
		shadowOf(Looper.getMainLooper()).idle();

		CasioStopwatchGraphView graph = layout.getStopwatchGraphView();
		ListView list = layout.findViewById(R.id.list_stopwatch);
		assertEquals(LAPS, list.getAdapter().getCount());
		assertTrue(list.getChildCount() > 0);
		LapPointCanvas canvas = new LapPointCanvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		// All twenty lap points are drawn in one pass, even though more laps exist than fit on the
		// graph.
		assertEquals(LAPS, canvas.mLapPoints);

		// More laps than fit: a swipe to the left scrolls the graph on to later laps.
		assertTrue(graph.isEnableScroll());
		// The finger moves 100 pixels to the left in two 50-pixel steps, and the listener must
		// receive false exactly once.
		touch(graph, MotionEvent.ACTION_DOWN, 250);
		touch(graph, MotionEvent.ACTION_MOVE, 200);
		touch(graph, MotionEvent.ACTION_MOVE, 150);
		touch(graph, MotionEvent.ACTION_UP, 150);
		assertEquals(List.of(false), scrolls);
	}

	@Test
	public void timesAreWrittenInTheirShortestForm() {
		// Under an hour the minutes are still written, even when they are 0. With hours, 3723004
		// ms becomes 1 h 2 min 3.004 s. Differences carry an explicit sign and leave out minutes
		// when those are zero.
		assertEquals("0'05.300", CasioStopwatchGraphUtils.getTimeString(5300));
		assertEquals("1'05.000", CasioStopwatchGraphUtils.getTimeString(65000));
		assertEquals("1:02'03.004", CasioStopwatchGraphUtils.getTimeString(3723004));
		assertEquals("+5.300", CasioStopwatchGraphUtils.getDiffString(5300));
		assertEquals("-1:05.000", CasioStopwatchGraphUtils.getDiffString(-65000));
	}

	/** A selected lap of no length, with a distance set, is drawn without a speed. */
	@Test
	public void aSelectedLapOfNoLengthIsDrawnWithoutASpeed() {
		CasioStopwatchGraphListLayout layout = shownLayout();
		CasioStopwatchGraphData data = new CasioStopwatchGraphData();
		// Two equal split times make the second lap zero long. With a distance set, a speed from
		// distance over that time has no finite value, and the test passes if drawing finishes
		// without throwing.
		data.addSplitTime(60000);
		data.addSplitTime(60000);
		data.setDistance(2);
		layout.setStopwatchData(data);
		shadowOf(Looper.getMainLooper()).idle();

		CasioStopwatchGraphView graph = layout.getStopwatchGraphView();
		graph.setSelectLap(2);
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
