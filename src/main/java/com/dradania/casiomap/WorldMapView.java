/*
 * Draws a world map made of dots on a SurfaceView that can be scrolled and zoomed, one
 * Choreographer frame at a time. Touch gestures and the public methods only record pending
 * requests in shared fields. On each frame, doFrame runs executeMainLoop, which takes those
 * requests under the view's monitor, moves the window and redraws. The map lives in two window
 * bitmaps that are larger than the screen by a buffer of DOT_BUFFER_COUNT dots on every side.
 * Small moves only shift mWindowRect inside the current bitmap. Leaving the bitmap swaps to the
 * other bitmap and renders only the newly exposed strip. Drawing starts once the surface is sized,
 * onResume has run and startMapView has loaded its data.
 */
package com.dradania.casiomap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SizeF;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradania.casiomap.CityInfo.CityType;
import com.dradania.casiomap.CityInfo.LatLng;
import com.dradania.casiomap.WorldMapCityNameDrawer.DrawerType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorldMapView extends SurfaceView implements Choreographer.FrameCallback {
	private static final String TAG = WorldMapView.class.getSimpleName();
	private static final boolean PRINT_DEBUG_LOG = false;
	private static final boolean PRINT_FPS = false;
	private static final boolean PRINT_ZOOM_RATIO = false;
	private static final boolean USE_DEBUG_COLOR = false;
	private static final float TEXT_SIZE_DEBUG_INFO = 30f;
	/**
	 * Sentinel meaning no timezone was requested; consumers then keep the model's current timezone
	 * or sample one from the model instead of forcing a value.
	 */
	private static final int EMPTY_TIMEZONE = -1;

	/**
	 * Default appearance, used as is until setViewParams installs a copy; text sizes, point
	 * margins and border colours are not set here, so they keep their field defaults (0, and -1
	 * for the selected name size).
	 */
	public static final ViewParams OCEANUS_VIEW_PARAMS;
	static {
		ViewParams params = new ViewParams();
		params.mBackgroundColor = 0xFF000000;
		params.mDotSize = 1.25f;
		params.mDotInnerSide = 0.75f;
		params.mDotGroundColor = Color.rgb(87, 100, 118);
		params.mDotTzColor = Color.rgb(0, 140, 212);
		params.mDotSeaColor = Color.BLACK;
		params.mDotCityColor = Color.WHITE;
		params.mTapArea = 22f;
		params.mCityNameColor = Color.WHITE;
		params.mCityNameTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		params.mCityNameMargin = 2.5f;
		params.mSelectedCityNameTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		params.mSelectedCityNameMargin = 2.5f;
		params.mUnfocusedCityNameMargin = 2.5f;
		params.mTapInterval = 400;
		params.mCityNameBaseColor = Color.TRANSPARENT;
		params.mSelectedCityNameBaseColor = Color.TRANSPARENT;
		params.mSelectedCityNameColor = Color.WHITE;
		OCEANUS_VIEW_PARAMS = params;
	}
	/**
	 * Integer division gives 33 ms; executeMainLoop divides a fling velocity in pixels per second
	 * by 1000f / 33, about 30.3, to get the step for one frame.
	 */
	private static final int FRAME_DURATION_MS = 1000/30; // 1000mSec 秒 /30Frame
	/**
	 * Time budget of one frame: a frame is drawn only when what remains of these 100 ms after
	 * processing exceeds the mean drawing time.
	 */
	private static final int MIN_FRAME_DURATION_MS = 100;
	/**
	 * Once the count of consecutive skipped frames is above this value, the next frame is drawn
	 * whatever the timing says.
	 */
	private static final int FRAME_SKIP_LIMIT = 4;
	private static final int FPS_MEASURE_DURATION = 3000; // 計測時間 3秒
	private static final int FPS = 30;
	private static final int MIN_FPS = 10;
	/**
	 * Width in dots of the hidden margin on each side of a window bitmap; with the default dot
	 * size of 1.25 the margin is (int) 37.5 = 37 pixels, stored in mDotBufferSize.
	 */
	private static final int DOT_BUFFER_COUNT = 30;
	/**
	 * Pixels a touch must travel from its start point before a drag begins; it is also the fling
	 * speed below which the remaining velocity is zeroed.
	 */
	private static final float DRAG_THRESHOLD = 5;
	/**
	 * Placed in mNewSelectedCity to ask the next frame to clear the selection; executeMainLoop
	 * recognises it by identity, not by its field values.
	 */
	private static final CityInfo CANCEL_SELECTION_CITY = new CityInfo(CityType.WT_CITY, -2, null, 0, new LatLng(0, 0), 0);

	private SurfaceHolder mHolder;

	private Choreographer mChoreographer;
	private Bitmap mCityMarker, mSelectedCityMarker;
	private Bitmap mCurrentLocationMarker;
	private Bitmap mPointMarker;
	private float mCityMarkerSize, mSelectedCityMarkerSize;
	private float mCurrentLocationMarkerSize;
	private float mPointMarkerSize;
	private ViewParams mViewParams = OCEANUS_VIEW_PARAMS;
	private MapData mMapData;

	private int mScreenWidth, mScreenHeight;
	private int mWindowWidth, mWindowHeight;

	private boolean mCitiyVisibilityChanged;

	/** 画像移動用 X座標差分 */
	private volatile float mDx;
	/** 画像移動用 Y座標差分 */
	private volatile float mDy;
	/** 画像流し用 Xスピード */
	private volatile float mVelX;
	/** 画像流し用 Yスピード */
	private volatile float mVelY;
	private float mDragStartX = -1;
	private float mDragStartY = -1;

	// 拡大縮小用フラグ
	private boolean mIsDragging;
	private boolean mIsScaling;
	private boolean mIsTouchable;

	/** 描画データ用 かかった時間 */
	private RenderingStatistics mRenderingStatistics = new RenderingStatistics();
	private volatile long mFpsMeasureStartTime;

	private Paint mClippingPaint;
	/**
	 * Model coordinates of the top-left corner of the whole window bitmap, buffers included;
	 * setWindowPos wraps x into the map width and clamps y.
	 */
	private final PointF mWindowPos = new PointF();

	private float mNewWindowScale = -1;
	private final MapScaleGestureListener mScaleGestureListener = new MapScaleGestureListener();
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mDragVelocityDetector;
	private boolean mWindowScaleChanged;

	private ScaleParams mScaleParams;
	/**
	 * Buffer margin in pixels, mDotSize * DOT_BUFFER_COUNT truncated. It is also the largest
	 * distance the window moves in one frame, because each scroll renders exactly one strip of
	 * this width.
	 */
	private int mDotBufferSize;
	private volatile Handler mHandler;
	/**
	 * Scratch array of x,y pairs reused by every render pass; it holds two floats per window
	 * pixel, which covers the two floats per dot that remapWindow writes.
	 */
	private float[] mDotPoints;
	private Paint mDotPaint;
	/**
	 * Double buffer: every scroll copies the displayed bitmap, shifted, into the other one, so
	 * source and destination are never the same bitmap; mCurrentWindow tells which one holds the
	 * displayed map.
	 */
	private Bitmap[] mWindowBmps = new Bitmap[2];
	private Canvas[] mWindowCanvases = new Canvas[2];
	/**
	 * Screen-sized rectangle, in pixels of the current window bitmap, that is copied to the
	 * surface; it starts at (mDotBufferSize, mDotBufferSize) and drags move it until it crosses
	 * the bitmap edge.
	 */
	private final RectF mWindowRect = new RectF();
	private int mCurrentWindow = 0;
	private CityInfo mInitialCity;
	private String mInitialCityTag;
	private int mInitialCityProfileNo;
	private int mInitialCityTimezone;
	private double mInitialCityLat;
	private double mInitialCityLon;
	private float mInitialVOffset;
	private double mInitialPosLat;
	private double mInitialPosLon;
	private WorldMapCityNameDrawer mCityNameDrawer;
	private WorldMapCityNameDrawer mUnfocusedCityNameDrawer;
	private SizeF mPointNameIconSize;
	private Bitmap mPointNameIcon = null;

	private boolean mIsInitialCitySpecified;
	private boolean mIsInitialPosSpecified;
	private CityInfo mSelectedCity = null;
	/**
	 * Pending selection written by a touch and applied by the next frame; CANCEL_SELECTION_CITY
	 * here requests deselection.
	 */
	private CityInfo mNewSelectedCity = null;
	private Bitmap mUnfocusedCityMarker;
	private float mUnfocusedCityMarkerSize;
	private boolean mOtherCitiesVisible = true, mNewOtherCitiesVisible;
	/**
	 * Timezone requested for the next full render; executeMainLoop takes it and resets it to
	 * EMPTY_TIMEZONE while holding the monitor.
	 */
	private int mReservedTimezone = EMPTY_TIMEZONE;
	/**
	 * Screen position of the selected city's dot, computed for the rectangle's initial offset, or
	 * (-1, -1); every render pass writes it again.
	 */
	private volatile PointF mSelectedCityCoord = new PointF(-1, -1);
	/**
	 * Screen point where the target of the last jump or animation landed, after any clamping of
	 * the window position.
	 */
	private volatile PointF mLastMovedCoord = new PointF(-1, -1);
	private MapModel mModel;
	private volatile boolean mHighlightTimezone = true;
	private int mLastFps10 = -1;
	/**
	 * Cities on or near the screen, in screen pixels, kept sorted by
	 * CityLocation.CITY_NO_BASED_COMPARATOR for binary-search inserts; iterators of this list work
	 * on a snapshot, so dragWindows can remove entries inside its own loop.
	 */
	private final List<CityLocation> mInScreenCities = new CopyOnWriteArrayList<>();
	private Paint mDebugPaint;
	private volatile boolean mIsSurfaceReady;
	private boolean mIsStarted;
	private volatile boolean mIsResumed;
	private volatile double mNewLat, mNewLon;
	private volatile float mNewVertOffset;
	private volatile boolean mIsMoved; // UIスレッドから侵入されるので同期をとる。
	private float mInitialScale = 0;

	private OnMapStartListener mOnMapStartListener;
	private OnMapCancelListener mOnMapCancelListener;
	private List<CityInfo> mCities;
	private volatile boolean mIsSavingScreen = false;
	private volatile boolean mIsAnimating;
	private PointF mAnimStartPoint;
	private PointF mAnimEndPoint;
	private PointF mLastAnimatedPoint;
	private long mAnimDuration;
	private int mAnimStartTimezone;
	private int mAnimEndTimezone;
	private long mAnimStartTime;
	private OnMapFinishListener mOnMapFinishListener;
	private OnMapGestureEventListener mOnMapGestureEventListener;
	private volatile long mLastTapped = 0;
	/**
	 * Drawing can start only after surfaceChanged reports a size, because the window bitmaps are
	 * sized from it; surfaceDestroyed stops the frame callbacks before the surface goes away.
	 */
	private final SurfaceHolder.Callback mSrufaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mScreenWidth = width;
			mScreenHeight = height;
			mIsSurfaceReady = true;
			startIfReady();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			mIsSurfaceReady = false;
			cancelFrame();
		}
	};

	/**
	 * Used only for flings: onFling hands the release velocity to drag with no displacement, and
	 * executeMainLoop turns it into steps that shrink each frame. Every callback returns false, so
	 * this detector claims no events.
	 */
	private final GestureDetector.OnGestureListener mDragVelocityListener = new GestureDetector.OnGestureListener() {
		public boolean onDown(MotionEvent e) {
			return false;
		}

		// フリック操作時のスクロール
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			drag(0, 0, velocityX, velocityY);
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	public WorldMapView(Context context) {
		super(context);
		init(context);
	}

	public WorldMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WorldMapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Smoothstep easing of a progress value clamped to [0, 1]; 0.25 gives 0.0625 × 2.5 = 0.15625,
	 * 0.5 gives 0.5, and 0.75 gives 0.84375, so motion starts and ends slowly.
	 */
	private static float calcAnimateValue(float gain) {
		if (gain < 0) {
			return 0;
		} else if (1 <= gain) {
			return 1;
		} else {
			return gain * gain * (3 - gain * 2); // 3t^2 - 2t^3
		}
	}

	/**
	 * Stops frame callbacks and marks the view stopped. It also drops pending initial city and
	 * position flags and keeps the current scale in mInitialScale, so the next startIfReady
	 * restores the zoom level.
	 */
	private void cancelFrame() {
		mChoreographer.removeFrameCallback(this);
		mIsStarted = false;
		mIsInitialCitySpecified = false;
		mIsInitialPosSpecified = false;
		if (mScaleParams != null) {
			mInitialScale = mScaleParams.getScale();
		}
	}

	/**
	 * ウィンドウを移動し、必要に応じて再描画する。
	 */
	private void dragWindows(final float dx, final float dy, int timezone) {
		// The finger delta is negated because dragging the map right must move the rectangle left
		// within the bitmap. Each axis is clamped to ±mDotBufferSize, since one scroll can expose
		// only one buffer strip. Example: dx = 50 with a 37 pixel buffer gives d = -37.
		float d;

		// スクロールの暴れ防止
		final float ddx = dx * -1.0f;
		if (ddx > mDotBufferSize) {
			d = (float) mDotBufferSize;
		} else if (ddx < -mDotBufferSize) {
			d = (float) -mDotBufferSize;
		} else {
			d = ddx;
		}
		final float ddy = dy * -1.0f;
		final float yi;
		if (ddy > mDotBufferSize) {
			yi = mDotBufferSize;
		} else if (ddy < -mDotBufferSize) {
			yi = -mDotBufferSize;
		} else {
			yi = ddy;
		}

		// Vertical motion stops at the map's ends. Moving up is cancelled when the window origin
		// is already at or above model y 0 and the rectangle is within one buffer of the bitmap
		// top. Moving down is cancelled likewise once the window reaches the model's bottom.
		final float top = mWindowRect.top + yi;
		final float bottom = mWindowRect.bottom + yi;
		final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		float y;
		if (yi < 0) {
			if (mWindowPos.y <= 0) {
				if (top <= mDotBufferSize) {
					y = 0;
				} else {
					y = yi;
				}
			} else {
				y = yi;
			}
		} else {
			if (mWindowPos.y + mScaleParams.mScaledModelHeight + yOffset * 2 >= mModel.getHeight()) {
				if (bottom >= mWindowHeight - mDotBufferSize) {
					y = 0;
				} else {
					y = yi;
				}
			} else {
				y = yi;
			}
		}
		mWindowRect.offset(d, y);

		// City positions are in screen pixels, so they move opposite to the rectangle. Cities more
		// than two buffers outside the screen are dropped, and strips rendered by remapWindow add
		// the newly exposed ones.
		RectF toRemove = new RectF(-mDotBufferSize * 2, -mDotBufferSize * 2, mScreenWidth + mDotBufferSize * 2, mScreenHeight + mDotBufferSize * 2);
		for (final CityLocation cl : mInScreenCities) {
			cl.mCoord.offset(-d, -y);
			if (!toRemove.contains(cl.mCoord.x, cl.mCoord.y)) {
				mInScreenCities.remove(cl);
			}
		}

		// Scrolling swaps and rewrites the window bitmaps, so it runs under the same monitor that
		// redraw and saveScreen hold while drawing.
		synchronized (this) {
			remapWindow();
			final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす

			// Converts the rectangle's position to the model column under the screen and samples
			// its timezone between the top and bottom of the visible area. If that differs from
			// the model's current timezone, the whole window is rendered again, preferring a
			// timezone the caller reserved.
			final float x = mModel.getX(mWindowPos.x + xOffset + mScaleParams.mVisibleScaledModelWidth / 2 + (mWindowRect.left / mWindowRect.width())
					* mScaleParams.mVisibleScaledModelWidth - xOffset, 0);
			final float top1 = mModel.getY(mWindowPos.y, yOffset, 0);
			final float bottom1 = mModel.getY(mWindowPos.y, yOffset + mScaleParams.mScaledModelHeight, 0);
			byte timezone10 = mModel.getTimezone(x, top1, bottom1);
			if (timezone10 != mModel.getTimezone()) {
				remapWholeWindow(timezone == EMPTY_TIMEZONE ? timezone10 : timezone);
			}
		}
	}

	private void drawDebugInfo(final Canvas canvas) {
	}

	/**
	 * スレッド間で同期をとるためにSurfaceに描いたキャンバスをそのまま呼ばないようにしている。
	 * そのためデバッグ情報を別途表示するためにこのような形をとっています。
	 * @param canvas 描画用キャンバス
	 */
	private void drawImpl(final Canvas canvas) {
		// The rounded rectangle in the current bitmap is copied 1:1 onto the screen. Markers and
		// names then come from mInScreenCities, whose coordinates are already screen pixels, so no
		// conversion is needed here.
		Rect src, dst;
		final int leftInt = Math.round(mWindowRect.left);
		final int topInt = Math.round(mWindowRect.top);
		src = new Rect(leftInt, topInt, leftInt + mScreenWidth, topInt + mScreenHeight);
		dst = new Rect(0, 0, mScreenWidth, mScreenHeight);
		canvas.drawBitmap(mWindowBmps[mCurrentWindow], src, dst, null);
		for (final CityLocation location : mInScreenCities) {
			if (location.isVirtualCity()) {
				continue;
			}
			final String name = location.mCity.getCityName();
			Bitmap marker = null;
			WorldMapCityNameDrawer nameDrawer = null;
			float markerSize = 0;
			float margin = 0;
			// With other cities visible, every name goes through the unfocused drawer, restyled
			// for each city: selected style for the selected city, normal style otherwise. With
			// them hidden, only the selected city is drawn, using the large drawer that
			// setViewParams configures once.
			if (mOtherCitiesVisible) {
				nameDrawer = mUnfocusedCityNameDrawer;
				if (location.mCity == mSelectedCity) {
					marker = mCityMarker;
					markerSize = mCityMarkerSize;
					margin = mViewParams.mCityNameMargin;
					nameDrawer.setBaseColor(mViewParams.mSelectedCityNameBaseColor);
					nameDrawer.setTypeface(mViewParams.mSelectedCityNameTypeface);
					nameDrawer.setTextColor(mViewParams.mSelectedCityNameColor);
					nameDrawer.setTextSize(mViewParams.mSelectedCityNameTextSize);
				} else {
					// Marker and name margin depend on the city type; CURRENT_LOCATION gets no
					// margin, and any other type not listed here gets no marker at all.
					switch (location.mCity.getCityType()) {
					case WT_CITY:
						marker = mUnfocusedCityMarker;
						markerSize = mUnfocusedCityMarkerSize;
						margin = mViewParams.mUnfocusedCityNameMargin;
						break;
					case MY_POINT:
						markerSize = mPointMarkerSize;
						margin = mViewParams.mPointNameMargin;
						marker = mPointMarker;
						break;
					case CURRENT_LOCATION:
						markerSize = mCurrentLocationMarkerSize;
						marker = mCurrentLocationMarker;
						margin = 0;
						break;
					default:
						markerSize = 0;
						margin = 0;
						break;
					}
					nameDrawer.setBaseColor(mViewParams.mCityNameBaseColor);
					nameDrawer.setTypeface(mViewParams.mCityNameTypeface);
					nameDrawer.setTextColor(mViewParams.mCityNameColor);
					nameDrawer.setTextSize(mViewParams.mCityNameTextSize);
				}
			} else if (location.mCity == mSelectedCity) {
				nameDrawer = mCityNameDrawer;
				marker = mSelectedCityMarker;
				markerSize = mSelectedCityMarkerSize;
				margin = mViewParams.mSelectedCityNameMargin;
			}

			// Markers are centred on the city dot and scaled to markerSize; names are drawn the
			// margin above the dot, and MY_POINT names also carry the point icon with its right
			// margin.
			if (marker != null) {
				final float left = location.mCoord.x - markerSize / 2;
				final float top = location.mCoord.y - markerSize / 2;
				canvas.drawBitmap(marker, null, new RectF(left, top, left + markerSize, top + markerSize), null);
			}

			if (nameDrawer != null && !TextUtils.isEmpty(name)) {
				if (location.mCity.getCityType() == CityType.MY_POINT) {
					nameDrawer.drawCityName(canvas, name, location.mCoord.x, location.mCoord.y - margin,
							mPointNameIcon, mPointNameIconSize, mViewParams.mPointNameIconRightMargin);
				} else {
					nameDrawer.drawCityName(canvas, name, location.mCoord.x, location.mCoord.y - margin);
				}
			}
		}
	}

	private void executeMainLoop() {
		// One frame. It first takes the pending requests, then applies them in this order:
		// selection, city visibility, zoom, jump, fling, animation, drag. Last, it draws the
		// surface if time allows. Zoom and jump render the whole window, so they come before the
		// drag, which only adds strips.
		final long start = SystemClock.elapsedRealtime();
		int timezone;

		boolean move;
		boolean zoom;
		float zoomVal;
		// Flags set from other threads are read and cleared together under the monitor, so a
		// request arriving later in this frame waits for the next one instead of being half
		// applied.
		synchronized (this) {
			timezone = mReservedTimezone;
			mReservedTimezone = EMPTY_TIMEZONE;
			move = mIsMoved;
			mIsMoved = false;
			zoom = mWindowScaleChanged;
			mWindowScaleChanged = false;
			zoomVal = mNewWindowScale;
			mNewWindowScale = -1;
		}

		// A city whose group is above the visible group is drawn only while it is selected. When
		// it loses the selection, a zoom to the unchanged scale is forced, and the full render
		// that follows removes its dot.
		if (mNewSelectedCity != null) {
			CityInfo oldCity = mSelectedCity;
			mSelectedCity = mNewSelectedCity;
			mIsInitialCitySpecified = true;
			mInitialCity = mNewSelectedCity;
			// The cancel sentinel clears the selection and the initial-city replay; no tap is
			// reported for it because mSelectedCity becomes null.
			if (mNewSelectedCity == CANCEL_SELECTION_CITY) {
				mIsInitialCitySpecified = false;
				mSelectedCity = null;
			}
			mNewSelectedCity = null;
			if (oldCity != null && oldCity != mSelectedCity && oldCity.getGroup() > mScaleParams.mVisibleCityGroup) {
				if (!zoom) {
					zoom = true;
					zoomVal = mScaleParams.mScale;
				}
			}
			if (mSelectedCity != null) {
				notifyMapTouched(mSelectedCity);
			}
		}

		// Showing or hiding other cities changes which dots are drawn, so a full render is forced
		// the same way, reusing the model's current timezone when none was reserved.
		if (mCitiyVisibilityChanged) {
			mCitiyVisibilityChanged = false;
			if (mOtherCitiesVisible != mNewOtherCitiesVisible) {
				mOtherCitiesVisible = mNewOtherCitiesVisible;
				if (!zoom) {
					zoom = true;
					zoomVal = mScaleParams.mScale;
				}
				if (timezone == EMPTY_TIMEZONE) {
					timezone = mModel.getTimezone();
				}
			}
		}
		if (zoom) {
			synchronized (this) {
				// Pending drag is dropped because its pixel distances belong to the old scale. The
				// window origin is then shifted by the change in the model size of the window
				// bitmap (the visible part and its buffers) before the full redraw, in the
				// proportion at which the screen centre lies in the bitmap, so the centre stays in
				// place.
				mDx = 0;
				mDy = 0;

				// Worked example for the shift below: if the window's model width shrinks from 400
				// to 200 units and the rectangle's centre sits at half the bitmap width,
				// deltaWidth is 200 × 0.5 = 100, so the origin moves by 100 units toward the
				// centre.
				float oldScaledModelWidth = mScaleParams.mVisibleScaledModelWidth + mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT * 2;
				float oldScaledModelHeight = mScaleParams.mScaledModelHeight + mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT * 2;
				mScaleParams.setScale(zoomVal);
				mNewWindowScale = -1;
				mInitialScale = mScaleParams.getScale();

				float deltaWidth = (oldScaledModelWidth - mScaleParams.mVisibleScaledModelWidth - mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT * 2)
						* mWindowRect.centerX() / mWindowWidth;
				float deltaHeight = (oldScaledModelHeight - mScaleParams.mScaledModelHeight - mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT * 2)
						* mWindowRect.centerY() / mWindowHeight;
				float x = mModel.getX(mWindowPos.x, deltaWidth);
				float y = mModel.getY(mWindowPos.y, deltaHeight, mScaleParams.mScaledModelHeight);
				setWindowPos(x, y);
				remapWholeWindow(timezone);
			}
		}

		// A jump cancels any fling and any pending drag, since both were measured against the old
		// position.
		if (move) {
			mVelX = 0;
			mVelY = 0;
			mDx = 0;
			mDy = 0;

			// Latitude and longitude are clamped to ±90 and ±180. The unclamped target is kept in
			// the mInitialPos fields, so startIfReady can replay the jump after a restart while
			// mIsInitialPosSpecified is still set.
			double la = Math.max(mNewLat, -90);
			la = Math.min(la, 90);
			double lo = Math.max(mNewLon, -180);
			lo = Math.min(lo, 180);

			final float offset = mNewVertOffset;
			mInitialVOffset = mNewVertOffset;
			mInitialPosLat = mNewLat;
			mInitialPosLon = mNewLon;
			mIsInitialPosSpecified = true;

			mNewLat = 0;
			mNewLon = 0;
			mNewVertOffset = 0;

			final PointF p = new PointF();
			mModel.convertLocationToCoord(la, lo, p);
			final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
			final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
			// The target is placed at the window centre, then the origin is raised by the
			// requested offset. Example: on an 800 pixel screen an offset of 200 gives 0.25, so
			// the origin moves up by a quarter of the visible model height and the target appears
			// 200 pixels below centre.
			final float normalizedOffset = offset / mScreenHeight;
			PointF windowPos = new PointF(p.x - (xOffset + mScaleParams.mVisibleScaledModelWidth / 2), p.y - (yOffset + mScaleParams.mScaledModelHeight / 2) - mScaleParams.mScaledModelHeight
					* normalizedOffset);
			setWindowPos(windowPos.x, windowPos.y);
			mWindowRect.offsetTo(mDotBufferSize, mDotBufferSize);
			remapWholeWindow(timezone);

			// setWindowPos may clamp the origin near the top or bottom of the map. The gap between
			// the intended and the actual centre, divided by the visible model height (modelHeight
			// / scale) and scaled to screen pixels, corrects where the target really lands.
			PointF movedPos = getMapCenterCoords();
			float diffY = movedPos.y - (windowPos.y + (yOffset + mScaleParams.mScaledModelHeight / 2));
			float ratio = diffY / mModel.getHeight() * mScaleParams.getScale();
			float scaledOffset = mScreenHeight * ratio;
			mLastMovedCoord.set(mScreenWidth / 2f, mScreenHeight / 2f + offset - scaledOffset);
		}

		// Fling steps are produced only when no drag is pending. Example: 3000 px/s gives 3000 /
		// 30.3 ≈ 99 pixels, later clamped to the buffer. The speed then shrinks by 15% per frame
		// until it falls below DRAG_THRESHOLD and is zeroed.
		if (mDx == 0 && mDy == 0 && (mVelX != 0 || mVelY != 0)) {
			mDx = mVelX / (1000f / FRAME_DURATION_MS);
			mDy = mVelY / (1000f / FRAME_DURATION_MS);
			mVelX = mVelX * 0.85f;
			mVelY = mVelY * 0.85f;
			if (Math.abs(mVelX) < DRAG_THRESHOLD) {
				mVelX = 0;
			}
			if (Math.abs(mVelY) < DRAG_THRESHOLD) {
				mVelY = 0;
			}
		}

		// On the first animated frame the origin is set to the end point only long enough to
		// compute where the target will land on screen, then restored; the animation itself
		// proceeds through drag steps.
		if (mIsAnimating) {
			long now = SystemClock.elapsedRealtime();
			if (mAnimStartTime < 0) {
				mAnimStartTime = now;
				mLastAnimatedPoint = new PointF(mAnimStartPoint.x, mAnimStartPoint.y);
				float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT;
				float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT;
				float vOffset = mScaleParams.mScaledModelHeight / 2;
				float hOffset = mScaleParams.mVisibleScaledModelWidth / 2;

				PointF newWindowPos = new PointF(mAnimEndPoint.x - (xOffset + hOffset), mAnimEndPoint.y - (yOffset + vOffset));
				PointF oldWindowPos = new PointF(mWindowPos.x, mWindowPos.y);
				setWindowPos(newWindowPos.x, newWindowPos.y);
				float diffY = getMapCenterCoords().y - (newWindowPos.y + (yOffset + mScaleParams.mScaledModelHeight / 2));
				float ratio = diffY / mModel.getHeight() * mScaleParams.getScale();
				float scaledOffset = mScreenHeight * ratio;
				mLastMovedCoord.set(mScreenWidth / 2f, mScreenHeight / 2f + mNewVertOffset - scaledOffset);
				mWindowPos.set(oldWindowPos);
			}

			float ratio;
			if (mAnimDuration > 0) {
				ratio = Math.min(1.0f, (now - mAnimStartTime) * 1.0f / mAnimDuration);
			} else {
				ratio = 1.0f;
			}

			if (ratio < 1.0f) {
				// 画面サイズの半分以上離れている場合は離れ落ちた分を補正するために移動距離を超える幅の移動が必要だがそれを計算する。
				float targetWidth = mAnimEndPoint.x - mAnimStartPoint.x;
				int dir = 1;
				if (Math.abs(targetWidth) > mModel.getWidth() / 2) {
					if (targetWidth > 0) {
						dir = -1;
						targetWidth = mAnimStartPoint.x + (mModel.getWidth() - mAnimEndPoint.x);
					} else {
						dir = 1;
						targetWidth = mModel.getWidth() - mAnimStartPoint.x + mAnimEndPoint.x;
					}
				}

				// Model distances become screen pixels and are eased. Each frame's step is the
				// difference from the last applied position, clamped to one buffer. mDx gets the
				// negated step because dragWindows negates it again.
				float targetPixels = (targetWidth) * (mScreenWidth / mScaleParams.mVisibleScaledModelWidth);
				float targetVPixels = (mAnimEndPoint.y - mAnimStartPoint.y) * (mScreenHeight / mScaleParams.mScaledModelHeight);
				float animRatio = calcAnimateValue(ratio);
				float x = mAnimStartPoint.x + dir * (targetPixels * animRatio);
				float ddx = x - mLastAnimatedPoint.x;
				if (ddx > mDotBufferSize) {
					ddx = mDotBufferSize;
				} else if (ddx < -mDotBufferSize) {
					ddx = -mDotBufferSize;
				}
				float y = mAnimStartPoint.y + targetVPixels * animRatio;
				float ddy = y - mLastAnimatedPoint.y;
				if (ddy > mDotBufferSize) {
					ddy = mDotBufferSize;
				} else if (ddy < -mDotBufferSize) {
					ddy = -mDotBufferSize;
				}

				mDx = -ddx;
				mDy = -ddy;
				mVelX = 0;
				mVelY = 0;
				mLastAnimatedPoint.offset(ddx, ddy);
			} else {
				// At the end the window is set exactly on the end point with a full render, which
				// also makes up for any distance lost to per-frame clamping. If the start and end
				// coincide, only a change of timezone triggers a render.
				float diffX = mAnimStartPoint.x - mAnimEndPoint.x;
				float diffY = mAnimStartPoint.y - mAnimEndPoint.y;
				boolean moved = diffX * diffX + diffY * diffY > Float.MIN_NORMAL;
				if (moved) {
					float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT;
					float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT;
					float vOffset = mScaleParams.mScaledModelHeight / 2;
					float hOffset = mScaleParams.mVisibleScaledModelWidth / 2;

					PointF newWindowPos = new PointF(mAnimEndPoint.x - (xOffset + hOffset), mAnimEndPoint.y - (yOffset + vOffset));
					setWindowPos(newWindowPos.x, newWindowPos.y);
					mWindowRect.offsetTo(mDotBufferSize, mDotBufferSize);
					remapWholeWindow(mAnimEndTimezone);
				} else if (mAnimEndTimezone != mModel.getTimezone()) {
					remapWholeWindow(mAnimEndTimezone);
				}

				mDx = 0;
				mDy = 0;
				mVelX = 0;
				mVelY = 0;
				mNewVertOffset = 0;
				mIsAnimating = false;
				mAnimStartTime = -1;
			}
		}

		// ドラッグ処理
		if (mDx != 0 || mDy != 0) {
			final float d = mDx;
			final float y = mDy;
			mDx = 0;
			mDy = 0;
			dragWindows(d, y, timezone);
		}

		final long end1 = SystemClock.elapsedRealtime();
		mRenderingStatistics.addProcessingTime(end1 - start);

		// Example: 20 ms of processing leaves 80 ms, so the frame is drawn if the mean drawing
		// time is under 80 ms. After five skips in a row (a count above FRAME_SKIP_LIMIT) a frame
		// is drawn anyway. While saveScreen is drawing, the frame draws nothing.
		if (!mIsSavingScreen) {
			// 次のフレームに間に合う場合か、スキップが続いた場合に描画する
			if ((MIN_FRAME_DURATION_MS - (end1 - start)) > mRenderingStatistics.getMeanDrawingTime()
					|| mRenderingStatistics.getCountSkipDrawing() > FRAME_SKIP_LIMIT) {
				redraw(true);
				mRenderingStatistics.resetSkipDrawing();
				mRenderingStatistics.addDrawingTime(SystemClock.elapsedRealtime() - end1);
			} else {
				// 描画をスキップ
				mRenderingStatistics.addCountSkipDrawing();
			}
		}
	}

	/**
	 * Converts the rectangle's offset in the bitmap, as a fraction of the bitmap size, into model
	 * units and adds it to the window origin. The screen point then adds its fraction of the
	 * visible model extent. x wraps around the model width; y is passed on unclamped.
	 */
	private LatLng getLocationImpl(final float x, final float y) {
		final float scaledW = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT;
		final float h = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT;
		final float mh = mScaleParams.mScaledModelHeight;
		final float mw = mScaleParams.mVisibleScaledModelWidth;

		float locationX = mWindowPos.x + mWindowRect.left / mWindowWidth * (mw + scaledW * 2);
		float locationY = mWindowPos.y + mWindowRect.top / mWindowHeight * (mh + h * 2);

		locationX = (locationX + x / mScreenWidth * mw) % mModel.getWidth();
		if (locationX < 0) {
			locationX += mModel.getWidth();
		}
		locationY = locationY + y / mScreenHeight * mScaleParams.mScaledModelHeight;
		return mModel.convertCoordToLocation(locationX, locationY);
	}

	/**
	 * Model point under the screen centre, built from the window origin, the left and top buffers
	 * and the rectangle's shift from its initial offset; it is (-1, -1) before the view has
	 * started.
	 */
	private PointF getMapCenterCoords() {
		PointF movedPos = new PointF(-1, -1);
		if (mIsStarted) {
			final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT;
			final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT;
			final float w = mScaleParams.mVisibleScaledModelWidth;
			final float h = mScaleParams.mScaledModelHeight;
			float x = mWindowPos.x + xOffset + (mWindowRect.left - mDotBufferSize);
			float y = mWindowPos.y + yOffset + (mWindowRect.top - mDotBufferSize);
			movedPos.set(mModel.getX(x, w / 2), mModel.getY(y, h / 2, 0));
		}
		return movedPos;
	}

	/**
	 * Sets up the detectors, the surface callback and both name drawers from the current view
	 * params. The Handler binds to the thread that constructs the view, and listener callbacks are
	 * later posted to it. Bitmaps and the model wait for startIfReady, because they need the
	 * surface size.
	 */
	private void init(Context context) {
		mChoreographer = Choreographer.getInstance();
		setClickable(true);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);
		mDragVelocityDetector = new GestureDetector(getContext(), mDragVelocityListener);
		mHandler = new Handler();
		mHolder = getHolder();
		mHolder.addCallback(mSrufaceCallback);

		mDotPaint = new Paint();
		mDotPaint.setColor(Color.RED);
		mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mClippingPaint = new Paint();
		mClippingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mUnfocusedCityNameDrawer = new WorldMapCityNameDrawer(DrawerType.NORMAL);
		mUnfocusedCityNameDrawer.setTextColor(mViewParams.mCityNameColor);
		mUnfocusedCityNameDrawer.setTypeface(mViewParams.mCityNameTypeface);
		mUnfocusedCityNameDrawer.setTextSize(mViewParams.mCityNameTextSize);
		mUnfocusedCityNameDrawer.setBaseColor(mViewParams.mCityNameBaseColor);
		mCityNameDrawer = new WorldMapCityNameDrawer(DrawerType.LARGE);
		mCityNameDrawer.setTextColor(mViewParams.mSelectedCityNameColor);
		mCityNameDrawer.setTypeface(mViewParams.mSelectedCityNameTypeface);
		mCityNameDrawer.setTextSize(mViewParams.mSelectedCityNameTextSize);
		mCityNameDrawer.setBaseColor(mViewParams.mSelectedCityNameBaseColor);
		mDebugPaint = new Paint();
		mDebugPaint.setColor(Color.YELLOW);
		mDebugPaint.setAntiAlias(true);
		mDebugPaint.setTextSize(TEXT_SIZE_DEBUG_INFO);
		mIsTouchable = true;
	}

	/**
	 * Runs the listener through mHandler, on the thread the view was built on, not on the caller's
	 * thread.
	 */
	private void notifyMapFinish() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnMapFinishListener != null) {
					mOnMapFinishListener.onMapFinish();
				}
				System.gc();
			}
		});
	}

	private void notifyMapStart(final boolean isStart) {
		mHandler.post(new Runnable() {
			public void run() {
				if (isStart) {
					if (mOnMapStartListener != null) {
						mOnMapStartListener.onMapStart();
					}
				} else {
					if (mOnMapCancelListener != null) {
						mOnMapCancelListener.onMapCancel();
					}
				}
			}
		});
	}

	private void notifyMapTouched(final CityInfo city) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mOnMapGestureEventListener != null) {
					mOnMapGestureEventListener.onTapped(city);
				}
			}
		});
	}

	/**
	 * With doFpsMeasure false only the background colour is painted, which startIfReady uses to
	 * clear the surface before the map exists; nothing is drawn if no canvas can be locked.
	 */
	private synchronized void redraw(boolean doFpsMeasure) {
		if (mHolder == null) {
			return;
		}
		Canvas c = mHolder.lockCanvas();
		if (c != null) {
			c.drawColor(mViewParams.mBackgroundColor);
			if (doFpsMeasure) {
				drawImpl(c);
				drawDebugInfo(c);
			}
			mHolder.unlockCanvasAndPost(c);
		}
	}

	/**
	 * Renders the whole current bitmap at the current origin and rebuilds mInScreenCities. With
	 * EMPTY_TIMEZONE the timezone is sampled from the model along the window's middle column.
	 * During an animation, any timezone other than the start one is replaced by the end timezone.
	 */
	private void remapWholeWindow(int timezone) {
		mInScreenCities.clear();
		final RectF renderRect = new RectF(0, 0, mWindowWidth, mWindowHeight);

		final float x;
		final float y;
		final float w;
		final float h;

		final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす

		// 中心点を設定
		setWindowPos(mWindowPos.x, mWindowPos.y);
		x = mWindowPos.x;
		y = mWindowPos.y;
		w = xOffset * 2 + mScaleParams.mVisibleScaledModelWidth;
		h = yOffset * 2 + mScaleParams.mScaledModelHeight;

		byte t;
		if (timezone == EMPTY_TIMEZONE) {
			t = mModel.getTimezone(mModel.getX(x, w / 2), y, mModel.getY(y, h, 0));
		} else {
			t = (byte) timezone;
		}
		if (t != mModel.getTimezone()) {
			if (mIsAnimating && t != mAnimStartTimezone) {
				mModel.setTimezone(mAnimEndTimezone);
			} else {
				mModel.setTimezone(t);
			}
		}

		ArrayList<CityLocation> cc = new ArrayList<>();
		remapWindow(this.mWindowCanvases[this.mCurrentWindow], renderRect, x, y, w, h, Color.RED, cc);
		// Cities come back in bitmap pixels and are shifted to screen pixels. Inserting at the
		// binary-search point keeps the list sorted for later searches, and a city already present
		// only has its coordinate updated.
		for (final CityLocation location : cc) {
			location.mCoord.offset(-mWindowRect.left, -mWindowRect.top);
			int index = Collections.binarySearch(mInScreenCities, location, CityLocation.CITY_NO_BASED_COMPARATOR);
			if (index >= 0) {
				mInScreenCities.get(index).mCoord.set(location.mCoord.x, location.mCoord.y);
			} else {
				mInScreenCities.add(-(index + 1), location);
			}
		}
	}

	/**
	 * Scrolls when mWindowRect has left the bitmap. For a diagonal move the horizontal strip is
	 * rendered first. The vertical scroll then shifts the whole bitmap by one buffer, so the
	 * cities found by the first scroll get the same vertical shift before they are merged.
	 */
	private void remapWindow() {
		ArrayList<CityLocation> cc = new ArrayList<>();
		if (mWindowRect.left < 0) {
			if (mWindowRect.top < 0) {
				ArrayList<CityLocation> cities = new ArrayList<>();
				scrollLeft(cities);
				scrollUp(cc);
				for (final CityLocation city : cities) {
					city.mCoord.offset(0, mDotBufferSize);
					cc.add(city);
				}
			} else if (mWindowRect.bottom > mWindowHeight) {
				ArrayList<CityLocation> cities = new ArrayList<>();
				scrollLeft(cities);
				scrollDown(cc);
				for (final CityLocation city : cities) {
					city.mCoord.offset(0, -mDotBufferSize);
					cc.add(city);
				}
			} else {
				scrollLeft(cc);
			}
		} else if (mWindowRect.right > mWindowWidth) {
			if (mWindowRect.top < 0) {
				ArrayList<CityLocation> cities = new ArrayList<>();
				scrollRight(cities);
				scrollUp(cc);
				for (final CityLocation city : cities) {
					city.mCoord.offset(0, mDotBufferSize);
					cc.add(city);
				}
			} else if (mWindowRect.bottom > mWindowHeight) {
				ArrayList<CityLocation> cities = new ArrayList<>();
				scrollRight(cities);
				scrollDown(cc);
				for (final CityLocation city : cities) {
					city.mCoord.offset(0, -mDotBufferSize);
					cc.add(city);
				}
			} else {
				scrollRight(cc);
			}
		} else if (mWindowRect.top < 0) {
			// At the model's top there is nothing more to render above, so the rectangle is pinned
			// to the bitmap top instead of scrolling; at the model's bottom it is pinned to the
			// last screen-high position.
			if (mWindowPos.y > 0) {
				scrollUp(cc);
			} else {
				mWindowRect.offsetTo(mWindowRect.left, 0);
			}
		} else if (mWindowRect.bottom >= mWindowHeight) {
			final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
			if (mWindowPos.y + mScaleParams.mScaledModelHeight + yOffset * 2 < mModel.getHeight()) {
				scrollDown(cc);
			} else {
				mWindowRect.offsetTo(mWindowRect.left, mWindowHeight - mScreenHeight);
			}
		}
		if (cc.size() > 0) {
			for (final CityLocation location : cc) {
				location.mCoord.offset(-mWindowRect.left, -mWindowRect.top);
				int index = Collections.binarySearch(mInScreenCities, location, CityLocation.CITY_NO_BASED_COMPARATOR);
				if (index >= 0) {
					mInScreenCities.get(index).mCoord.set(location.mCoord.x, location.mCoord.y);
				} else {
					mInScreenCities.add(-(index + 1), location);
				}
			}
		}
	}

	/**
	 * Renders the model area (x, y, w, h) into toRender, one dot per mDotSize pixels.
	 * MapModel.getMap fills one byte per dot, the cities in the area and timezoneInfo. Its first
	 * two entries size the first two groups in mDotPoints, so every colour is packed into one
	 * array and drawn with one drawPoints call.
	 */
	private void remapWindow(final Canvas canvas, final RectF toRender, float x, float y, float w, float h, int color, List<CityLocation> visibleCityCoords) {
		final byte[] points = new byte[(int) ((toRender.width() / mViewParams.mDotSize) * (toRender.height() / mViewParams.mDotSize))];
		final LinkedHashMap<CityInfo, Point> cities;
		if (visibleCityCoords != null) {
			cities = new LinkedHashMap<>();
			visibleCityCoords.clear();
		} else {
			cities = null;
		}
		int[] timezoneInfo = new int[3];
		mModel.getMap(x, y, w, h, points, toRender.width() / mViewParams.mDotSize, toRender.height() / mViewParams.mDotSize, cities, timezoneInfo);

		// Start indices of the three groups in mDotPoints: value 0 from 0, value 100 after
		// timezoneInfo[0] pairs, value 101 after a further timezoneInfo[1] pairs.
		int startZ = 0;
		int startG = timezoneInfo[0] * 2;
		int startD = startG + timezoneInfo[1] * 2;
		canvas.save();

		mClippingPaint.setColor(mViewParams.mBackgroundColor);
		canvas.drawRect(toRender, mClippingPaint);

		for (int i = 0; i < (int) (toRender.height() / mViewParams.mDotSize); i++) {
			for (int j = 0; j < (int) (toRender.width() / mViewParams.mDotSize); j++) {
				final int indexPoint = (int) (i * (toRender.width() / mViewParams.mDotSize)) + j;
				// Value 0 uses the sea colour and value 100 the ground colour. Value 101 uses the
				// timezone colour while highlighting is on and the ground colour otherwise. Other
				// values get no dot over the background fill.
				if (points[indexPoint] == 0) {
					// 海
					mDotPoints[startZ++] = toRender.left + j * mViewParams.mDotSize + mViewParams.mDotSize / 2;
					mDotPoints[startZ++] = toRender.top + i * mViewParams.mDotSize + mViewParams.mDotSize / 2;
				} else if (points[indexPoint] == 100) {
					mDotPoints[startG++] = toRender.left + j * mViewParams.mDotSize + mViewParams.mDotSize / 2;
					mDotPoints[startG++] = toRender.top + i * mViewParams.mDotSize + mViewParams.mDotSize / 2;
				} else if (points[indexPoint] == 101) {
					mDotPoints[startD++] = toRender.left + j * mViewParams.mDotSize + mViewParams.mDotSize / 2;
					mDotPoints[startD++] = toRender.top + i * mViewParams.mDotSize + mViewParams.mDotSize / 2;
				}
			}
		}
		if (startZ > 0) {
			mDotPaint.setColor(mViewParams.mDotSeaColor);
			canvas.drawPoints(mDotPoints, 0, startZ, mDotPaint);
		}
		if ((startG - startZ) > 0) {
			mDotPaint.setColor(mViewParams.mDotGroundColor);
			canvas.drawPoints(mDotPoints, startZ, startG - startZ, mDotPaint);
		}
		if ((startD - startG) > 0) {
			mDotPaint.setColor(mHighlightTimezone ? mViewParams.mDotTzColor : mViewParams.mDotGroundColor);
			canvas.drawPoints(mDotPoints, startG, startD - startG, mDotPaint);
		}
		PointF cityPoints = new PointF(-1, -1);
		if (cities != null && cities.size() > 0) {
			int index = 0;
			float[] cityPointsArr = new float[cities.size() * 2];
			for (final Map.Entry<CityInfo, Point> cityPoint : cities.entrySet()) {
				boolean shouldDraw = false;
				final CityInfo city = cityPoint.getKey();

				// Only city numbers below 9000 are drawn. The selected city is drawn at any scale;
				// the others only while other cities are visible and their group is at most the
				// visible group for the current scale.
				if (city.getCityNo() < 9000) {
					if (city == mSelectedCity) {
						shouldDraw = true;
					} else {
						if (city.getGroup() <= mScaleParams.mVisibleCityGroup) {
							shouldDraw = mOtherCitiesVisible;
						}
					}
				}

				if (shouldDraw) {
					final Point cityPoint2 = cityPoint.getValue();
					float cx = toRender.left + cityPoint2.x * mViewParams.mDotSize + mViewParams.mDotSize / 2;
					float cy = toRender.top + cityPoint2.y * mViewParams.mDotSize + mViewParams.mDotSize / 2;
					cityPointsArr[index++] = cx;
					cityPointsArr[index++] = cy;
					if (visibleCityCoords != null) {
						CityLocation cl = new CityLocation(city);
						cl.mCoord.set(cx, cy);
						visibleCityCoords.add(cl);
					}
					if (city == mSelectedCity) {
						cityPoints.set(cx - mDotBufferSize, cy - mDotBufferSize);
					}
				}
			}
		}
		// Each pass overwrites mSelectedCityCoord, so it is (-1, -1) after any pass whose area
		// held no selected city. The buffer is subtracted to turn bitmap pixels into screen pixels
		// for the rectangle's initial offset.
		mSelectedCityCoord.set(cityPoints);
		canvas.restore();
	}

	/** スクロールDOWN */
	private void scrollDown(List<CityLocation> cities) {
		// Scrolls one buffer down. The bitmap minus its top strip is copied to the top of the
		// other bitmap, the origin moves down yOffset model units and the bottom strip is
		// rendered. The rectangle then moves up one buffer so it shows the same content.
		final Bitmap currentBitmap = mWindowBmps[mCurrentWindow];
		mCurrentWindow = (mCurrentWindow + 1) % 2;
		final Canvas canvas = mWindowCanvases[mCurrentWindow];

		Rect src = new Rect(0, mDotBufferSize, mWindowWidth, mWindowHeight); // 下
		Rect dst = new Rect(0, 0, mWindowWidth, mWindowHeight - mDotBufferSize); // 上
		canvas.drawBitmap(currentBitmap, src, dst, null);

		final float x;
		final float y;
		final float w;
		final float h;

		final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす

		RectF newRect = new RectF(0, mWindowHeight - mDotBufferSize, mWindowWidth, mWindowHeight);
		setWindowPos(mWindowPos.x, mWindowPos.y + yOffset);
		x = mWindowPos.x;
		y = mWindowPos.y + mScaleParams.mScaledModelHeight + yOffset;
		w = xOffset * 2 + mScaleParams.mVisibleScaledModelWidth;
		h = yOffset;

		remapWindow(canvas, newRect, x, y, w, h, Color.YELLOW, cities);
		mWindowRect.offset(0, -mDotBufferSize); // 上部のオフセットを出すために引く
	}

	/** スクロールLEFT */
	private void scrollLeft(List<CityLocation> cities) {
		// Scrolls one buffer left. The bitmap minus its right strip is copied one buffer to the
		// right, the origin moves xOffset model units left and only the new left strip is
		// rendered. The rectangle then moves right to keep showing the same content.
		final Bitmap currentBitmap = mWindowBmps[mCurrentWindow];
		mCurrentWindow = ++mCurrentWindow % 2;
		final Canvas canvas = mWindowCanvases[mCurrentWindow];

		Rect src = new Rect(0, 0, mWindowWidth - mDotBufferSize, mWindowHeight); // 左
		Rect dst = new Rect(mDotBufferSize, 0, mWindowWidth, mWindowHeight); // 右
		canvas.drawBitmap(currentBitmap, src, dst, null);

		final float x;
		final float y;
		final float w;
		final float h;

		final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす

		RectF newRect = new RectF(0, 0, mDotBufferSize, mWindowHeight);
		setWindowPos(mWindowPos.x - xOffset, mWindowPos.y);
		x = mWindowPos.x;
		y = mWindowPos.y;
		w = xOffset;
		h = yOffset * 2 + mScaleParams.mScaledModelHeight;
		remapWindow(canvas, newRect, x, y, w, h, Color.BLUE, cities);
		mWindowRect.offset(mDotBufferSize, 0);
	}

	/** スクロールRIGHT */
	private void scrollRight(List<CityLocation> cities) {
		// Mirror of scrollLeft: content moves one buffer left, the origin moves right and only the
		// right strip is rendered.
		final Bitmap currentBitmap = mWindowBmps[mCurrentWindow];
		mCurrentWindow = ++mCurrentWindow % 2;
		final Canvas canvas = mWindowCanvases[mCurrentWindow];

		Rect src = new Rect(mDotBufferSize, 0, mWindowWidth, mWindowHeight); // 右
		Rect dst = new Rect(0, 0, mWindowWidth - mDotBufferSize, mWindowHeight); // 左
		canvas.drawBitmap(currentBitmap, src, dst, null);

		final float x;
		final float y;
		final float w;
		final float h;

		final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす

		RectF newRect = new RectF(mWindowWidth - mDotBufferSize, 0, mWindowWidth, mWindowHeight);
		setWindowPos(mWindowPos.x + xOffset, mWindowPos.y);
		// The new strip lies past the left buffer and the visible part, so its model x is origin +
		// xOffset + visible width.
		x = mWindowPos.x + xOffset + mScaleParams.mVisibleScaledModelWidth;
		y = mWindowPos.y;
		w = xOffset;
		h = yOffset * 2 + mScaleParams.mScaledModelHeight;

		remapWindow(canvas, newRect, x, y, w, h, Color.BLUE, cities);
		mWindowRect.offset(-mDotBufferSize, 0);
	}

	/** スクロールUP */
	private void scrollUp(List<CityLocation> cities) {
		// Mirror of scrollDown: content moves one buffer down, the origin moves up by yOffset and
		// only the top strip is rendered.
		Rect src, dst;
		RectF newRect;
		final Bitmap currentBitmap = mWindowBmps[mCurrentWindow];
		mCurrentWindow = ++mCurrentWindow % 2;
		final Canvas canvas = mWindowCanvases[mCurrentWindow];

		src = new Rect(0, 0, mWindowWidth, mWindowHeight - mDotBufferSize); // 上
		dst = new Rect(0, mDotBufferSize, mWindowWidth, mWindowHeight); // 下
		canvas.drawBitmap(currentBitmap, src, dst, null);

		final float x;
		final float y;
		final float w;
		final float h;

		final float xOffset = mScaleParams.mScaledDotWidth * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		final float yOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT; // 自然に見えるようにするのでちょっとずらす
		newRect = new RectF(0, 0, mWindowWidth, mDotBufferSize);

		setWindowPos(mWindowPos.x, mWindowPos.y - yOffset);
		x = mWindowPos.x;
		y = mWindowPos.y;
		w = xOffset * 2 + mScaleParams.mVisibleScaledModelWidth;
		h = yOffset;
		remapWindow(canvas, newRect, x, y, w, h, Color.YELLOW, cities);
		mWindowRect.offset(0, mDotBufferSize);
	}

	/**
	 * A null city clears the selection and moves to the UTC point with timezone string "0". A
	 * timezone is reserved only when MapData.TIME_ZONE_MAP knows the string. The move is carried
	 * out on the next frame through moveTo.
	 */
	private void selectCityImpl(CityInfo city, float scrollRatio) {
		String timezoneStr;
		double lat, lon;
		if (city != null) {
			timezoneStr = city.getTimeZoneString();
			lat = city.getLatLng().latitude;
			lon = city.getLatLng().longitude;
		} else {
			city = null;
			timezoneStr = "0";
			lat = Constants.UTC_LAT_LNG.latitude;
			lon = Constants.UTC_LAT_LNG.longitude;
		}
		synchronized (this) {
			if (MapData.TIME_ZONE_MAP.containsKey(timezoneStr)) {
				mReservedTimezone = MapData.TIME_ZONE_MAP.get(timezoneStr);
			}
			mSelectedCity = city;

			mIsInitialCitySpecified = true;
			mInitialCity = city;

			mInitialVOffset = scrollRatio;
			moveTo(lat, lon, scrollRatio);
		}
	}

	/**
	 * The scale is clamped to [1, 50]. Once started it becomes a pending zoom for the next frame
	 * and stops any fling; before that it is kept for startIfReady. Example: a pinch asking for
	 * 0.6 is stored as 1.
	 */
	private void setScaleImpl(float z) {
		if (mIsStarted) {
			mVelX = 0;
			mVelY = 0;
			mWindowScaleChanged = true;
			mNewWindowScale = z;
			mNewWindowScale = Math.min(Math.max(mNewWindowScale, 1.0f), 50.0f);
		} else {
			mInitialScale = z;
			mInitialScale = Math.min(Math.max(mInitialScale, 1.0f), 50.0f);
		}
	}

	/**
	 * y is clamped so the visible part stays inside the model, with only the top buffer allowed
	 * above 0 and the bottom buffer below the end. x wraps horizontally: with a map width of 1000,
	 * -30 becomes 970 and 1030 becomes 30.
	 */
	private void setWindowPos(float x, float y) {
		float vOffset = mScaleParams.mScaledDotHeight * DOT_BUFFER_COUNT;
		if (y < -vOffset) {
			y = -vOffset;
		} else if (y > mModel.getHeight() - (mScaleParams.mScaledModelHeight + vOffset)) {
			y = mModel.getHeight() - (mScaleParams.mScaledModelHeight + vOffset);
		}
		mWindowPos.y = y;

		if (x < 0) {
			x += mMapData.mWidth;
		} else if (x >= mMapData.mWidth) {
			x = x % mMapData.mWidth;
		}
		mWindowPos.x = x;
	}

	/**
	 * Needs the sized surface, onResume, map data and cities, and does nothing while started. The
	 * first start builds model, bitmaps and scale; later starts reuse them. Both paths restore the
	 * scale, replay a pending city, else a pending position, else render the whole window, then
	 * post the first frame.
	 */
	private synchronized void startIfReady() {
		if (mIsSurfaceReady && mIsResumed && mMapData != null && mCities != null && !mIsStarted) {
			if (mModel == null) {
				mDotBufferSize = (int) (mViewParams.mDotSize * DOT_BUFFER_COUNT);
				mDotPaint.setStrokeWidth((int) (mViewParams.mDotInnerSide));
				// 背景を透明にする
				setBackgroundColor(0);
				redraw(false);
				mModel = new MapModel(mMapData, mCities);

				// The window holds whole dots plus two buffers. Example: 1080 × 1920 with 1.25
				// pixel dots gives 864 columns and 1536 rows, so the window is 1080 + 74 = 1154 by
				// 1920 + 74 = 1994 pixels.
				int rowCount = (int) (mScreenHeight / mViewParams.mDotSize);
				int colCount = (int) (mScreenWidth / mViewParams.mDotSize);
				mWindowWidth = (int) (colCount * mViewParams.mDotSize) + mDotBufferSize * 2;
				mWindowHeight = (int) (rowCount * mViewParams.mDotSize) + mDotBufferSize * 2;
				mDotPoints = new float[mWindowHeight * mWindowWidth * 2];
				for (int i = 0; i < mWindowBmps.length; i++) {
					mWindowBmps[i] = Bitmap.createBitmap(mWindowWidth, mWindowHeight, Bitmap.Config.RGB_565);
					mWindowCanvases[i] = new Canvas(mWindowBmps[i]);
				}
				mWindowPos.x = 0;
				mWindowPos.y = 0;
				mWindowRect.set(mDotBufferSize, mDotBufferSize, mScreenWidth + mDotBufferSize, mScreenHeight + mDotBufferSize);
				mScaleParams = new ScaleParams(mModel, mScreenWidth, mScreenHeight, mViewParams.mDotSize);

				// mIsStarted is set before the replay because selectCity and moveTo act on the
				// model only when the view counts as started.
				mIsStarted = true;
				if (mInitialScale > 0) {
					mScaleParams.setScale(mInitialScale);
				}

				if (mIsInitialCitySpecified) {
					mIsInitialCitySpecified = false;
					// A profile number of -1 marks a selection made by coordinates; the lat/lon
					// check rejects the Double.MAX_VALUE placeholders that the number-based
					// selectCity leaves there.
					if (mInitialCityProfileNo != -1) {
						selectCity(mInitialCityProfileNo, mInitialCityTag, mInitialCityTimezone, mInitialVOffset);
					} else {
						if (mInitialCityLat < 90 && mInitialCityLon < 180) {
							selectCity(mInitialCityLat, mInitialCityLon, mInitialVOffset);
						}
					}
				} else if (mIsInitialPosSpecified) {
					mIsInitialPosSpecified = false;
					moveTo(mInitialPosLat, mInitialPosLon, mInitialVOffset);
				} else {
					remapWholeWindow(mReservedTimezone);
				}
				notifyMapStart(mIsStarted);
			} else {
				mIsStarted = true;
				if (mInitialScale > 0) {
					mScaleParams.setScale(mInitialScale);
				}

				if (mIsInitialCitySpecified) {
					mIsInitialCitySpecified = false;
					if (mInitialCityProfileNo != -1) {
						selectCity(mInitialCityProfileNo, mInitialCityTag, mInitialCityTimezone, mInitialVOffset);
					} else {
						if (mInitialCityLat < 90 && mInitialCityLon < 180) {
							selectCity(mInitialCityLat, mInitialCityLon, mInitialVOffset);
						}
					}
				} else if (mIsInitialPosSpecified) {
					mIsInitialPosSpecified = false;
					moveTo(mInitialPosLat, mInitialPosLon, mInitialVOffset);
				} else {
					remapWholeWindow(mReservedTimezone);
				}
			}
			mRenderingStatistics.clear();
			mChoreographer.postFrameCallback(this);
		} else {
			System.gc();
		}
	}

	/**
	 * Renders the whole window at once, keeping the current timezone, but only after the start and
	 * when at least one city was actually added.
	 */
	public synchronized void addCities(List<CityInfo> cities) {
		if (mModel != null) {
			int added = mModel.addCities(cities);
			if (mIsStarted && added > 0) {
				remapWholeWindow(mModel.getTimezone());
			}
		}
	}

	/**
	 * Applied on the next frame; before the start there is no selection to clear, so the call is
	 * ignored.
	 */
	public void cancelCitySelection() {
		if (mIsStarted) {
			mNewSelectedCity = CANCEL_SELECTION_CITY;
		}
	}

	/**
	 * Releases the model and the window bitmaps, so a later startIfReady rebuilds them from
	 * scratch. Marker bitmaps are dropped only when the view is also paused.
	 */
	public void destroyMapView() {
		mChoreographer.removeFrameCallback(this);
		mModel = null;

		for (int i = 0; i < mWindowBmps.length; i++) {
			if (mWindowBmps[i] != null) {
				mWindowBmps[i].recycle();
				mWindowBmps[i] = null;
			}
		}
		mIsStarted = false;
		mIsSavingScreen = false;
		mNewSelectedCity = null;
		if (!mIsResumed) {
			mCityMarker = null;
			mSelectedCityMarker = null;
			mUnfocusedCityMarker = null;
			mPointNameIcon = null;
		}
		notifyMapFinish();
	}

	/**
	 * Posts itself again for each frame while the view is resumed, has a surface and is visible;
	 * otherwise the loop stops through cancelFrame and only startIfReady restarts it.
	 */
	@Override
	public void doFrame(long frameTimeNanos) {
		if (mIsResumed && mIsSurfaceReady && getVisibility() == VISIBLE) {
			executeMainLoop();
			mChoreographer.postFrameCallback(this);
		} else {
			cancelFrame();
		}
	}

	/**
	 * Displacements add up until the next frame takes them. The velocity replaces the previous
	 * one, so a plain drag with velocity 0 also stops a running fling.
	 */
	public void drag(float x, float y, float velX, float velY) {
		if (!mIsStarted) {
			return;
		}
		this.mDx += x;
		this.mDy += y;
		this.mVelX = velX;
		this.mVelY = velY;
	}

	/**
	 * Returns null before the start, when no model is ready.
	 */
	public CityInfo[] getCities() {
		if (mIsStarted) {
			return mModel.getCities();
		} else {
			return null;
		}
	}

	public CityInfo getCity(int i) {
		return null;
	}

	public Bitmap getCurrentLocationMarker() {
		return mCurrentLocationMarker;
	}

	public PointF getLastMovedCoord() {
		return mLastMovedCoord;
	}

	/**
	 * Coordinates outside the view are clamped to its bounds before conversion.
	 */
	public LatLng getLocation(final float x, final float y) {
		return getLocationImpl(Math.min(getWidth(), Math.max(0, x)), Math.min(getHeight(), Math.max(0, y)));
	}

	/**
	 * Returns 0 until startIfReady has created the scale parameters.
	 */
	public float getMapScale() {
		if (mScaleParams != null) {
			return mScaleParams.getScale();
		} else {
			return 0;
		}
	}

	public Bitmap getMarker() {
		return mCityMarker;
	}

	MapModel getModel() {
		return mModel;
	}

	/** 地名アイコンの取得 */
	public Bitmap getPointCityNameIcon() {
		return mPointNameIcon;
	}

	/** ポイントアイコンの取得 */
	public Bitmap getPointMarker() {
		return mPointMarker;
	}

	public PointF getSelectedCityCoord() {
		return mSelectedCityCoord;
	}

	public ViewParams getViewParams() {
		return mViewParams;
	}

	/**
	 * Renders at once on the calling thread with the given timezone, instead of reserving it for
	 * the next frame.
	 */
	public void highlightTimezone(int timezone) {
		mHighlightTimezone = true;
		if (mIsStarted) {
			remapWholeWindow(timezone);
		}
	}

	public boolean isHighlightTimezone() {
		return mHighlightTimezone;
	}

	public boolean isOtherCitiesVisible() {
		return mOtherCitiesVisible;
	}

	/**
	 * Only records the target; executeMainLoop performs the jump. scrollRatio is a vertical offset
	 * in screen pixels, divided there by the screen height.
	 */
	public synchronized void moveTo(double lat, double lon, float scrollRatio) {
		mNewLat = lat;
		mNewLon = lon;
		mNewVertOffset = scrollRatio;
		mIsMoved = true;
	}

	/**
	 * Ignored while another animation runs. The end point is raised by the offset the same way as
	 * a jump. Before the start, the request becomes a pending jump with its timezone reserved.
	 */
	public synchronized void moveToAnimate(double la, double lo, float offset, long duration, int timezone) {
		if (mIsStarted) {
			if (!mIsAnimating) {
				mAnimStartPoint = getMapCenterCoords();
				mAnimEndPoint = new PointF();
				la = Math.max(la, -90);
				la = Math.min(la, 90);
				lo = Math.max(lo, -180);
				lo = Math.min(lo, 180);
				mModel.convertLocationToCoord(la, lo, mAnimEndPoint);
				float yOffset = offset / mScreenHeight;
				mAnimEndPoint.offset(0, -(mScaleParams.mScaledModelHeight * yOffset));
				mAnimStartTimezone = mModel.getTimezone();
				mAnimEndTimezone = MapData.getTimezone(MapData.getTimezoneString(timezone));
				mNewVertOffset = offset;
				mAnimDuration = duration;
				mAnimStartTime = -1;
				mIsAnimating = true;
			}
		} else {
			mIsMoved = true;
			mNewLat = la;
			mNewLon = lo;
			mNewVertOffset = offset;
			mReservedTimezone = MapData.getTimezone(MapData.getTimezoneString(timezone));
		}
	}

	/**
	 * Picks the nearest non-virtual city whose dot lies within mTapArea pixels of the tap on both
	 * axes, and stops any fling. A hit becomes a pending selection. A miss reports a
	 * CURRENT_LOCATION city at the tapped location, unless a selection is already pending.
	 */
	public synchronized void onClick(float x, float y) {
		if (!mIsStarted) {
			return;
		}
		setHighlightTimezone(true, false);
		double distance;
		double minDistance = Double.MAX_VALUE;
		CityInfo city = null;
		for (final CityLocation cityPoint : mInScreenCities) {
			if (cityPoint.isVirtualCity()) {
				continue;
			}
			final PointF location = cityPoint.mCoord;
			final float x0 = location.x;
			final float y0 = location.y;
			RectF toTouch = new RectF(x0 - mViewParams.mTapArea, y0 - mViewParams.mTapArea, x0 + mViewParams.mTapArea, y0 + mViewParams.mTapArea);

			if (toTouch.contains(x, y)) {
				distance = Math.sqrt((Math.pow(x - x0, 2)) + (Math.pow(y - y0, 2)));
				if (distance < minDistance) {
					minDistance = distance;
					city = cityPoint.mCity;
				}
			}
		}

		if (city != null) {
			mVelX = 0;
			mVelY = 0;
			mNewSelectedCity = city;
		} else {
			if (mNewSelectedCity == null) {
				notifyMapTouched(new CityInfo(CityType.CURRENT_LOCATION, -1, null, 0, getLocationImpl(x, y), -1));
			}
		}
	}

	/**
	 * If the map never started, the cancel listener is called directly on this thread, not through
	 * mHandler.
	 */
	public void onPause() {
		mIsResumed = false;
		if (!mIsStarted) {
			if (mOnMapCancelListener != null) {
				mOnMapCancelListener.onMapCancel();
			}
		}
		cancelFrame();
	}

	public void onResume() {
		mIsResumed = true;
		startIfReady();
	}

	/**
	 * Every event within mTapInterval ms of the last tap is consumed unseen. Others feed the scale
	 * and fling detectors, and an active pinch ends any drag. A drag starts once a move exceeds
	 * DRAG_THRESHOLD from the start point. An up with no drag and no pinch counts as a tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!mIsStarted) {
			return false;
		}
		if (!mIsTouchable) {
			return true;
		}
		long currentTime = SystemClock.elapsedRealtime();
		if (currentTime - mLastTapped < mViewParams.mTapInterval) {
			return true;
		}
		setHighlightTimezone(true, false);
		mScaleGestureDetector.onTouchEvent(e);
		mDragVelocityDetector.onTouchEvent(e);
		if (mIsScaling) {
			mDragStartX = -1;
			mDragStartY = -1;
			if (mIsDragging) {
				mIsDragging = false;
				if (mOnMapGestureEventListener != null) {
					mOnMapGestureEventListener.onDragged(GestureEventStatus.End);
					return true;
				} else {
					return true;
				}
			}
			return true;
		} else {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDragStartX = e.getX();
				mDragStartY = e.getY();
				mIsDragging = false;
				mScaleGestureListener.mIsScaleChanged = false;
				break;
			case MotionEvent.ACTION_UP:
				if (!mIsDragging && !mScaleGestureListener.mIsScaleChanged) {
					mLastTapped = currentTime;
					onClick(e.getX(), e.getY());
				}

				if (mIsDragging) {
					if (mOnMapGestureEventListener != null) {
						mOnMapGestureEventListener.onDragged(GestureEventStatus.End);
						return true;
					} else {
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragStartX == -1) {
					mDragStartX = e.getX();
					mDragStartY = e.getY();
				}
				float dx = e.getX() - mDragStartX;
				float dy = e.getY() - mDragStartY;
				// After the drag has started, each move passes only its delta since the previous
				// event, because the start point is reset every time.
				if (mIsDragging) {
					drag(dx, dy, 0, 0);
					mDragStartX = e.getX();
					mDragStartY = e.getY();
					if (mOnMapGestureEventListener != null) {
						mOnMapGestureEventListener.onDragged(GestureEventStatus.Update);
						return true;
					} else {
						return true;
					}
				} else {
					if (Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD) {
						drag(dx, dy, 0, 0);
						mDragStartX = e.getX();
						mDragStartY = e.getY();
						mIsDragging = true;
						if (mOnMapGestureEventListener != null) {
							mOnMapGestureEventListener.onDragged(GestureEventStatus.Start);
							return true;
						} else {
							return true;
						}
					}
				}
				break;
			default:
			}
		}

		return true;
	}

	/**
	 * Renders the whole window at once, keeping the current timezone, but only after the start and
	 * when at least one city was actually removed.
	 */
	public synchronized void removeCities(List<CityInfo> cities) {
		if (mModel != null) {
			int removed = mModel.removeCities(cities);
			if (mIsStarted && removed > 0) {
				remapWholeWindow(mModel.getTimezone());
			}
		}
	}

	/**
	 * Deletes any old file, draws one frame as the surface would show it into an ARGB_4444 bitmap
	 * and writes it as PNG. executeMainLoop skips its own drawing while mIsSavingScreen is set.
	 * Returns false when compression fails or an exception occurs.
	 */
	public boolean saveScreen(String path) {
		final File fileToSave = new File(path);
		fileToSave.delete();
		// キャンバスの作成
		final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
		if (bitmap == null) {
			return false;
		}
		Canvas canvas = new Canvas(bitmap);
		synchronized (this) {
			mIsSavingScreen = true;
			// 一旦背景表示
			canvas.drawColor(mViewParams.mBackgroundColor);
			drawImpl(canvas);
			drawDebugInfo(canvas);
			mIsSavingScreen = false;
		}

		boolean result = false;
		FileOutputStream fileOutputStream = null;
		try {
			try {
				fileOutputStream = new FileOutputStream(fileToSave);
				result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
				}
			}
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * Once started, the city that MapModel.getCity returns for the coordinates is selected, and
	 * nothing happens when it returns null. Before the start the coordinates are stored for
	 * startIfReady.
	 */
	public void selectCity(double lat, double lon, float vOffset) {
		if (mIsStarted) {
			CityInfo city = mModel.getCity(lat, lon);
			if (city != null) {
				selectCityImpl(city, vOffset);
			}
		} else {
			mInitialCityProfileNo = -1;
			mInitialCityLat = lat;
			mInitialCityLon = lon;
			mInitialVOffset = vOffset;
			mIsInitialCitySpecified = true;
		}
	}

	public void selectCity(int cityNo, float vOffset) {
		selectCity(cityNo, null, -1, vOffset);
	}

	/**
	 * Unlike the coordinate variant, a null lookup still reaches selectCityImpl, which then clears
	 * the selection and moves to UTC.
	 */
	public void selectCity(int cityNo, String cityName, int timezone, float vOffset) {
		if (mIsStarted) {
			CityInfo city = mModel.getCity(cityNo, cityName, timezone);
			selectCityImpl(city, vOffset);
		} else {
			mInitialCityProfileNo = cityNo;
			mInitialCityTag = cityName;
			mInitialCityTimezone = timezone;
			mInitialCityLat = Double.MAX_VALUE;
			mInitialCityLon = Double.MAX_VALUE;
			mInitialVOffset = vOffset;
			mIsInitialCitySpecified = true;
		}
	}

	/** 都市名表示非表示のセッター */
	public void setCityVisible(boolean visible) {
		// Applied on the next frame, which renders again only if the value actually changed.
		mNewOtherCitiesVisible = visible;
		mCitiyVisibilityChanged = true;
	}

	/** 現在地マーカー設定(bmp) */
	public void setCurrentLocationMarker(Bitmap bmp, float size) {
		mCurrentLocationMarker = bmp;
		mCurrentLocationMarkerSize = size;
	}

	/**
	 * With draw set it renders at once with the reserved timezone, or the model's current one, and
	 * leaves that value reserved, so the next frame renders again with it.
	 */
	public void setHighlightTimezone(boolean highlight, boolean draw) {
		mHighlightTimezone = highlight;
		if (mIsStarted && draw) {
			if (mReservedTimezone == EMPTY_TIMEZONE) {
				mReservedTimezone = mModel.getTimezone();
			}
			remapWholeWindow(mReservedTimezone);
		}
	}

	public synchronized void setMapScale(float z) {
		setScaleImpl(z);
	}

	/** 一般都市用マーカー画像セッター */
	public void setMarker(Bitmap marker, float size) {
		mCityMarker = marker;
		mCityMarkerSize = size;
	}

	public void setOnMapCancelListener(OnMapCancelListener listener) {
		mOnMapCancelListener = listener;
	}

	public void setOnMapFinishListener(OnMapFinishListener listener) {
		mOnMapFinishListener = listener;
	}

	public void setOnMapGestureEventListener(OnMapGestureEventListener listener) {
		mOnMapGestureEventListener = listener;
	}

	public void setOnMapStartListener(OnMapStartListener listener) {
		mOnMapStartListener = listener;
	}

	/** ポイントマーカー設定(bmp) */
	public void setPointMarker(Bitmap bmp, float size) {
		mPointMarker = bmp;
		mPointMarkerSize = size;
	}

	/** 地名マーカー画像セッター */
	public void setPointNameIcon(Bitmap point, float w, float h) {
		mPointNameIcon = point;
		if (point != null) {
			mPointNameIconSize = new SizeF(w, h);
		} else {
			mPointNameIconSize = new SizeF(0, 0);
		}
	}

	/** 選択状態都市用マーカー画像セッター */
	public void setSelectedMarker(Bitmap marker, float size) {
		mSelectedCityMarker = marker;
		mSelectedCityMarkerSize = size;
	}

	/** タッチ可不可の設定 */
	public void setTouchable(boolean touchable) {
		mIsTouchable = touchable;
	}

	/**　非選択状態の都市用マーカー画像 */
	public void setUnfocusedCityMarker(Bitmap bmp, float size) {
		this.mUnfocusedCityMarker = bmp;
		mUnfocusedCityMarkerSize = size;
	}

	/**　Viewの各種設定のセッター*/
	public void setViewParams(ViewParams params) {
		// The params are copied, so later changes to the caller's object have no effect here. With
		// no base type set but a base colour whose alpha byte is not zero, a rhombus base is used
		// with that colour as border: 0x80FFFFFF qualifies, Color.TRANSPARENT does not.
		mViewParams = new ViewParams(params);
		mCityNameDrawer.setTextColor(mViewParams.mSelectedCityNameColor);
		mCityNameDrawer.setTypeface(mViewParams.mSelectedCityNameTypeface);
		mCityNameDrawer.setTextSize(mViewParams.mSelectedCityNameTextSize);
		mCityNameDrawer.setBaseColor(mViewParams.mSelectedCityNameBaseColor);
		if (mViewParams.mCityNameBaseType == CityNameBaseType.None) {
			if ((mViewParams.mSelectedCityNameBaseColor & 0xFF000000) != 0) {
				mCityNameDrawer.setBaseType(CityNameBaseType.Rhombus);
				mCityNameDrawer.setBorderColor(mViewParams.mSelectedCityNameBaseColor);
			}
		} else {
			mCityNameDrawer.setBaseType(mViewParams.mCityNameBaseType);
			mCityNameDrawer.setBorderColor(mViewParams.mSelectedCityNameBaseBorderColor);
		}

		mUnfocusedCityNameDrawer.setTextColor(mViewParams.mCityNameColor);
		mUnfocusedCityNameDrawer.setTypeface(mViewParams.mCityNameTypeface);
		mUnfocusedCityNameDrawer.setTextSize(mViewParams.mCityNameTextSize);
		mUnfocusedCityNameDrawer.setBaseColor(mViewParams.mCityNameBaseColor);
		if (mViewParams.mCityNameBaseType == CityNameBaseType.None) {
			if ((mViewParams.mCityNameBaseColor & 0xFF000000) != 0) {
				mUnfocusedCityNameDrawer.setBaseType(CityNameBaseType.Rhombus);
				mUnfocusedCityNameDrawer.setBorderColor(mViewParams.mCityNameBaseColor);
			}
		} else {
			mUnfocusedCityNameDrawer.setBaseType(mViewParams.mCityNameBaseType);
			mUnfocusedCityNameDrawer.setBorderColor(mViewParams.mCityNameBaseBorderColor);
		}
	}

	/**
	 * Loading runs on a new thread. It locks the view so it cannot overlap startIfReady and loads
	 * map data only once, then posts startIfReady to mHandler.
	 */
	public void startMapView(final List<CityInfo> cities) {
		String key = this.getClass().getCanonicalName() + "_renderThread_" + System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				synchronized (WorldMapView.this) {
					if (mMapData == null) {
						mMapData = MapModelLoader.loadMapModelData(getContext(), 0);
					}
				}
				mCities = cities;
				mHandler.post(new Runnable() {
					public void run() {
						startIfReady();
					}
				});
			}
		}, key).start();
	}

	/**
	 * None draws no base shape, unless setViewParams replaces it with Rhombus because the base
	 * colour has a non-zero alpha.
	 */
	public enum CityNameBaseType {
		None, Rhombus, RoundRect
	}

	public enum GestureEventStatus {
		Start, Update, End
	}

	public static interface OnMapCancelListener {
		public void onMapCancel();
	}

	public static interface OnMapFinishListener {
		public void onMapFinish();
	}

	public static interface OnMapGestureEventListener {
		public void onDragged(GestureEventStatus status);

		public void onScaled(GestureEventStatus status, float factor);

		public void onTapped(CityInfo city);
	}

	public static interface OnMapStartListener {
		public void onMapStart();
	}

	/**
	 * Keeps the last 30 processing and drawing times in ring buffers with running sums, so each
	 * mean costs constant time. When the 31st drawing time arrives, the oldest value at the head
	 * leaves the sum before the new one takes its slot. Means use integer division and are 0 with
	 * no samples.
	 */
	private static class RenderingStatistics {
		private static final int NUM_DATA = 30;
		private long[] mProcessingTimes = new long[NUM_DATA];
		private long[] mDrawingTimes = new long[NUM_DATA];
		private int mProcessingTimeHead = 0;
		private int mCountProcessingTime = 0;
		private int mDrawingTimeHead = 0;
		private int mCountDrawingTime = 0;
		private long mSumProcessingTime = 0;
		private long mSumDrawingTime = 0;
		private int mCountSkipDrawing = 0; // 描画スキップ回数

		public void addCountSkipDrawing() {
			mCountSkipDrawing++;
		}

		public void addDrawingTime(long time) {
			if (mCountDrawingTime < NUM_DATA) {
				mCountDrawingTime++;
			} else {
				// if array is full, discard the old value.
				mSumDrawingTime -= mDrawingTimes[mDrawingTimeHead];
			}
			mSumDrawingTime += time;
			mDrawingTimes[mDrawingTimeHead] = time;
			mDrawingTimeHead = (mDrawingTimeHead + 1) % NUM_DATA;
		}

		public void addProcessingTime(long time) {
			if (mCountProcessingTime < NUM_DATA) {
				mCountProcessingTime++;
			} else {
				// if array is full, discard the old value.
				mSumProcessingTime -= mProcessingTimes[mProcessingTimeHead];
			}
			mSumProcessingTime += time;
			mProcessingTimes[mProcessingTimeHead] = time;
			mProcessingTimeHead = (mProcessingTimeHead + 1) % NUM_DATA;
		}

		public void clear() {
			mProcessingTimeHead = 0;
			mCountProcessingTime = 0;
			mDrawingTimeHead = 0;
			mCountDrawingTime = 0;
			mSumProcessingTime = 0;
			mSumDrawingTime = 0;
			mCountSkipDrawing = 0;
		}

		/**
		 * @return 描画スキップ回数を得る
		 */
		public int getCountSkipDrawing() {
			return mCountSkipDrawing;
		}

		public long getMeanDrawingTime() {
			return mCountDrawingTime > 0 ? (mSumDrawingTime / mCountDrawingTime) : 0;
		}

		public long getMeanProcessingTime() {
			return mCountProcessingTime > 0 ? (mSumProcessingTime / mCountProcessingTime) : 0;
		}

		public void resetSkipDrawing() {
			mCountSkipDrawing = 0;
		}
	}

	/**
	 * Model-unit extents for one scale. The visible model height is modelHeight / scale, its width
	 * follows the aspect ratio of the screen's dot grid, and one dot spans mScaledDotWidth by
	 * mScaledDotHeight model units.
	 */
	private static class ScaleParams {
		private final MapModel mModel;
		private final int mScreenWidth;
		private final int mScreenHeight;
		private final float mDotSize;

		private int mVisibleCityGroup;
		private float mScale;
		public float mScaledModelHeight;
		public float mVisibleScaledModelWidth;
		private float mScaledDotWidth;
		private float mScaledDotHeight;

		public ScaleParams(MapModel model, int screenWidth, int screenHeight, float dotSize) {
			mModel = model;
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
			mDotSize = dotSize;

			setScale(1);
		}

		public float getScale() {
			return mScale;
		}

		public void setScale(float scale) {
			mScale = scale;

			// Example: a 1080 × 1920 screen with 1.25 pixel dots gives 864 / 1536 = 0.5625.
			float windowRatio = (int) (mScreenWidth / mDotSize) * 1f / (int) (mScreenHeight / mDotSize);
			mScaledModelHeight = mModel.getHeight() / mScale;
			mVisibleScaledModelWidth = windowRatio * mScaledModelHeight;
			mScaledDotWidth = mDotSize * 1f / mScreenWidth * mVisibleScaledModelWidth;
			mScaledDotHeight = mDotSize * 1f / mScreenHeight * mScaledModelHeight;

			// 現在の倍率を超える最初のズーム値の一つ前を表示グループとする
			for (int i = 0; i < Constants.VISIBLE_CITY_ZOOMS.length; ++i) {
				// With thresholds 1, 3, 6 and a scale of 4, the first larger value is at index 2,
				// so the group is 1. A scale below the first threshold gives -1, and one above all
				// of them keeps the previous group.
				if (Constants.VISIBLE_CITY_ZOOMS[i] > mScale) {
					mVisibleCityGroup = i - 1;
					return;
				}
			}
		}
	}

	/**
	 * Tracks one cumulative scale per pinch: onScaleBegin seeds it from the current scale, onScale
	 * multiplies in each factor, and every value becomes a pending zoom. mIsScaleChanged keeps the
	 * finger lift from counting as a tap.
	 */
	private class MapScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float mScale = 1.0f;
		boolean mIsScaleChanged = false;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScale *= detector.getScaleFactor();
			setScaleImpl(mScale);
			return true;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mIsScaling = true;
			mIsScaleChanged = true;
			mScale = mScaleParams.getScale() * detector.getScaleFactor();
			setScaleImpl(mScale);
			if (mOnMapGestureEventListener != null) {
				mOnMapGestureEventListener.onScaled(GestureEventStatus.Start, mScale);
				return true;
			} else {
				return true;
			}
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			mIsScaling = false;
			if (mOnMapGestureEventListener != null) {
				mOnMapGestureEventListener.onScaled(GestureEventStatus.End, mScale);
			}
		}
	}

	/**
	 * Public appearance settings. The copy constructor builds NORMAL-style typefaces from the
	 * source's. When the selected name size is not positive (the default is -1), it uses the
	 * normal name size.
	 */
	public static class ViewParams {
		public int mBackgroundColor;
		public int mDotGroundColor;
		public int mDotTzColor;
		public int mDotCityColor;
		public int mDotSeaColor;
		public float mDotSize;
		public float mDotInnerSide;
		public float mTapArea;
		public int mCityNameColor;
		public Typeface mCityNameTypeface;
		public float mCityNameTextSize;
		public float mCityNameMargin;
		public float mSelectedCityNameTextSize = -1;
		public Typeface mSelectedCityNameTypeface;
		public float mSelectedCityNameMargin;
		public float mUnfocusedCityNameMargin;
		public float mPointNameMargin;
		public int mTapInterval;
		public int mCityNameBaseColor;
		public int mSelectedCityNameBaseColor;
		public int mSelectedCityNameColor;
		public int mCityNameBaseBorderColor;
		public int mSelectedCityNameBaseBorderColor;
		public float mPointNameIconRightMargin;
		public CityNameBaseType mCityNameBaseType = CityNameBaseType.None; // 都市名用BaseMap

		public ViewParams() {
		}

		public ViewParams(ViewParams params) {
			mBackgroundColor = params.mBackgroundColor;
			mDotSeaColor = params.mDotSeaColor;
			mDotGroundColor = params.mDotGroundColor;
			mDotTzColor = params.mDotTzColor;
			mDotCityColor = params.mDotCityColor;
			mDotSize = params.mDotSize;
			mDotInnerSide = params.mDotInnerSide;
			mTapArea = params.mTapArea;
			mCityNameColor = params.mCityNameColor;
			mCityNameTypeface = Typeface.create(params.mCityNameTypeface, 0);
			mCityNameTextSize = params.mCityNameTextSize;
			mCityNameMargin = params.mCityNameMargin;
			mSelectedCityNameTypeface = Typeface.create(params.mSelectedCityNameTypeface, 0);
			mSelectedCityNameTextSize = params.mSelectedCityNameTextSize;
			if (mSelectedCityNameTextSize <= 0) {
				mSelectedCityNameTextSize = mCityNameTextSize;
			}
			mSelectedCityNameMargin = params.mSelectedCityNameMargin;
			mUnfocusedCityNameMargin = params.mUnfocusedCityNameMargin;
			mPointNameMargin = params.mPointNameMargin;
			mTapInterval = params.mTapInterval;
			mCityNameBaseColor = params.mCityNameBaseColor;
			mSelectedCityNameBaseColor = params.mSelectedCityNameBaseColor;
			mSelectedCityNameColor = params.mSelectedCityNameColor;
			mPointNameIconRightMargin = params.mPointNameIconRightMargin;
			mCityNameBaseBorderColor = params.mCityNameBaseBorderColor;
			mSelectedCityNameBaseBorderColor = params.mSelectedCityNameBaseBorderColor;
			mCityNameBaseType = params.mCityNameBaseType;
		}
	}
}
