/*
 * Drives WorldMapView on a Robolectric surface sized to its 320 by 480 layout. Setup registers
 * listeners that append start, drag and tap events to one list, then selects Tokyo and starts the
 * map with three cities. It advances the paused main looper until the start event arrives. The
 * tests then check the map model and its timezones, tap hit-testing, adding cities without
 * duplicates, zooming about the centre and dragging. Each test feeds MotionEvents and advances the
 * looper clock so that the view's frames and handler run.
 */
package com.dradania.casiomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dradania.casiomap.CityInfo.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class WorldMapViewTest {

	private static final int WIDTH = 320;
	private static final int HEIGHT = 480;

	private final CityInfo mTokyo = city(1, "TOKYO", 540, 35.68, 139.69);
	private final CityInfo mSeoul = city(2, "SEOUL", 540, 37.57, 126.98);
	private final CityInfo mLondon = city(3, "LONDON", 0, 51.51, -0.13);

	/**
	 * One shared log of callbacks: "start" strings, GestureEventStatus values for drags and
	 * CityInfo objects for taps, so the kind and order of callbacks compare as a single list.
	 */
	private final List<Object> mEvents = new ArrayList<>();
	private WorldMapView mView;

	private static CityInfo city(int no, String name, int timeZone, double lat, double lon) {
		// The name goes in as raw bytes, and the last argument is 0 for every city built here.
		return new CityInfo(no, name.getBytes(), timeZone, new LatLng(lat, lon), 0);
	}

	/** Runs the view's frames and its handler for the given time. */
	private void frames(long millis) {
		// With the choreographer paused, frames only come as this advances the main looper's
		// clock, so the view draws only as fast as the tests let time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		mView.onTouchEvent(event);
		event.recycle();
		// Each event is followed by 50 ms of frames, so the view handles it before the next event
		// arrives.
		frames(50);
	}

	/** A view laid out on a surface of WIDTH x HEIGHT, started with three cities, Tokyo selected in the centre. */
	@Before
	public void startMap() throws Exception {
		// Frames come with the clock, one every frame interval, as on a device.
		ShadowChoreographer.setPaused(true);
		mView = new WorldMapView(RuntimeEnvironment.getApplication());
		mView.layout(0, 0, WIDTH, HEIGHT);
		mView.setOnMapStartListener(() -> mEvents.add("start"));
		mView.setOnMapGestureEventListener(new WorldMapView.OnMapGestureEventListener() {
			@Override
			public void onDragged(WorldMapView.GestureEventStatus status) {
				mEvents.add(status);
			}

			@Override
			public void onScaled(WorldMapView.GestureEventStatus status, float factor) {
			}

			@Override
			public void onTapped(CityInfo city) {
				mEvents.add(city);
			}
		});
		// The surface change is emitted at the same size as the layout, so the view has a surface
		// to draw on before the map is started.
		mView.onResume();
		shadowOf(mView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, WIDTH, HEIGHT);
		// City 1 is selected before starting, so Tokyo sits in the centre once the map is up;
		// later tests use that centre as their tap target and reference point.
		mView.selectCity(1, 0);
		mView.startMapView(Arrays.asList(mTokyo, mSeoul, mLondon));
		// The start event needs real time as well as looper time, so each pass sleeps 10 ms and
		// runs 10 ms of frames. After 500 passes the loop gives up, and the assertion below then
		// fails.
		for (int i = 0; i < 500 && !mEvents.contains("start"); i++) {
			Thread.sleep(10);
			frames(10);
		}
		assertTrue("map started", mEvents.remove("start"));
		// Past the tap interval that the view counts from the clock's start.
		frames(500);
	}

	@Test
	public void loadsTheMapImageWithItsTimezones() {
		MapModel model = mView.getModel();
		assertEquals(360, model.getWidth());
		assertEquals(192, model.getHeight());
		assertEquals(3, mView.getCities().length);

		PointF tokyo = new PointF();
		model.convertLocationToCoord(35.68, 139.69, tokyo);
		// A four-pixel band around Tokyo's coordinate finds the UTC+9 mark, while open Pacific
		// water at 0°, 150°W carries no mark and answers -1.
		assertEquals(MapData.MARK_TZ_9, model.getTimezone(tokyo.x, tokyo.y - 2, tokyo.y + 2));
		PointF pacific = new PointF();
		model.convertLocationToCoord(0, -150, pacific);
		assertEquals(-1, model.getTimezone(pacific.x, pacific.y - 2, pacific.y + 2));
	}

	@Test
	public void aTapFindsTheCityUnderIt() {
		PointF centre = mView.getLastMovedCoord();
		// A down and an up on the same point, 50 ms apart, count as a tap, and the hit test
		// reports Tokyo as the only event.
		touch(MotionEvent.ACTION_DOWN, centre.x, centre.y);
		touch(MotionEvent.ACTION_UP, centre.x, centre.y);
		assertEquals(Arrays.asList(mTokyo), mEvents);

		// A tap on open sea reports a place of its own at the tapped position.
		frames(500);
		// The extra 500 ms keeps this second tap out of the first tap's interval, and the log is
		// cleared so that only the new tap is seen.
		mEvents.clear();
		// Ten pixels above the bottom edge, straight below Tokyo, lies south of the equator, so
		// the place reported there has a negative latitude and roughly Tokyo's longitude.
		touch(MotionEvent.ACTION_DOWN, centre.x, HEIGHT - 10);
		touch(MotionEvent.ACTION_UP, centre.x, HEIGHT - 10);
		CityInfo place = (CityInfo) mEvents.get(0);
		assertSame(CityInfo.CityType.CURRENT_LOCATION, place.getCityType());
		assertTrue(place.getLatLng().latitude < 0);
		assertEquals(139.69, place.getLatLng().longitude, 1.5);
	}

	/** Cities added together, one of them already on the map, are each kept once. */
	@Test
	public void citiesAddedTogetherAreEachKeptOnce() {
		// London is passed again along with four new cities: 3 existing plus 4 new makes 7, so the
		// repeated city is kept only once.
		mView.addCities(Arrays.asList(city(4, "SYDNEY", 600, -33.87, 151.21), city(5, "CAPE TOWN", 120, -33.92, 18.42),
				city(6, "RIO DE JANEIRO", -180, -22.91, -43.17), city(7, "SINGAPORE", 480, 1.35, 103.82), mLondon));
		assertEquals(7, mView.getCities().length);
	}

	@Test
	public void zoomingKeepsThePlaceInTheCentre() {
		LatLng before = mView.getLocation(WIDTH / 2, HEIGHT / 2);
		// The scale change gets 500 ms of frames before the centre is read again, and the centre
		// must stay within 1.5 degrees.
		mView.setMapScale(mView.getMapScale() * 2);
		frames(500);
		LatLng after = mView.getLocation(WIDTH / 2, HEIGHT / 2);
		assertEquals(before.longitude, after.longitude, 1.5);
		assertEquals(before.latitude, after.latitude, 1.5);
	}

	@Test
	public void aDragMovesTheView() {
		LatLng before = mView.getLocation(WIDTH / 2, HEIGHT / 2);
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 130, 200);
		touch(MotionEvent.ACTION_MOVE, 160, 200);
		// The centre is read before ACTION_UP, so the check sees the position the drag itself
		// reached.
		LatLng after = mView.getLocation(WIDTH / 2, HEIGHT / 2);
		touch(MotionEvent.ACTION_UP, 160, 200);

		// Two moves and a release produce exactly one Start, one Update and one End, in that
		// order, and no tap.
		assertEquals(Arrays.asList(WorldMapView.GestureEventStatus.Start, WorldMapView.GestureEventStatus.Update,
				WorldMapView.GestureEventStatus.End), mEvents);
		// 60 pixels to the right at 2.5 pixels a degree show what lies 24 degrees further west.
		assertEquals(-24, after.longitude - before.longitude, 1.5);
		// A purely horizontal drag leaves the latitude at the centre unchanged to within half a
		// degree.
		assertEquals(before.latitude, after.latitude, 0.5);
	}
}
