/*
 * Draws a horizontally scrollable lap-time chart in an Android View. The chart has one vertical
 * scale line per lap column, seven horizontal scale lines, a number above every fifth lap, and a
 * lap curve whose colouring comes from the active GraphDrawer subclass. updateData rebuilds all
 * paths and point lists from the current CasioStopwatchGraphData whenever the size, data, display
 * type, selection or show-all flag changes. It first calls the drawer's onPreUpdateData, then one
 * onSetLapPoint per lap in lap order. onDraw replays that prepared geometry shifted by
 * mDrawLeftPos, which drags, flings and setScroll move and report to the listener. Fling has no
 * timer: each onDraw advances FlingTask once, and that step invalidates again until the speed
 * decays.
 */
package com.dradania.casiostopwatchgraph;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own GestureDetector listener. Only the scroll and fling callbacks move the graph;
 * the press, long-press and tap callbacks do nothing.
 */
public class CasioStopwatchGraphView extends View implements GestureDetector.OnGestureListener {

    /**
     * Log tag built from the class name, used by the size-change log.
     */
    private static final String TAG = CasioStopwatchGraphView.class.getSimpleName();

    /** 摩擦係数 */
    private static final float FLING_ATTENUATION_RATE = 0.9f;
    /** flingの初速調整係数 */
    private static final float FLING_INIT_RATE = -0.02f;
    /** flingの停止距離 */
    private static final float FLING_STOP_DISTANCE = 5.0f;

    /** ラップ番号テキストの表示間隔 */
    private static final int LAP_TEXT_INTERVAL = 5;

    /** 縦スケール本数 */
    private static final int VERTICAL_SCALE_COUNT = 6;
    /** 縦スケールの間隔のデフォルト値 */
    private static final long VERTICAL_SCALE_DEFAULT_MIN_TIME = 500L;

    //タッチインタラクション用
    private GestureDetector mGestureDetector;

    /**
     * Step, in the same unit as lap times, that scale times are rounded to and that automatic
     * intervals are multiples of. A new value is only read at the next updateData, because the
     * setter does not rebuild.
     */
    private long mVerticalScaleMinTime = VERTICAL_SCALE_DEFAULT_MIN_TIME;

    /**
     * Stays null until a listener is set; every call site checks for null before calling it.
     */
    private ICasioStopwatchGraphViewListener mStopwatchGraphViewListener = null;

    /**
     * Inner padding of the flag and km/h boxes. It is added on both sides, so each box is the text
     * bounds plus twice this value.
     */
    private float mFlagTestPadding;

    /**
     * Created in initView; advanced once per onDraw rather than posted to a handler.
     */
    private FlingTask mFlingTask;

    /** グラフデータ */
    private CasioStopwatchGraphData mStopwatchData = new CasioStopwatchGraphData();
    /** すべて表示状態の切替 */
    private boolean mIsShowAll = true;
    /** ディスプレイタイプ */
    private GraphDrawer mGraphDrawer = new GraphDrawerTargetTime();

    /** 選択状態のラップ */
    private int mSelectedLapIndex = -1;

    /** View幅 */
    private float mWidth = 0f;
    /** View高さ */
    private float mHeight = 0f;
    /** 全体のグラフの幅(展開されたグラフの幅) */
    private float mAllGraphAreaWidth = 0f;
    /** ラップ間幅 */
    private float mOneLapWidth = 0f;
    /** スクロール可能か */
    private boolean mIsEnableScroll = false;

    /** 最速ラップ切替モード */
    private boolean mFixScrollForShowFastestLap = false;

    //縦スケール線描画用Path
    private final Path mVerticalScalePath = new Path();
    private final Paint mVerticalScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //横スケール線描画用Path
    private final Path mHorizontalScalePath = new Path();
    private final Paint mHorizontalScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //ラップ番号テキスト描画用Map
    private Map<String, PointF> mLapTextMap = new HashMap<>();
    /**
     * Centre alignment puts each lap number centred on its lap line's x.
     */
    private final Paint mLapCountTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Each colour has an anti-aliased stroke paint for the curve and a plain fill paint for the
     * area between the curve and its baseline; gray is for laps with no highlight.
     */
    private final Paint mGraphGrayStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGraphGrayFillPaint = new Paint();

    /**
     * Yellow is used for highlighted laps and, in target-time mode, for the area below the target
     * line.
     */
    private final Paint mGraphYellowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGraphYellowFillPaint = new Paint();

    /**
     * Green marks laps whose time equals the fastest lap time. Its stroke paint also draws the
     * fastest flag's vertical line, with a temporarily borrowed alpha.
     */
    private final Paint mGraphGreenStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGraphGreenFillPaint = new Paint();

    /** 選択状態スケール線 */
    private final Paint mGraphSelectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Shared by the fastest-flag text and the km/h badge text. Its alpha is swapped while drawing
     * the fastest flag and restored afterwards.
     */
    private final Paint mFlagTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its alpha, set through setFastestFlagAlpha, also sets the opacity of the fastest flag's line
     * and text.
     */
    private final Paint mFlagFastestTextBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFlagKphTextBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 目標タイムライン */
    private final Paint mTargetTimeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 目標タイムアイコン */
    private Bitmap mTargetTimeIcon = null;
    /** ラップポイント(灰色) */
    private Bitmap mLapPointGrayIcon = null;
    /** ラップポイント(青色) */
    private Bitmap mLapPointBlueIcon = null;
    /** ラップポイント(黄色) */
    private Bitmap mLapPointYellowIcon = null;
    /** ラップポイント(緑色) */
    private Bitmap mLapPointGreenIcon = null;

    /** 最速ラップフラグのY方向アニメーション */
    private float mFastestFlagTranslateY = 0f;

    /** 最左座標 */
    private float mDrawLeftPos = 0f;

    /**
     * Null until the first updateData with a non-zero size; onDraw and every drawer read it. left
     * and right are true margins. top is the top margin less half the horizontal scale stroke, and
     * bottom holds only half that stroke, so the outermost scale lines are not cut in half.
     */
    private RectF mGraphAreaMargin = null;

    /**
     * コンストラクタです。
     */
    public CasioStopwatchGraphView(Context context) {
        // All three constructors end in initView, so the paints and gesture detector are ready
        // however the view is created.
        super(context);
        initView(context);
    }
    /**
     * コンストラクタです。
     */
    public CasioStopwatchGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    /**
     * コンストラクタです。
     */
    public CasioStopwatchGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 縦軸スケールの目盛り間隔を取得します。
     */
    private long getVerticalScaleMinTime() {
        return mVerticalScaleMinTime;
    }

    /**
     * 描画処理初期化
     * @param context View Context
     */
    private void initView(Context context) {

        // Renders this view into a software layer, so the clipPath and Region.Op.DIFFERENCE clips
        // used by the drawers go through the software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mFlingTask = new FlingTask();

        final Resources res = getResources();

        //表示項目の初期化
        mVerticalScalePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_scale_vertical_stroke));
        // getDimensionPixelSize returns whole pixels, so every stroke width and text size here is
        // an integer number of pixels.
        mVerticalScalePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_scale_vertical_stroke_width));
        mVerticalScalePaint.setStyle(Paint.Style.STROKE);

        mHorizontalScalePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_scale_horizontal_stroke));
        mHorizontalScalePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_scale_horizontal_stroke_width));
        mHorizontalScalePaint.setStyle(Paint.Style.STROKE);

        mLapCountTextPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_text_num));
        mLapCountTextPaint.setTextAlign(Paint.Align.CENTER);
        mLapCountTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.sw_graph_lap_text_size));
        // The typeface is chosen by a family name kept in a string resource rather than by a font
        // file.
        mLapCountTextPaint.setTypeface(Typeface.create(res.getString(R.string.sw_graph_font_medium), Typeface.NORMAL));

        //グラフ描画用Paint初期化
        mGraphGrayStrokePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_gray_stroke));
        mGraphGrayStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_line_stroke_width));
        mGraphGrayStrokePaint.setStyle(Paint.Style.STROKE);
        mGraphGrayFillPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_gray_fill));
        mGraphGrayFillPaint.setStyle(Paint.Style.FILL);

        mGraphYellowStrokePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_yellow_stroke));
        mGraphYellowStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_line_stroke_width));
        mGraphYellowStrokePaint.setStyle(Paint.Style.STROKE);
        mGraphYellowFillPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_yellow_fill));
        mGraphYellowFillPaint.setStyle(Paint.Style.FILL);

        mGraphGreenStrokePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_green_stroke));
        mGraphGreenStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_line_stroke_width));
        mGraphGreenStrokePaint.setStyle(Paint.Style.STROKE);
        mGraphGreenFillPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_green_fill));
        mGraphGreenFillPaint.setStyle(Paint.Style.FILL);

        mGraphSelectedStrokePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_scale_selected_vertical_stroke));
        mGraphSelectedStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_scale_selected_vertical_stroke_width));
        mGraphSelectedStrokePaint.setStyle(Paint.Style.STROKE);

        mFlagTextPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_flag_text));
        mFlagTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.sw_graph_flag_text_size));
        mFlagTextPaint.setTypeface(Typeface.create(res.getString(R.string.sw_graph_font_medium), Typeface.NORMAL));
        mFlagFastestTextBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_flag_fastest_text_bg));
        mFlagFastestTextBackgroundPaint.setStyle(Paint.Style.FILL);
        mFlagKphTextBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_flag_kph_text_bg));
        mFlagKphTextBackgroundPaint.setStyle(Paint.Style.FILL);
        // Read once here; later density or resource changes are not picked up.
        mFlagTestPadding = res.getDimensionPixelSize(R.dimen.sw_graph_flag_text_padding);

        mTargetTimeLinePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line_yellow_stroke));
        mTargetTimeLinePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.sw_graph_target_time_stroke_width));
        mTargetTimeLinePaint.setStyle(Paint.Style.STROKE);
        // The dash pattern is one dash of the fill dimension and one gap of the space dimension,
        // with a phase equal to the negated gap.
        mTargetTimeLinePaint.setPathEffect(
                new DashPathEffect(new float[]{
                        res.getDimensionPixelSize(R.dimen.sw_graph_target_time_effect_fill),
                        res.getDimensionPixelSize(R.dimen.sw_graph_target_time_effect_space)},
                        res.getDimensionPixelSize(R.dimen.sw_graph_target_time_effect_space) * -1));

        //タッチインタラクション初期化
        mGestureDetector = new GestureDetector(context, this);
    }

    /**
     * Bitmapリソースを読み込みます。
     */
    private void loadBitmap() {

        // Releasing first means a second attach recycles the earlier bitmaps before replacing
        // them.
        releaseBitmap();

        final Resources res = getResources();

        // The decoded icons may be null. Every drawing site checks for null before using an icon,
        // so a missing icon is just not drawn.
        mTargetTimeIcon = BitmapFactory.decodeResource(res, R.drawable.qx_md1_sw_icon_target);
        mLapPointGrayIcon = BitmapFactory.decodeResource(res, R.drawable.qx_md1_sw_icon_graypoint);
        mLapPointBlueIcon = BitmapFactory.decodeResource(res, R.drawable.qx_md1_sw_icon_bluepoint);
        mLapPointYellowIcon = BitmapFactory.decodeResource(res, R.drawable.qx_md1_sw_icon_yellowpoint);
        mLapPointGreenIcon = BitmapFactory.decodeResource(res, R.drawable.qx_md1_sw_icon_greenpoint);
    }

    /**
     * Bitmapを解放します。
     */
    private void releaseBitmap() {

        // Each icon is recycled and set to null, so draws after detach skip the icons instead of
        // touching recycled bitmaps.
        if (mTargetTimeIcon != null) {
            mTargetTimeIcon.recycle();
            mTargetTimeIcon = null;
        }

        if (mLapPointGrayIcon != null) {
            mLapPointGrayIcon.recycle();
            mLapPointGrayIcon = null;
        }

        if (mLapPointBlueIcon != null) {
            mLapPointBlueIcon.recycle();
            mLapPointBlueIcon = null;
        }

        if (mLapPointYellowIcon != null) {
            mLapPointYellowIcon.recycle();
            mLapPointYellowIcon = null;
        }

        if (mLapPointGreenIcon != null) {
            mLapPointGreenIcon.recycle();
            mLapPointGreenIcon = null;
        }
    }

    /**
     * スクロールします。
     * @param distanceX X方向移動量
     * @param fromUser ユーザ操作によるコールか否か
     * @return スクロールの端に達したか否か
     */
    private boolean scroll(float distanceX, boolean fromUser) {

        // While scrolling is disabled nothing moves, no listener call is made, and false is
        // returned, so a running fling keeps decaying without reaching a limit.
        if (!mIsEnableScroll) {
            return false;
        }

        boolean isLimitReached = false;

        // mDrawLeftPos is the content x shown at the view's left edge. A positive distance reveals
        // more of the graph to the right.
        mDrawLeftPos += distanceX;

        // 右端チェック
        if (mAllGraphAreaWidth - mWidth < mDrawLeftPos) {
            // Right limit: the viewport may not pass the end of the expanded graph. With an
            // all-graph width of 1500 and a view width of 1080, a position of 450 is clamped to
            // 420 and the limit is flagged.
            mDrawLeftPos = mAllGraphAreaWidth - mWidth;
            isLimitReached = true;
        }

        // 左端チェック
        if (mDrawLeftPos < 0) {
            // The left check runs after the right check. When the graph is narrower than the view,
            // the right clamp goes negative and this check then settles it at 0, still reporting a
            // limit.
            mDrawLeftPos = 0f;
            isLimitReached = true;
        }

        postInvalidate();

        // スクロールの位置をRate値で返す
        float currentScrollRate = mDrawLeftPos / (mAllGraphAreaWidth - mWidth);

        // The rate is position over scrollable range: 210 of 420 gives 0.5. isForward is true when
        // the move went toward the graph's end.
        if (mStopwatchGraphViewListener != null) {
            mStopwatchGraphViewListener.onScroll(currentScrollRate, distanceX > 0, fromUser);
        }

        // FlingTask reads this to stop at an edge instead of pushing against it.
        return isLimitReached;
    }

    /**
     *
     * 最速ラップ切替時のグラフスクロール位置を固定にするフラグを設定します。
     *
     */
    public void fixScrollForShowFastestLap() {
        // Only sets the flag, and nothing here clears it. At each later updateData the fastest lap
        // is scrolled into a set position and scrolling is then turned off.
        mFixScrollForShowFastestLap = true;
    }

    /**
     *
     * 縦軸スケールの時刻を取得します。
     *
     * @return 縦軸スケールの時刻配列
     */
    public long[] getScaleTimes() {
        // The values reflect the scale built by the last updateData of the current drawer.
        return mGraphDrawer.getScaleTimes();
    }

    /**
     *
     * スクロール可能かを取得します。
     * @return スクロール可能の場合は true
     */
    public boolean isEnableScroll() {
        return mIsEnableScroll;
    }

    /**
     *
     * 全表示となっているかを取得します。
     *
     * @return 縦軸スケールが全表示の場合は true
     */
    public boolean isShowAll() {
        return mIsShowAll;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bitmaps live only while the view is attached and are decoded again on each attach.
        loadBitmap();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmap();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false here does not lose the gesture, because onTouchEvent returns true itself
        // and passes every event to the detector.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //スケール線描画
        canvas.save();
        // Vertical scale lines were built in content coordinates, so shifting by -mDrawLeftPos
        // makes them scroll with the data.
        canvas.translate(mDrawLeftPos * -1, 0);
        canvas.drawPath(mVerticalScalePath, mVerticalScalePaint);
        canvas.restore();

        //横スケール線描画
        canvas.save();
        // Horizontal lines are built in view coordinates from 0 to mWidth and are not shifted. The
        // clip's right edge is the larger of the view's right margin and the graph end on screen,
        // so lines reach the view edge while more graph lies to the right and stop at the margin
        // once the end is shown.
        canvas.clipRect(0, 0, Math.max(mWidth - mGraphAreaMargin.right, mAllGraphAreaWidth - mGraphAreaMargin.right - mDrawLeftPos), mHeight);
        canvas.drawPath(mHorizontalScalePath, mHorizontalScalePaint);
        canvas.restore();

        //ラップ数描画
        canvas.save();
        canvas.translate(mDrawLeftPos * -1, 0);
        // Lap numbers are also in content coordinates, under the same shift as the scale lines.
        Set<Map.Entry<String, PointF>> entry_set = mLapTextMap.entrySet();
        for (Map.Entry<String, PointF> entry : entry_set) {
            PointF point = entry.getValue();
            canvas.drawText(entry.getKey(), point.x, point.y, mLapCountTextPaint);
        }
        canvas.restore();

        //グラフ描画
        canvas.save();
        // The drawer applies its own translation and clips; the surrounding save and restore keep
        // them from leaking into the next frame.
        mGraphDrawer.onDraw(canvas);
        canvas.restore();

        // Advances the fling by one step per frame. The scroll inside invalidates, which brings
        // the next onDraw and the next step, until the speed falls to the stop threshold.
        mFlingTask.run();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Only horizontal velocity is used; vertical fling is ignored.
        mFlingTask.setFling(velocityX);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        //スクロール
        scroll(distanceX, true);

        // Consumes the gesture. GestureDetector's distanceX is previous minus current, so dragging
        // the finger left gives a positive value and reveals later laps.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Debug log of each size change.
        Log.d(TAG, "CasioStopwatchGraphView#onSizeChanged() w=" + w + ", h=" + h);

        // Sizes are stored as floats, so they are rounded before comparing. An unchanged size
        // skips the rebuild.
        if (Math.round(mWidth) != w || Math.round(mHeight) != h) {
            mWidth = w;
            mHeight = h;

            // Rebuilds geometry for the new size before the redraw is queued.
            updateData();
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch, including the first down, stops a running fling at once.
        mFlingTask.cancel();

        mGestureDetector.onTouchEvent(event);

        // Always returns true so this view keeps receiving the move and up events that
        // GestureDetector needs.
        return true;
    }

    /**
     *
     * ラップポイントアニメーションをリセットします。
     *
     */
    public void resetLapPointAnimation() {
        // Installing an empty map turns on the pop-in animation. Each lap point then animates the
        // first time it is drawn, until all have finished while no reveal clip is active.
        mGraphDrawer.resetLapPointAnimationObjectMap();
    }

    /**
     *
     * グラフ描画用データを再構築します。
     *
     */
    private void updateData() {

        // Before layout the size is zero. In that case nothing is built and mGraphAreaMargin may
        // still be null.
        if (mStopwatchData == null || mWidth == 0f || mHeight == 0f) {
            return;
        }

        //マージン
        final Resources res = getResources();

        // Margins are rebuilt on every update from dimension resources and the current horizontal
        // stroke width.
        mGraphAreaMargin = new RectF(
                res.getDimensionPixelSize(R.dimen.sw_graph_margin_left),
                res.getDimensionPixelSize(R.dimen.sw_graph_margin_top) - mHorizontalScalePaint.getStrokeWidth() / 2.0f,
                res.getDimensionPixelSize(R.dimen.sw_graph_margin_right),
                mHorizontalScalePaint.getStrokeWidth() / 2.0f);

        //ラップの間隔
        mOneLapWidth = res.getDimensionPixelSize(R.dimen.sw_graph_lap_width);

        // Gap between the baseline of the lap numbers and the top of the graph area.
        final float lapTextMarginBottom = res.getDimensionPixelSize(R.dimen.sw_graph_lap_text_margin_bottom);

        // Three columns more than the lap count. With 4 laps, 7 vertical lines are drawn at
        // minimum.
        final int scaleLapSize = 0 + mStopwatchData.getLapSize() + 3;
        // Content width spans scaleLapSize - 1 lap gaps plus both margins. With a left margin of
        // 40, a lap width of 100, a right margin of 60 and 4 laps: 40 + 600 + 60 = 700.
        mAllGraphAreaWidth = mGraphAreaMargin.left + mOneLapWidth * (scaleLapSize - 1) + mGraphAreaMargin.right;

        mVerticalScalePath.reset();
        mLapTextMap.clear();

        // The drawer clears its paths and lists and sets its vertical time range before any lap
        // point is added, because getPointY relies on that range.
        mGraphDrawer.onPreUpdateData();

        //縦スケール線とラップ数テキストのデータ更新
        int lapCount = 0;
        int lapNum = 0;
        // Each pass draws one vertical line; the exit test sits at the top of the loop.
        while (true) {

            // The line at lapCount k sits k lap widths right of the left margin.
            float x = mGraphAreaMargin.left + mOneLapWidth * lapCount;

            // スケール数とView幅の両方を満たすまで縦スケール線を引く
            if (scaleLapSize <= lapCount && mWidth - mGraphAreaMargin.right < x) {
                // Stops only when both the column count is reached and x has passed the view's
                // right margin, so a short lap list still fills a wide view with empty columns.
                break;
            }

            //縦スケール線
            mVerticalScalePath.moveTo(x, mGraphAreaMargin.top);
            // Lines run from the top of the graph area to just above the view bottom.
            mVerticalScalePath.lineTo(x, mHeight - mGraphAreaMargin.bottom);

            lapCount++;

            // One-based lap number after the increment, so the first line at the left margin
            // belongs to lap 1 and lap i sits at x = left + (i - 1) × lap width.
            lapNum = lapCount + 0;

            if (0 < lapNum) {

                // Only real laps become points; extra columns get a line and possibly a number but
                // no data.
                if (lapNum <= mStopwatchData.getLapSize()) {
                    // Laps reach the drawer in increasing order, which the drawers' paths depend
                    // on: their first and last calls open and close the fill.
                    mGraphDrawer.onSetLapPoint(x, lapNum - 1, mStopwatchData.getLapSize());
                }

                //ラップ数テキスト
                if (lapNum % LAP_TEXT_INTERVAL == 0) {
                    // Every fifth lap is numbered: lap 5 at x = left + 4 × lap width, lap 10 at
                    // left + 9 × lap width. The number's text is the map key, so each label
                    // appears once.
                    mLapTextMap.put(String.format(Locale.ENGLISH, "%d", lapNum),
                            new PointF(x, mGraphAreaMargin.top - lapTextMarginBottom));
                }
            }
        }

        //横スケール線のデータ更新
        mHorizontalScalePath.reset();
        // Six intervals give seven horizontal lines, including the top and bottom edges of the
        // graph area.
        for (int i = 0; i <= CasioStopwatchGraphView.VERTICAL_SCALE_COUNT; i++) {

            float y = mGraphAreaMargin.top + ((mHeight - mGraphAreaMargin.top - mGraphAreaMargin.bottom) / CasioStopwatchGraphView.VERTICAL_SCALE_COUNT * i);

            // Spans the full view width in view coordinates; onDraw trims the right end by
            // clipping.
            mHorizontalScalePath.moveTo(0, y);
            mHorizontalScalePath.lineTo(mWidth, y);
        }

        //スクロール初期化
        mIsEnableScroll = true;
        // Scrolling is switched on for a moment so scroll(0) clamps the old position to the new
        // width and reports it, and so setScroll below is not ignored.
        scroll(0f, false);

        //初期表示位置固定
        if (mFixScrollForShowFastestLap) {

            // Used only to find which lap is the fastest; the search compares exact times.
            long fastestLap = mStopwatchData.getFastestLapTime();
            int fastestIndex = -1;

            // Searching from the last lap means that, when several laps tie for fastest, the
            // latest one is chosen.
            for (int i = mStopwatchData.getLapSize() - 1; 0 <= i; i--) {
                if (mStopwatchData.getLapTime(i) == fastestLap) {
                    fastestIndex = i;
                    break;
                }
            }

            // Skipped when no lap matches (for example with no laps) or when the whole graph fits
            // in the view.
            if (0 <= fastestIndex && mWidth < mAllGraphAreaWidth) {
                // Places the fastest lap (n - 5) lap widths from the view's left edge, where n is
                // the number of whole laps that fit. With a lap width of 100 and a view width of
                // 1000, n = 10, so the lap lands at screen x 500; scroll clamps out-of-range
                // results.
                setScroll((mGraphAreaMargin.left + fastestIndex * mOneLapWidth - mOneLapWidth * ((int) (mWidth / mOneLapWidth) - 5)) / (mAllGraphAreaWidth - mWidth));
            }
        }

        // Final state: scrolling is allowed only if the graph is wider than the view and the
        // fastest-lap lock is off.
        mIsEnableScroll = mWidth < mAllGraphAreaWidth && !mFixScrollForShowFastestLap;

        if (mStopwatchGraphViewListener != null) {
            // Called after every completed rebuild, so the listener can read new scale times.
            mStopwatchGraphViewListener.onUpdateGraph();
        }
    }


    /**
     *
     * ディスプレイタイプを設定します。
     *
     * @param type ディスプレイタイプ
     */
    public void setDisplayType(CasioStopwatchGraphData.DisplayType type) {

        // A new drawer starts with empty paths and a null animation map, so points are drawn
        // without animation until resetLapPointAnimation is called.
        switch (type) {
            case OFF:
                mGraphDrawer = new GraphDrawerOff();
                break;
            case TARGET_TIME:
                mGraphDrawer = new GraphDrawerTargetTime();
                break;
            case FASTEST_LAP:
                mGraphDrawer = new GraphDrawerFastestLap();
                break;
        }

        // Rebuilds so the new drawer gets its range and points before the next draw.
        updateData();

        postInvalidate();
    }

    /**
     *
     * 最速ラップフラグ背景のアルファを設定します。
     * @param alpha アルファ値
     */
    public void setFastestFlagAlpha(float alpha) {

        // Maps 0..1 to 0..255; 0.5 gives Math.round(127.5) = 128.
        int alphaInt = Math.round(alpha * 255f);

        // This alpha also sets the opacity of the fastest flag's line and text, which are drawn at
        // the background's alpha.
        mFlagFastestTextBackgroundPaint.setAlpha(alphaInt);

        postInvalidate();
    }

    /**
     *
     * 最速ラップフラグのY軸移動量を設定します。
     * @param fastestFlagTranslateY Y軸移動量
     */
    public void setFastestFlagTranslateY(float fastestFlagTranslateY) {

        // Moves the fastest flag box, text and line vertically as a unit; the lap point stays
        // where it is.
        mFastestFlagTranslateY = fastestFlagTranslateY;

        postInvalidate();
    }

    /**
     *
     * グラフの表示位置を設定します。
     * @param rate 表示位置を0～1で設定
     */
    public void setGraphDisplayRate(float rate) {

        // The drawer turns the rate into a clip x using the current scroll position. Later
        // scrolling does not recompute it, so a reveal should be driven by repeated calls.
        mGraphDrawer.setClipGraphPosition(rate);

        postInvalidate();
    }

    /**
     *
     * スクロール位置を設定します。
     * @param rate スクロール位置を0～1で設定
     */
    public void setScroll(float rate) {

        // Ignored whenever scrolling is off, including in the fastest-lap lock outside updateData.
        if (!mIsEnableScroll) {
            return;
        }

        // A direct jump overrides any running fling.
        mFlingTask.cancel();

        // Converts the absolute target into a delta for scroll. With a range of 420, a rate of 0.5
        // and a current position of 100, the delta is 110 and the new position is 210.
        scroll((mAllGraphAreaWidth - mWidth) * rate - mDrawLeftPos, false);
    }

    /**
     *
     * ラップを選択状態へ設定します。
     * @param lapCount 設定するラップのNo
     */
    public void setSelectLap(int lapCount) {

        // Takes a one-based lap number. 0 yields -1, which no lap index matches, so nothing is
        // selected.
        mSelectedLapIndex = lapCount - 1;

        // Rebuilds so the drawer can mark the blue point while re-adding laps.
        updateData();

        postInvalidate();
    }

    /**
     *
     * 縦軸スケールが全表示の場合は true/ 全表示でない場合は false
     * @param isShowAll 縦軸スケールが全表示であるか
     */
    public void setShowAll(boolean isShowAll) {

        // Read by the target-time and fastest-lap drawers at the next rebuild; the off drawer
        // always uses the automatic full range.
        mIsShowAll = isShowAll;

        updateData();

        postInvalidate();
    }

    /**
     *
     * ストップウォッチデータをセットします。
     * @param data 表示したいデータ
     */
    public void setStopwatchData(CasioStopwatchGraphData data) {

        // The selection is cleared because an index from the old data may not match the new laps.
        mStopwatchData = data;
        mSelectedLapIndex = -1;

        updateData();

        postInvalidate();
    }

    /**
     *
     * ストップウォッチグラフViewイベントリスナーのセッター
     * @param listener セットするリスナー
     */
    public void setStopwatchGraphViewListener(ICasioStopwatchGraphViewListener listener) {
        mStopwatchGraphViewListener = listener;
    }

    /**
     *
     * 縦軸スケールの最小の時間値を設定します。
     * @param verticalScaleMinTime 縦軸スケールの最小の時間値を設定
     */
    public void setVerticalScaleMinTime(long verticalScaleMinTime) {
        // Takes effect only at the next rebuild, such as a data, size or type change.
        mVerticalScaleMinTime = verticalScaleMinTime;
    }


    /**
     * Base for the three display modes. Each rebuild calls onPreUpdateData, then onSetLapPoint
     * once per lap in order; onDraw then replays the built paths and lists each frame. Subclasses
     * must call super in onPreUpdateData so the shared paths, lists and time range are reset.
     * Points are kept as PointF objects, and the selected one is matched by identity.
     */
    private abstract class GraphDrawer {


        /** グラフ線Path */
        protected final Path mGraphStrokePath = new Path();
        /** グラフ背景Path */
        protected final Path mGraphFillPath = new Path();

        /** ラップのポイントリスト */
        protected final List<PointF> mLapPointGrayList = new ArrayList<>();
        /** ラップのポイントリスト */
        protected final List<PointF> mLapPointYellowList = new ArrayList<>();
        /** ラップのポイントリスト */
        protected final List<PointF> mLapPointGreenList = new ArrayList<>();
        /** 選択状態ポイント */
        protected PointF mLapPointBluePoint = null;

        /** ラップポイント(アニメーション)用のマトリクス */
        private final Matrix mDrawLapPointMatrix = new Matrix();
        /** ラップポイント(アニメーション)用のペイント */
        private final Paint mDrawLapPointPaint = new Paint();

        /** グラフの上端 */
        protected long mGraphTopTime = -1;
        /** グラフの下端 */
        protected long mGraphBottomTime = -1;

        /** データがない場合のスケール間隔 */
        private final long NO_DATA_SCALE = 1000L;
        /** データがない場合の上端時刻 */
        private final long NO_DATA_TOP_TIME = 0L;

        /** クリッピンググラフポジション */
        protected float mClipGraphPosition = Float.NaN;

        /** ラップポイントアニメーション用オブジェクトリスト */
        private Map<PointF, LapPointAnimationObject> mLapPointAnimationObjectMap = null;


        /**
         * ラップポイントアニメーションを追加します。
         * @param lapPoint 対象のラップのポイント
         */
        private void addLapPointAnimation(final PointF lapPoint) {

            // Starts fully opaque at 12% size, so the point pops in.
            final LapPointAnimationObject lapPointAnimationObject
                    = new LapPointAnimationObject(1.0f, 0.12f);

            //duration初期化
            long duration1 = 200L;
            // Lengths of the two animation phases, in milliseconds.
            long duration2 = 200L;

            // Registered before the animator starts, so onDrawLapPoint finds the entry straight
            // away in the same call.
            mLapPointAnimationObjectMap.put(lapPoint, lapPointAnimationObject);

            //アニメーション
            ObjectAnimatorBuilder objectAnimatorBuilder = new ObjectAnimatorBuilder(lapPointAnimationObject);
            // Alpha goes 1.0 → 0.9 → 1.0 and scale 0.12 → 1.3 → 1.0, in two 200 ms ease-out
            // phases, so the point overshoots and then settles.
            objectAnimatorBuilder.addFloatAnimation(0, duration1, ObjectAnimatorBuilder.Easing.EASE_OUT, "alpha", lapPointAnimationObject.getAlpha(), 0.9f);
            objectAnimatorBuilder.addFloatAnimation(0, duration1, ObjectAnimatorBuilder.Easing.EASE_OUT, "scale", lapPointAnimationObject.getScale(), 1.3f);
            objectAnimatorBuilder.addFloatAnimation(duration1, duration2, ObjectAnimatorBuilder.Easing.EASE_OUT, "alpha", 0.9f, 1.0f);
            objectAnimatorBuilder.addFloatAnimation(duration1, duration2, ObjectAnimatorBuilder.Easing.EASE_OUT, "scale", 1.3f, 1.0f);

            // The property names "alpha" and "scale" match the object's setAlpha and setScale.
            // Each of those posts an invalidate, so every animated value is redrawn.
            Animator animator = objectAnimatorBuilder.build();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {

                    // Marked done even if the map has been replaced since the animation started.
                    lapPointAnimationObject.setFinish(true);

                    // While a reveal clip is active, the map is kept so points still hidden by the
                    // clip can animate when they appear.
                    if (mLapPointAnimationObjectMap == null
                            || !Float.isNaN(mClipGraphPosition)) {
                        return;
                    }
                    boolean isAllFinish = true;

                    for (final LapPointAnimationObject value : mLapPointAnimationObjectMap.values()) {
                        if (!value.isFinish()) {
                            isAllFinish = false;
                        }
                    }

                    // Once every point has finished, the map is dropped and later frames draw
                    // points plainly with no per-point work.
                    if (isAllFinish) {
                        mLapPointAnimationObjectMap = null;
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

        /**
         * ラップポイントを描画します。
         * @param canvas 描画に使用するキャンパス
         * @param bitmap 描画するBitmap
         * @param point 　描画先の座標
         */
        private void onDrawLapPoint(final Canvas canvas, final Bitmap bitmap, final PointF point) {

            // A missing icon or no selected point simply draws nothing.
            if (bitmap == null || point == null) {
                return;
            }

            final float drawRateX = 0.5f;
            final float drawRateY = 0.5f;

            final float drawOffsetX = bitmap.getWidth() * drawRateX;
            final float drawOffsetY = bitmap.getHeight() * drawRateY;

            mDrawLapPointMatrix.reset();
            // Puts the bitmap's centre on the lap point.
            mDrawLapPointMatrix.postTranslate(point.x - drawOffsetX, point.y - drawOffsetY);

            Paint paint = null;

            // A null map means no animation mode, and the point is drawn at full size and opacity.
            if (mLapPointAnimationObjectMap != null) {

                //アニメーション表示範囲外は非表示
                boolean isAnimationCanShow = Float.isNaN(mClipGraphPosition) || point.x < mClipGraphPosition;

                if (!isAnimationCanShow) {
                    // Removing the entry lets the point animate again from the start once the
                    // reveal passes it.
                    mLapPointAnimationObjectMap.remove(point);
                    return;
                }

                //アニメーションするリストに存在しない場合
                if (!mLapPointAnimationObjectMap.containsKey(point)) {
                    addLapPointAnimation(point);
                }

                LapPointAnimationObject lapPointAnimationObject = mLapPointAnimationObjectMap.get(point);
                // Scales around the point itself, so the icon grows and shrinks in place.
                mDrawLapPointMatrix.postScale(lapPointAnimationObject.getScale(), lapPointAnimationObject.getScale(), point.x, point.y);
                mDrawLapPointPaint.setAlpha(Math.round(lapPointAnimationObject.getAlpha() * 255));

                paint = mDrawLapPointPaint;
            }

            // A null paint draws at full opacity.
            canvas.drawBitmap(bitmap, mDrawLapPointMatrix, paint);
        }

        /**
         * 指定したグラフ描画範囲でクリッピングします。
         * @param canvas 描画に使用するキャンパス
         */
        protected void clipOnGraphPosition(final Canvas canvas) {

            // NaN means no reveal is active and the whole graph is shown.
            if (!Float.isNaN(mClipGraphPosition)) {
                canvas.clipRect(0f, 0f, mClipGraphPosition, mHeight);
            }
        }

        /**
         * 指定した時間のY座標を取得します。
         *
         * @param lapTime ラップタイム
         * @return ラップタイムの座標
         */
        protected float getPointY(final long lapTime) {

            // Equal bounds, as in the -1/-1 state with no laps, would divide by zero, so 0 is
            // returned instead.
            if (mGraphTopTime == mGraphBottomTime) {
                return 0f;
            }

            float y1 = mGraphAreaMargin.top;
            float y2 = mHeight - mGraphAreaMargin.bottom;
            // Linear map of time onto the graph area. With top 1000, bottom 4000, y1 50 and y2
            // 650, a lap of 2500 gives -600 / -3000 × -1500 + 650 = 350. mGraphTopTime is the
            // smaller time, so faster laps sit higher.
            return (y1 - y2) / (mGraphTopTime - mGraphBottomTime) * (lapTime - mGraphBottomTime) + y2;
        }

        /**
         *
         * 縦軸スケールの時刻を取得します。
         *
         * @return 縦軸スケールの時刻配列
         */
        public long[] getScaleTimes() {

            long bottomTime = mGraphBottomTime;
            long topTime = mGraphTopTime;
            // Integer step between scale lines; a range of 1000 to 4000 gives 500.
            long step = (bottomTime - topTime) / VERTICAL_SCALE_COUNT;

            // A zero step (for example top and bottom both -1 with no laps) falls back to 0, 1000,
            // ..., 6000.
            if (step == 0) {
                step = NO_DATA_SCALE;
                topTime = NO_DATA_TOP_TIME;
            }

            final long[] scaleTimes = new long[VERTICAL_SCALE_COUNT + 1];
            for (int index = 0; index <= VERTICAL_SCALE_COUNT; index++) {
                // Seven values, one per horizontal line, listed from top to bottom.
                scaleTimes[index] = step * index + topTime;
            }
            return scaleTimes;
        }

        /**
         * スケールの時間値をラウンドします。
         * @param scaleTime ラウンドする値
         * @return ラウンド後の値
         */
        protected long getScaledTime(long scaleTime) {

            long verticalScaleMinTime = getVerticalScaleMinTime();
            long mod = scaleTime % verticalScaleMinTime;

            // Rounds to the nearest multiple, with halves going up. With a step of 500, 1740 has
            // remainder 240 and becomes 1500; 1760 has remainder 260 and becomes 2000; 1750 has
            // remainder 250 and becomes 2000.
            if (mod < verticalScaleMinTime / 2) {
                return scaleTime - mod;
            } else {
                return scaleTime + verticalScaleMinTime - mod;
            }
        }

        /**
         *　キャンパスへ描画します。
         * @param canvas 描画に使用するキャンパス
         */
        public abstract void onDraw(Canvas canvas);

        /**
         *　キャンパスへラップポイントと選択時のフラグ及びkph表示を描画します。
         * @param canvas 描画に使用するキャンパス
         */
        protected void onDrawLapPointAndFlags(Canvas canvas) {

            //ポイントの描画
            for (final PointF point : mLapPointGrayList) {
                // Identity comparison: the selected lap is skipped in its colour list and drawn
                // later in blue.
                if (point != mLapPointBluePoint) {
                    onDrawLapPoint(canvas, mLapPointGrayIcon, point);
                }
            }
            for (final PointF point : mLapPointYellowList) {
                if (point == mLapPointBluePoint) {
                    continue;
                }
                onDrawLapPoint(canvas, mLapPointYellowIcon, point);
            }
            for (final PointF point : mLapPointGreenList) {
                if (point == mLapPointBluePoint) {
                    continue;
                }
                onDrawLapPoint(canvas, mLapPointGreenIcon, point);
            }

            //最速ラップフラグ
            for (final PointF point : mLapPointGreenList) {
                // The flag is drawn only for fastest points inside the graph area's vertical
                // range.
                if (mGraphAreaMargin.top <= point.y && point.y <= mHeight) {

                    // The green stroke paint borrows the flag background's alpha, so the flag line
                    // fades with the flag box, then gets its own alpha back.
                    int beforeAlpha = mGraphGreenStrokePaint.getAlpha();

                    mGraphGreenStrokePaint.setAlpha(mFlagFastestTextBackgroundPaint.getAlpha());

                    // Vertical line from the point up to the flag box's top edge; both ends move
                    // with mFastestFlagTranslateY.
                    canvas.drawLine(point.x, point.y + mFastestFlagTranslateY,
                            point.x, mGraphAreaMargin.top + mFastestFlagTranslateY, mGraphGreenStrokePaint);

                    mGraphGreenStrokePaint.setAlpha(beforeAlpha);
                }
            }

            //選択状態ライン
            if (mLapPointBluePoint != null) {

                if (mLapPointBlueIcon != null) {
                    canvas.save();
                    // Drawn last among the points, so the selection line and blue icon sit on top
                    // of the others, and clipped to below the top margin.
                    canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, mHeight);
                    canvas.drawLine(mLapPointBluePoint.x, mGraphAreaMargin.top, mLapPointBluePoint.x, mHeight, mGraphSelectedStrokePaint);
                    onDrawLapPoint(canvas, mLapPointBlueIcon, mLapPointBluePoint);
                    canvas.restore();
                }
            }

            //最速ラップフラグのテキスト描画
            String fastestFlag = getContext().getString(R.string.sw_graph_flag_fastest);

            Rect textBounds = new Rect();
            // Measured once per frame and shared by every fastest point's box.
            mFlagTextPaint.getTextBounds(fastestFlag, 0, fastestFlag.length(), textBounds);

            for (final PointF point : mLapPointGreenList) {
                if (mGraphAreaMargin.top <= point.y && point.y <= mHeight) {
                    // The box's top-left corner is at the lap's x and the graph top, and it is the
                    // text bounds plus padding on each side.
                    canvas.drawRect(point.x, mGraphAreaMargin.top + mFastestFlagTranslateY,
                            point.x + textBounds.width() + mFlagTestPadding * 2, mGraphAreaMargin.top + textBounds.height() + mFlagTestPadding * 2 + mFastestFlagTranslateY,
                            mFlagFastestTextBackgroundPaint);

                    int beforeAlpha = mFlagTextPaint.getAlpha();

                    mFlagTextPaint.setAlpha(mFlagFastestTextBackgroundPaint.getAlpha());
                    // The baseline is one text size below the box top. The text borrows the box's
                    // alpha and its own alpha is restored afterwards.
                    canvas.drawText(fastestFlag, point.x + mFlagTestPadding, mGraphAreaMargin.top + mFlagTextPaint.getTextSize() + mFastestFlagTranslateY, mFlagTextPaint);

                    mFlagTextPaint.setAlpha(beforeAlpha);
                }
            }

            //選択状態スケール時速表示
            if (mLapPointBluePoint != null) {

                // Uses the selected index, not the point. A negative value suppresses the badge.
                int killo_kph_par_hour = mStopwatchData.getKilloParHour(mSelectedLapIndex);

                if (0 <= killo_kph_par_hour) {
                    String flagKph = String.valueOf(killo_kph_par_hour) + getContext().getString(R.string.sw_graph_flag_kph);

                    Rect rect = new Rect();
                    mFlagTextPaint.getTextBounds(flagKph, 0, flagKph.length(), rect);

                    // y of the first horizontal line below the top. The badge sits just above it.
                    final float bottomScaleTime = mGraphAreaMargin.top + (mHeight - mGraphAreaMargin.top - mGraphAreaMargin.bottom) / VERTICAL_SCALE_COUNT;

                    canvas.drawRect(mLapPointBluePoint.x, bottomScaleTime - rect.height() - mFlagTestPadding * 2,
                            mLapPointBluePoint.x + rect.width() + mFlagTestPadding * 2, bottomScaleTime, mFlagKphTextBackgroundPaint);
                    // The baseline is 1.5 paddings above the badge's bottom edge.
                    canvas.drawText(flagKph, mLapPointBluePoint.x + mFlagTestPadding, bottomScaleTime - mFlagTestPadding * 1.5f, mFlagTextPaint);
                }
            }
        }

        /**
         *  データ更新の前処理を行います。
         */
        public void onPreUpdateData() {

            // Top and bottom times become -1/-1. If a subclass sets no range (no laps), getPointY
            // returns 0 and getScaleTimes uses its fallback.
            mGraphStrokePath.reset();
            mGraphFillPath.reset();
            mLapPointGrayList.clear();
            mLapPointYellowList.clear();
            mLapPointGreenList.clear();
            mLapPointBluePoint = null;
            mGraphTopTime = -1;
            mGraphBottomTime = -1;
        }

        /**
         *  ラップポイントのセットを行います
         * @param lapX 対象のラップのX座標
         * @param lapIndex 　セットするラップインデックス
         * @param lapSize 　ラップ数
         */
        public abstract void onSetLapPoint(float lapX, int lapIndex, int lapSize);

        /**
         * ラップポイントアニメーションを初期化します。
         */
        public void resetLapPointAnimationObjectMap() {
            // A fresh empty map starts animation mode. Points with no entry get one on their next
            // draw.
            mLapPointAnimationObjectMap = new HashMap<>();
        }


        /**
         * グラフ描画のクリッピング位置のセッター
         * @param rate クリッピング位置
         */
        protected void setClipGraphPosition(float rate) {

            final float rateLimit = 1.0f;

            if (rate < rateLimit) {

                // The reveal starts at the left margin, or at the view's left edge if that has
                // scrolled past it.
                float startX = mGraphAreaMargin.left < mDrawLeftPos ? mDrawLeftPos : mGraphAreaMargin.left;
                float endX = mGraphAreaMargin.left + mOneLapWidth * (mStopwatchData.getLapSize() - 1);
                // The reveal ends at the last lap or the view's right edge, whichever comes first.
                float displayEndX = mDrawLeftPos + mWidth < endX ? mDrawLeftPos + mWidth : endX;

                // With a margin of 40, a lap width of 100, 10 laps, no scroll and a view width of
                // 1080, the end is 940 and a rate of 0.5 gives x = 40 + 900 × 0.5 = 490.
                mClipGraphPosition = startX + (displayEndX - startX) * rate;
            } else {
                // A rate of 1 or more removes the clip.
                mClipGraphPosition = Float.NaN;
            }
        }

        /**
         * ラップの情報を基にすべて表示状態の縦軸スケールを構築します。
         */
        protected void setScaleForShowAll() {

            final int lapSize = mStopwatchData.getLapSize();

            // With no laps the range stays at -1/-1 from the reset.
            if (lapSize == 0) {
                return;
            }

            long minLapTime = Long.MAX_VALUE;
            long maxLapTime = Long.MIN_VALUE;
            for (int i = 0; i < lapSize; i++) {

                long lapTime = mStopwatchData.getLapTime(i);

                if (lapTime < minLapTime) {
                    minLapTime = lapTime;
                }
                if (maxLapTime < lapTime) {
                    maxLapTime = lapTime;
                }
            }

            // The midpoint of the fastest and slowest laps, rounded to the scale step.
            long centerTime = getScaledTime((minLapTime + maxLapTime) / 2);

            // Both counts are ceilings of distance ÷ (2 × step). Three intervals on each side then
            // always reach at least 1.5 times the farther lap's distance from the centre.
            int minIntervalCount = (int) ((centerTime - minLapTime) / (getVerticalScaleMinTime() * 2))
                    + ((centerTime - minLapTime) % (getVerticalScaleMinTime() * 2) == 0 ? 0 : 1);
            int maxIntervalCount = (int) ((maxLapTime - centerTime) / (getVerticalScaleMinTime() * 2))
                    + ((maxLapTime - centerTime) % (getVerticalScaleMinTime() * 2) == 0 ? 0 : 1);
            // At least one step per interval, so equal lap times still give a non-empty range.
            int autoVerticalScaleIntervalCount = Math.max(Math.max(1, minIntervalCount), maxIntervalCount);

            long autoVerticalScaleInterval = getVerticalScaleMinTime() * autoVerticalScaleIntervalCount;

            // With a step of 500 and laps from 1200 to 2900: the centre 2050 rounds to 2000, both
            // counts are 1, the interval is 500, and the range runs from 500 to 3500.
            mGraphTopTime = centerTime - autoVerticalScaleInterval * (VERTICAL_SCALE_COUNT / 2);
            mGraphBottomTime = mGraphTopTime + autoVerticalScaleInterval * VERTICAL_SCALE_COUNT;
        }


        /**
         * ラップポイントのアニメーションに使用するオブジェクトです。
         */
        private class LapPointAnimationObject {

            /** 透過度 */
            private float mAlpha;
            /** スケール */
            private float mScale;
            /** アニメーション完了状態 */
            private boolean mIsFinish = false;

            /**
             * The caller supplies the starting alpha and scale that the animation begins from.
             */
            LapPointAnimationObject(final float alpha, final float scale) {
                mAlpha = alpha;
                mScale = scale;
            }

            public float getAlpha() {
                return  mAlpha;
            }

            public float getScale() {
                return  mScale;
            }

            public boolean isFinish() {
                return mIsFinish;
            }

            public void setAlpha(final float alpha) {
                mAlpha = alpha;
                // Each animated change asks the view to redraw, which is what makes the animation
                // visible.
                postInvalidate();
            }

            public void setFinish(final boolean isFinish) {
                mIsFinish = isFinish;
            }
            public void setScale(final float scale) {
                mScale = scale;
                postInvalidate();
            }
        }
    }

    /**
     * Colours each curve segment by the lap at its right end: green if it equals the fastest time,
     * yellow if highlighted, gray otherwise. The area under the curve is gray with yellow and
     * green column overlays.
     */
    private class GraphDrawerFastestLap extends GraphDrawer {

        /** 黄色グラフ線Path */
        private final Path mGraphStrokeYellowPath = new Path();
        /** 緑色グラフ線Path */
        private final Path mGraphStrokeGreenPath = new Path();

        /**
         * Reused for every overlay rectangle to avoid creating objects each frame.
         */
        private final RectF mHighlightDrawRect = new RectF();

        /** 一番初めのラップポイント */
        private PointF mFirstLapPoint = null;

        /** 最速ラップタイム */
        private long mFastestLapTime = 0L;

        @Override
        public void onDraw(Canvas canvas) {

            // Applied before save, so the shift stays in effect for the points and flags drawn
            // after the restores.
            canvas.translate(mDrawLeftPos * -1, 0);

            canvas.save();

            // The reveal clip covers only the fill and curves; points handle their own visibility.
            clipOnGraphPosition(canvas);

            //背景部分
            canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, mHeight);
            // The gray base fill goes first, so the coloured strokes and overlays are drawn over
            // it.
            canvas.drawPath(mGraphFillPath, mGraphGrayFillPaint);

            //グラフ線
            canvas.drawPath(mGraphStrokePath, mGraphGrayStrokePaint);
            // Each segment is on exactly one of the three stroke paths, so the strokes do not
            // overlap.
            canvas.drawPath(mGraphStrokeYellowPath, mGraphYellowStrokePaint);
            canvas.drawPath(mGraphStrokeGreenPath, mGraphGreenStrokePaint);


            //ハイライト対象のラップの箇所は背景が黄色になります
            canvas.save();
            //グラフ背景の範囲でクリップする
            canvas.clipPath(mGraphFillPath);

            // Clipped to the fill path, each yellow rectangle colours only the area under the
            // curve in the column ending at that lap.
            for (final PointF point : mLapPointYellowList) {
                // The first lap has no column to its left, so it is never tinted.
                if (point != mFirstLapPoint) {
                    float rectLeft = point.x - mOneLapWidth;
                    mHighlightDrawRect.set(rectLeft, 0f, point.x, mHeight);
                    canvas.drawRect(mHighlightDrawRect, mGraphYellowFillPaint);
                }
            }

            //最速ラップの箇所は緑色になります
            for (final PointF point : mLapPointGreenList) {
                // Green overlays come after yellow; a point is in only one list, so the two never
                // share a column.
                if (point != mFirstLapPoint) {
                    float rectLeft = point.x - mOneLapWidth;
                    mHighlightDrawRect.set(rectLeft, 0f, point.x, mHeight);
                    canvas.drawRect(mHighlightDrawRect, mGraphGreenFillPaint);
                }
            }

            canvas.restore();

            // Removes both the overlay clip and the reveal clip before drawing points and flags.
            canvas.restore();

            //ポイントの描画とフラグ・時速表示
            canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, mHeight);
            onDrawLapPointAndFlags(canvas);
        }

        @Override
        public void onPreUpdateData() {
            super.onPreUpdateData();

            mGraphStrokeYellowPath.reset();
            mGraphStrokeGreenPath.reset();
            mFirstLapPoint = null;

            //ラップ0の時
            if (mStopwatchData.getLapSize() == 0) {
                // With no laps the range stays -1/-1 and no points follow.
                return;
            }

            final long fastestLapTime = mStopwatchData.getFastestLapTime();
            // Stored so onSetLapPoint compares each lap against the same value.
            mFastestLapTime = fastestLapTime;

            if (isShowAll()) {
                setScaleForShowAll();
            } else {

                final long verticalScaleMinTime = getVerticalScaleMinTime();
                // Floors the fastest time to the step, then starts one step above it. With a step
                // of 500 and a fastest time of 1730: 1500, a top of 1000 and a bottom of 4000, so
                // the fastest lap falls between the first and second lines.
                final long verticalScaleValue = fastestLapTime  / verticalScaleMinTime * verticalScaleMinTime;

                mGraphTopTime = verticalScaleValue - verticalScaleMinTime;
                mGraphBottomTime = mGraphTopTime + verticalScaleMinTime * VERTICAL_SCALE_COUNT;
            }
        }

        @Override
        public void onSetLapPoint(float x, int index, int lapSize) {

            int lapIndex = index + 1;

            boolean isHighlight = mStopwatchData.isHighlight(index, CasioStopwatchGraphData.DisplayType.FASTEST_LAP);
            boolean isSelected = (index == mSelectedLapIndex);
            // Compares exact times, so every lap tied with the fastest is treated as fastest.
            boolean isMax = mStopwatchData.getLapTime(index) == mFastestLapTime;

            long lapTime = mStopwatchData.getLapTime(index);
            float pointY = getPointY(lapTime);

            // The first lap starts all three stroke paths and the fill, which opens at the view
            // bottom below the point.
            if (lapIndex == 1) {
                mGraphStrokePath.moveTo(x, pointY);
                mGraphStrokeYellowPath.moveTo(x, pointY);
                mGraphStrokeGreenPath.moveTo(x, pointY);

                mGraphFillPath.moveTo(x, mHeight);
            } else {
                // lineTo on one path and moveTo on the others gives the segment ending at this lap
                // to exactly one colour.
                if (isMax) {
                    mGraphStrokePath.moveTo(x, pointY);
                    mGraphStrokeYellowPath.moveTo(x, pointY);
                    mGraphStrokeGreenPath.lineTo(x, pointY);
                } else {
                    if (isHighlight) {
                        mGraphStrokePath.moveTo(x, pointY);
                        mGraphStrokeYellowPath.lineTo(x, pointY);
                    } else {
                        mGraphStrokePath.lineTo(x, pointY);
                        mGraphStrokeYellowPath.moveTo(x, pointY);
                    }

                    mGraphStrokeGreenPath.moveTo(x, pointY);
                }
            }
            // The fill follows the curve through every lap.
            mGraphFillPath.lineTo(x, pointY);

            // The last lap drops the fill to the bottom and closes it. This assumes lapSize
            // matches the number of calls.
            if (lapIndex == lapSize) {
                mGraphFillPath.lineTo(x, mHeight);
                mGraphFillPath.close();
            }

            PointF point = new PointF(x, pointY);

            if (isSelected) {
                mLapPointBluePoint = point;
            }
            // Fastest outranks highlight when choosing the point's colour list.
            if (isMax) {
                mLapPointGreenList.add(point);
            } else {
                if (isHighlight) {
                    mLapPointYellowList.add(point);
                } else {
                    mLapPointGrayList.add(point);
                }
            }

            if (lapIndex == 1) {
                mFirstLapPoint = point;
            }
        }
    }

    /**
     * Plain mode: one gray curve and gray area, with the fastest lap's column filled green; no
     * yellow highlighting.
     */
    private class GraphDrawerOff extends GraphDrawer {

        /** 一番初めのラップポイント */
        private PointF mFirstLapPoint = null;

        @Override
        public void onDraw(Canvas canvas) {

            canvas.translate(mDrawLeftPos * -1, 0);

            canvas.save();

            //グラフ描画

            clipOnGraphPosition(canvas);

            //最速ラップの箇所は背景が緑色になります

            //緑色用の箇所のみ背景を描画します
            canvas.save();

            // Keeps the fill below the top margin.
            canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, mHeight);
            for (final PointF point : mLapPointGreenList) {
                if (point != mFirstLapPoint) {
                    float rectLeft = point.x - mOneLapWidth;
                    canvas.save();
                    canvas.clipRect(rectLeft, 0f, point.x, mHeight);
                    canvas.drawPath(mGraphFillPath, mGraphGreenFillPaint);
                    canvas.restore();

                    // After drawing a green column, that column is removed from the clip so the
                    // gray fill below cannot paint over it.
                    canvas.clipRect(rectLeft, 0f, point.x, mHeight, Region.Op.DIFFERENCE);
                }
            }

            //残りの背景を描画します
            canvas.drawPath(mGraphFillPath, mGraphGrayFillPaint);

            canvas.restore();

            //グラフ線をグレーで描画します
            canvas.drawPath(mGraphStrokePath, mGraphGrayStrokePaint);
            canvas.restore();

            //ポイントの描画とフラグ・時速表示
            canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, mHeight);
            onDrawLapPointAndFlags(canvas);
        }

        @Override
        public void onPreUpdateData() {
            super.onPreUpdateData();

            // Always uses the automatic full range, whatever isShowAll returns.
            setScaleForShowAll();
        }

        @Override
        public void onSetLapPoint(float x, int index, int lapSize) {

            int lapIndex = index + 1;

            boolean isSelected = (index == mSelectedLapIndex);
            // Compares each lap with the data's fastest time directly instead of a cached value.
            boolean isMax = mStopwatchData.getLapTime(index) == mStopwatchData.getFastestLapTime();

            long lapTime = mStopwatchData.getLapTime(index);
            float pointY = getPointY(lapTime);

            if (lapIndex == 1) {
                mGraphStrokePath.moveTo(x, pointY);
                mGraphFillPath.moveTo(x, mHeight);
            } else {
                mGraphStrokePath.lineTo(x, pointY);
            }
            mGraphFillPath.lineTo(x, pointY);

            if (lapIndex == lapSize) {
                mGraphFillPath.lineTo(x, mHeight);
                mGraphFillPath.close();
            }

            PointF point = new PointF(x, pointY);

            if (isSelected) {
                mLapPointBluePoint = point;
            }
            if (isMax) {
                mLapPointGreenList.add(point);
            } else {
                mLapPointGrayList.add(point);
            }

            if (lapIndex == 1) {
                mFirstLapPoint = point;
            }
        }
    }

    /**
     * The fill is the area between the lap curve and the target-time line. Below the line it is
     * yellow with a yellow curve, above it gray with a gray curve, and fastest columns are green
     * in both. The target icon and dashed line are drawn in view coordinates, so they stay put
     * while the graph scrolls.
     */
    private class GraphDrawerTargetTime extends GraphDrawer {

        /** 目標タイム境界線 */
        private float mTargetTimeHeight = -1f;

        /** 一番初めのラップポイント */
        private PointF mFirstLapPoint = null;

        @Override
        public void onDraw(Canvas canvas) {

            // The outer save is restored before the target line, so the icon and line start from
            // an untranslated, unclipped canvas.
            canvas.save();

            canvas.translate(mDrawLeftPos * -1, 0);

            canvas.save();

            clipOnGraphPosition(canvas);

            //目標タイム境界線より下側の背景は黄色になります
            //最速ラップの箇所は背景が緑色になります

            canvas.save();
            //目標タイム境界線より下側の部分

            canvas.clipRect(0f, Math.max(mTargetTimeHeight, mGraphAreaMargin.top), mAllGraphAreaWidth, mHeight);

            //緑色用の箇所のみ背景を描画します
            canvas.save();
            // Same green-then-exclude pattern as in plain mode, limited to the part below the
            // target line.
            for (final PointF point : mLapPointGreenList) {
                if (point != mFirstLapPoint) {
                    float rectLeft = point.x - mOneLapWidth;
                    canvas.save();
                    canvas.clipRect(rectLeft, 0f, point.x, mHeight);
                    canvas.drawPath(mGraphFillPath, mGraphGreenFillPaint);
                    canvas.restore();

                    canvas.clipRect(rectLeft, 0f, point.x, mHeight, Region.Op.DIFFERENCE);
                }
            }
            // The remaining fill below the target line is yellow. Because top time < bottom time,
            // this is the part with times larger than the target.
            canvas.drawPath(mGraphFillPath, mGraphYellowFillPaint);
            canvas.restore();


            //背景を描いた後に黄色グラフ線を描画する
            canvas.drawPath(mGraphStrokePath, mGraphYellowStrokePaint);
            canvas.restore();


            //目標タイム境界線より上側の部分
            canvas.save();
            // The band from the graph top to the target line, clamped so a target above the area
            // gives an empty band.
            canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, Math.max(mTargetTimeHeight, mGraphAreaMargin.top));


            canvas.save();
            for (final PointF point : mLapPointGreenList) {
                if (point != mFirstLapPoint) {
                    float rectLeft = point.x - mOneLapWidth;
                    canvas.save();
                    canvas.clipRect(rectLeft, 0, point.x, mHeight);
                    canvas.drawPath(mGraphFillPath, mGraphGreenFillPaint);
                    canvas.restore();

                    canvas.clipRect(rectLeft, 0f, point.x, mHeight, Region.Op.DIFFERENCE);
                }
            }
            canvas.drawPath(mGraphFillPath, mGraphGrayFillPaint);
            canvas.restore();

            //背景を描いた後にグレーグラフ線を描画する
            canvas.drawPath(mGraphStrokePath, mGraphGrayStrokePaint);
            canvas.restore();
            canvas.restore();

            //ポイント描画とフラグ/時速表示描画
            canvas.clipRect(0f, mGraphAreaMargin.top, mAllGraphAreaWidth, mHeight);
            onDrawLapPointAndFlags(canvas);

            // Returns to the untranslated state saved at the start.
            canvas.restore();

            //目標タイム
            if (mTargetTimeIcon != null && 0 <= mTargetTimeHeight) {

                // Shifts into content space only to apply the reveal clip, then shifts back. The
                // icon and line are revealed with the graph but drawn in view coordinates.
                canvas.translate(mDrawLeftPos * -1, 0);

                clipOnGraphPosition(canvas);

                canvas.translate(mDrawLeftPos, 0);

                // The same right bound as the horizontal scale lines, so the dashed line ends
                // where they do.
                canvas.clipRect(0, mGraphAreaMargin.top, Math.max(mWidth - mGraphAreaMargin.right, mAllGraphAreaWidth - mGraphAreaMargin.right - mDrawLeftPos), mHeight);

                // The icon sits at the view's left edge, centred vertically on the target line.
                canvas.drawBitmap(mTargetTimeIcon, 0, mTargetTimeHeight - mTargetTimeIcon.getHeight() / 2.0f, null);
                // The dashed line runs from the icon's right edge to the view's right edge.
                canvas.drawLine(mTargetTimeIcon.getWidth(), mTargetTimeHeight, mWidth, mTargetTimeHeight, mTargetTimeLinePaint);
            }
        }

        @Override
        public void onPreUpdateData() {
            super.onPreUpdateData();

            mTargetTimeHeight = -1f;
            mFirstLapPoint = null;

            //ラップ0の時
            if (mStopwatchData.getLapSize() == 0) {
                return;
            }

            long targetTime = mStopwatchData.getTargetTime();

            if (isShowAll()) {
                setScaleForShowAll();
            } else {
                // The centre starts at the target rounded to the scale step.
                long centerTime = getScaledTime(targetTime);
                int over_under_value = 0;

                // Balance of highlighted laps (+1 each) against the rest (-1 each).
                for (int i = 0, len = mStopwatchData.getLapSize(); i < len; i++) {
                    if (mStopwatchData.isHighlight(i, CasioStopwatchGraphData.DisplayType.TARGET_TIME)) {
                        over_under_value++;
                    } else {
                        over_under_value--;
                    }
                }

                long verticalScaleMinTime = getVerticalScaleMinTime();
                // A majority of highlighted laps moves the centre one step toward smaller times, a
                // majority of others one step toward larger times, and a tie leaves it. With a
                // step of 500, a target of 61 200 and 7 of 10 laps highlighted: the centre is 61
                // 000 - 500 = 60 500.
                if (over_under_value > 0) {
                    centerTime -= verticalScaleMinTime;
                } else if (over_under_value < 0) {
                    centerTime += verticalScaleMinTime;
                }

                // Three steps either side of the centre; the example gives a range of 59 000 to 62
                // 000.
                mGraphTopTime = centerTime - verticalScaleMinTime * VERTICAL_SCALE_COUNT / 2;
                mGraphBottomTime = mGraphTopTime + verticalScaleMinTime * VERTICAL_SCALE_COUNT;
            }

            // Computed last, after the range is set. It can fall outside the graph area; a
            // negative value stops the target line from being drawn.
            mTargetTimeHeight = getPointY(targetTime);
        }

        @Override
        public void onSetLapPoint(float x, int index, int lapSize) {

            int lapIndex = index + 1;

            boolean isSelected = (index == mSelectedLapIndex);
            boolean isMax = mStopwatchData.getLapTime(index) == mStopwatchData.getFastestLapTime();
            boolean isHighlight = mStopwatchData.isHighlight(index, CasioStopwatchGraphData.DisplayType.TARGET_TIME);

            long lapTime = mStopwatchData.getLapTime(index);
            float pointY = getPointY(lapTime);

            if (lapIndex == 1) {
                mGraphStrokePath.moveTo(x, pointY);
                // The fill opens and closes on the target line instead of the view bottom, so it
                // covers the gap between each lap and the target.
                mGraphFillPath.moveTo(x, mTargetTimeHeight);
            } else {
                mGraphStrokePath.lineTo(x, pointY);
            }
            mGraphFillPath.lineTo(x, pointY);

            if (lapIndex == lapSize) {
                // Closing back to the target line makes the polygon's lower edge the target line
                // itself.
                mGraphFillPath.lineTo(x, mTargetTimeHeight);
                mGraphFillPath.close();
            }

            PointF point = new PointF(x, pointY);

            if (isSelected) {
                mLapPointBluePoint = point;
            }
            // Fastest outranks target highlight when choosing the point's colour.
            if (isMax) {
                mLapPointGreenList.add(point);
            } else {
                if (isHighlight) {
                    mLapPointYellowList.add(point);
                } else {
                    mLapPointGrayList.add(point);
                }
            }

            if (lapIndex == 1) {
                mFirstLapPoint = point;
            }
        }

        @Override
        protected void setClipGraphPosition(float rate) {

            final float rateLimit = 1.0f;

            if (rate < rateLimit) {

                // Here the reveal runs across the whole view width from the current scroll
                // position, not just up to the last lap. With a scroll of 200, a view width of
                // 1080 and a rate of 0.5, x = 740.
                mClipGraphPosition = mDrawLeftPos + mWidth * rate;
            } else {
                mClipGraphPosition = Float.NaN;
            }
        }
    }

    /**
     * Flingを行うタスクです。
     */
    private class FlingTask implements Runnable {

        /**
         * Current step in pixels per frame, signed the same way as a scroll distance; 0 means
         * idle.
         */
        private float mVx = 0.0f;

        /**
         * Flingをキャンセルします。
         */
        void cancel() {
            mVx = 0.0f;
        }

        /**
         * Fling動作を行います。
         * @param vx X方向への移動量
         */
        void setFling(float vx) {
            // Converts fling velocity to a per-frame step and flips its sign. A velocity of -3000
            // gives 60. Decaying by 0.9 per frame, 24 steps run before the step falls to 5 or
            // below, covering about 552 px in total.
            mVx = vx * FLING_INIT_RATE;
            run();
        }

        @Override
        public void run() {

            // Steps at or below the stop distance do nothing, which ends the chain of redraws.
            if (Math.abs(mVx) > FLING_STOP_DISTANCE) {
                final boolean isLimitReached = scroll(mVx, true);
                if (isLimitReached) {
                    // Reaching an edge stops the fling at once instead of letting it decay against
                    // the edge.
                    mVx = 0.0f;
                } else {
                    mVx *= FLING_ATTENUATION_RATE;
                }
            }
        }
    }

    /**
     * Callbacks are made on the thread that runs the touch handling, drawing or update that causes
     * them.
     */
    public interface ICasioStopwatchGraphViewListener {

        /**
         * ウィジェットがスクロールした際に呼び出されます。
         * @param rate スクロール位置を0～1で設定
         * @param isForward 正方向へのスクロールか
         * @param fromUser ユーザ操作によるスクロールか
         */
        void onScroll(final float rate, final boolean isForward, final boolean fromUser);

        /**
         * ウィジェットのグラフが再構築された際に呼び出されます。
         */
        void onUpdateGraph();
    }
}
